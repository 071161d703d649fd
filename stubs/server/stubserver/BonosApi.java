/*
 * Stand-in (test scope): the vouchers and credit endpoints of the booking server. E16
 * Bonos/GetBonosDisponiblesPersona (the person's valid vouchers), E17 Bonos/GetBonosParaComprar (vouchers on sale
 * for the person's client type, the purchase rules and the credit balance), E18 Bonos/PutComprarBonoContenedorTPV
 * (buy one: by card through a pending gateway operation, by credit at once), E19 Creditos/GetConfiguracionCreditos
 * (top-up amounts, the month's movements, the balance) and E20 Creditos/PutComprarCreditoContenedorTPV (top-up by
 * card). A card purchase is a PagosApi operation of kind "bonos" or "creditos": the voucher or the credit is
 * recorded only when the gateway marks it paid (PagosApi.ON_PAID). Collections (stubs/server/data/bonos.json):
 * bonosPersona, bonosVenta, bonosConfiguracion, creditoIncrementos, movimientosCredito (the balance is the sum of
 * the person's movements; a seed movement gives its date as "mes" months from the current one, "dia" and "hora").
 * Persons come from "persons" (login.json), gateways from "pasarelaInstalaciones" (pagos.json).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class BonosApi {
    private BonosApi() {
    }

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    static void register(BookingServer s) {
        PagosApi.ON_PAID.put("bonos", (srv, op) -> addVoucher(srv, op.getInt("idPersona"), op.getInt("idInstalacion"),
                srv.find("bonosVenta", "IDBono", op.getInt("IDBono"))));
        PagosApi.ON_PAID.put("creditos", (srv, op) -> addMovement(srv, op.getInt("idPersona"), op.getInt("idInstalacion"),
                op.getDouble("credito") + op.getDouble("incremento"), op.isNull("diasCaducidad") ? -1 : op.getInt("diasCaducidad"),
                "Recarga de crédito"));
        s.route("/api/Bonos/GetBonosDisponiblesPersona", r -> disponibles(s, r));
        s.route("/api/Bonos/GetBonosParaComprar", r -> paraComprar(s, r));
        s.route("/api/Bonos/PutComprarBonoContenedorTPV", r -> comprarBono(s, r));
        s.route("/api/Creditos/GetConfiguracionCreditos", r -> configuracionCreditos(s, r));
        s.route("/api/Creditos/PutComprarCreditoContenedorTPV", r -> comprarCredito(s, r));
    }

    // E16: the vouchers the person holds that are still usable (not expired, sessions left or none counted).
    private static Object disponibles(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject persona = s.member(r);
        if (persona == null) {
            return "null";
        }
        String hoy = new SimpleDateFormat(ISO, Locale.ROOT).format(new Date());
        JSONArray out = new JSONArray();
        JSONArray bonos = s.list("bonosPersona");
        for (int i = 0; i < bonos.length(); i++) {
            JSONObject b = bonos.getJSONObject(i);
            boolean vigente = b.isNull("FechaDeCaducidad") || b.getString("FechaDeCaducidad").compareTo(hoy) >= 0;
            boolean conSesiones = b.getDouble("SesionesTotales") == 0 || b.getDouble("SesionesRestantes") > 0;
            if (mine(b, r) && vigente && conSesiones) {
                out.put(new JSONObject()
                        .put("Nombre", b.getString("Nombre"))
                        .put("Descripcion", b.opt("Descripcion"))
                        .put("FechaDeCaducidad", b.opt("FechaDeCaducidad"))
                        .put("SesionesTotales", b.getDouble("SesionesTotales"))
                        .put("SesionesRestantes", b.getDouble("SesionesRestantes"))
                        .put("SesionesUsadas", b.optJSONArray("SesionesUsadas")));
            }
        }
        return out;
    }

    // E17: the installation's purchase rules, the person's balance and the vouchers on sale to their client type.
    private static Object paraComprar(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject persona = s.member(r);
        if (persona == null) {
            return "null";
        }
        JSONObject conf = s.find("bonosConfiguracion", "idInstalacion", r.intParam("idInstalacion"));
        JSONArray lista = new JSONArray();
        JSONArray venta = s.list("bonosVenta");
        for (int i = 0; conf != null && i < venta.length(); i++) {
            JSONObject v = venta.getJSONObject(i);
            if (v.getInt("idInstalacion") == r.intParam("idInstalacion") && forClient(v, r.intParam("idTipoCliente"))) {
                lista.put(new JSONObject()
                        .put("IDBono", v.getInt("IDBono"))
                        .put("IDTipoDeActividad", v.getInt("IDTipoDeActividad"))
                        .put("IDImporte", v.getInt("IDImporte"))
                        .put("Nombre", v.getString("Nombre"))
                        .put("Descripcion", v.opt("Descripcion"))
                        .put("DiasDeCaducidad", v.getInt("DiasDeCaducidad"))
                        .put("Sesiones", v.getDouble("Sesiones"))
                        .put("Importe", v.getDouble("Importe")));
            }
        }
        return new JSONObject()
                .put("PermitirComprar", allowed(conf, "PermitirComprar"))
                .put("PermitirPagarTPV", allowed(conf, "PermitirPagarTPV"))
                .put("PermitirPagarPaypal", allowed(conf, "PermitirPagarPaypal"))
                .put("PermitirPagarCredito", allowed(conf, "PermitirPagarCredito"))
                .put("PermitirPagosPendientes", allowed(conf, "PermitirPagosPendientes"))
                .put("Credito", balance(s, persona.getInt("IdPersona"), r.intParam("idInstalacion")))
                .put("Mensaje", conf == null ? "La compra de bonos no está disponible" : conf.optString("Mensaje"))
                .put("ListaBonos", lista);
    }

    /**
     * E18: buys a voucher on sale at the price asked. tipoDePago 0: an amount of zero is recorded at once (Result 1),
     * otherwise a pending gateway operation is answered; 2: paid from the credit balance, refused when short; the
     * other ways are refused with a message.
     */
    private static Object comprarBono(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject persona = s.member(r);
        int idInstalacion = r.intParam("idInstalacion");
        JSONObject conf = s.find("bonosConfiguracion", "idInstalacion", idInstalacion);
        JSONObject bono = null;
        JSONArray venta = s.list("bonosVenta");
        for (int i = 0; persona != null && i < venta.length(); i++) {
            JSONObject v = venta.getJSONObject(i);
            int id = v.getInt("IDTipoDeActividad") == 220 ? v.getInt("IDImporte") : v.getInt("IDBono");
            if (v.getInt("idInstalacion") == idInstalacion && id == r.intParam("idBono")
                    && v.getInt("IDTipoDeActividad") == r.intParam("idTipoDeActividad")
                    && forClient(v, persona.optInt("IdTipoCliente")) && amount(r) != null
                    && Math.abs(amount(r) - v.getDouble("Importe")) < 0.005) {
                bono = v;
            }
        }
        if (bono == null || !allowed(conf, "PermitirComprar")) {
            return "null";
        }
        int idPersona = persona.getInt("IdPersona");
        int tipoDePago = r.intParam("tipoDePago");
        double importe = bono.getDouble("Importe");
        if (tipoDePago == 0 && importe == 0) {
            addVoucher(s, idPersona, idInstalacion, bono);
            return new JSONObject().put("contenedorDeTPV", new JSONObject()
                    .put("TipoTPV", 0).put("URL", "").put("Body", "").put("WebMethod", "POST").put("Result", 1));
        }
        if (tipoDePago == 0) {
            if (!allowed(conf, "PermitirPagarTPV")) {
                return "null";
            }
            if (s.find("pasarelaInstalaciones", "idInstalacion", idInstalacion) == null) {
                return "KO";
            }
            JSONObject op = PagosApi.newOperation(s, "bonos", idPersona, idInstalacion, importe);
            op.put("IDBono", bono.getInt("IDBono"));
            return PagosApi.tpvAnswer(s, r, op);
        }
        if (tipoDePago == 2 && allowed(conf, "PermitirPagarCredito")) {
            double saldo = balance(s, idPersona, idInstalacion);
            if (saldo + 0.005 < importe) {
                return result(false, "No tiene crédito suficiente: dispone de " + euros(saldo) + " y el bono cuesta " + euros(importe));
            }
            addVoucher(s, idPersona, idInstalacion, bono);
            addMovement(s, idPersona, idInstalacion, -importe, -1, "Compra de bono " + bono.getString("Nombre"));
            return result(true, "Ha comprado el bono " + bono.getString("Nombre") + ". Crédito restante: "
                    + euros(balance(s, idPersona, idInstalacion)));
        }
        return result(false, "Esta forma de pago no está disponible en el centro");
    }

    // E19: the installation's top-up amounts, the person's movements of the month asked and their balance.
    private static Object configuracionCreditos(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject persona = s.member(r);
        int idInstalacion = r.intParam("idInstalacion");
        if (persona == null || r.intParam("mes") < 1 || r.intParam("mes") > 12) {
            return "null";
        }
        JSONArray config = new JSONArray();
        JSONArray incrementos = s.list("creditoIncrementos");
        for (int i = 0; i < incrementos.length(); i++) {
            JSONObject c = incrementos.getJSONObject(i);
            if (c.getInt("idInstalacion") == idInstalacion) {
                config.put(new JSONObject()
                        .put("IDCreditoIncremento", c.getInt("IDCreditoIncremento"))
                        .put("Credito", c.getDouble("Credito"))
                        .put("Incremento", c.getDouble("Incremento"))
                        .put("DiasDeCaducidad", c.isNull("DiasDeCaducidad") ? JSONObject.NULL : c.get("DiasDeCaducidad")));
            }
        }
        String mes = String.format(Locale.ROOT, "%04d-%02d-", r.intParam("anyo"), r.intParam("mes"));
        JSONArray historico = new JSONArray();
        for (JSONObject m : movements(s, persona.getInt("IdPersona"), idInstalacion)) {
            if (m.getString("Fecha").startsWith(mes)) {
                historico.put(new JSONObject()
                        .put("Fecha", m.getString("Fecha"))
                        .put("Importe", m.getDouble("Importe"))
                        .put("FechaDeCaducidad", m.isNull("FechaDeCaducidad") ? JSONObject.NULL : m.get("FechaDeCaducidad"))
                        .put("TipoDeMovimiento", m.getString("TipoDeMovimiento")));
            }
        }
        return new JSONObject()
                .put("ListaConfiguracionCreditos", config)
                .put("HistoricoPersona", historico)
                .put("SaldoPersona", balance(s, persona.getInt("IdPersona"), idInstalacion));
    }

    /**
     * E20: a top-up by card of one of the offered amounts (any positive amount when none is configured), answered
     * as a pending gateway operation; "KO" when the installation has no gateway.
     */
    private static Object comprarCredito(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject persona = s.member(r);
        int idInstalacion = r.intParam("idInstalacion");
        Double importe = amount(r);
        if (persona == null || importe == null || importe <= 0 || r.intParam("tipoDePago") != 0) {
            return "null";
        }
        String dias = r.param("diasDeCaducidad");
        JSONObject elegido = null;
        boolean hayIncrementos = false;
        JSONArray incrementos = s.list("creditoIncrementos");
        for (int i = 0; i < incrementos.length(); i++) {
            JSONObject c = incrementos.getJSONObject(i);
            if (c.getInt("idInstalacion") == idInstalacion) {
                hayIncrementos = true;
                String suyos = c.isNull("DiasDeCaducidad") ? "null" : String.valueOf(c.getInt("DiasDeCaducidad"));
                if (Math.abs(c.getDouble("Credito") - importe) < 0.005 && suyos.equals(dias)) {
                    elegido = c;
                }
            }
        }
        if (hayIncrementos && elegido == null) {
            return "null";
        }
        if (s.find("pasarelaInstalaciones", "idInstalacion", idInstalacion) == null) {
            return "KO";
        }
        JSONObject op = PagosApi.newOperation(s, "creditos", persona.getInt("IdPersona"), idInstalacion, importe);
        op.put("credito", importe)
                .put("incremento", elegido == null ? 0 : elegido.getDouble("Incremento"))
                .put("diasCaducidad", elegido == null || elegido.isNull("DiasDeCaducidad") ? JSONObject.NULL : elegido.get("DiasDeCaducidad"));
        return PagosApi.tpvAnswer(s, r, op);
    }


    private static boolean mine(JSONObject row, BookingServer.Request r) throws Exception {
        return row.getInt("idPersona") == r.intParam("idPersona") && row.getInt("idInstalacion") == r.intParam("idInstalacion");
    }

    private static boolean forClient(JSONObject venta, int idTipoCliente) throws Exception {
        JSONArray tipos = venta.optJSONArray("tiposCliente");
        for (int i = 0; tipos != null && i < tipos.length(); i++) {
            if (tipos.getInt(i) == idTipoCliente) {
                return true;
            }
        }
        return tipos == null;
    }

    private static boolean allowed(JSONObject conf, String key) {
        return conf != null && conf.optBoolean(key);
    }

    /** The "importe" parameter (Java number text such as 25.0), or null when it is not a number. */
    private static Double amount(BookingServer.Request r) {
        try {
            return Double.valueOf(r.param("importe"));
        } catch (Exception e) {
            return null;
        }
    }

    /** A bought voucher: all its sessions left, expiring its days from today. */
    private static void addVoucher(BookingServer s, int idPersona, int idInstalacion, JSONObject venta) throws Exception {
        JSONArray bonos = s.list("bonosPersona");
        int id = 1;
        for (int i = 0; i < bonos.length(); i++) {
            id = Math.max(id, bonos.getJSONObject(i).getInt("idBonoPersona") + 1);
        }
        Object caducidad = JSONObject.NULL;
        if (venta.getInt("DiasDeCaducidad") > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, venta.getInt("DiasDeCaducidad"));
            caducidad = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.ROOT).format(c.getTime());
        }
        bonos.put(new JSONObject()
                .put("idBonoPersona", id)
                .put("idPersona", idPersona)
                .put("idInstalacion", idInstalacion)
                .put("IDBono", venta.getInt("IDBono"))
                .put("Nombre", venta.getString("Nombre"))
                .put("Descripcion", venta.opt("Descripcion"))
                .put("FechaDeCaducidad", caducidad)
                .put("SesionesTotales", venta.getDouble("Sesiones"))
                .put("SesionesRestantes", venta.getDouble("Sesiones"))
                .put("SesionesUsadas", new JSONArray()));
    }

    /** A credit movement dated now; diasCaducidad -1 = no expiry. */
    private static void addMovement(BookingServer s, int idPersona, int idInstalacion, double importe, int diasCaducidad,
                                    String tipo) throws Exception {
        Calendar c = Calendar.getInstance();
        JSONObject m = new JSONObject()
                .put("idPersona", idPersona)
                .put("idInstalacion", idInstalacion)
                .put("Fecha", new SimpleDateFormat(ISO, Locale.ROOT).format(c.getTime()))
                .put("Importe", Math.round(importe * 100) / 100.0)
                .put("TipoDeMovimiento", tipo);
        if (diasCaducidad >= 0) {
            c.add(Calendar.DATE, diasCaducidad);
            m.put("FechaDeCaducidad", new SimpleDateFormat(ISO, Locale.ROOT).format(c.getTime()));
        } else {
            m.put("FechaDeCaducidad", JSONObject.NULL);
        }
        s.list("movimientosCredito").put(m);
    }

    /** The person's movements at the installation, seed rows dated from the current month first. */
    private static java.util.List<JSONObject> movements(BookingServer s, int idPersona, int idInstalacion) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray all = s.list("movimientosCredito");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.has("mes")) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, m.getInt("mes"));
                c.set(Calendar.DAY_OF_MONTH, Math.min(m.getInt("dia"), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                String fecha = new SimpleDateFormat("yyyy-MM-dd'T'", Locale.ROOT).format(c.getTime()) + m.getString("hora");
                m.put("Fecha", fecha);
                if (m.isNull("diasCaducidad")) {
                    m.put("FechaDeCaducidad", JSONObject.NULL);
                } else {
                    c.add(Calendar.DATE, m.getInt("diasCaducidad"));
                    m.put("FechaDeCaducidad", new SimpleDateFormat("yyyy-MM-dd'T'", Locale.ROOT).format(c.getTime()) + m.getString("hora"));
                }
                m.remove("mes");
            }
            if (m.getInt("idPersona") == idPersona && m.getInt("idInstalacion") == idInstalacion) {
                out.add(m);
            }
        }
        return out;
    }

    /** The balance: the sum of the person's movements at the installation. */
    private static double balance(BookingServer s, int idPersona, int idInstalacion) throws Exception {
        double saldo = 0;
        for (JSONObject m : movements(s, idPersona, idInstalacion)) {
            saldo += m.getDouble("Importe");
        }
        return Math.round(saldo * 100) / 100.0;
    }

    private static JSONObject result(boolean ok, String mensaje) throws Exception {
        return new JSONObject().put("compraBonoRealizada", ok).put("mensaje", mensaje);
    }

    private static String euros(double value) {
        return String.format(Locale.ROOT, "%.2f", value).replace(".", ",") + "€";
    }
}
