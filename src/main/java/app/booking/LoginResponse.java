/*
 * Turns a login reply JSON string into a message, a login-allowed flag and an optional person
 * built by PersonJsonParser. If any step throws, a fixed error message replaces the message and
 * login is denied.
 */
package app.booking;

import app.data.model.Person;
import app.data.parser.PersonJsonParser;

import org.json.JSONObject;

public class LoginResponse {

	public Person person;
	public boolean loginAllowed;
	public String message;

	public LoginResponse(String resultsJson) {

		try {

			JSONObject jsonObject = new JSONObject(resultsJson);
			// Codigo is fetched only so that a missing or non-integer code throws and sends
			// parsing to the error branch.
			jsonObject.getInt("Codigo");

			// Mensaje
            if (!jsonObject.isNull("Mensaje")) {
				message = jsonObject.getString("Mensaje");
	    	} else {
	    		// A null or missing message becomes an empty string, so callers can show it
	    		// without a null check.
	    		message = "";
			}
			// LoginPermitido
            loginAllowed = jsonObject.getBoolean("LoginPermitido");
			// Persona
			if (!jsonObject.isNull("Persona")) {
				JSONObject personJsonObject = jsonObject.getJSONObject("Persona");
				person = new PersonJsonParser().parsePerson(personJsonObject);
			}

		} catch (Exception ex) {

			        message = "Ha ocurrido un error inesperado al intentar entrar, por favor, contacte con tu centro";
					loginAllowed = false;

		}
	}

}
