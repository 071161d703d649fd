/*
 * Stand-in (test scope): the reservations endpoints of the booking server (E11-E15): a person's active
 * reservations and the activities they may book, the free start times of an activity from a wished hour,
 * the options of one slot (a price per duration, supplements, articles, balances and the ways of paying),
 * the booking call and the cancellation. A booking takes its zone from its start for its duration, so the
 * slot is gone from a new search; a cancel frees it and gives back what was paid from the balances.
 * Paid by card, the booking is an unpaid operation of the gateway in PagosApi and takes the slot only once
 * the gateway marks it paid. Collections (stubs/server/data/reservas.json): reservasActividades (with the
 * IDTipoDeActividad of the vouchers that pay it), reservas. Paying by credit or vouchers uses the person's
 * credit movements and vouchers of BonosApi's data (movimientosCredito, bonosPersona); what is left to pay at
 * the centre becomes a pending charge note of PagosApi's data (notasDeCargo).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ReservasApi {
    private ReservasApi() {
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The wished hour of the slot search, as the new-reservation screen sends it: "5-3-2030 17:00". */
    private static final DateTimeFormatter DESEADA = DateTimeFormatter.ofPattern("d-M-yyyy H:mm");

    static final int TARJETA = 0;
    static final int PAYPAL = 1;
    static final int CREDITO = 2;
    static final int BONOS = 3;
    static final int EN_CENTRO = 4;
    static final int BONOS_CUOTA = 5;

    static void register(BookingServer s) {
        PagosApi.ON_PAID.put("reservas", ReservasApi::paid);
        s.route("/api/Reservas/GetDatosReservasXPersona", r -> datos(s, r));
        s.route("/api/Reservas/GetReservasPosiblesXIDActividadYIDPersona", r -> posibles(s, r));
        s.route("/api/Reservas/GetDetallesNuevaReservaXActividadYPersona", r -> detalles(s, r));
        s.route("/api/Reservas/PutIntentarReservarPistaContenedorTPV", r -> reservar(s, r));
        s.route("/api/Reservas/PostAnularReserva", r -> anular(s, r));
    }

    // E11: the person's reservations not yet over, by start, and the activities of the installation.
    private static Object datos(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject p = s.member(r);
        if (p == null) {
            return "null";
        }
        int idInstalacion = r.intParam("idInstalacion");
        List<JSONObject> activas = new ArrayList<>();
        JSONArray reservas = s.list("reservas");
        for (int i = 0; i < reservas.length(); i++) {
            JSONObject o = reservas.getJSONObject(i);
            if (o.getInt("idPersona") == p.getInt("IdPersona") && o.getInt("idInstalacion") == idInstalacion
                    && fin(o).isAfter(LocalDateTime.now())) {
                activas.add(o);
            }
        }
        activas.sort((a, b) -> a.optString("FechaInicio").compareTo(b.optString("FechaInicio")));
        JSONArray lista = new JSONArray();
        for (JSONObject o : activas) {
            lista.put(new JSONObject()
                    .put("IDReserva", o.getInt("IDReserva"))
                    .put("FechaInicio", o.getString("FechaInicio"))
                    .put("NombreZona", o.optString("NombreZona"))
                    .put("NombreActividad", o.optString("NombreActividad")));
        }
        JSONArray actividades = new JSONArray();
        JSONArray todas = s.list("reservasActividades");
        for (int i = 0; i < todas.length(); i++) {
            JSONObject a = todas.getJSONObject(i);
            if (a.getInt("idInstalacion") == idInstalacion) {
                actividades.put(new JSONObject().put("IDActividad", a.getInt("IDActividad")).put("Nombre", a.getString("Nombre")));
            }
        }
        return new JSONObject().put("listaReservasActivas", lista).put("listaActividadesAReservar", actividades);
    }

    // E12: each start time of the wished day, from the wished hour on, with the zones free for the shortest tariff.
    private static Object posibles(BookingServer s, BookingServer.Request r) throws Exception {
        if (s.member(r) == null) {
            return "null";
        }
        JSONObject act = actividad(s, r.intParam("idInstalacion"), r.intParam("idActividad"));
        LocalDateTime desde;
        try {
            // sent URL-encoded ("5-3-2030+17%3A00"): its '+' is the space
            desde = LocalDateTime.parse(r.param("fechaHoraDeseada").replace('+', ' ').trim(), DESEADA);
        } catch (Exception e) {
            return "null";
        }
        JSONArray horas = new JSONArray();
        if (act == null) {
            return horas;
        }
        int minutos = duracionMinima(act);
        LocalDateTime cierre = desde.toLocalDate().atTime(LocalTime.parse(act.getString("cierre")));
        for (LocalDateTime t = desde.toLocalDate().atTime(LocalTime.parse(act.getString("apertura")));
             !t.plusMinutes(minutos).isAfter(cierre); t = t.plusMinutes(act.getInt("intervalo"))) {
            if (t.isBefore(desde) || t.isBefore(LocalDateTime.now())) {
                continue;
            }
            JSONArray zonas = new JSONArray();
            JSONArray todas = act.getJSONArray("zonas");
            for (int i = 0; i < todas.length(); i++) {
                JSONObject z = todas.getJSONObject(i);
                if (libre(s, act.getInt("idInstalacion"), z.getInt("IDZona"), t, t.plusMinutes(minutos))) {
                    zonas.put(new JSONObject().put("IDZona", z.getInt("IDZona")).put("NombreZona", z.getString("NombreZona")));
                }
            }
            if (zonas.length() > 0) {
                horas.put(new JSONObject().put("hora", t.format(ISO)).put("listaZonas", zonas));
            }
        }
        return horas;
    }

    // E13: what the slot may be booked with: the tariffs whose duration fits, the articles, balances and ways of paying.
    private static Object detalles(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject p = s.member(r);
        if (p == null) {
            return "null";
        }
        int idInstalacion = r.intParam("idInstalacion");
        JSONObject act = actividad(s, idInstalacion, r.intParam("idActividad"));
        JSONObject zona = act == null ? null : zona(act, r.intParam("idZona"));
        LocalDateTime inicio = inicio(r);
        if (zona == null || inicio == null) {
            return noPuede("La actividad, la zona o la hora no son válidas");
        }
        if (inicio.isBefore(LocalDateTime.now())) {
            return noPuede("La hora elegida ya ha pasado");
        }
        if (!libre(s, idInstalacion, zona.getInt("IDZona"), inicio, inicio.plusMinutes(duracionMinima(act)))) {
            return noPuede("La zona ya está reservada a esa hora");
        }
        JSONArray precios = new JSONArray();
        JSONArray tarifas = act.getJSONArray("tarifas");
        for (int i = 0; i < tarifas.length(); i++) {
            JSONObject t = tarifas.getJSONObject(i);
            if (cabe(s, act, zona.getInt("IDZona"), inicio, t.getInt("duracion"))) {
                precios.put(new JSONObject()
                        .put("duracion", t.getInt("duracion"))
                        .put("importe", t.isNull("importe") ? JSONObject.NULL : decimal(t.getDouble("importe")))
                        .put("sesiones", t.opt("sesiones") == null ? JSONObject.NULL : t.get("sesiones"))
                        .put("sesionesCuota", t.opt("sesionesCuota") == null ? JSONObject.NULL : t.get("sesionesCuota"))
                        .put("listaSuplementos", t.opt("listaSuplementos") == null ? JSONObject.NULL : t.get("listaSuplementos")));
            }
        }
        return new JSONObject()
                .put("puedeReservar", true)
                .put("mensaje", "")
                .put("cantidadCredito", decimal(credito(s, p.getInt("IdPersona"), idInstalacion)))
                .put("cantidadBonos", String.valueOf(sesiones(bonos(s, p.getInt("IdPersona"), act))))
                .put("cantidadBonosCuota", "0")
                .put("permitirPagarTPV", act.getBoolean("permitirPagarTPV"))
                .put("permitirPagarPaypal", act.getBoolean("permitirPagarPaypal"))
                .put("permitirPagosPendientes", act.getBoolean("permitirPagosPendientes"))
                .put("permitirPagarBonos", act.getBoolean("permitirPagarBonos"))
                .put("permitirPagarBonosCuota", act.getBoolean("permitirPagarBonosCuota"))
                .put("listaPrecios", precios)
                .put("listaArticulos", act.getJSONArray("articulos"));
    }

    /**
     * E14: books the slot for the chosen duration when it is still free ("ReservaOcupada" otherwise) and the
     * amount sent is the tariff's price plus the chosen supplements and articles, the mandatory ones always
     * counted (only the extras when vouchers pay the booking; "ImporteIncorrecto" otherwise). By credit it is
     * charged to the balance ("CreditoInsuficiente" beyond it); by card it waits for the gateway.
     */
    private static Object reservar(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject p = s.member(r);
        if (p == null) {
            return "null";
        }
        int idPersona = p.getInt("IdPersona");
        int idInstalacion = r.intParam("idInstalacion");
        JSONObject act = actividad(s, idInstalacion, r.intParam("idActividad"));
        JSONObject zona = act == null ? null : zona(act, r.intParam("idZona"));
        LocalDateTime inicio = inicio(r);
        JSONObject tarifa = act == null ? null : tarifa(act, r.intParam("duracion"));
        if (zona == null || inicio == null || tarifa == null) {
            return hecho(false, "La actividad, la zona, la hora o la duración no son válidas");
        }
        if (inicio.isBefore(LocalDateTime.now())) {
            return hecho(false, "La hora elegida ya ha pasado");
        }
        int duracion = tarifa.getInt("duracion");
        if (inicio.plusMinutes(duracion).isAfter(inicio.toLocalDate().atTime(LocalTime.parse(act.getString("cierre"))))) {
            return hecho(false, "La reserva acaba después del cierre");
        }
        if (!libre(s, idInstalacion, zona.getInt("IDZona"), inicio, inicio.plusMinutes(duracion))) {
            return "\"ReservaOcupada\"";
        }
        int tipo = r.intParam("tipoDePago");
        JSONArray suplementos = elegidos(tarifa.opt("listaSuplementos"), "IDSuplemento", "Obligatorio", "Importe", r.param("suplementos"));
        JSONArray articulos = elegidos(act.getJSONArray("articulos"), "idArticulo", "esObligatorio", "importe", r.param("articulos"));
        if (suplementos == null || articulos == null) {
            return "\"ImporteIncorrecto\"";
        }
        double extras = suma(suplementos, "Importe") + suma(articulos, "importe");
        boolean conBonos = tipo == BONOS || tipo == BONOS_CUOTA;
        if (!conBonos && tarifa.isNull("importe")) {
            return "\"ImporteIncorrecto\"";
        }
        double esperado = conBonos ? extras : tarifa.getDouble("importe") + extras;
        double importe;
        try {
            importe = Double.parseDouble(r.param("importe").replace(',', '.'));
        } catch (Exception e) {
            return "\"ImporteIncorrecto\"";
        }
        if (Math.abs(importe - esperado) > 0.005) {
            return "\"ImporteIncorrecto\"";
        }
        esperado = Math.round(esperado * 100) / 100.0;
        JSONObject reserva = new JSONObject()
                .put("idPersona", idPersona)
                .put("idInstalacion", idInstalacion)
                .put("idActividad", act.getInt("IDActividad"))
                .put("NombreActividad", act.getString("Nombre"))
                .put("idZona", zona.getInt("IDZona"))
                .put("NombreZona", zona.getString("NombreZona"))
                .put("FechaInicio", inicio.format(ISO))
                .put("duracion", duracion)
                .put("importe", esperado)
                .put("sesiones", 0)
                .put("suplementos", suplementos)
                .put("articulos", articulos);
        switch (tipo) {
            case CREDITO:
                if (credito(s, idPersona, idInstalacion) + 0.005 < esperado) {
                    return "\"CreditoInsuficiente\"";
                }
                guardar(s, reserva.put("pagadoCon", "credito"));
                moverCredito(s, reserva, -esperado, "Reserva " + reserva.getString("NombreActividad"));
                return hecho(true, confirmacion(reserva));
            case BONOS:
            case BONOS_CUOTA:
                String clave = tipo == BONOS ? "sesiones" : "sesionesCuota";
                if (!act.getBoolean(tipo == BONOS ? "permitirPagarBonos" : "permitirPagarBonosCuota") || tarifa.isNull(clave)) {
                    return hecho(false, "Esta reserva no se puede pagar con bonos");
                }
                // quota vouchers are not sold here: only the person's session vouchers for this kind of activity
                JSONObject bono = null;
                for (JSONObject b : tipo == BONOS ? bonos(s, idPersona, act) : new ArrayList<JSONObject>()) {
                    if (bono == null && b.getInt("SesionesRestantes") >= tarifa.getInt(clave)) {
                        bono = b;
                    }
                }
                if (bono == null) {
                    return hecho(false, "No tiene sesiones de bono suficientes");
                }
                bono.put("SesionesRestantes", bono.getInt("SesionesRestantes") - tarifa.getInt(clave));
                reserva.put("pagadoCon", "bonos").put("sesiones", tarifa.getInt(clave)).put("idBonoPersona", bono.getInt("idBonoPersona"));
                guardar(s, reserva);
                bono.getJSONArray("SesionesUsadas").put(new JSONObject()
                        .put("Nombre", reserva.getString("NombreActividad") + " " + reserva.getString("NombreZona"))
                        .put("FechaHora", reserva.getString("FechaInicio"))
                        .put("IDReserva", reserva.getInt("IDReserva")));
                pendiente(s, reserva, extras);
                return hecho(true, confirmacion(reserva));
            case EN_CENTRO:
                if (esperado > 0 && !act.getBoolean("permitirPagosPendientes")) {
                    return hecho(false, "Esta reserva no se puede pagar en el centro");
                }
                guardar(s, reserva.put("pagadoCon", esperado > 0 ? "pendiente" : "gratuita"));
                pendiente(s, reserva, esperado);
                return hecho(true, confirmacion(reserva));
            case TARJETA:
            case PAYPAL:
                if (!act.getBoolean(tipo == TARJETA ? "permitirPagarTPV" : "permitirPagarPaypal") || esperado <= 0) {
                    return hecho(false, "Esta reserva no se puede pagar así");
                }
                JSONObject op = PagosApi.newOperation(s, "reservas", idPersona, idInstalacion, esperado);
                op.put("tipoDePago", tipo).put("reserva", reserva.put("pagadoCon", tipo == TARJETA ? "tarjeta" : "paypal"));
                if (tipo == TARJETA) {
                    return PagosApi.tpvAnswer(s, r, op);
                }
                JSONObject pasarela = s.find("pasarelaInstalaciones", "idInstalacion", idInstalacion);
                return new JSONObject()
                        .put("DS_MERCHANT_MERCHANTCODE", pasarela == null ? "" : pasarela.optString("MerchantCode"))
                        .put("DS_MERCHANT_AMOUNT", String.valueOf(Math.round(esperado * 100)))
                        .put("DS_MERCHANT_ORDER", String.format(Locale.ROOT, "%012d", op.getInt("id")));
            default:
                return hecho(false, "Forma de pago no válida");
        }
    }

    /** A card (or PayPal) operation of a booking was paid: the slot is taken now, when still free. */
    private static void paid(BookingServer s, JSONObject op) throws Exception {
        JSONObject reserva = op.getJSONObject("reserva");
        LocalDateTime inicio = LocalDateTime.parse(reserva.getString("FechaInicio"), ISO);
        if (libre(s, reserva.getInt("idInstalacion"), reserva.getInt("idZona"), inicio, inicio.plusMinutes(reserva.getInt("duracion")))) {
            op.put("idReserva", guardar(s, new JSONObject(reserva.toString())).getInt("IDReserva"));
        } else {
            // taken by someone else while the person was paying: the money goes to the person's credit
            moverCredito(s, reserva, op.getDouble("importe"), "Devolución: reserva ocupada");
            op.put("reservaOcupada", true);
        }
    }

    // E15: cancels one of the person's reservations that has not started; what was paid goes back to its balance.
    private static Object anular(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject p = s.member(r);
        if (p == null) {
            return "null";
        }
        JSONArray reservas = s.list("reservas");
        for (int i = 0; i < reservas.length(); i++) {
            JSONObject o = reservas.getJSONObject(i);
            if (o.getInt("IDReserva") != r.intParam("idReserva")) {
                continue;
            }
            if (o.getInt("idPersona") != p.getInt("IdPersona") || o.getInt("idInstalacion") != r.intParam("idInstalacion")) {
                break;
            }
            if (!LocalDateTime.parse(o.getString("FechaInicio"), ISO).isAfter(LocalDateTime.now())) {
                return hecho(false, "La reserva ya ha empezado y no se puede anular");
            }
            reservas.remove(i);
            String pagadoCon = o.optString("pagadoCon");
            if (pagadoCon.equals("credito") || pagadoCon.equals("tarjeta") || pagadoCon.equals("paypal")) {
                moverCredito(s, o, o.getDouble("importe"), "Anulación de reserva " + o.getString("NombreActividad"));
            }
            JSONObject bono = o.has("idBonoPersona") && s.data.has("bonosPersona") ? s.find("bonosPersona", "idBonoPersona", o.getInt("idBonoPersona")) : null;
            if (bono != null) {
                bono.put("SesionesRestantes", bono.getInt("SesionesRestantes") + o.getInt("sesiones"));
                JSONArray usadas = bono.getJSONArray("SesionesUsadas");
                for (int k = usadas.length() - 1; k >= 0; k--) {
                    if (usadas.getJSONObject(k).optInt("IDReserva") == o.getInt("IDReserva")) {
                        usadas.remove(k);
                    }
                }
            }
            // what was left to pay at the centre is no longer owed
            JSONObject nota = o.has("idNotaDeCargo") ? s.find("notasDeCargo", "IDNotaDeCargo", o.getInt("idNotaDeCargo")) : null;
            if (nota != null && "pendiente".equals(nota.optString("estado"))) {
                nota.put("estado", "anulada");
            }
            return hecho(true, "Se ha anulado la reserva de " + o.getString("NombreActividad") + " en " + o.getString("NombreZona")
                    + " del " + cuando(o.getString("FechaInicio")));
        }
        return hecho(false, "La reserva no existe");
    }

    private static JSONObject actividad(BookingServer s, int idInstalacion, int idActividad) throws Exception {
        JSONObject a = s.find("reservasActividades", "IDActividad", idActividad);
        return a != null && a.getInt("idInstalacion") == idInstalacion ? a : null;
    }

    private static JSONObject zona(JSONObject act, int idZona) throws Exception {
        JSONArray zonas = act.getJSONArray("zonas");
        for (int i = 0; i < zonas.length(); i++) {
            if (zonas.getJSONObject(i).getInt("IDZona") == idZona) {
                return zonas.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject tarifa(JSONObject act, int duracion) throws Exception {
        JSONArray tarifas = act.getJSONArray("tarifas");
        for (int i = 0; i < tarifas.length(); i++) {
            if (tarifas.getJSONObject(i).getInt("duracion") == duracion) {
                return tarifas.getJSONObject(i);
            }
        }
        return null;
    }

    /** The slot's start as E13 and E14 send it ("yyyy-MM-dd'T'HH:mm:ss"), or null. */
    private static LocalDateTime inicio(BookingServer.Request r) {
        try {
            return LocalDateTime.parse(r.param("fechaHoraDeseada").trim(), ISO);
        } catch (Exception e) {
            return null;
        }
    }

    private static int duracionMinima(JSONObject act) throws Exception {
        int min = act.getInt("intervalo");
        JSONArray tarifas = act.getJSONArray("tarifas");
        for (int i = 0; i < tarifas.length(); i++) {
            min = i == 0 ? tarifas.getJSONObject(i).getInt("duracion") : Math.min(min, tarifas.getJSONObject(i).getInt("duracion"));
        }
        return min;
    }

    private static boolean cabe(BookingServer s, JSONObject act, int idZona, LocalDateTime inicio, int minutos) throws Exception {
        LocalDateTime fin = inicio.plusMinutes(minutos);
        return !fin.isAfter(inicio.toLocalDate().atTime(LocalTime.parse(act.getString("cierre"))))
                && libre(s, act.getInt("idInstalacion"), idZona, inicio, fin);
    }

    /** No reservation of the zone overlaps [inicio, fin). */
    private static boolean libre(BookingServer s, int idInstalacion, int idZona, LocalDateTime inicio, LocalDateTime fin) throws Exception {
        JSONArray reservas = s.list("reservas");
        for (int i = 0; i < reservas.length(); i++) {
            JSONObject o = reservas.getJSONObject(i);
            if (o.getInt("idInstalacion") == idInstalacion && o.getInt("idZona") == idZona
                    && LocalDateTime.parse(o.getString("FechaInicio"), ISO).isBefore(fin) && fin(o).isAfter(inicio)) {
                return false;
            }
        }
        return true;
    }

    private static LocalDateTime fin(JSONObject reserva) throws Exception {
        return LocalDateTime.parse(reserva.getString("FechaInicio"), ISO).plusMinutes(reserva.getInt("duracion"));
    }

    /**
     * The chosen entries of options (comma-separated ids) plus the mandatory ones, or null when an id
     * is not among them.
     */
    private static JSONArray elegidos(Object options, String id, String obligatorio, String importe, String ids) throws Exception {
        JSONArray all = options instanceof JSONArray ? (JSONArray) options : new JSONArray();
        List<String> pedidos = new ArrayList<>();
        for (String x : (ids == null ? "" : ids).split(",")) {
            if (!x.trim().isEmpty()) {
                pedidos.add(x.trim());
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            boolean pedido = pedidos.remove(String.valueOf(o.getInt(id)));
            if (pedido || o.getBoolean(obligatorio)) {
                out.put(new JSONObject().put(id, o.getInt(id)).put(importe, Double.parseDouble(o.getString(importe))));
            }
        }
        return pedidos.isEmpty() ? out : null;
    }

    private static double suma(JSONArray items, String importe) throws Exception {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            total += items.getJSONObject(i).getDouble(importe);
        }
        return total;
    }

    /**
     * The person's credit balance: the sum of their credit movements at the installation (the credit
     * collection of BonosApi, movimientosCredito), so the balance is the one the credit screen shows.
     */
    private static double credito(BookingServer s, int idPersona, int idInstalacion) throws Exception {
        double total = 0;
        JSONArray movimientos = s.data.has("movimientosCredito") ? s.list("movimientosCredito") : new JSONArray();
        for (int i = 0; i < movimientos.length(); i++) {
            JSONObject m = movimientos.getJSONObject(i);
            if (m.getInt("idPersona") == idPersona && m.getInt("idInstalacion") == idInstalacion) {
                total += m.getDouble("Importe");
            }
        }
        return Math.round(total * 100) / 100.0;
    }

    /** A credit movement of the booking's person dated now (a charge when importe is negative). */
    private static void moverCredito(BookingServer s, JSONObject reserva, double importe, String concepto) throws Exception {
        if (!s.data.has("movimientosCredito")) {
            s.data.put("movimientosCredito", new JSONArray());
        }
        s.list("movimientosCredito").put(new JSONObject()
                .put("idPersona", reserva.getInt("idPersona"))
                .put("idInstalacion", reserva.getInt("idInstalacion"))
                .put("Fecha", LocalDateTime.now().withNano(0).format(ISO))
                .put("Importe", Math.round(importe * 100) / 100.0)
                .put("FechaDeCaducidad", JSONObject.NULL)
                .put("TipoDeMovimiento", concepto)
                .put("IDReserva", reserva.optInt("IDReserva")));
    }

    /**
     * The person's vouchers (bonosPersona of BonosApi) with sessions left, not expired, for the activity's kind
     * (the IDTipoDeActividad of the voucher on sale).
     */
    private static List<JSONObject> bonos(BookingServer s, int idPersona, JSONObject act) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray todos = s.data.has("bonosPersona") ? s.list("bonosPersona") : new JSONArray();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject b = todos.getJSONObject(i);
            JSONObject venta = s.data.has("bonosVenta") ? s.find("bonosVenta", "IDBono", b.getInt("IDBono")) : null;
            if (b.getInt("idPersona") == idPersona && b.getInt("idInstalacion") == act.getInt("idInstalacion")
                    && b.getInt("SesionesRestantes") > 0 && venta != null
                    && venta.getInt("IDTipoDeActividad") == act.optInt("IDTipoDeActividad", -1)
                    && LocalDateTime.parse(b.getString("FechaDeCaducidad"), ISO).isAfter(LocalDateTime.now())) {
                out.add(b);
            }
        }
        return out;
    }

    private static int sesiones(List<JSONObject> bonos) throws Exception {
        int total = 0;
        for (JSONObject b : bonos) {
            total += b.getInt("SesionesRestantes");
        }
        return total;
    }

    /** Stores the booking under the next IDReserva. */
    private static JSONObject guardar(BookingServer s, JSONObject reserva) throws Exception {
        JSONArray reservas = s.list("reservas");
        int id = 501;
        for (int i = 0; i < reservas.length(); i++) {
            id = Math.max(id, reservas.getJSONObject(i).getInt("IDReserva") + 1);
        }
        reservas.put(reserva.put("IDReserva", id));
        return reserva;
    }

    /** What is left to pay at the centre becomes a pending charge note of the person's payments. */
    private static void pendiente(BookingServer s, JSONObject reserva, double importe) throws Exception {
        if (importe <= 0 || !s.data.has("notasDeCargo")) {
            return;
        }
        JSONArray notas = s.list("notasDeCargo");
        int id = 1;
        for (int i = 0; i < notas.length(); i++) {
            id = Math.max(id, notas.getJSONObject(i).getInt("IDNotaDeCargo") + 1);
        }
        notas.put(new JSONObject()
                .put("IDNotaDeCargo", id)
                .put("idPersona", reserva.getInt("idPersona"))
                .put("idInstalacion", reserva.getInt("idInstalacion"))
                .put("Fecha", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date()))
                .put("Importe", Math.round(importe * 100) / 100.0)
                .put("Iva", 21)
                .put("Descripcion", "Reserva " + reserva.getString("NombreActividad") + " " + cuando(reserva.getString("FechaInicio")))
                .put("estado", "pendiente"));
        reserva.put("idNotaDeCargo", id);
    }

    private static String confirmacion(JSONObject reserva) throws Exception {
        return "Reserva de " + reserva.getString("NombreActividad") + " en " + reserva.getString("NombreZona") + " el "
                + cuando(reserva.getString("FechaInicio")) + " (" + reserva.getInt("duracion") + " min)";
    }

    /** "2030-03-05T18:00:00" → "05/03/2030 a las 18:00". */
    private static String cuando(String iso) {
        return LocalDateTime.parse(iso, ISO).format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'a las' HH:mm"));
    }

    private static JSONObject hecho(boolean ok, String mensaje) throws Exception {
        return new JSONObject().put("reservaRealizada", ok).put("mensaje", mensaje);
    }

    private static JSONObject noPuede(String mensaje) throws Exception {
        return new JSONObject().put("puedeReservar", false).put("mensaje", mensaje);
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
