/*
 * Stand-in endpoints of the class timetable (E9), the member's timetable and the booking of a class
 * (ActividadesColectivas/GetRecuperarClasesColectivasXPersona, PutReservarClaseColectiva), the seat map
 * of a class (E10) and the images of classes, places and trainers (RecuperarImagenesPersonalizacion/
 * GetImagen). Seed: data/clases.json. A class's "dia" counts days from today (0 = today), so the
 * timetable always starts with today. "clasesPlazasReservadas" holds the bookings of classes (idPlaza 0
 * in a room without places); a room's capacity is its number of places, or its "aforo" without places.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class ClassesApi {
    /** Days served by the timetable, today included. */
    static final int DAYS = 7;
    /** A 1x1 PNG, the picture of every known image. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private ClassesApi() {
    }

    static void register(BookingServer s) {
        s.route("/api/ActividadesColectivas/GetRecuperarClasesColectivasPublica", r -> timetable(s, r, null));
        s.route("/api/ActividadesColectivas/GetRecuperarClasesColectivasXPersona", r -> {
            JSONObject person = s.member(r);
            return person == null ? "KO" : timetable(s, r, person);
        });
        s.route("/api/ActividadesColectivas/PutReservarClaseColectiva", r -> book(s, r));
        s.route("/api/ActividadesColectivas/GetPlazasClaseColectiva", r -> places(s, r));
        s.route("/api/RecuperarImagenesPersonalizacion/GetImagen", r -> image(s, r));
    }

    /**
     * [{fecha:"dd-MM-yyyy", clases:[...]}] for today and the following days; "KO", "null" or "[]" otherwise.
     * For a person, each class also has its ids, room and occupancy and the person's booking.
     */
    static Object timetable(BookingServer s, BookingServer.Request r, JSONObject person) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, idInstalacion)) {
            return "KO";
        }
        if (s.find("clasesZonas", "idInstalacion", idInstalacion) == null) {
            return "null"; // no class rooms at this installation
        }
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = s.list("clasesColectivas");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getInt("idInstalacion") == idInstalacion) {
                mine.add(c);
            }
        }
        mine.sort((a, b) -> a.optString("hora").compareTo(b.optString("hora")));
        JSONArray days = new JSONArray();
        if (mine.isEmpty()) {
            return days; // "[]": rooms but no classes
        }
        Calendar cal = Calendar.getInstance();
        for (int d = 0; d < DAYS; d++) {
            JSONArray clases = new JSONArray();
            for (JSONObject c : mine) {
                if (c.getInt("dia") != d) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("Nombre", c.getString("Nombre"));
                o.put("HoraInicio", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()) + "T" + c.getString("hora"));
                o.put("color", c.getInt("color"));
                o.put("idImagen", c.getInt("idImagen"));
                o.put("FechaModificacionImagen", c.getString("FechaModificacionImagen"));
                o.put("TieneImagen", c.optBoolean("TieneImagen"));
                for (String k : new String[]{"Icono", "ValorIntensidad", "ValorIntensidadTotal", "ColorIcono"}) {
                    if (c.has(k)) {
                        o.put(k, c.get(k));
                    }
                }
                if (person != null) {
                    booking(s, c, o, person.getInt("IdPersona"));
                }
                clases.put(o);
            }
            days.put(new JSONObject().put("fecha", new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime())).put("clases", clases));
            cal.add(Calendar.DATE, 1);
        }
        return days;
    }

    /** Puts the member's fields of class c into o: ids, room, occupancy, the person's booking, bookable. */
    private static void booking(BookingServer s, JSONObject c, JSONObject o, int idPersona) throws Exception {
        JSONObject zona = s.find("clasesZonas", "idZona", c.getInt("idZona"));
        List<JSONObject> bookings = bookings(s, c.getInt("idClaseColectiva"));
        JSONObject mine = bookingOf(bookings, idPersona);
        int capacity = capacity(s, zona);
        o.put("IdClaseColectiva", c.getInt("idClaseColectiva"))
                .put("IdZonaPlazas", placeCount(s, zona.getInt("idZona")) > 0 ? zona.getInt("idZona") : 0)
                .put("Sala", zona.getString("nombre")).put("Aforo", capacity).put("Ocupacion", bookings.size())
                .put("Reservada", mine != null);
        if (mine != null && mine.getInt("idPlaza") > 0) {
            o.put("NombrePlaza", s.find("clasesPlazas", "idPlaza", mine.getInt("idPlaza")).getString("nombre"));
        }
        if (mine == null && bookings.size() < capacity) {
            o.put("MotivoReserva", "Plazas libres");
        }
    }

    /**
     * Books class idClaseColectiva for the person, on place idPlaza when its room has places:
     * {reservaRealizada, mensaje}. Refused for an unknown class, a second booking, a place not of the room
     * or taken, and a full class. "KO" for a wrong key or an unknown person.
     */
    private static Object book(BookingServer s, BookingServer.Request r) throws Exception {
        JSONObject person = s.member(r);
        if (person == null) {
            return "KO";
        }
        JSONObject c = s.find("clasesColectivas", "idClaseColectiva", r.intParam("idClaseColectiva"));
        if (c == null || c.getInt("idInstalacion") != r.intParam("idInstalacion")) {
            return answer(false, "La clase no existe");
        }
        int idClase = c.getInt("idClaseColectiva");
        JSONObject zona = s.find("clasesZonas", "idZona", c.getInt("idZona"));
        List<JSONObject> bookings = bookings(s, idClase);
        if (bookingOf(bookings, person.getInt("IdPersona")) != null) {
            return answer(false, "Ya tiene una reserva en esta clase");
        }
        int idPlaza = placeCount(s, zona.getInt("idZona")) > 0 ? r.intParam("idPlaza") : 0;
        JSONObject plaza = s.find("clasesPlazas", "idPlaza", idPlaza);
        if (idPlaza != 0 && (plaza == null || plaza.getInt("idZona") != zona.getInt("idZona"))) {
            return answer(false, "Elija una plaza de la sala");
        }
        if (idPlaza != 0 && taken(s, idClase, idPlaza)) {
            return answer(false, "La plaza ya está ocupada");
        }
        if (bookings.size() >= capacity(s, zona)) {
            return answer(false, "La clase está completa");
        }
        s.list("clasesPlazasReservadas").put(new JSONObject().put("idClaseColectiva", idClase).put("idPlaza", idPlaza)
                .put("idPersona", person.getInt("IdPersona")));
        return answer(true, "Reserva realizada: " + c.getString("Nombre") + (plaza == null ? "" : ", " + plaza.getString("nombre")));
    }

    private static JSONObject answer(boolean done, String message) throws Exception {
        return new JSONObject().put("reservaRealizada", done).put("mensaje", message);
    }

    private static List<JSONObject> bookings(BookingServer s, int idClase) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = s.list("clasesPlazasReservadas");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("idClaseColectiva") == idClase) {
                out.add(all.getJSONObject(i));
            }
        }
        return out;
    }

    private static JSONObject bookingOf(List<JSONObject> bookings, int idPersona) throws Exception {
        for (JSONObject b : bookings) {
            if (b.getInt("idPersona") == idPersona) {
                return b;
            }
        }
        return null;
    }

    /** Number of places of a room (0: a room without a seat map). */
    private static int placeCount(BookingServer s, int idZona) throws Exception {
        int n = 0;
        JSONArray all = s.list("clasesPlazas");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("idZona") == idZona) {
                n++;
            }
        }
        return n;
    }

    private static int capacity(BookingServer s, JSONObject zona) throws Exception {
        int n = placeCount(s, zona.getInt("idZona"));
        return n > 0 ? n : zona.optInt("aforo");
    }

    /** {filas, columnas, listaPlazas:[{idPlaza, nombre, fila, columna, reservada}]}, or "null". */
    static Object places(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        int idZona = r.intParam("idZona");
        int idClase = r.intParam("idClaseColectiva");
        JSONObject clase = s.find("clasesColectivas", "idClaseColectiva", idClase);
        JSONObject zona = s.find("clasesZonas", "idZona", idZona);
        if (!BookingServer.keyOk(r, idInstalacion) || clase == null || zona == null
                || clase.getInt("idInstalacion") != idInstalacion || clase.getInt("idZona") != idZona) {
            return "null";
        }
        JSONArray lista = new JSONArray();
        JSONArray plazas = s.list("clasesPlazas");
        for (int i = 0; i < plazas.length(); i++) {
            JSONObject p = plazas.getJSONObject(i);
            if (p.getInt("idZona") != idZona) {
                continue;
            }
            lista.put(new JSONObject().put("idPlaza", p.getInt("idPlaza")).put("nombre", p.getString("nombre"))
                    .put("fila", p.getInt("fila")).put("columna", p.getInt("columna"))
                    .put("reservada", taken(s, idClase, p.getInt("idPlaza"))));
        }
        return new JSONObject().put("filas", zona.getInt("filas")).put("columnas", zona.getInt("columnas"))
                .put("listaPlazas", lista);
    }

    /** True when a booking of the class holds the place. */
    static boolean taken(BookingServer s, int idClase, int idPlaza) throws Exception {
        for (JSONObject o : bookings(s, idClase)) {
            if (o.getInt("idPlaza") == idPlaza) {
                return true;
            }
        }
        return false;
    }

    /** Base64 PNG (as a JSON string) of a class image (tipo 0), place (1) or trainer (2); "KO"/"null" otherwise. */
    static Object image(BookingServer s, BookingServer.Request r) throws Exception {
        int idInstalacion = r.intParam("idInstalacion");
        if (!BookingServer.keyOk(r, idInstalacion)) {
            return "KO";
        }
        int id = r.intParam("id");
        boolean known;
        switch (r.intParam("tipo")) {
            case 0:
                JSONObject c = s.find("clasesColectivas", "idImagen", id);
                known = c != null && c.getInt("idInstalacion") == idInstalacion && c.optBoolean("TieneImagen");
                break;
            case 1:
                JSONObject p = s.find("clasesPlazas", "idPlaza", id);
                known = p != null && s.find("clasesZonas", "idZona", p.get("idZona")).getInt("idInstalacion") == idInstalacion;
                break;
            case 2:
                known = s.find("clasesMonitores", "idMonitor", id) != null;
                break;
            default:
                known = false;
        }
        return known ? JSONObject.quote(PNG) : "null";
    }
}
