/*
 * Holds the ids, texts, expiry days, session count and price of one voucher for sale, filled field
 * by field by fromJson; a key that is skipped leaves whatever value the field already had.
 */
package app.booking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voucher offered for sale, one element of "ListaBonos" in Bonos/GetBonosParaComprar.
 */
public class VoucherAmount {

    public int voucherId;
    public int activityId;
    public int importId;
    public String name;
    public String description;
    public int expiryDays;
    public double totalSessions;
    public double amount;

    public VoucherAmount() {

    }

    /**
     * Null keys keep the defaults (0, or null for the texts); a value of the wrong type throws.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // skips the assignment.
        if (!jsonObject.isNull("IDBono")) {
            voucherId = jsonObject.getInt("IDBono");
        }
        if (!jsonObject.isNull("IDTipoDeActividad")) {
            activityId = jsonObject.getInt("IDTipoDeActividad");
        }
        if (!jsonObject.isNull("IDImporte")) {
            importId = jsonObject.getInt("IDImporte");
        }
        if (!jsonObject.isNull("Nombre")) {
            name = jsonObject.getString("Nombre");
        }
        if (!jsonObject.isNull("Descripcion")) {
            description = jsonObject.getString("Descripcion");
        }
        if (!jsonObject.isNull("DiasDeCaducidad")) {
            expiryDays = jsonObject.getInt("DiasDeCaducidad");
        }
        if (!jsonObject.isNull("Sesiones")) {
            // Read as a double, so a fractional session count such as 7.5 is kept as given.
            totalSessions = jsonObject.getDouble("Sesiones");
        }
        if (!jsonObject.isNull("Importe")) {
            amount = jsonObject.getDouble("Importe");
        }
    }
}
