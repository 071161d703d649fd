/*
 * Stand-in (test scope): the payments endpoints of the booking server (pending charge notes, invoices,
 * receipts) and the card-payment operation with the gateway page its TpvRequest URL points at. The real
 * gateway is not rebuilt: an operation stays "pendiente" until someone submits the gateway form
 * (/tpv/pasarela/pagar), which marks it paid (or refused) and answers a page that goes on to the
 * app's return URL (/tpv/Movil/URL_OK.aspx or URL_KO.aspx). Collections (stubs/server/data/pagos.json):
 * notasDeCargo, facturas, operacionesTpv, pasarelaInstalaciones.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PagosApi {
    private PagosApi() {
    }

    /** What happens when an operation of a kind ("pagos", or another group's) is paid. */
    interface OnPaid {
        void paid(BookingServer s, JSONObject operation) throws Exception;
    }

    /** Other groups may add their kind here and create operations with newOperation. */
    static final Map<String, OnPaid> ON_PAID = new HashMap<>();

    static void register(BookingServer s) {
        ON_PAID.put("pagos", PagosApi::payNotes);
        s.route("/api/Pagos/GetPagosXIDPersona", r -> pagos(s, r));
        s.route("/api/tpv/PutGenerarOperacionYContenedorTPV", r -> generarOperacion(s, r));
        s.route("/api/Pagos/GetDetallePagoRealizadoXID", r -> detalle(s, r));
        s.route("/api/payment/receipt", r -> receipt(s, r));
        s.route("/tpv/pasarela", r -> gatewayPage(s, r));
        s.route("/tpv/pasarela/pagar", r -> gatewaySubmit(s, r));
        s.route("/tpv/Movil/URL_OK.aspx", r -> page("Pago realizado", "Operación " + r.param("op") + " pagada."));
        s.route("/tpv/Movil/URL_KO.aspx", r -> page("Pago no realizado", "Operación " + r.param("op") + " no pagada."));
    }

    // E22: pending notes and invoices of a person at an installation; "0" when there are none.
    private static Object pagos(BookingServer s, BookingServer.Request r) throws Exception {
        int idPersona = r.intParam("idPersona");
        int idInstalacion = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, idInstalacion) || !known(s, idPersona)) {
            return "null";
        }
        JSONArray pendientes = new JSONArray();
        for (JSONObject n : rows(s, "notasDeCargo", idPersona, idInstalacion)) {
            if ("pendiente".equals(n.optString("estado"))) {
                pendientes.put(new JSONObject()
                        .put("IDNotaDeCargo", n.getInt("IDNotaDeCargo"))
                        .put("Fecha", n.getString("Fecha"))
                        .put("Importe", euros(n.getDouble("Importe")))
                        .put("Descripcion", n.optString("Descripcion")));
            }
        }
        JSONArray realizados = new JSONArray();
        for (JSONObject f : rows(s, "facturas", idPersona, idInstalacion)) {
            realizados.put(new JSONObject()
                    .put("IDFactura", f.getInt("IDFactura"))
                    .put("Fecha", f.getString("Fecha"))
                    .put("Importe", euros(total(f)))
                    .put("Descripcion", f.optString("Descripcion")));
        }
        if (pendientes.length() == 0 && realizados.length() == 0) {
            return "0";
        }
        JSONObject pasarela = s.find("pasarelaInstalaciones", "idInstalacion", idInstalacion);
        return new JSONObject()
                .put("PagosPendientes", pendientes)
                .put("PagosRealizados", realizados)
                .put("IdentificadorPayPal", pasarela == null ? JSONObject.NULL : pasarela.opt("IdentificadorPayPal"));
    }

    // E23: an operation for the chosen pending notes, answered as TpvRequest or Redsys form fields.
    private static Object generarOperacion(BookingServer s, BookingServer.Request r) throws Exception {
        int idPersona = r.intParam("idPersona");
        int idInstalacion = r.intParam("idInstalacion");
        int tipoDePago = r.intParam("tipoDePago");
        String notas = r.param("notasDeCargo");
        if (!BookingServer.keyOk(r, idInstalacion) || !known(s, idPersona) || notas == null || notas.trim().isEmpty()) {
            return "null";
        }
        JSONObject pasarela = s.find("pasarelaInstalaciones", "idInstalacion", idInstalacion);
        if (tipoDePago == 1 && (pasarela == null || pasarela.isNull("IdentificadorPayPal"))) {
            return "null";
        }
        JSONArray ids = new JSONArray();
        double importe = 0;
        for (String id : notas.split("\\|")) {
            JSONObject n = s.find("notasDeCargo", "IDNotaDeCargo", id.trim());
            if (n == null || n.getInt("idPersona") != idPersona || n.getInt("idInstalacion") != idInstalacion
                    || !"pendiente".equals(n.optString("estado"))) {
                return "null";
            }
            ids.put(n.getInt("IDNotaDeCargo"));
            importe += n.getDouble("Importe");
        }
        JSONObject op = newOperation(s, "pagos", idPersona, idInstalacion, importe);
        op.put("notasDeCargo", ids).put("tipoDePago", tipoDePago);
        return tpvAnswer(s, r, op);
    }

    /** Records a new unpaid operation; the gateway marks it paid and runs ON_PAID for its kind. */
    static JSONObject newOperation(BookingServer s, String tipo, int idPersona, int idInstalacion, double importe) throws Exception {
        JSONArray ops = s.list("operacionesTpv");
        JSONObject op = new JSONObject()
                .put("id", ops.length() + 1)
                .put("tipo", tipo)
                .put("idPersona", idPersona)
                .put("idInstalacion", idInstalacion)
                .put("importe", Math.round(importe * 100) / 100.0)
                .put("estado", "pendiente");
        ops.put(op);
        return op;
    }

    /**
     * The app's answer for an operation: a TpvRequest whose URL is the gateway page, or, when the
     * installation's TipoTPV is -1 or less, the signed Redsys fields.
     */
    static JSONObject tpvAnswer(BookingServer s, BookingServer.Request r, JSONObject op) throws Exception {
        String host = "https://" + (r.headers.get("host") != null ? r.headers.get("host") : "localhost:" + BookingServer.PORT);
        int tipoTpv = tpvType(s, op.getInt("idInstalacion"));
        if (tipoTpv <= -1) {
            JSONObject pasarela = s.find("pasarelaInstalaciones", "idInstalacion", op.getInt("idInstalacion"));
            JSONObject params = new JSONObject()
                    .put("DS_MERCHANT_AMOUNT", String.valueOf(Math.round(op.getDouble("importe") * 100)))
                    .put("DS_MERCHANT_ORDER", String.format(Locale.ROOT, "%012d", op.getInt("id")))
                    .put("DS_MERCHANT_MERCHANTCODE", pasarela == null ? "" : pasarela.optString("MerchantCode"))
                    .put("DS_MERCHANT_CURRENCY", "978")
                    .put("DS_MERCHANT_TRANSACTIONTYPE", "0")
                    .put("DS_MERCHANT_URLOK", host + "/tpv/Movil/URL_OK.aspx?op=" + op.getInt("id"))
                    .put("DS_MERCHANT_URLKO", host + "/tpv/Movil/URL_KO.aspx?op=" + op.getInt("id"));
            String encoded = Base64.getEncoder().encodeToString(params.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC key here is BookingServer.SECRET itself, the same for every operation.
            // Redsys's HMAC_SHA256_V1 instead derives a key for each order first, by
            // 3DES-encrypting DS_MERCHANT_ORDER with the Base64-decoded merchant key, and then
            // signs Ds_MerchantParameters with that derived key.
            mac.init(new SecretKeySpec(BookingServer.SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return new JSONObject()
                    .put("Ds_SignatureVersion", "HMAC_SHA256_V1")
                    .put("Ds_MerchantParameters", encoded)
                    .put("Ds_Signature", Base64.getEncoder().encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8))));
        }
        return new JSONObject().put("contenedorDeTPV", new JSONObject()
                .put("TipoTPV", tipoTpv)
                .put("URL", host + "/tpv/pasarela")
                .put("Body", "op=" + op.getInt("id") + "&importe=" + String.format(Locale.ROOT, "%.2f", op.getDouble("importe")))
                .put("WebMethod", "POST")
                .put("Result", 0));
    }

    /** The installation's TipoTPV in its configuration (start.json "configuraciones"); 0 when none. */
    private static int tpvType(BookingServer s, int idInstalacion) throws Exception {
        JSONObject c = s.data.has("configuraciones") ? s.find("configuraciones", "idInstalacion", idInstalacion) : null;
        JSONObject conf = c == null ? null : c.optJSONObject("Configuracion");
        return conf == null ? 0 : conf.optInt("TipoTPV", 0);
    }

    /** Whether the person exists (login.json "persons"). */
    private static boolean known(BookingServer s, int idPersona) throws Exception {
        return !s.data.has("persons") || s.find("persons", "IdPersona", idPersona) != null;
    }

    // The gateway's page: the operation's amount and a card form posted to /tpv/pasarela/pagar.
    private static Object gatewayPage(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject op = operation(s, r);
        if (op == null || !"pendiente".equals(op.optString("estado"))) {
            return page("Pasarela de pago", "Operación no válida. <a href=\"/tpv/Movil/URL_KO.aspx?op=" + r.param("op") + "\">Volver</a>");
        }
        return page("Pasarela de pago", "<p>Operación " + op.getInt("id") + ": " + euros(op.getDouble("importe")) + "</p>"
                + "<form method=\"post\" action=\"/tpv/pasarela/pagar\">"
                + "<input type=\"hidden\" name=\"op\" value=\"" + op.getInt("id") + "\"/>"
                + "<input name=\"tarjeta\" placeholder=\"Número de tarjeta\"/>"
                + "<button name=\"accion\" value=\"pagar\">Pagar</button>"
                + "<button name=\"accion\" value=\"cancelar\">Cancelar</button></form>");
    }

    /**
     * The gateway's decision: a card number that passes the Luhn check pays the operation (and runs
     * its kind's ON_PAID); a bad number or "cancelar" refuses it. The page then goes on to the return
     * URL the app watches for.
     */
    private static Object gatewaySubmit(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject op = operation(s, r);
        String tarjeta = r.param("tarjeta") == null ? "" : r.param("tarjeta").replace(" ", "");
        boolean ok = op != null && "pendiente".equals(op.optString("estado"))
                && !"cancelar".equals(r.param("accion")) && luhn(tarjeta);
        if (op != null && "pendiente".equals(op.optString("estado"))) {
            op.put("estado", ok ? "pagada" : "rechazada");
            if (ok && ON_PAID.containsKey(op.optString("tipo"))) {
                ON_PAID.get(op.optString("tipo")).paid(s, op);
            }
        }
        String back = "/tpv/Movil/" + (ok ? "URL_OK.aspx" : "URL_KO.aspx") + "?op=" + (op == null ? r.param("op") : op.getInt("id"));
        return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + back + "\"/></head>"
                + "<body><a href=\"" + back + "\">Continuar</a></body></html>";
    }

    /** The operation named by "op", or by DS_MERCHANT_ORDER inside Ds_MerchantParameters. */
    private static JSONObject operation(BookingServer s, BookingServer.Request r) throws Exception {
        String id = r.param("op");
        String params = r.param("DS_MERCHANTPARAMETERS") != null ? r.param("DS_MERCHANTPARAMETERS") : r.param("Ds_MerchantParameters");
        if ((id == null || id.isEmpty()) && params != null) {
            try {
                id = String.valueOf(Long.parseLong(new JSONObject(new String(Base64.getDecoder().decode(params),
                        StandardCharsets.UTF_8)).getString("DS_MERCHANT_ORDER")));
            } catch (Exception e) {
                return null;
            }
        }
        return id == null ? null : s.find("operacionesTpv", "id", id.trim());
    }

    // A paid "pagos" operation: its notes are paid and one invoice holds them.
    private static void payNotes(BookingServer s, JSONObject op) throws Exception {
        JSONArray facturas = s.list("facturas");
        int idFactura = 801;
        for (int i = 0; i < facturas.length(); i++) {
            idFactura = Math.max(idFactura, facturas.getJSONObject(i).getInt("IDFactura") + 1);
        }
        JSONArray conceptos = new JSONArray();
        StringBuilder descripcion = new StringBuilder();
        JSONArray ids = op.getJSONArray("notasDeCargo");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject n = s.find("notasDeCargo", "IDNotaDeCargo", ids.getInt(i));
            n.put("estado", "pagada");
            int iva = n.optInt("Iva", 21);
            conceptos.put(new JSONObject()
                    .put("Concepto", n.optString("Descripcion"))
                    .put("Base", Math.round(n.getDouble("Importe") / (1 + iva / 100.0) * 100) / 100.0)
                    .put("Iva", iva));
            descripcion.append(descripcion.length() > 0 ? ", " : "").append(n.optString("Descripcion"));
        }
        String hoy = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date());
        facturas.put(new JSONObject()
                .put("IDFactura", idFactura)
                .put("idPersona", op.getInt("idPersona"))
                .put("idInstalacion", op.getInt("idInstalacion"))
                .put("Fecha", hoy)
                .put("Recibo", "R-" + hoy.substring(6) + "/" + String.format(Locale.ROOT, "%04d", idFactura))
                .put("CodigoCliente", String.format(Locale.ROOT, "C-%04d", op.getInt("idPersona")))
                .put("Descripcion", descripcion.toString())
                .put("notasDeCargo", ids)
                .put("conceptos", conceptos));
        op.put("idFactura", idFactura);
    }

    // E24: the invoice's header, concept lines and VAT breakdown by rate.
    private static Object detalle(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        JSONObject f = s.find("facturas", "IDFactura", r.intParam("idFactura"));
        if (!BookingServer.keyOk(r, idInstalacion) || f == null || f.getInt("idInstalacion") != idInstalacion) {
            return "null";
        }
        JSONArray lineas = new JSONArray();
        Map<Integer, double[]> porIva = new LinkedHashMap<>();
        JSONArray conceptos = f.getJSONArray("conceptos");
        for (int i = 0; i < conceptos.length(); i++) {
            JSONObject c = conceptos.getJSONObject(i);
            lineas.put(new JSONObject().put("Concepto", c.getString("Concepto")).put("Base", euros(c.getDouble("Base"))));
            double[] sum = porIva.get(c.getInt("Iva"));
            if (sum == null) {
                porIva.put(c.getInt("Iva"), sum = new double[1]);
            }
            sum[0] += c.getDouble("Base");
        }
        JSONArray listaIva = new JSONArray();
        double iva = 0;
        double base = 0;
        for (Map.Entry<Integer, double[]> e : porIva.entrySet()) {
            double importe = Math.round(e.getValue()[0] * e.getKey()) / 100.0;
            listaIva.put(new JSONObject()
                    .put("Iva", e.getKey() + "%")
                    .put("Base", decimal(e.getValue()[0]))
                    .put("Importe", decimal(importe))
                    .put("Subtotal", decimal(e.getValue()[0] + importe)));
            iva += importe;
            base += e.getValue()[0];
        }
        return new JSONObject()
                .put("Recibo", f.getString("Recibo"))
                .put("Fecha", f.getString("Fecha"))
                .put("CodigoCliente", f.getString("CodigoCliente"))
                .put("Iva", (int) Math.round(iva))
                .put("BaseImponible", (int) Math.round(base))
                .put("ListaConceptos", lineas)
                .put("ListaIva", listaIva);
    }

    // E25: the receipt of the person's invoice as a small PDF; an empty body when it is not theirs.
    private static Object receipt(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject f = s.find("facturas", "IDFactura", r.intParam("receipt"));
        if (f == null || f.getInt("idPersona") != r.intParam("personid") || f.getInt("idInstalacion") != r.intParam("installationid")) {
            return new byte[0];
        }
        String text = "Recibo " + f.getString("Recibo") + " " + f.getString("Fecha") + " " + euros(total(f));
        String content = "BT /F1 12 Tf 40 800 Td (" + text + ") Tj ET";
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R >> endobj\n"
                + "4 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
        return pdf.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static java.util.List<JSONObject> rows(BookingServer s, String name, int idPersona, int idInstalacion) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray a = s.list(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getInt("idPersona") == idPersona && o.getInt("idInstalacion") == idInstalacion) {
                out.add(o);
            }
        }
        return out;
    }

    /** Invoice total: every concept's base plus its VAT. */
    private static double total(JSONObject factura) throws Exception {
        double t = 0;
        JSONArray conceptos = factura.getJSONArray("conceptos");
        for (int i = 0; i < conceptos.length(); i++) {
            JSONObject c = conceptos.getJSONObject(i);
            t += c.getDouble("Base") + Math.round(c.getDouble("Base") * c.getInt("Iva")) / 100.0;
        }
        return t;
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** "30,25€" as the app shows amounts. */
    private static String euros(double value) {
        return decimal(value).replace(".", ",") + "€";
    }

    /** "30.25", as Float.parseFloat reads it. */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }
}
