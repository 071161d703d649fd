package app.data.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A pending payment (charge note) of the logged-in person, one element of "PagosPendientes".
 * Two payments are equal when they have the same id, so a selection list holds each one once.
 */
public class Pago {

    private int id;
    private String date;
    private String importe;
    private String description;

    /**
     * "IDNotaDeCargo" (int), "Fecha" and "Importe" are required; "Descripcion" may be absent or
     * null. "Importe" may be a number (12.5) or text ("12,50€", "12.50"); it is kept as text
     * like "12,50€". An amount that is not a number throws here, so a bad list fails while
     * loading rather than when paying.
     */
    public Pago(JSONObject json) throws JSONException {
        id = json.getInt("IDNotaDeCargo");
        date = json.getString("Fecha");
        importe = formatImporte(json.getString("Importe"));
        description = json.isNull("Descripcion") ? "" : json.getString("Descripcion");
    }

    /**
     * Turns "12.5", "12,50" or "12,50 €" into "12,50€".
     */
    static String formatImporte(String text) throws JSONException {
        String number = text.replace("€", "").replace(" ", "").replace(",", ".");
        try {
            return String.format(Locale.ROOT, "%.2f", Double.parseDouble(number)).replace(".", ",") + "€";
        } catch (NumberFormatException e) {
            throw new JSONException("Importe no numérico: " + text);
        }
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    /** The amount as shown in the list, e.g. "12,50€". */
    public String getAmount() {
        return importe;
    }

    /** The amount as text with a decimal comma and a euro sign, e.g. "12,50€". */
    public String getImporte() {
        return importe;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pago)) return false;
        return id == ((Pago) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
