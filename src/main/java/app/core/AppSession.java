package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.psapp_ReebokClub.R;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.booking.AppConfig;
import app.booking.Reservation;
import app.data.model.Person;
import app.model.detail.SortableItem;

/**
 * State of the running app: the chosen centre and chain, its configuration, the logged-in person
 * and the lists loaded for the session. What must survive a restart (chosen centre, chain and
 * configuration) is also kept in the "AppPrefs" preferences and read back by
 * setContext, which every screen calls when it is created.
 */
public class AppSession {

    static final String PREFS = "AppPrefs";
    /** Chosen installation id (int); -1 when none. */
    static final String KEY_CENTRE = "CENTROELEGIDO";
    /** Chosen centre name (the key MainMenuActivity also writes). */
    static final String KEY_CENTRE_NAME = "CENTROELEGIDOB";
    /** Chain code (int); -1 when none. */
    static final String KEY_CHAIN = "CADENAELEGIDA";
    /** Configuration of the chosen centre, as AppConfig.toJson text. */
    static final String KEY_CONFIG = "ConfiguracionApp";
    /** Person id of the last login saved with saveSession. */
    static final String KEY_PERSON = "IdPersonaSesion";

    /** Configuration of the current centre; never null once setContext has run. */
    public static AppConfig ApiConfig;

    /** Current installation (centre) id; -1 or 0 when no centre is chosen. */
    public static int idInstalacion = -1;
    /** Fallback installation for screens whose configuration has no id: the last centre chosen. */
    public static int defaultInstallationId = -1;

    /** Chain code of a chain build; -1 when none. */
    public static int chainCode = -1;
    /**
     * The session belongs to a chain and no centre of it is settled yet (the chain's first-time
     * flag PRIMERAVEZCADENA&lt;code&gt; is not set): login goes through the chain and the web
     * links ask for a centre first.
     */
    public static boolean chainMode;

    /** Logged-in person, or null. */
    public static Person Sesion;
    /** Password of the current login, sent again to the web office. */
    public static String password;

    /** Installations of the current chain (name, id, region in code). */
    public static List<SortableItem> centers = new ArrayList<>();
    /** Menu entries of the centre (label, icon, target, type, label key). */
    public static List<Reservation> menuItems = new ArrayList<>();

    /** Raw answer of GetDatosInstalacion, or null when not loaded. */
    public static String datosInstalacion;
    /** Web links used when there is no configuration. */
    public static DefaultUrls defaultUrls = new DefaultUrls();

    public static boolean needsLogin;
    public static boolean esPasaporte;
    public static boolean hideCenterName;
    public static boolean restartLoginOnBack;

    private static Context context;
    private static WeakReference<Activity> currentActivity;

    /** Sign-up and forgot-password pages. */
    public static class DefaultUrls {
        public String signUp = "";
        public String forgotPassword = "";
    }

