package app.data.parser;

import app.data.model.Pago;
import app.data.model.PagoRealizado;
import app.data.model.Person;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the person of the login answer and the payment lists of GetPagosXIDPersona.
 */
public class PersonJsonParser {

    /**
     * The "Persona" object of the login answer; see Person.fromJson for its keys.
     */
    public Person parsePerson(JSONObject json) throws JSONException {
        Person person = new Person();
        person.fromJson(json);
        return person;
    }

    public List<Pago> parsePagosPendientes(JSONArray array) throws JSONException {
        List<Pago> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Pago(array.getJSONObject(i)));
        }
        return list;
    }

    public List<PagoRealizado> parsePagosRealizados(JSONArray array) throws JSONException {
        List<PagoRealizado> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new PagoRealizado(array.getJSONObject(i)));
        }
        return list;
    }
}
