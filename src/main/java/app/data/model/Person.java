package app.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in person, read from the "Persona" object of the login answer
 * (PersonJsonParser.parsePerson).
 */
public class Person {

    private int idPersona;
    private ClientType tipoCliente = new ClientType(0, "");
    private String email;
    private String nif;
    private String nick;
    private String usuario;
    private String externalUser;

    /** Installation the person belongs to (in a chain it may differ from the one chosen). */
    public int installationId;
    /** User id of the web office. */
    public int idUsuario;
    /** Key for the external fitness-room login, used with getExternalUser(). */
    public String externalKey;

    /**
     * "IdPersona" (int) is required; "IdInstalacion", "IdUsuario", "IdTipoCliente" (ints) and
     * "TipoCliente", "Email", "Nif", "Nick", "Usuario", "UsuarioExterno", "ClaveExterna" (texts)
     * may be absent or null.
     */
    public void fromJson(JSONObject json) throws JSONException {
        idPersona = json.getInt("IdPersona");
        installationId = json.isNull("IdInstalacion") ? 0 : json.getInt("IdInstalacion");
        idUsuario = json.isNull("IdUsuario") ? 0 : json.getInt("IdUsuario");
        tipoCliente = new ClientType(json.isNull("IdTipoCliente") ? 0 : json.getInt("IdTipoCliente"),
                text(json, "TipoCliente"));
        email = text(json, "Email");
        nif = text(json, "Nif");
        nick = text(json, "Nick");
        usuario = text(json, "Usuario");
        externalUser = text(json, "UsuarioExterno");
        externalKey = text(json, "ClaveExterna");
    }

    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    public int getIdPersona() {
        return idPersona;
    }

    public ClientType getTipoCliente() {
        return tipoCliente;
    }

    public String getEmail() {
        return email;
    }

    public String getNif() {
        return nif;
    }

    public String getNick() {
        return nick;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getExternalUser() {
        return externalUser;
    }
}
