/*
 * Carries a TPV payment request: URL, body, web method, type and result. It is built from a server
 * JSON reply or passed between Android components as a Parcelable. writeToParcel and
 * readFromParcel must keep the same field order.
 */
package app.booking;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TpvRequest implements Parcelable {

	private String url;
	private String body;
	private String webMethod;
	private int tipo, result;
	
	public TpvRequest() {
		super();
	}

	/**
	 * The read order matches the write order exactly: tipo, url, body, webMethod, result. Changing
	 * one side alone misaligns every field that follows.
	 */
	private void readFromParcel(Parcel in) {
		this.tipo = in.readInt();
		this.url = in.readString();
		this.body = in.readString();
		this.webMethod = in.readString();
		this.result = in.readInt();
	}

	public String getBody() {
		return body;
	}

	public int getResult(){
		return result;
	}

	public String getUrl() {
		return url;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.tipo);
		out.writeString(this.url);
		out.writeString(this.body);
		out.writeString(this.webMethod);
		out.writeInt(this.result);

	}

	/**
	 * Android looks up this field by the name CREATOR when it rebuilds the object from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TpvRequest createFromParcel(Parcel in) {
			return new TpvRequest(in);
		}

		public TpvRequest[] newArray(int size) {
			return new TpvRequest[size];
		}
	};

	public TpvRequest(Parcel in) {
		readFromParcel(in);
	}

	public TpvRequest(String json){
		try {
			JSONObject object = new JSONObject(json);
			// The fields may arrive wrapped in a contenedorDeTPV object or at the top level; both
			// shapes are accepted.
			if ( object.has("contenedorDeTPV") ) {
				object = object.getJSONObject("contenedorDeTPV");
			}
			this.tipo = object.getInt("TipoTPV");
			this.url = object.getString("URL");
			this.body = object.getString("Body");
			this.webMethod = object.getString("WebMethod");
			// Bad JSON or a missing key stops reading at that point, leaving later fields null or
			// 0.
			this.result = object.getInt("Result");
		} catch (Exception ex) {

		}
	}
	
	
		
}
