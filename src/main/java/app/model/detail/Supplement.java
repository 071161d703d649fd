/*
 * Parses a supplement from JSON into id, name, price and mandatory flag. It returns null if a
 * required key is missing or malformed.
 */
package app.model.detail;

import org.json.JSONObject;

public class Supplement {

    public int id;
    public String name;
    public float price;
    public boolean mandatory;

    public static Supplement parse(JSONObject jsonObject) {
        Supplement suplemento = new Supplement();
        try {
            suplemento.id = jsonObject.getInt("IDSuplemento");
            suplemento.name = jsonObject.getString("NombreSuplemento");
            // The price is read as text and parsed, so any text that Float.parseFloat rejects
            // makes the whole result null.
            suplemento.price = Float.parseFloat(jsonObject.getString("Importe"));
            suplemento.mandatory = jsonObject.getBoolean("Obligatorio");
            // NumeroPersonas may be absent or null without rejecting the supplement.
            if (jsonObject.has("NumeroPersonas")) {
                if (!jsonObject.isNull("NumeroPersonas")) {
                    jsonObject.getInt("NumeroPersonas");
                }
            }
            // These two ids are not stored, but each must be present as an integer, or parsing
            // returns null.
            jsonObject.getInt("IDActividadLibreArticulo");
            jsonObject.getInt("IDArticuloImporte");
        } catch (Exception e) {
            return null;
        }
        return suplemento;
    }
}
