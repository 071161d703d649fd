package app.booking;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of one installation, read from the "Configuracion" object of
 * GetConfiguracionInstalacionApp: API host, names, chain, colours, asset dates and flags.
 * It is stored in the session (AppSession.ApiConfig), kept in the preferences as JSON (toJson)
 * and passed between screens as a Parcelable under "conf".
 */
public class AppConfig implements Parcelable {

    // Colours used when the configuration does not bring one
    static final int DEFAULT_TEXT = 0xFF333333;
    static final int DEFAULT_PRIMARY = 0xFFE0E0E0;
    static final int DEFAULT_SECONDARY = 0xFFF5F5F5;
    static final int DEFAULT_BACKGROUND = 0xFFFFFFFF;
    static final int DEFAULT_NAVIGATION_TEXT = 0xFFFFFFFF;
    static final int DEFAULT_NAVIGATION_BACKGROUND = 0xFF1E88E5;
    static final int DEFAULT_LINK = 0xFF1E88E5;
    static final int DEFAULT_TITLE = 0xFF000000;
    static final int DEFAULT_BUTTON = 0xFF1E88E5;
    static final int DEFAULT_BUTTON_TEXT = 0xFFFFFFFF;

    private String apiUrl;
    private int installationId;
    private String centerName;
    private int chainId = -1;
    private String chainName;
    private boolean chain;
    private boolean standalone;
    private boolean passport;
    private String ownAppPackage;
    private String configVersion = "0";

    private ArrayList<String> imageDates = new ArrayList<>();
    private ArrayList<String> languageDates = new ArrayList<>();
    private ArrayList<String> partnerDates = new ArrayList<>();
    private ArrayList<String> iconDates = new ArrayList<>();

    private String signUpUrl;
    private String forgotPasswordUrl;

    private int textColor = DEFAULT_TEXT;
    private int primaryColor = DEFAULT_PRIMARY;
    private int secondaryColor = DEFAULT_SECONDARY;
    private int backgroundColor = DEFAULT_BACKGROUND;
    private int navigationTextColor = DEFAULT_NAVIGATION_TEXT;
    private int navigationBackgroundColor = DEFAULT_NAVIGATION_BACKGROUND;
    private int linkColor = DEFAULT_LINK;
    private int titleColor = DEFAULT_TITLE;
    private int buttonColor = DEFAULT_BUTTON;
    private int buttonTextColor = DEFAULT_BUTTON_TEXT;

    private int iconPosition = 1;
    private boolean hasCollectiveClasses;
    private int tpvType;
    private boolean hideTrainer;
    private boolean hideOccupancy;
    private boolean myWellness;
    private String secret;
    private ArrayList<String> filterOptionsRaw = new ArrayList<>();
    private List<String> filterOptions;

    public AppConfig() {
        super();
    }

