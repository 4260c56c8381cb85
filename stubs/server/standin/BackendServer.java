/*
 * Runs an in-process HTTP and HTTPS server pair that answers for several host names, choosing a
 * handler by the Host header and the scheme. start loads seed State and makes or reuses a
 * self-signed PKCS12 key store through keytool. It sets that store as the JVM's default trust
 * store and SSL context, then binds to whatever address remote.example resolves to. A failed start
 * calls stop before throwing, so ports and threads are released. Each request is recorded per host
 * for lastRequest, then routed under a lock on the State object. remote.example and the rpc hosts
 * accept only POST and the rest only GET, and runtime errors become a 500 text reply.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One stand-in for every remote host the app names: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443.
 * Host names reach it through -Djdk.net.hosts.file=src/test/resources/test-hosts. Seed data: stubs/data
 * (or -Dstandin.data=dir), reloaded at each start.
 */
public final class BackendServer {
    static final Set<String> HTTP_HOSTS = Set.of("remote.example", "rpc.traffic-service.example",
            "rpc.notification-host.example", "rpc-host.example", "widgets-host.example", "tiles.example", "rest.example");
    static final Set<String> HTTPS_HOSTS = Set.of("images.example", "api.example", "rest.stats-backend.example", "remote.example",
            "rpc.traffic-service.example", "rpc.notification-host.example", "rpc-host.example");
    static final String XMLRPC_PATH = "/xmlrpc-2.0/trafficrpc/server.php";
    private static final String STORE_PASSWORD = "standin";

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static volatile State state;
    private static final Map<String, String> LAST = new ConcurrentHashMap<>();

    private BackendServer() {}

    /** A reply: status, content type and body. */
    static final class Reply {
        private final int status;
        private final String type;
        private final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        int status() { return status; }

        String type() { return type; }

        byte[] body() { return body; }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", State.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts both servers with fresh seed data; does nothing when already running. */
    public static synchronized void start() {
        if (http != null) return;
        System.setProperty("java.awt.headless", "true");
        try {
            state = State.load(new File(System.getProperty("standin.data", "stubs/data")));
            SSLContext tls = tls();
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-backend");
                t.setDaemon(true);
                return t;
            });
            // Binds where the hosts file points the app's host names (127.0.0.1 in the repo).
            InetAddress here = InetAddress.getByName("remote.example");
            http = HttpServer.create(new InetSocketAddress(here, 80), 50);
            http.createContext("/", ex -> handle(ex, false));
            http.setExecutor(pool);
            https = HttpsServer.create(new InetSocketAddress(here, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(pool);
            http.start();
            https.start();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            stop();
            throw new IllegalStateException("stand-in backend failed to start", e);
        }
    }

    /** Closes both servers at once, so that the next start can bind again. */
    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
        pool = null;
    }

    /** The device lines recorded by rttraffic.setGCMid, by SSN. */
    public static Map<String, String> deviceLines() {
        State s = state;
        if (s == null) return Map.of();
        synchronized (s) {
            return new HashMap<>(s.devices);
        }
    }

    /** The last request this host got: "http " or "https ", then its headers. */
    public static String lastRequest(String host) {
        return LAST.get(host);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in backend on 127.0.0.1:80 and :443; trust store " + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }

    /** Makes the key store once (target/standin/standin.p12), serves with it and trusts it JVM-wide. */
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        File store = new File("target/standin/standin.p12").getAbsoluteFile();
        if (!store.isFile()) {
            store.getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "standin", "-dname", "CN=stand-in backend",
                    "-validity", "3650", "-ext", "SAN=dns:rest.stats-backend.example,dns:images.example,dns:api.example,dns:remote.example,"
                    + "dns:rpc.traffic-service.example,dns:rpc.notification-host.example,dns:rpc-host.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed for " + store);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        SSLContext.setDefault(ctx);
        return ctx;
    }

    private static void handle(HttpExchange ex, boolean secure) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            LAST.put(host, (secure ? "https " : "http ") + ex.getRequestHeaders().entrySet());
            State s = state;
            synchronized (s) {
                r = (secure ? HTTPS_HOSTS : HTTP_HOSTS).contains(host)
                        ? route(s, host, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body)
                        : Reply.text(404, "no such host here: " + host);
            }
        } catch (RuntimeException e) {
            r = Reply.text(500, "stand-in error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) ex.getResponseBody().write(r.body());
        ex.close();
    }

    private static Reply route(State s, String host, String method, String path, String query, Headers headers, byte[] body) {
        boolean post = host.equals("remote.example") || host.startsWith("rpc");
        if (!method.equals(post ? "POST" : "GET")) return Reply.text(405, "method not allowed: " + method);
        switch (host) {
            case "remote.example":
                return path.equals("/remoting.php") ? Accounts.handle(s, body, headers) : Reply.text(404, "not found: " + path);
            case "widgets-host.example":
                return Images.widget(s, path);
            case "images.example":
                return path.equals("/styles/img/map/rtusers_w_logo.png") ? Images.usersMap(s) : Reply.text(404, "not found: " + path);
            case "api.example":
            case "rest.stats-backend.example":
                return Stats.handle(s, host, path, headers.getFirst("Auth-Token"));
            case "tiles.example":
            case "rest.example":
                return Tiles.handle(s, host, path, query);
            default: // the three XML-RPC hosts
                return path.equals(XMLRPC_PATH) ? XmlRpc.handle(s, body) : Reply.text(404, "not found: " + path);
        }
    }
}
