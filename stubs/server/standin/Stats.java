package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer.Reply;
import standin.State.Notif;
import standin.State.User;

/** api.example (user count) and rest.stats-backend.example (the signed-in user's figures), Auth-Token = sign-in hash. */
final class Stats {
    private static final Pattern CREDENTIALS = Pattern.compile("/api/credentials/([^/]+)");
    private static final Pattern TOP = Pattern.compile("/api/stats/top/(\\d{1,3})");

    private Stats() {}

    static Reply handle(State s, String host, String path, String token) {
        if (host.equals("api.example")) {
            // The count is public: the fragment asks with whatever hash it holds, "" when signed out.
            return path.equals("/api/stats/glubbers") ? Reply.json(200, map("success", true, "data", s.users.size())) : notFound(path);
        }
        User u = s.userByToken(token);
        if (u == null) return Reply.json(401, map("success", false, "error", "invalid or missing Auth-Token"));
        List<User> ranking = s.ranking();
        Matcher m;
        if ((m = CREDENTIALS.matcher(path)).matches()) {
            if (!m.group(1).equals(String.valueOf(u.id))) return Reply.json(403, map("success", false, "error", "not your account"));
            return Reply.json(200, credentials(s, u, token.trim()));
        }
        if (path.equals("/api/stats/user")) {
            int canceled = 0, confirmed = 0;
            List<Notif> mine = s.notifsOf(u);
            for (Notif n : mine) {
                if (n.canceled) canceled++;
                else if (n.confirmed > 0) confirmed++;
            }
            return Reply.json(200, map("success", true, "data", map("notifs", mine.size(), "confirmed", confirmed,
                    "canceled", canceled, "user_position", ranking.indexOf(u) + 1)));
        }
        if ((m = TOP.matcher(path)).matches()) {
            List<Object> rows = new ArrayList<>();
            for (int i = 0; i < Math.min(Integer.parseInt(m.group(1)), ranking.size()); i++)
                rows.add(map("distance", Math.round(ranking.get(i).distance), "rank", i + 1, "pseudo", ranking.get(i).pseudo));
            return Reply.json(200, map("success", true, "data", rows));
        }
        return notFound(path);
    }

    private static Map<String, Object> credentials(State s, User u, String token) {
        Map<String, Object> c = map("globVersion", u.version, "creationTS", u.created, "updateTS", u.updated,
                "avgSpeed", String.format(Locale.ROOT, "%.1f", u.time > 0 ? u.distance * 3600 / u.time : 0.0),
                "totalTime", u.time, "sessionid", token, "userid", u.id, "username", u.pseudo, "pseudo", u.pseudo,
                "email", u.email, "gender", 0, "gender_label", "", "team", 0, "subscription", "free",
                "rights", List.of("user"), "totalDistance", String.format(Locale.ROOT, "%.1f", u.distance),
                "activity", s.notifsOf(u).size());
        c.put("success", true);
        return c;
    }

    private static Reply notFound(String path) {
        return Reply.json(404, map("success", false, "error", "not found: " + path));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
