/*
 * Stand-in endpoints of the way in: the centre list (E1 GetInstalacionesApp), the configuration of a centre
 * (E2 GetConfiguracionInstalacionApp), its custom images (E3 GetImagenPersonalizada), its translations
 * (E4 /Personalizaciones/<id>/Idiomas/strings.json) and its data before login (E5 GetDatosInstalacion).
 * Seed: data/start.json ("instalaciones", "configuraciones", "imagenesPersonalizadas", "traducciones",
 * "datosInstalacion").
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

final class StartApi {
    /** Code of an installation the server does not know: the app goes back to the centre code screen. */
    static final int UNKNOWN = 404;

    private StartApi() {
    }

    static void register(BookingServer s) {
        s.route("/api/InstalacionesApp/GetInstalacionesApp", r -> installations(s, r));
        s.route("/api/InstalacionesApp/GetConfiguracionInstalacionApp", r -> configuration(s, r));
        s.route("/api/RecuperarImagenesPersonalizacion/GetImagenPersonalizada", r -> image(s, r));
        s.route("/Personalizaciones/*", r -> strings(s, r));
        s.route("/api/RecuperarDatosApp/GetDatosInstalacion", r -> installationData(s, r));
    }

    /**
     * The centres as [{IdInstalacion, Nombre, Provincia, Activa, UrlExterna}], those of one chain when
     * codigoCadena is given; "KO" for a wrong general key.
     */
    static Object installations(BookingServer s, BookingServer.Request r) throws Exception {
        if (!BookingServer.keyOk(r, 0)) {
            return "KO";
        }
        int chain = r.intParam("codigoCadena");
        JSONArray out = new JSONArray();
        JSONArray all = s.list("instalaciones");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (chain > 0 && c.optInt("IdCadena", -1) != chain) {
                continue;
            }
            out.put(new JSONObject().put("IdInstalacion", c.getInt("IdInstalacion")).put("Nombre", c.get("Nombre"))
                    .put("Provincia", c.get("Provincia")).put("Activa", c.getBoolean("Activa"))
                    .put("UrlExterna", c.opt("UrlExterna") == null ? JSONObject.NULL : c.get("UrlExterna")));
        }
        return out;
    }

    /**
     * {Code, Configuracion}: 200 when versionConfiguracion is the installation's current version, 201 with the
     * configuration otherwise; 403 for an inactive centre, 404 for an unknown one; a row's "codigo" (100, 101,
     * 102, 202, 308 ...) overrides the code. "KO" for a wrong key.
     */
    static Object configuration(BookingServer s, BookingServer.Request r) throws Exception {
        int id = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, id)) {
            return "KO";
        }
        JSONObject centre = s.find("instalaciones", "IdInstalacion", id);
        JSONObject row = s.find("configuraciones", "idInstalacion", id);
        Object config = row == null ? JSONObject.NULL : row.getJSONObject("Configuracion");
        int code;
        if (centre == null) {
            code = UNKNOWN;
        } else if (row != null && !row.isNull("codigo")) {
            code = row.getInt("codigo");
        } else if (!centre.getBoolean("Activa")) {
            code = 403;
        } else if (row == null) {
            code = UNKNOWN;
        } else {
            code = row.getJSONObject("Configuracion").getString("VersionConfiguracion")
                    .equals(r.param("versionConfiguracion")) ? 200 : 201;
        }
        return new JSONObject().put("Code", code).put("Configuracion", config);
    }

    /** The image as a JSON string of Base64 PNG bytes (a square of its seed colour); "null" if it has none. */
    static Object image(BookingServer s, BookingServer.Request r) throws Exception {
        int id = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, id)) {
            return "KO";
        }
        JSONObject row = s.find("imagenesPersonalizadas", "idInstalacion", id);
        String colour = row == null ? null : row.getJSONObject("colores").optString(r.param("imagen"), null);
        if (colour == null) {
            return "null";
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return JSONObject.quote(Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    /** /Personalizaciones/<id>/Idiomas/strings.json: the flat {code: text} object, empty body when none. */
    static Object strings(BookingServer s, BookingServer.Request r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length != 5 || !parts[3].equals("Idiomas") || !parts[4].equals("strings.json")) {
            return "";
        }
        JSONObject row = s.find("traducciones", "idInstalacion", parts[2]);
        return row == null ? "" : row.getJSONObject("textos");
    }

    /** The installation's data as a JSON object; "KO" for a wrong key, "null" for an unknown installation. */
    static Object installationData(BookingServer s, BookingServer.Request r) throws Exception {
        int id = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, id)) {
            return "KO";
        }
        JSONObject row = s.find("datosInstalacion", "IdInstalacion", id);
        return row == null ? "null" : row;
    }
}
