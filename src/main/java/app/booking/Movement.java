/*
 * Maps one account movement from JSON: date, amount, expiry date and movement type, plus a display
 * copy of each date.
 */
package app.booking;

import org.json.JSONObject;

public class Movement {

    public String date;
    public String dateText;
    public float amount;
    public String expiryDate;
    public String expiryDateText;
    public String movementType;

    public Movement() {

    }

    public Movement(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("Fecha")) {
                date = jsonObject.getString("Fecha");
                // Every T is replaced, so a value shaped like yyyy-MM-ddTHH:mm:ss becomes
                // yyyy-MM-dd \n HH:mm:ss and the time shows on its own line.
                dateText = date.replace("T", " \n ");
            } else {
                // A null or missing date becomes an empty string rather than null, so both date
                // texts can be shown directly.
                date = "";
                dateText = "";
            }
            if (!jsonObject.isNull("Importe")) {
                // With no Importe the amount stays 0, and with no TipoDeMovimiento the type stays
                // null.
                amount = (float) jsonObject.getDouble("Importe");
            }
            if (!jsonObject.isNull("FechaDeCaducidad")) {
                expiryDate = jsonObject.getString("FechaDeCaducidad");
                expiryDateText = expiryDate.replace("T", " \n ");
            } else {
                expiryDate = "";
                expiryDateText = "";
            }
            if (!jsonObject.isNull("TipoDeMovimiento")) {
                movementType = jsonObject.getString("TipoDeMovimiento");
            }
        } catch (Exception ex) {}
    }
}
