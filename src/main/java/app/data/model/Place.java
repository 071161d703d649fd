package app.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cell of a class's seat map. A Place made with no arguments is an empty cell: it has no
 * name, so the grid keeps it as a blank space.
 */
public class Place {

    private int id;
    private String name;
    private int fila;
    private int columna;
    private boolean blocked;

    public Place() {
    }

    /**
     * Reads one element of "listaPlazas". "idPlaza", "fila" and "columna" are required (0-based
     * row and column); "nombre" may be absent or null, and "reservada" defaults to false.
     */
    public Place(JSONObject json) throws JSONException {
        id = json.getInt("idPlaza");
        fila = json.getInt("fila");
        columna = json.getInt("columna");
        if (!json.isNull("nombre")) {
            name = json.getString("nombre");
        }
        blocked = json.optBoolean("reservada", false);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFila() {
        return fila;
    }

    public int getColumna() {
        return columna;
    }

    /** True when the place is already taken and cannot be chosen. */
    public boolean isBlocked() {
        return blocked;
    }
}
