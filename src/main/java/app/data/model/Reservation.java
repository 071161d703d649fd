package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One active reservation of the logged-in person, an element of "listaReservasActivas".
 * Parcelable so the list and detail screens can take it in their arguments.
 */
public class Reservation implements Parcelable {

    private int id;
    private String dateStart;
    private String zone;
    private String activityName;

    public Reservation() {
    }

    /**
     * "IDReserva" (int) and "FechaInicio" ("yyyy-MM-dd'T'HH:mm:ss") are required; "NombreZona"
     * and "NombreActividad" may be absent or null and are then kept as empty text.
     */
    public void parseJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        id = obj.getInt("IDReserva");
        dateStart = obj.getString("FechaInicio");
        zone = obj.isNull("NombreZona") ? "" : obj.getString("NombreZona");
        activityName = obj.isNull("NombreActividad") ? "" : obj.getString("NombreActividad");
    }

    public int getId() {
        return id;
    }

    /** Start as "yyyy-MM-dd'T'HH:mm:ss" (a space instead of the T is accepted by the screens). */
    public String getDateStart() {
        return dateStart;
    }

    public String getZone() {
        return zone;
    }

    public String getActivityName() {
        return activityName;
    }

    protected Reservation(Parcel in) {
        id = in.readInt();
        dateStart = in.readString();
        zone = in.readString();
        activityName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(dateStart);
        dest.writeString(zone);
        dest.writeString(activityName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };
}
