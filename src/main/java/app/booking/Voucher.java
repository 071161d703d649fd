package app.booking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A voucher the person holds, as listed by Bonos/GetBonosDisponiblesPersona.
 */
public class Voucher {

    public String name;
    public String description;
    public String expiryDate;
    public double totalSessions;
    public double remainingSessions;
    public NamedTimestamp[] usedSessions;
    public boolean valid;

    public Voucher() {

    }

    /**
     * The voucher is valid only when the whole object parsed and it has a name; an error leaves
     * valid false and keeps the fields filled so far. Null keys keep the defaults.
     */
    public void fromJson(JSONObject jsonObject) {
        valid = false;
        try {
            name = jsonObject.getString("Nombre");
            if (!jsonObject.isNull("Descripcion")) {
                description = jsonObject.getString("Descripcion");
            }
            if (!jsonObject.isNull("FechaDeCaducidad")) {
                expiryDate = formatDate(jsonObject.getString("FechaDeCaducidad"));
            }
            if (!jsonObject.isNull("SesionesTotales")) {
                totalSessions = jsonObject.getDouble("SesionesTotales");
            }
            if (!jsonObject.isNull("SesionesRestantes")) {
                remainingSessions = jsonObject.getDouble("SesionesRestantes");
            }
            if (!jsonObject.isNull("SesionesUsadas")) {
                JSONArray jsonArray = jsonObject.getJSONArray("SesionesUsadas");
                List<NamedTimestamp> sessions = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    NamedTimestamp session = NamedTimestamp.parse(jsonArray.getJSONObject(i));
                    // A session without a readable date cannot be listed.
                    if (session.timestamp != null) {
                        sessions.add(session);
                    }
                }
                usedSessions = sessions.toArray(new NamedTimestamp[sessions.size()]);
            }
            valid = true;
        } catch (Exception ex) {
            valid = false;
        }
    }

    /**
     * "2024-05-31T00:00:00" gives "31/05/2024"; a text that is not an ISO date is kept as sent.
     */
    private static String formatDate(String value) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(value);
            return new SimpleDateFormat("dd/MM/yyyy").format(date);
        } catch (Exception ex) {
            return value;
        }
    }
}
