/*
 * Stand-in (test scope): the member's accesses, the notification texts and the centre's web office of the
 * booking server. E21 Accesos/GetAccesosXPersona, E26 Notificaciones/GetTextoNotificacionAppXID, E27 the web
 * office page /oficina/index.html, E28 POST /api/login/ (the web office token), E29 /micuenta/getarchivo
 * (a file of the office, behind the token) and the centre's other web pages under /web/ (sign-up,
 * password reminder, news). Collections (stubs/server/data/office.json): accesos, notificaciones,
 * oficinaWeb (per installation the app key its web office accepts), archivosOficina, tokensWeb (tokens
 * handed out). Persons come from "persons" (login.json); centre names and the secret of the login
 * signature (the configuration's "Secreto", which the app signs with) from "instalaciones" and
 * "configuraciones" (start.json).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OfficeApi {
    private OfficeApi() {
    }

    /** How far the login's Timestamp may be from the server's clock. */
    private static final long TIMESTAMP_WINDOW_MS = 5 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BookingServer s) {
        s.route("/api/Accesos/GetAccesosXPersona", r -> accesos(s, r));
        s.route("/api/Notificaciones/GetTextoNotificacionAppXID", r -> notificacion(s, r));
        s.route("/oficina/index.html", r -> oficina(s, r));
        s.route("/api/login/", r -> webLogin(s, r));
        s.route("/micuenta/getarchivo", r -> archivo(s, r));
        s.route("/web/*", r -> webPage(s, r));
    }

    // E21: {Fecha: "yyyyMM", Accesos: [rows] | null} for the month asked (fecha=yyyyMM) or, without fecha,
    // the month of the person's last access (the current month when there is none). "null" for a wrong key,
    // an unknown person or a malformed fecha.
    private static Object accesos(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        int idPersona = r.intParam("idPersona");
        if (!BookingServer.keyOk(r, idInstalacion) || s.find("persons", "IdPersona", idPersona) == null) {
            return "null";
        }
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = s.list("accesos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getInt("IdInstalacion") == idInstalacion && a.getInt("IdPersona") == idPersona) {
                mine.add(a);
            }
        }
        String month = r.param("fecha");
        if (month == null || month.isEmpty()) {
            String last = null;
            for (JSONObject a : mine) {
                if (last == null || a.getString("Fecha").compareTo(last) > 0) {
                    last = a.getString("Fecha");
                }
            }
            month = last == null ? new SimpleDateFormat("yyyyMM", Locale.ROOT).format(new Date())
                    : last.substring(0, 4) + last.substring(5, 7);
        } else if (!month.matches("\\d{6}")) {
            return "null";
        }
        JSONArray rows = new JSONArray();
        for (JSONObject a : mine) {
            String d = a.getString("Fecha"); // yyyy-MM-dd
            if ((d.substring(0, 4) + d.substring(5, 7)).equals(month)) {
                rows.put(new JSONObject()
                        .put("FechaAcceso", d.substring(8, 10) + "/" + d.substring(5, 7) + "/" + d.substring(0, 4))
                        .put("HoraAcceso", a.getString("Hora"))
                        .put("MensajeAcceso", a.getString("Mensaje")));
            }
        }
        return new JSONObject().put("Fecha", month).put("Accesos", rows.length() == 0 ? JSONObject.NULL : rows);
    }

    // E26: the text as a JSON string; the key is the one of the notification's installation. An unknown
    // notification or a wrong key gets a message the app shows in its place.
    private static Object notificacion(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject n = s.find("notificaciones", "IdTexto", r.intParam("idTexto"));
        if (n == null) {
            return JSONObject.quote("La notificación ya no está disponible");
        }
        if (!BookingServer.keyOk(r, n.getInt("IdInstalacion"))) {
            return JSONObject.quote("No se ha podido comprobar la notificación");
        }
        return JSONObject.quote(n.getString("Texto"));
    }

    // E27: the office page for idInstalacion (the app's office URL) and email/contrasenia (the form the app
    // posts to it), or for the person of
    // the Bearer token (integration=true pages loaded after E28). It shows the centre and the e-mail and
    // links to the person's files.
    private static Object oficina(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        JSONObject person = null;
        JSONObject token = bearer(s, r);
        if (token != null) {
            person = s.find("persons", "IdPersona", token.getInt("IdPersona"));
            idInstalacion = token.getInt("IdInstalacion");
        } else {
            JSONObject p = s.find("persons", "Email", r.param("email"));
            if (p != null && p.getInt("IdInstalacion") == idInstalacion
                    && p.getString("Password").equals(r.param("contrasenia"))) {
                person = p;
            }
        }
        StringBuilder body = new StringBuilder();
        body.append("<h1>Oficina web - ").append(html(centreName(s, idInstalacion))).append("</h1>");
        if (person == null) {
            body.append("<p>Datos de acceso no válidos para ").append(html(r.param("email"))).append("</p>");
        } else {
            body.append("<p>").append(html(person.getString("Email"))).append("</p><ul>");
            JSONArray files = s.list("archivosOficina");
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                if (f.getInt("IdPersona") == person.getInt("IdPersona")) {
                    String name = html(f.getString("Nombre"));
                    body.append("<li><a href=\"/micuenta/getarchivo?filename=").append(name).append("\">")
                            .append(name).append("</a></li>");
                }
            }
            body.append("</ul>");
        }
        String aviso = r.param("notificacion");
        if (aviso != null && !aviso.isEmpty()) {
            body.append("<p>Aviso: ").append(html(aviso)).append("</p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Oficina web</title></head><body>"
                + body + "</body></html>";
    }

    // E28: checks the Authentication header "<idInstalacion>:<appKey>:<hash>" (hash = Base64 HMAC-SHA256 of
    // "POST" + Timestamp + "/api/login/" keyed with the installation's secret, Timestamp UTC
    // yyyy-MM-ddTHH:mm:ss and recent) and the form's person (idInstallation, NifNickEmail = nif, nick, e-mail
    // or user name, password). Answers a new token as a JSON string and keeps it; an empty body otherwise.
    private static Object webLogin(BookingServer s, BookingServer.Request r) throws Exception {
        if (!"POST".equals(r.method)) {
            return "";
        }
        String auth = r.headers.get("authentication");
        String timestamp = r.headers.get("timestamp");
        String[] parts = auth == null ? new String[0] : auth.split(":", 3);
        if (parts.length != 3 || timestamp == null || !parts[0].matches("\\d+")) {
            return "";
        }
        JSONObject office = s.find("oficinaWeb", "IdInstalacion", Integer.parseInt(parts[0]));
        JSONObject config = s.find("configuraciones", "idInstalacion", Integer.parseInt(parts[0]));
        String secret = config == null ? null : config.getJSONObject("Configuracion").optString("Secreto", null);
        if (office == null || secret == null || !office.getString("AppKey").equals(parts[1])
                || !hash(secret, "POST" + timestamp + "/api/login/").equals(parts[2])) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (Math.abs(sdf.parse(timestamp).getTime() - System.currentTimeMillis()) > TIMESTAMP_WINDOW_MS) {
            return "";
        }
        int idInstalacion = r.intParam("idInstallation");
        String user = r.param("NifNickEmail") == null ? "" : r.param("NifNickEmail").trim();
        JSONObject found = null;
        JSONArray persons = s.list("persons");
        for (int i = 0; i < persons.length(); i++) {
            JSONObject p = persons.getJSONObject(i);
            boolean same = user.equalsIgnoreCase(p.optString("Nif")) || user.equalsIgnoreCase(p.optString("Nick"))
                    || user.equalsIgnoreCase(p.optString("Email")) || user.equalsIgnoreCase(p.optString("Usuario"));
            if (!user.isEmpty() && same && p.getInt("IdInstalacion") == idInstalacion) {
                found = p;
                break;
            }
        }
        if (found == null || !found.getString("Password").equals(r.param("password"))) {
            return "";
        }
        byte[] random = new byte[24];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        s.list("tokensWeb").put(new JSONObject().put("Token", token).put("IdPersona", found.getInt("IdPersona"))
                .put("IdInstalacion", idInstalacion));
        return JSONObject.quote(token);
    }

    // E29: the person's file named by filename, for a valid Bearer token; "KO" otherwise (the stand-in
    // answers every request with 200).
    private static Object archivo(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject token = bearer(s, r);
        String name = r.param("filename");
        if (token == null || name == null) {
            return "KO";
        }
        JSONArray files = s.list("archivosOficina");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (f.getInt("IdPersona") == token.getInt("IdPersona") && f.getString("Nombre").equalsIgnoreCase(name)) {
                return f.getString("Contenido").getBytes(StandardCharsets.UTF_8);
            }
        }
        return "KO";
    }

    /** The token row of the request's "Authorization: Bearer" header, or null. */
    private static JSONObject bearer(BookingServer s, BookingServer.Request r) throws Exception {
        String h = r.headers.get("authorization");
        if (h == null || !h.startsWith("Bearer ")) {
            return null;
        }
        return s.find("tokensWeb", "Token", h.substring(7).trim());
    }

    // The centre's web pages the app opens as they are (sign-up and password reminder from the
    // configuration's UrlAlta/UrlRecordarContrasena, menu links): /web/<page>?idInstalacion=<id>.
    private static Object webPage(BookingServer s, BookingServer.Request r) throws Exception {
        String page = r.path.substring("/web/".length());
        String centre = html(centreName(s, r.intParam("idInstalacion")));
        String body;
        if (page.equals("alta")) {
            body = "<h1>Alta en " + centre + "</h1><form method=\"post\"><input name=\"nombre\"><input name=\"email\">"
                    + "<button>Enviar</button></form>";
        } else if (page.equals("recordar")) {
            body = "<h1>Recordar contraseña - " + centre + "</h1><form method=\"post\"><input name=\"email\">"
                    + "<button>Enviar</button></form>";
        } else if (page.equals("noticias")) {
            body = "<h1>Noticias</h1><p>Sin noticias nuevas.</p>";
        } else {
            body = "<h1>Página no encontrada</h1>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + centre + "</title></head><body>" + body
                + "</body></html>";
    }

    private static String centreName(BookingServer s, int idInstalacion) throws Exception {
        JSONObject c = s.find("instalaciones", "IdInstalacion", idInstalacion);
        return c == null ? "" : c.optString("Nombre");
    }

    private static String hash(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
