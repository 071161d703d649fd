package app.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment already made, one element of "PagosRealizados". Its invoice id opens the receipt
 * detail.
 */
public class PagoRealizado {

    private int invoiceId;
    private String date;
    private String amount;
    private String description;

    /**
     * "IDFactura" (int), "Fecha" and "Importe" are required; "Descripcion" may be absent or null.
     * "Importe" is shown like "12,50€", whether it comes as a number or as text.
     */
    public PagoRealizado(JSONObject json) throws JSONException {
        invoiceId = json.getInt("IDFactura");
        date = json.getString("Fecha");
        amount = Pago.formatImporte(json.getString("Importe"));
        description = json.isNull("Descripcion") ? "" : json.getString("Descripcion");
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
