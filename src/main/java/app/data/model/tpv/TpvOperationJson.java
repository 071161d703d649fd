package app.data.model.tpv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment operation answered as plain JSON (the PayPal way of paying a booking, tipoDePago 1):
 * a flat object of DS_MERCHANT_* values. It travels to the payment screen under the extra
 * "TPVOperacion".
 */
public class TpvOperationJson implements Parcelable {

    private String json;
    private String merchantCode;

    public TpvOperationJson() {
    }

    /**
     * Keeps the whole reply; "DS_MERCHANT_MERCHANTCODE" is required, so a reply without it is
     * rejected here.
     */
    public void load(String text) throws JSONException {
        JSONObject obj = new JSONObject(text);
        merchantCode = obj.getString("DS_MERCHANT_MERCHANTCODE");
        json = text;
    }

    /** The reply as received. */
    public String getJson() {
        return json;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    protected TpvOperationJson(Parcel in) {
        json = in.readString();
        merchantCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
        dest.writeString(merchantCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TpvOperationJson> CREATOR = new Parcelable.Creator<TpvOperationJson>() {
        @Override
        public TpvOperationJson createFromParcel(Parcel in) {
            return new TpvOperationJson(in);
        }

        @Override
        public TpvOperationJson[] newArray(int size) {
            return new TpvOperationJson[size];
        }
    };
}