    /**
     * Reads every known key; only the keys present change the current values, so an absent
     * colour keeps its default. Throws JSONException when a present value has the wrong type.
     */
    public void fromJson(JSONObject json) throws JSONException {
        if (has(json, "ApiUrl")) apiUrl = json.getString("ApiUrl");
        if (has(json, "IdInstalacion")) installationId = json.getInt("IdInstalacion");
        if (has(json, "NombreCentro")) centerName = json.getString("NombreCentro");
        if (has(json, "IdCadena")) chainId = json.getInt("IdCadena");
        if (has(json, "NombreCadena")) chainName = json.getString("NombreCadena");
        if (has(json, "EsCadena")) chain = json.getBoolean("EsCadena");
        if (has(json, "Independiente")) standalone = json.getBoolean("Independiente");
        if (has(json, "Pasaporte")) passport = json.getBoolean("Pasaporte");
        if (has(json, "VersionConfiguracion")) configVersion = json.getString("VersionConfiguracion");
        // The package of the centre's own app sits in the nested "Configuracion" object, where
        // DownloadConfigFragment also reads it (code 308).
        if (has(json, "Configuracion")) {
            JSONObject own = json.getJSONObject("Configuracion");
            if (has(own, "AppPropiaAndroid")) ownAppPackage = own.getString("AppPropiaAndroid");
        }

        if (has(json, "FechasImagenes")) imageDates = readStrings(json.getJSONArray("FechasImagenes"));
        if (has(json, "FechasIdiomas")) languageDates = readStrings(json.getJSONArray("FechasIdiomas"));
        if (has(json, "FechasPatrocinadores")) partnerDates = readStrings(json.getJSONArray("FechasPatrocinadores"));
        if (has(json, "FechasIconos")) iconDates = readStrings(json.getJSONArray("FechasIconos"));

        if (has(json, "UrlAlta")) signUpUrl = json.getString("UrlAlta");
        if (has(json, "UrlRecordarContrasena")) forgotPasswordUrl = json.getString("UrlRecordarContrasena");

        textColor = readColor(json, "ColorTexto", textColor);
        primaryColor = readColor(json, "ColorPrimario", primaryColor);
        secondaryColor = readColor(json, "ColorSecundario", secondaryColor);
        backgroundColor = readColor(json, "ColorFondo", backgroundColor);
        navigationTextColor = readColor(json, "ColorTextoNavegacion", navigationTextColor);
        navigationBackgroundColor = readColor(json, "ColorFondoNavegacion", navigationBackgroundColor);
        linkColor = readColor(json, "ColorEnlace", linkColor);
        titleColor = readColor(json, "ColorTitulo", titleColor);
        buttonColor = readColor(json, "ColorBoton", buttonColor);
        buttonTextColor = readColor(json, "ColorTextoBoton", buttonTextColor);

        if (has(json, "PosicionIcono")) iconPosition = json.getInt("PosicionIcono");
        if (has(json, "TieneClasesColectivas")) hasCollectiveClasses = json.getBoolean("TieneClasesColectivas");
        if (has(json, "TipoTPV")) tpvType = json.getInt("TipoTPV");
        if (has(json, "OcultarMonitor")) hideTrainer = json.getBoolean("OcultarMonitor");
        if (has(json, "OcultarOcupacion")) hideOccupancy = json.getBoolean("OcultarOcupacion");
        if (has(json, "TieneMyWellness")) myWellness = json.getBoolean("TieneMyWellness");
        if (has(json, "Secreto")) secret = json.getString("Secreto");
        if (has(json, "FiltrosClasesColectivas")) {
            filterOptionsRaw = readStrings(json.getJSONArray("FiltrosClasesColectivas"));
            filterOptions = null;
        }
    }

