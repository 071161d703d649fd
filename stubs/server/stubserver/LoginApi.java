/*
 * Stand-in (test scope): the login (E6 login/GetPersonaXEmailPassword), the centre menu (E7
 * RecuperarDatosApp/GetRecuperarMenu), a chain's installations (E8 /api/installations/bychain) and the push
 * token (Notificaciones/PutTokenApp) of the booking server. Seed: data/login.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Log in and what follows it: E6 login/GetPersonaXEmailPassword, E7 RecuperarDatosApp/GetRecuperarMenu,
 * E8 /api/installations/bychain and the push-token registration Notificaciones/PutTokenApp.
 * Seed (data/login.json): "persons" (the Persona keys the app reads, plus "Password"), "menus" (one entry per
 * installation with its "items"), "chains" (chain id and its installations), "pushTokens" (stored tokens).
 */
final class LoginApi {
    private LoginApi() {
    }

    static void register(BookingServer s) {
        s.route("/api/login/GetPersonaXEmailPassword", r -> login(s, r));
        s.route("/api/RecuperarDatosApp/GetRecuperarMenu", r -> menu(s, r));
        s.route("/api/installations/bychain", r -> byChain(s, r));
        s.route("/api/Notificaciones/PutTokenApp", r -> putToken(s, r));
    }

    /** {Codigo, Mensaje, LoginPermitido, Persona}; a wrong key gets "KO". */
    static Object login(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, idInstalacion)) {
            return "KO";
        }
        String email = r.param("email") == null ? "" : r.param("email").trim();
        String password = r.param("password") == null ? "" : r.param("password").trim();
        int idCadena = r.intParam("idCadena");
        JSONObject answer = new JSONObject();
        JSONObject found = null;
        JSONArray persons = s.list("persons");
        for (int i = 0; i < persons.length(); i++) {
            JSONObject p = persons.getJSONObject(i);
            boolean sameUser = email.equalsIgnoreCase(p.optString("Email")) || email.equalsIgnoreCase(p.optString("Nick"));
            int at = p.optInt("IdInstalacion");
            boolean sameCentre = at == idInstalacion || (idCadena > 0 && chainHas(s, idCadena, at));
            if (sameUser && sameCentre) {
                found = p;
                break;
            }
        }
        if (found == null || email.isEmpty()) {
            answer.put("Codigo", 1).put("Mensaje", "Usuario no encontrado en este centro").put("LoginPermitido", false)
                    .put("Persona", JSONObject.NULL);
        } else if (!found.optString("Password").equals(password)) {
            answer.put("Codigo", 2).put("Mensaje", "Contraseña incorrecta").put("LoginPermitido", false)
                    .put("Persona", JSONObject.NULL);
        } else {
            JSONObject persona = new JSONObject(found.toString());
            persona.remove("Password");
            answer.put("Codigo", 0).put("Mensaje", JSONObject.NULL).put("LoginPermitido", true).put("Persona", persona);
        }
        return answer;
    }

    /** The menu items of the installation; "null" for a wrong key or an installation without menu. */
    static Object menu(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, idInstalacion)) {
            return "null";
        }
        JSONObject m = s.find("menus", "idInstalacion", idInstalacion);
        return m == null ? "null" : m.getJSONArray("items");
    }

    /** [{nomInstalacion, idInstalacion, region}] of the chain; "KO" without chainid, "null" for an unknown chain. */
    static Object byChain(BookingServer s, BookingServer.Request r) throws Exception {
        int chainId = r.intParam("chainid");
        if (chainId <= 0) {
            return "KO";
        }
        JSONObject chain = s.find("chains", "idCadena", chainId);
        return chain == null ? "null" : chain.getJSONArray("installations");
    }

    /** Stores the person's token (one per person); "OK", or "KO" for a wrong key or an unknown person. */
    static Object putToken(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        int idPersona = r.intParam("idPersona");
        String token = r.param("token");
        if (!BookingServer.keyOk(r, idInstalacion) || token == null || token.isEmpty()
                || s.find("persons", "IdPersona", idPersona) == null) {
            return "KO";
        }
        JSONObject stored = s.find("pushTokens", "idPersona", idPersona);
        if (stored == null) {
            stored = new JSONObject().put("idPersona", idPersona);
            s.list("pushTokens").put(stored);
        }
        stored.put("idInstalacion", idInstalacion).put("token", token);
        return "OK";
    }

    private static boolean chainHas(BookingServer s, int idCadena, int idInstalacion) throws Exception {
        JSONObject chain = s.find("chains", "idCadena", idCadena);
        if (chain == null) {
            return false;
        }
        JSONArray a = chain.getJSONArray("installations");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optInt("idInstalacion") == idInstalacion) {
                return true;
            }
        }
        return false;
    }
}
