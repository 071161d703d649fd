/*
 * Stand-in for the booking server (not the real one, which can't be had here): a small HTTPS server on
 * loopback, port 8443, that the app's host settings (url_api, url_apibase, url_base) point at. It keeps its
 * data in memory, seeded from the small files in stubs/server/data/, and does the real work of each endpoint the app calls.
 * The certificate is made by build/prepare.sh (keytool) and trusted by the test JVM (surefire's argLine).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookingServer {

    public static final int PORT = 8443;
    /** The app's R.string.SECRET_KEY: the server checks each secretKey against it. */
    public static final String SECRET = "clave-secreta-local";

    public interface Handler {
        /** Returns the body: a String, a byte[] or a JSON value. */
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || v.equals("null") ? 0 : Integer.parseInt(v.trim());
        }
    }

    private static BookingServer instance;

    private final HttpsServer server;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Current state of every collection; reset() loads the seed again. */
    public JSONObject data;
    /** Every request served, "METHOD path?query", newest last. */
    public final List<String> log = new ArrayList<>();

    /** Starts the server once per JVM and gives it fresh seed data. */
    public static synchronized BookingServer start() throws Exception {
        if (instance == null) {
            instance = new BookingServer();
        }
        instance.reset();
        return instance;
    }

    private BookingServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/stub-server.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
        Api.register(this);
    }

    public void reset() throws Exception {
        data = new JSONObject();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get("stubs/server/data"))) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = part.keys(); it.hasNext(); ) {
                    String k = it.next();
                    data.put(k, part.get(k));
                }
            }
        }
        synchronized (log) {
            log.clear();
        }
    }

    /** Routes a path (after the host) to a handler; a path ending in '*' matches any path with that prefix. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public JSONArray list(String name) throws org.json.JSONException {
        return data.getJSONArray(name);
    }

    /** First element of collection name whose key equals value, or null. */
    public JSONObject find(String name, String key, Object value) throws org.json.JSONException {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    /** The key the app sends for an installation (0 = the general key without a centre). */
    public static String keyFor(int installationId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal(String.valueOf(installationId).getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean keyOk(Request r, int installationId) {
        String k = r.param("secretKey");
        return k != null && k.equals(keyFor(installationId));
    }

    /** The person the request names (idPersona), when the key is the installation's and they are a member there; else null. */
    public JSONObject member(Request r) throws org.json.JSONException {
        int idInstalacion = r.intParam("idInstalacion");
        if (!keyOk(r, idInstalacion)) {
            return null;
        }
        JSONObject p = find("persons", "IdPersona", r.intParam("idPersona"));
        return p != null && p.optInt("IdInstalacion") == idInstalacion ? p : null;
    }

    private void serve(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            parse(ex.getRequestURI().getRawQuery(), r.params, true);
            for (String h : ex.getRequestHeaders().keySet()) {
                r.headers.put(h.toLowerCase(), ex.getRequestHeaders().getFirst(h));
            }
            r.body = readAll(ex.getRequestBody());
            String ct = r.headers.get("content-type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(r.body, StandardCharsets.UTF_8), r.params, false);
            }
            synchronized (log) {
                log.add(r.method + " " + ex.getRequestURI());
            }
            Handler h = routes.get(r.path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    String k = e.getKey();
                    if (k.endsWith("*") && r.path.startsWith(k.substring(0, k.length() - 1))) {
                        h = e.getValue();
                        break;
                    }
                }
            }
            Object out;
            int status = 200;
            if (h == null) {
                status = 404;
                out = "Not found";
            } else {
                synchronized (this) {
                    out = h.handle(r);
                }
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void parse(String query, Map<String, String> into, boolean rawQuery) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // the app builds most queries by hand: a '+' there is a plus sign, in a form body a space
            if (rawQuery) {
                v = v.replace("+", "%2B");
            }
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
