package app.booking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One installation of the GetInstalacionesApp list: the centre selection screen filters these by
 * province and opens the active ones.
 */
public class Facility {

    public int id;
    public String name;
    public String province;
    public boolean active;
    public String externalUrl;

    public Facility() {

    }

    /**
     * The id is required; a missing name or province becomes an empty string, because the list
     * filters on the province with no null check.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("IdInstalacion");
        name = jsonObject.isNull("Nombre") ? "" : jsonObject.getString("Nombre");
        province = jsonObject.isNull("Provincia") ? "" : jsonObject.getString("Provincia");
        active = jsonObject.optBoolean("Activa", false);
        externalUrl = jsonObject.isNull("UrlExterna") ? null : jsonObject.getString("UrlExterna");
    }
}
