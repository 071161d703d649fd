/*
 * Reads a name and a date-time from JSON into a new object. On any failure the error is logged and
 * the partly filled object is still returned.
 */
package app.booking;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NamedTimestamp {

	public String name;
	public Date timestamp;
	
	public static NamedTimestamp parse(JSONObject jsonObject) {

		NamedTimestamp result = new NamedTimestamp();

		try {
			result.name = jsonObject.getString("Nombre");
			// The pattern has no time zone, so the text is read in the device's default zone.
			SimpleDateFormat isoParserDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			result.timestamp = isoParserDate.parse(jsonObject.getString("FechaHora"));
		} catch (Exception ex) {
			Log.wtf("PARSE", ex.toString());
		}

		return result;

	}

}
