package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer.Reply;
import standin.State.Road;

/** tiles.example: the roads of a Google (slippy) tile as GeoJSON, cut to the tile; rest.example: speeds of the roads in a lat/lon box. */
final class Tiles {
    private static final Pattern TILE = Pattern.compile("/tiles/roads/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.json");
    private static final String NUM = "(-?[0-9.]+(?:E-?\\d+)?)";
    private static final Pattern SPEEDS = Pattern.compile("/api/tiles/speeds/" + NUM + "/" + NUM + "/" + NUM + "/" + NUM);

    private Tiles() {}

    static Reply handle(State s, String host, String path, String query) {
        if (host.equals("tiles.example")) {
            Matcher m = TILE.matcher(path);
            if (!m.matches()) return Reply.json(404, Stats.map("error", "not found: " + path));
            if (query == null || !query.matches("(.*&)?api_key=[^&]+(&.*)?")) return Reply.json(403, Stats.map("error", "api_key required"));
            int z = Integer.parseInt(m.group(1));
            long x = Long.parseLong(m.group(2)), y = Long.parseLong(m.group(3)), n = 1L << Math.min(z, 30);
            if (z > 22 || x >= n || y >= n) return Reply.json(404, Stats.map("error", "no such tile"));
            double[] box = {x * 360.0 / n - 180, lat(y + 1, n), (x + 1) * 360.0 / n - 180, lat(y, n)};
            List<Object> features = new ArrayList<>();
            for (Road r : s.roads) {
                List<List<double[]>> parts = cut(r, box);
                if (!parts.isEmpty()) features.add(Stats.map("type", "Feature", "geometry", parts.size() == 1
                        ? Stats.map("type", "LineString", "coordinates", parts.get(0))
                        : Stats.map("type", "MultiLineString", "coordinates", parts),
                        "properties", Stats.map("id", r.id, "name", r.name, "ref", r.ref)));
            }
            return Reply.json(200, Stats.map("type", "FeatureCollection", "features", features));
        }
        Matcher m = SPEEDS.matcher(path);
        if (!m.matches()) return Reply.json(404, Stats.map("success", "false", "error", "not found: " + path));
        double maxLat = Double.parseDouble(m.group(1)), minLon = Double.parseDouble(m.group(2));
        double minLat = Double.parseDouble(m.group(3)), maxLon = Double.parseDouble(m.group(4));
        double[] box = {Math.min(minLon, maxLon), Math.min(minLat, maxLat), Math.max(minLon, maxLon), Math.max(minLat, maxLat)};
        List<Object> ways = new ArrayList<>();
        for (Road r : s.roads) {
            if (crosses(r, box)) ways.add(Stats.map("osm_id", r.id, "maxspeed", r.maxspeed, "avg_speed", r.avgSpeed));
        }
        return Reply.json(200, Stats.map("success", "true", "data", Stats.map("ways", ways)));
    }

    /** Latitude of the north edge of tile row y (rows count from the north). */
    private static double lat(long y, long n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
    }

    /** Whether a point or a segment of the road lies in box {minLon, minLat, maxLon, maxLat}. */
    static boolean crosses(Road r, double[] box) {
        for (double[][] line : r.lines) {
            for (int i = 0; i < line.length; i++) {
                double[] a = line[i], b = line[Math.min(i + 1, line.length - 1)];
                if (clips(a[0], a[1], b[0], b[1], box)) return true;
            }
        }
        return false;
    }

    /** The pieces of the road inside box {minLon, minLat, maxLon, maxLat}, each a line of {lon, lat} points. */
    static List<List<double[]>> cut(Road r, double[] box) {
        List<List<double[]>> parts = new ArrayList<>();
        for (double[][] line : r.lines) {
            List<double[]> part = null;
            for (int i = 0; i + 1 < line.length; i++) {
                double[] a = line[i], b = line[i + 1], t = clip(a[0], a[1], b[0], b[1], box);
                if (t == null || t[0] == t[1]) {
                    part = null;
                    continue;
                }
                if (part == null || t[0] > 0) parts.add(part = new ArrayList<>(List.of(at(a, b, t[0]))));
                part.add(at(a, b, t[1]));
                if (t[1] < 1) part = null;
            }
        }
        return parts;
    }

    private static double[] at(double[] a, double[] b, double t) {
        return new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
    }

    /** Liang-Barsky: does segment (x0,y0)-(x1,y1) touch the box? */
    private static boolean clips(double x0, double y0, double x1, double y1, double[] box) {
        return clip(x0, y0, x1, y1, box) != null;
    }

    /** Liang-Barsky: the part {t0, t1} of segment (x0,y0)-(x1,y1) inside the box, or null. */
    private static double[] clip(double x0, double y0, double x1, double y1, double[] box) {
        double t0 = 0, t1 = 1, dx = x1 - x0, dy = y1 - y0;
        double[] p = {-dx, dx, -dy, dy}, q = {x0 - box[0], box[2] - x0, y0 - box[1], box[3] - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return null;
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) return null;
                    t0 = Math.max(t0, t);
                } else {
                    if (t < t0) return null;
                    t1 = Math.min(t1, t);
                }
            }
        }
        return new double[] {t0, t1};
    }
}