    /**
     * Keeps the application context and reads back what a previous run stored: the centre, the
     * chain and the configuration. A value already set in memory is kept, and a configuration
     * already in memory is stored again, so changes made to it in place (installation id, API
     * host) survive a restart. With no stored configuration a new one is made whose API host is
     * url_api.
     */
    public static void setContext(Context ctx) {
        if (ctx == null) {
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        SharedPreferences prefs = prefs();

        if (idInstalacion <= 0 && prefs.contains(KEY_CENTRE)) {
            idInstalacion = prefs.getInt(KEY_CENTRE, -1);
            if (idInstalacion > 0 && defaultInstallationId <= 0) {
                defaultInstallationId = idInstalacion;
            }
        }
        if (chainCode <= 0 && prefs.contains(KEY_CHAIN)) {
            chainCode = prefs.getInt(KEY_CHAIN, -1);
            chainMode = isChainMode(chainCode);
        }
        if (ApiConfig == null) {
            AppConfig config = new AppConfig();
            String saved = prefs.getString(KEY_CONFIG, null);
            boolean restored = false;
            if (saved != null) {
                try {
                    config.fromJson(new JSONObject(saved));
                    restored = true;
                } catch (Exception e) {
                    config = new AppConfig();
                }
            }
            if (!restored) {
                config.setApiUrl(context.getString(R.string.url_api));
            }
            ApiConfig = config;
        } else {
            saveConfig();
        }
    }

    /** Sets the current configuration and stores it for the next run. */
    public static void setConfig(AppConfig config) {
        ApiConfig = config;
        saveConfig();
    }

    /** Chooses the centre (-1 leaves it) and stores it for the next run. */
    public static void setCentroId(int id) {
        idInstalacion = id;
        if (id > 0) {
            defaultInstallationId = id;
        }
        if (context != null) {
            prefs().edit().putInt(KEY_CENTRE, id).apply();
        }
    }

    /** Sets the chain code, works out chainMode and stores the code for the next run. */
    public static void setChainId(int id) {
        chainCode = id;
        chainMode = isChainMode(id);
        if (context != null) {
            prefs().edit().putInt(KEY_CHAIN, id).apply();
        }
    }

    /**
     * Stores the name of the chosen centre under CENTROELEGIDOB (screens show the name from
     * ApiConfig).
     */
    public static void setCenterName(String name) {
        if (context != null) {
            if (name == null) {
                prefs().edit().remove(KEY_CENTRE_NAME).apply();
            } else {
                prefs().edit().putString(KEY_CENTRE_NAME, name).apply();
            }
        }
    }

    /**
     * Keeps the login of person idPersona. When the logged-in person belongs to another
     * installation (a chain login), that installation becomes the chosen centre, so the caller
     * sees the change and loads that centre.
     */
    public static void saveSession(int idPersona) {
        if (Sesion != null && Sesion.getIdPersona() == idPersona && Sesion.installationId > 0
                && Sesion.installationId != idInstalacion) {
            setCentroId(Sesion.installationId);
        }
        if (context != null) {
            prefs().edit().putInt(KEY_PERSON, idPersona).apply();
        }
    }

    /**
     * Whether a remembered password counts for an automatic login: it is not empty, it is the one
     * stored under PassRecordado, remembering the password is on and a user is remembered too.
     */
    public static boolean checkSavedPassword(Context ctx, String savedPassword) {
        if (ctx == null || savedPassword == null || savedPassword.isEmpty()) {
            return false;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return savedPassword.equals(prefs.getString("PassRecordado", ""))
                && !prefs.getString("UsuarioRecordado", "").isEmpty()
                && prefs.getBoolean("recordarPass", false);
    }

    /**
     * Called from each screen's onResume: remembers the screen on top and, as setContext, keeps
     * the stored session in step with the one in memory.
     */
    public static void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        setContext(activity);
    }

    /** The screen last resumed, or null. */
    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /** The distinct regions (codes) of the chain's installations, sorted. */
    public static List<String> getRegions() {
        List<String> regions = new ArrayList<>();
        if (centers != null) {
            for (SortableItem item : centers) {
                String code = item.getCode();
                if (code != null && !code.trim().isEmpty() && !regions.contains(code.trim())) {
                    regions.add(code.trim());
                }
            }
        }
        Collections.sort(regions, String.CASE_INSENSITIVE_ORDER);
        return regions;
    }

    /**
     * Keeps the answer of GetDatosInstalacion. When it is a JSON object with "UrlAlta" or
     * "UrlRecordarContrasena", those become the default web links.
     */
    public static void setDatosInstalacion(String datos) {
        datosInstalacion = datos;
        if (datos == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(datos);
            if (!json.isNull("UrlAlta")) {
                defaultUrls.signUp = json.getString("UrlAlta");
            }
            if (!json.isNull("UrlRecordarContrasena")) {
                defaultUrls.forgotPassword = json.getString("UrlRecordarContrasena");
            }
        } catch (Exception ignored) {
            // any other answer is kept as it came
        }
    }

    private static boolean isChainMode(int code) {
        if (code <= 0 || code == 9999) {
            return false;
        }
        return context == null || !prefs().getBoolean("PRIMERAVEZCADENA" + code, false);
    }

    private static void saveConfig() {
        if (context == null) {
            return;
        }
        if (ApiConfig == null) {
            prefs().edit().remove(KEY_CONFIG).apply();
        } else {
            prefs().edit().putString(KEY_CONFIG, ApiConfig.toJson().toString()).apply();
        }
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
