package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Everything the stand-in backend knows, loaded from stubs/data at each start. Guarded by its own monitor. */
final class State {
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        int id;
        String pseudo, email, password, created, updated, version;
        double distance, homeLat = Double.NaN, homeLon;
        long time, points;
        final Set<String> ssns = new LinkedHashSet<>();
    }

    static final class Notif {
        String id, ssn, created, updated, source, address;
        double lat, lon;
        int bearing, type, speed, confirmed;
        boolean canceled;
    }

    static final class Road {
        JsonObject geometry;
        String id, name, ref;
        int maxspeed, avgSpeed;
        final List<double[][]> lines = new ArrayList<>(); // each point is {lon, lat}
    }

    static final class City {
        String name;
        int[] traffic;
    }

    final List<User> users = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Notif> notifs = new ArrayList<>();
    final Map<String, String> devices = new LinkedHashMap<>();
    final List<Road> roads = new ArrayList<>();
    final Map<String, City> cities = new LinkedHashMap<>();

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token.trim());
        for (User u : users) if (id != null && u.id == id) return u;
        return null;
    }

    User userBySsn(String ssn) {
        for (User u : users) if (u.ssns.contains(ssn)) return u;
        return null;
    }

    List<Notif> notifsOf(User u) {
        List<Notif> out = new ArrayList<>();
        for (Notif n : notifs) if (u.ssns.contains(n.ssn)) out.add(n);
        return out;
    }

    /** Users by distance, longest first; the position in this list is the rank. */
    List<User> ranking() {
        List<User> r = new ArrayList<>(users);
        r.sort(Comparator.comparingDouble((User u) -> -u.distance));
        return r;
    }

    static State load(File dir) throws IOException {
        State s = new State();
        for (JsonElement e : read(new File(dir, "users.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.pseudo = str(o, "pseudo");
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.created = str(o, "created");
            u.updated = u.created;
            u.version = str(o, "version");
            u.distance = o.get("distance").getAsDouble();
            u.time = o.get("time").getAsLong();
            u.points = o.get("points").getAsLong();
            for (JsonElement ssn : o.getAsJsonArray("ssn")) u.ssns.add(ssn.getAsString());
            if (o.has("home")) {
                u.homeLat = o.getAsJsonArray("home").get(0).getAsDouble();
                u.homeLon = o.getAsJsonArray("home").get(1).getAsDouble();
            }
            s.users.add(u);
        }
        for (Map.Entry<String, JsonElement> e : read(new File(dir, "notifs.json")).getAsJsonObject().entrySet()) {
            for (JsonElement ne : e.getValue().getAsJsonArray()) {
                JsonObject o = ne.getAsJsonObject();
                Notif n = new Notif();
                n.ssn = e.getKey();
                n.id = str(o, "id");
                n.lat = o.get("lat").getAsDouble();
                n.lon = o.get("lon").getAsDouble();
                n.bearing = o.get("bearing").getAsInt();
                n.type = o.get("type").getAsInt();
                n.speed = o.get("speed").getAsInt();
                n.created = str(o, "created");
                n.updated = n.created;
                n.source = str(o, "source");
                n.address = str(o, "address");
                n.confirmed = o.get("confirmed").getAsInt();
                n.canceled = o.has("canceled") && o.get("canceled").getAsBoolean();
                s.notifs.add(n);
            }
        }
        for (JsonElement fe : read(new File(dir, "roads.geojson")).getAsJsonObject().getAsJsonArray("features")) {
            JsonObject f = fe.getAsJsonObject(), p = f.getAsJsonObject("properties");
            Road r = new Road();
            r.geometry = f.getAsJsonObject("geometry");
            r.id = str(p, "id");
            r.name = str(p, "name");
            r.ref = str(p, "ref");
            r.maxspeed = p.get("maxspeed").getAsInt();
            r.avgSpeed = p.get("avg_speed").getAsInt();
            JsonArray c = r.geometry.getAsJsonArray("coordinates");
            if ("LineString".equals(str(r.geometry, "type"))) r.lines.add(points(c));
            else for (JsonElement line : c) r.lines.add(points(line.getAsJsonArray()));
            s.roads.add(r);
        }
        for (Map.Entry<String, JsonElement> e : read(new File(dir, "cities.json")).getAsJsonObject().entrySet()) {
            City c = new City();
            c.name = str(e.getValue().getAsJsonObject(), "name");
            c.traffic = GSON.fromJson(e.getValue().getAsJsonObject().get("traffic"), int[].class);
            s.cities.put(e.getKey(), c);
        }
        return s;
    }

    private static double[][] points(JsonArray a) {
        double[][] pts = new double[a.size()][];
        for (int i = 0; i < pts.length; i++) {
            JsonArray p = a.get(i).getAsJsonArray();
            pts[i] = new double[] {p.get(0).getAsDouble(), p.get(1).getAsDouble()};
        }
        return pts;
    }

    /** Reads a seed file, leaving out its "//" comment lines. */
    private static JsonElement read(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!line.trim().startsWith("//")) sb.append(line).append('\n');
        return GSON.fromJson(sb.toString(), JsonElement.class);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
