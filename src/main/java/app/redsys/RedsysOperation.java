package app.redsys;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A card-gateway operation already signed by the server: the three form fields the payment page
 * posts to the gateway. The merchant parameters are the Base64 text of a JSON object (with
 * DS_MERCHANT_URLOK and the rest), kept as they came in encodedParams.
 */
public class RedsysOperation implements Parcelable {

    private String signature;
    public String encodedParams;
    private String signatureVersion;

    /**
     * Reads "Ds_Signature", "Ds_MerchantParameters" and "Ds_SignatureVersion" from the server's
     * JSON; the key case does not matter (DS_SIGNATURE works too). The version defaults to
     * "HMAC_SHA256_V1" when absent. Bad JSON or a missing key is swallowed, as in TpvRequest: the
     * fields read so far are kept and the rest stay null, which makes the form post fail.
     */
    public RedsysOperation(String json) {
        try {
            JSONObject object = new JSONObject(json);
            this.signature = getIgnoringCase(object, "Ds_Signature");
            this.encodedParams = getIgnoringCase(object, "Ds_MerchantParameters");
            String version = optIgnoringCase(object, "Ds_SignatureVersion");
            this.signatureVersion = version != null ? version : "HMAC_SHA256_V1";
        } catch (JSONException ex) {

        }
    }

    private RedsysOperation(Parcel in) {
        this.signature = in.readString();
        this.encodedParams = in.readString();
        this.signatureVersion = in.readString();
    }

    private static String optIgnoringCase(JSONObject object, String key) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.equalsIgnoreCase(key) && !object.isNull(k)) {
                return object.getString(k);
            }
        }
        return null;
    }

    private static String getIgnoringCase(JSONObject object, String key) throws JSONException {
        String value = optIgnoringCase(object, key);
        if (value == null) {
            throw new JSONException("No value for " + key);
        }
        return value;
    }

    public String getSignature() {
        return signature;
    }

    public String getMerchantParameters() {
        return encodedParams;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.signature);
        out.writeString(this.encodedParams);
        out.writeString(this.signatureVersion);
    }

    public static final Parcelable.Creator<RedsysOperation> CREATOR = new Parcelable.Creator<RedsysOperation>() {
        public RedsysOperation createFromParcel(Parcel in) {
            return new RedsysOperation(in);
        }

        public RedsysOperation[] newArray(int size) {
            return new RedsysOperation[size];
        }
    };
}
