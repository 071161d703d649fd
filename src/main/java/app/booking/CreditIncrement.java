/*
 * Builds a credit top-up from a JSON object, reading credit, increment and expiry days, each only
 * when its key is present and not null. getTotalCredit then adds credit and increment.
 */
package app.booking;

import org.json.JSONObject;

public class CreditIncrement {

    public float credito;
    public float incremento;
    public int diasCaducidad;

    public CreditIncrement() {

    }

    /**
     * For example, credito 10 and incremento 2.5 give 12.5.
     */
    public float getTotalCredit() {
        return credito + incremento;
    }

    public CreditIncrement(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("IDCreditoIncremento")) {
                jsonObject.getInt("IDCreditoIncremento");
            }
            if (!jsonObject.isNull("Credito")) {
                credito = (float) jsonObject.getDouble("Credito");
            }
            if (!jsonObject.isNull("Incremento")) {
                incremento = (float) jsonObject.getDouble("Incremento");
            }
            if (!jsonObject.isNull("DiasDeCaducidad")) {
                diasCaducidad = jsonObject.getInt("DiasDeCaducidad");
            } else {
                // isNull is true both for a null value and for a missing key, so either case sets
                // -1 days here.
                diasCaducidad = -1;
            }
        } catch (Exception ex) {}
    }
}