    /**
     * The same keys fromJson reads, colours written as "#AARRGGBB", so that
     * new AppConfig().fromJson(c.toJson()) gives back an equal configuration.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ApiUrl", apiUrl == null ? JSONObject.NULL : apiUrl);
            json.put("IdInstalacion", installationId);
            json.put("NombreCentro", centerName == null ? JSONObject.NULL : centerName);
            json.put("IdCadena", chainId);
            json.put("NombreCadena", chainName == null ? JSONObject.NULL : chainName);
            json.put("EsCadena", chain);
            json.put("Independiente", standalone);
            json.put("Pasaporte", passport);
            json.put("VersionConfiguracion", configVersion == null ? JSONObject.NULL : configVersion);
            if (ownAppPackage != null) {
                json.put("Configuracion", new JSONObject().put("AppPropiaAndroid", ownAppPackage));
            }
            json.put("FechasImagenes", new JSONArray(imageDates));
            json.put("FechasIdiomas", new JSONArray(languageDates));
            json.put("FechasPatrocinadores", new JSONArray(partnerDates));
            json.put("FechasIconos", new JSONArray(iconDates));
            json.put("UrlAlta", signUpUrl == null ? JSONObject.NULL : signUpUrl);
            json.put("UrlRecordarContrasena", forgotPasswordUrl == null ? JSONObject.NULL : forgotPasswordUrl);
            json.put("ColorTexto", colorText(textColor));
            json.put("ColorPrimario", colorText(primaryColor));
            json.put("ColorSecundario", colorText(secondaryColor));
            json.put("ColorFondo", colorText(backgroundColor));
            json.put("ColorTextoNavegacion", colorText(navigationTextColor));
            json.put("ColorFondoNavegacion", colorText(navigationBackgroundColor));
            json.put("ColorEnlace", colorText(linkColor));
            json.put("ColorTitulo", colorText(titleColor));
            json.put("ColorBoton", colorText(buttonColor));
            json.put("ColorTextoBoton", colorText(buttonTextColor));
            json.put("PosicionIcono", iconPosition);
            json.put("TieneClasesColectivas", hasCollectiveClasses);
            json.put("TipoTPV", tpvType);
            json.put("OcultarMonitor", hideTrainer);
            json.put("OcultarOcupacion", hideOccupancy);
            json.put("TieneMyWellness", myWellness);
            json.put("Secreto", secret == null ? JSONObject.NULL : secret);
            json.put("FiltrosClasesColectivas", new JSONArray(filterOptionsRaw));
        } catch (JSONException ignored) {
            // put only throws for non-finite numbers, which never occur here
        }
        return json;
    }

    private static boolean has(JSONObject json, String key) {
        return !json.isNull(key);
    }

    private static ArrayList<String> readStrings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * A colour is a "#RRGGBB" or "#AARRGGBB" string (the '#' may be left out) or an ARGB number;
     * an absent or unreadable value keeps the given default.
     */
    private static int readColor(JSONObject json, String key, int defaultColor) {
        if (json.isNull(key)) {
            return defaultColor;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return defaultColor;
        }
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    private static String colorText(int color) {
        return String.format("#%08X", color);
    }

    // -- Host and installation ----------------------------------------------------------------

    /** Bare host (optionally host:port) of the API, without scheme; null when not known yet. */
    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public int getInstallationId() {
        return installationId;
    }

    public void setInstallationId(int installationId) {
        this.installationId = installationId;
    }

    public String getCenterName() {
        return centerName;
    }

    // -- Chain ----------------------------------------------------------------------------------

    /** -1 (or 9999) means no chain; 1..9998 is a chain of several centres. */
    public int getChainId() {
        return chainId;
    }

    public String getChainName() {
        return chainName;
    }

    /** The configuration is the chain's own one, not one of its centres. */
    public boolean isChain() {
        return chain;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public boolean isPassport() {
        return passport;
    }

    /** The centre has an app of its own (a package in Configuracion.AppPropiaAndroid). */
    public boolean isCenterApp() {
        return ownAppPackage != null && !ownAppPackage.isEmpty() && !ownAppPackage.equals("null");
    }

    // -- Version and asset dates ------------------------------------------------------------------

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    /** Dates (numeric strings) of the custom images, in the order of DownloadFragment's ids. */
    public ArrayList<String> getImageDates() {
        return imageDates;
    }

    public void setImageDates(ArrayList<String> imageDates) {
        this.imageDates = imageDates != null ? imageDates : new ArrayList<String>();
    }

    public List<String> getLanguageDates() {
        return languageDates;
    }

    /** At most 10 dates (images 90..99). */
    public List<String> getPartnerDates() {
        return partnerDates;
    }

    /** At most 30 dates (icons 100..129). */
    public List<String> getIconDates() {
        return iconDates;
    }

    // -- Web pages --------------------------------------------------------------------------------

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    // -- Colours (ARGB) ---------------------------------------------------------------------------

    public int getTextColor() {
        return textColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getNavigationTextColor() {
        return navigationTextColor;
    }

    public int getNavigationBackgroundColor() {
        return navigationBackgroundColor;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    // -- Layout, features and payment -------------------------------------------------------------

    /**
     * Side of the entry buttons' icon, used as an index into getCompoundDrawables(): 0 start,
     * 1 top, 2 end, 3 bottom. Values out of range give 1.
     */
    public int getIconPosition() {
        return iconPosition >= 0 && iconPosition <= 3 ? iconPosition : 1;
    }

    public boolean getHasCollectiveClasses() {
        return hasCollectiveClasses;
    }

    /** Payment gateway kind: greater than -1 uses TpvRequest, -1 or less the Redsys form. */
    public int getTpvType() {
        return tpvType;
    }

    public boolean hideTrainer() {
        return hideTrainer;
    }

    public boolean hideOccupancy() {
        return hideOccupancy;
    }

    /** The centre offers the MyWellness app in its menu. */
    public boolean hasMyWellness() {
        return myWellness;
    }

    /** Secret the web office's /api/login/ signature is computed with. */
    public String getSecret() {
        return secret;
    }

    /**
     * Filter options of the class timetable (FiltrosClasesColectivas), read once and kept; an
     * empty list when the configuration brings none.
     */
    public List<String> loadFilterOptions() {
        if (filterOptions == null) {
            filterOptions = new ArrayList<>();
            for (String option : filterOptionsRaw) {
                if (option != null && !option.trim().isEmpty() && !filterOptions.contains(option.trim())) {
                    filterOptions.add(option.trim());
                }
            }
        }
        return filterOptions;
    }

    // -- Parcelable -------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /** The whole configuration travels as its JSON text. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(toJson().toString());
    }

    public AppConfig(Parcel in) {
        try {
            fromJson(new JSONObject(in.readString()));
        } catch (Exception ignored) {
            // toJson always writes valid JSON; a broken parcel leaves the defaults
        }
    }

    public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator<AppConfig>() {
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };
}
