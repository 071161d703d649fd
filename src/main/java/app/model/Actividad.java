package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity the person may book (court, room ...), an element of "listaActividadesAReservar".
 * Its id goes into the free-slot search as idActividad.
 */
public class Actividad implements Parcelable {

    private int id;
    private String name;

    /**
     * Reads "IDActividad" (int) and "Nombre" from the element's JSON text; both are required.
     */
    public Actividad(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        id = obj.getInt("IDActividad");
        name = obj.getString("Nombre");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    protected Actividad(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Actividad> CREATOR = new Parcelable.Creator<Actividad>() {
        @Override
        public Actividad createFromParcel(Parcel in) {
            return new Actividad(in);
        }

        @Override
        public Actividad[] newArray(int size) {
            return new Actividad[size];
        }
    };
}
