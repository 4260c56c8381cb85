/*
 * Answers the account calls of remoting.php, read from the JSON body or, when the body is blank,
 * from a "json" header. register adds a user with one more than the highest id (101 when there are
 * none). checkRemoteAuth matches a pseudo or e-mail and a password, then records a random
 * 32-hex-digit token for that user in the shared State. forcepass only reports whether the e-mail
 * is known. BackendServer locks the State around each call.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.BackendServer.Reply;
import standin.State.User;

/** remote.example/remoting.php: {"app":"user","func":F,"funcParams":{"form":{...}}} for register, checkRemoteAuth, forcepass. */
final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Accounts() {}

    static Reply handle(State s, byte[] body, Headers headers) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isBlank() && headers.getFirst("json") != null) text = headers.getFirst("json");
        JsonObject req;
        try {
            req = State.GSON.fromJson(text, JsonObject.class);
        } catch (JsonParseException e) {
            req = null;
        }
        if (req == null || !"user".equals(State.str(req, "app"))) return Reply.json(400, "bad request");
        JsonObject params = req.has("funcParams") && req.get("funcParams").isJsonObject() ? req.getAsJsonObject("funcParams") : null;
        JsonObject form = params != null && params.has("form") && params.get("form").isJsonObject() ? params.getAsJsonObject("form") : new JsonObject();
        switch (State.str(req, "func")) {
            case "register": return Reply.json(200, register(s, form));
            case "checkRemoteAuth": return Reply.json(200, login(s, form));
            case "forcepass":
                String email = State.str(form, "email").trim();
                return Reply.json(200, s.users.stream().anyMatch(u -> u.email.equalsIgnoreCase(email)) ? "forcepass done" : "unknown email");
            default: return Reply.json(200, "unknown function");
        }
    }

    private static String register(State s, JsonObject form) {
        String pseudo = State.str(form, "register").trim(), email = State.str(form, "email").trim();
        String password = State.str(form, "passwd");
        if (pseudo.isEmpty() || password.isEmpty() || !email.contains("@")) return "missing or invalid field";
        for (User u : s.users) {
            if (u.email.equalsIgnoreCase(email)) return "email already registered";
            if (u.pseudo.equalsIgnoreCase(pseudo)) return "pseudo already taken";
        }
        User u = new User();
        u.id = s.users.stream().mapToInt(x -> x.id).max().orElse(100) + 1;
        u.pseudo = pseudo;
        u.email = email;
        u.password = password;
        u.created = u.updated = State.now();
        u.version = "";
        if (!State.str(form, "SSN").isEmpty()) u.ssns.add(State.str(form, "SSN"));
        s.users.add(u);
        return "user created";
    }

    private static Map<String, Object> login(State s, JsonObject form) {
        User u = byLogin(s, State.str(form, "login"));
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, String>> params = new ArrayList<>();
        String hash = "";
        if (u == null) {
            out.put("result", "Unknown user");
        } else if (!u.password.equals(State.str(form, "password").trim())) {
            out.put("result", "Wrong password");
        } else {
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
            hash = sb.toString();
            s.tokens.put(hash, u.id);
            u.updated = State.now();
            if (!State.str(form, "SSN").isEmpty()) u.ssns.add(State.str(form, "SSN"));
            out.put("result", "User Verified");
            params.add(param(u, "distance", BigDecimal.valueOf(u.distance).stripTrailingZeros().toPlainString()));
            params.add(param(u, "time", String.valueOf(u.time)));
            params.add(param(u, "points", String.valueOf(u.points)));
        }
        out.put("hash", hash);
        out.put("params", params);
        return out;
    }

    private static Map<String, String> param(User u, String name, String value) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("up_user_id", String.valueOf(u.id));
        p.put("up_name", name);
        p.put("up_value", value);
        return p;
    }

    /** The user whose pseudo or e-mail this is (case aside), or null. */
    private static User byLogin(State s, String login) {
        String l = login.trim();
        for (User u : s.users) if (!l.isEmpty() && (u.pseudo.equalsIgnoreCase(l) || u.email.equalsIgnoreCase(l))) return u;
        return null;
    }
}
