/*
 * Robolectric tests for logging in with a password, with a fingerprint, on the classic login
 * screen and through a chain's sign-up pickers, and for logging out and leaving the centre. Before
 * each test, centre 1 is chosen with its configuration fetched from the server, the chain and
 * session statics are cleared, and the centre's translations are saved; after each test, chain
 * mode is reset. loggedIn and remembered put the app in a logged-in or remembered state without
 * using the screens. logins counts login requests in the server log, so tests can tell whether the
 * server was asked. started drains started intents until one for the wanted screen appears.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.gestores.SecretKeyGenerator;
import com.psapp_ReebokClub.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.core.AppSession;
import app.core.AppUtils;
import app.model.detail.SortableItem;
import app.net.HttpUtils;

/** Log in, fingerprint log in, log out and leave the centre. */
public class LoginTest extends AppTestBase {

    /**
     * Base of the API URLs the tests call themselves, matching the host and port in the centre
     * configuration.
     */
    static final String HOST = "https://localhost:8443/api/";

    /**
     * The application context and the AppPrefs preferences that the login screens read and write
     * (remembered user and password, auto login, fingerprint flags).
     */
    Context app;
    SharedPreferences prefs;

    @Before
    public void centreWithoutSession() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        centre(1);
        // Other tests may leave chain mode, a chain code, a centre list, a session or a password
        // in these statics.
        AppSession.chainMode = false;
        AppSession.chainCode = -1;
        AppSession.centers = new ArrayList<>();
        AppSession.Sesion = null;
        AppSession.password = null;
        // the centre's translations, as the start downloads them
        AppUtils.saveStrings(HttpUtils.get("https://localhost:8443/Personalizaciones/1/Idiomas/strings.json"), 0, app);
    }

    @After
    public void leaveNoChainBehind() {
        AppSession.chainMode = false;
        AppSession.centers = new ArrayList<>();
    }

    /** The centre chosen with its configuration from the server. */
    void centre(int id) throws Exception {
        AppSession.idInstalacion = id;
        String body = HttpUtils.get(HOST + "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion="
                + id + "&secretKey=" + key(id));
        AppSession.ApiConfig = new AppConfig();
        AppSession.ApiConfig.fromJson(new JSONObject(body).getJSONObject("Configuracion"));
    }

    /**
     * The key the app itself generates in per-centre mode for this id; the login URL checked in
     * the tests includes it.
     */
    String key(int id) {
        return new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, app).generate(id);
    }

    /** A person logged in earlier in this run (as the login screen leaves it). */
    void loggedIn() {
        ArrayList<NameValuePair> credentials = new ArrayList<>();
        credentials.add(new BasicNameValuePair("email", "ana@example.com"));
        credentials.add(new BasicNameValuePair("password", "secreta"));
        AppSession.Sesion = new LoginResponse(HttpUtils.post(HOST + "login/GetPersonaXEmailPassword?idInstalacion=1&secretKey="
                + key(1), credentials)).person;
        AppSession.password = "secreta";
        // The server appends to the log from its own threads, so the log is cleared under its
        // lock, the same lock logins() uses.
        synchronized (server.log) {
            server.log.clear();
        }
    }

    /**
     * Writes the keys the login screen reads at start; with auto true the screen sends the
     * credentials at once, as the first test shows.
     */
    void remembered(boolean auto) {
        prefs.edit().putString("UsuarioRecordado", "ana@example.com").putString("PassRecordado", "secreta")
                .putBoolean("recordarAuto", auto).apply();
    }

    /**
     * Counts the login requests in the log, iterating under its lock because the server may append
     * to it meanwhile.
     */
    int logins() {
        int n = 0;
        synchronized (server.log) {
            for (String line : server.log) {
                if (line.contains("login/GetPersonaXEmailPassword")) n++;
            }
        }
        return n;
    }

    /**
     * Each poll takes one started intent and drops it if it is for another screen; the one-element
     * array lets the lambda keep the match.
     */
    static Intent started(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = nextStarted();
            if (i != null && i.getComponent().getClassName().equals(screen.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Fills both login fields; an empty password is used below to trigger the required-field
     * error.
     */
    static void type(FullLoginActivity a, String user, String password) {
        ((EditText) a.findViewById(R.id.usuario)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void logInOpensTheMenuAndIsRememberedForTheNextStart() throws Exception {
        FullLoginActivity a = launch(FullLoginActivity.class, new Intent());
        assertEquals("Correo electrónico", ((EditText) a.findViewById(R.id.usuario)).getHint().toString());
        type(a, "ana@example.com", "secreta");
        ((CheckBox) a.findViewById(R.id.recordar)).setChecked(true);
        a.findViewById(R.id.btn_entrar).performClick();

        started(MenuCenterActivity.class);
        assertEquals(10, AppSession.Sesion.getIdPersona());
        assertEquals("ana@example.com", AppSession.Sesion.getEmail());
        assertTrue(a.isFinishing());
        assertEquals("ana@example.com", prefs.getString("UsuarioRecordado", ""));
        assertEquals("secreta", prefs.getString("PassRecordado", ""));
        assertTrue(prefs.getBoolean("recordarAuto", false));

        // next start: the remembered user and password are offered and sent at once
        AppSession.Sesion = null;
        FullLoginActivity b = launch(FullLoginActivity.class, new Intent());
        assertEquals("ana@example.com", text(b, R.id.usuario));
        assertEquals("secreta", text(b, R.id.password));
        started(MenuCenterActivity.class);
        // Two login requests in all: the tapped one and the automatic one at the second start.
        assertEquals(2, logins());
        assertEquals(10, AppSession.Sesion.getIdPersona());
    }

    @Test
    public void wrongPasswordOrEmptyFieldOrNoAnswerDoNotLogIn() throws Exception {
        FullLoginActivity a = launch(FullLoginActivity.class, new Intent());
        type(a, "ana@example.com", "");
        a.findViewById(R.id.btn_entrar).performClick();
        assertEquals(a.getString(R.string.error_field_required),
                ((EditText) a.findViewById(R.id.password)).getError().toString());
        assertEquals(0, logins());

        type(a, "ana@example.com", "otra");
        a.findViewById(R.id.btn_entrar).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No se ha podido entrar", shadowOf(dialog).getTitle().toString());
        assertEquals("El correo o la contraseña no son correctos", shadowOf(dialog).getMessage().toString());
        // the credentials go in the POST body, not in the logged URL; unchecked "remember" keeps no password
        assertTrue(server.log.contains("POST /api/login/GetPersonaXEmailPassword?idInstalacion=1&secretKey=" + key(1)));
        assertFalse(server.log.toString().contains("password="));
        assertEquals("", prefs.getString("PassRecordado", ""));
        // The screen stores the remember-password flag as false, since the box was left unchecked.
        assertFalse(prefs.getBoolean("recordarPass", true));
        assertNull(AppSession.Sesion);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // no answer from the centre: the same dialog, still no session
        AppSession.ApiConfig.setApiUrl("localhost:1");
        type(a, "ana@example.com", "secreta");
        a.findViewById(R.id.btn_entrar).performClick();
        // Waits for a dialog different from the one already dismissed, because the failed request
        // shows another one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("No se ha podido entrar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(AppSession.Sesion);
        assertNull(nextStarted());
    }

    @Test
    public void leavingTheScreenWhileTheLogInRunsEndsNothingElse() throws Exception {
        ActivityController<FullLoginActivity> c = Robolectric.buildActivity(FullLoginActivity.class, new Intent()).setup();
        synchronized (server) { // the server answers once the screen is gone
            type(c.get(), "ana@example.com", "secreta");
            c.get().findViewById(R.id.btn_entrar).performClick();
            c.pause().stop().destroy();
        }
        // First the request must reach the server, then one more second of wall time passes, so a
        // late callback has had time to run before the checks.
        waitFor(() -> logins() == 1);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(AppSession.Sesion);
        assertNull(nextStarted());
    }

    @Test
    public void chainRegionAndCentrePickersOpenTheChosenCentresSignUpPage() throws Exception {
        centre(4);
        AppSession.chainMode = true;
        // the chain's installations, as the menu of a chain centre loads them
        JSONArray chain = new JSONArray(HttpUtils.get("https://localhost:8443/api/installations/bychain?chainid=7"));
        // Each installation becomes a SortableItem holding its name, id and region in code.
        for (int i = 0; i < chain.length(); i++) {
            SortableItem item = new SortableItem();
            item.name = chain.getJSONObject(i).getString("nomInstalacion");
            item.id = chain.getJSONObject(i).getInt("idInstalacion");
            item.code = chain.getJSONObject(i).getString("region");
            AppSession.centers.add(item);
        }
        FullLoginActivity a = launch(FullLoginActivity.class, new Intent());
        a.findViewById(R.id.linkDarAlta).performClick();
        ListView list = a.findViewById(R.id.centrosLV);
        // The adapter changes are posted to the main looper, so it is run before counting items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount()); // header, Madrid, Valencia
        assertEquals("Valencia", list.getAdapter().getItem(2));

        // Position 2 is Valencia, because position 0 is the header row.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount()); // header, Centro Cinco
        assertEquals("Centro Cinco", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        Intent web = started(WebViewActivity.class);
        // The sign-up page is for the chosen centre 5 and opens with redirection type 2 and
        // without the menu.
        assertEquals("https://localhost:8443/web/alta?idInstalacion=5", web.getStringExtra("ir"));
        assertEquals(2, web.getIntExtra("tipoRedireccion", -1));
        assertTrue(web.getBooleanExtra("quitarMenu", false));
    }

    @Test
    public void classicLoginScreenLogsInAndSaysWhenTheCentreDoesNotAnswer() throws Exception {
        prefs.edit().putBoolean("recordarUser", true).putString("UsuarioRecordado", "ana@example.com").apply();
        // A password with '+', '&' and '#' only matches if the form body carries these characters
        // intact.
        server.find("persons", "IdPersona", 10).put("Password", "se+cre&ta#1");
        AppSession.ApiConfig.setApiUrl("localhost:1");
        LoginActivity a = launch(LoginActivity.class, new Intent().putExtra("LogeoAutomatico", true));
        assertEquals("ana@example.com", text(a, R.id.usuario));
        ((EditText) a.findViewById(R.id.password)).setText("se+cre&ta#1");
        a.findViewById(R.id.button1).performClick();
        waitFor(() -> ShadowToast.showedToast(a.getString(R.string.SinConexionAlCentro)));
        assertNull(AppSession.Sesion);

        AppSession.ApiConfig.setApiUrl("localhost:8443");
        a.findViewById(R.id.button1).performClick();
        started(MenuCenterActivity.class);
        assertEquals(10, AppSession.Sesion.getIdPersona());
        // The session keeps the password exactly as typed, but it is not remembered because
        // remember-password is off.
        assertEquals("se+cre&ta#1", AppSession.password);
        assertTrue(a.isFinishing());
        assertEquals("", prefs.getString("PassRecordado", "")); // "remember password" is off
    }

    /**
     * The shadow of the system fingerprint manager, set to report hardware and one enrolled
     * fingerprint, so the login screen offers fingerprint login.
     */
    ShadowFingerprintManager sensor() {
        ShadowFingerprintManager s = Shadow.extract(app.getSystemService(FingerprintManager.class));
        s.setIsHardwareDetected(true);
        s.setDefaultFingerprints(1);
        return s;
    }

    @Test
    public void fingerprintMatchLogsInWithTheRememberedCredentials() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        loggedIn();
        remembered(true);
        FullLoginActivity a = launch(FullLoginActivity.class, new Intent());
        assertEquals(a.getString(R.string.huella_primera_vez), text(a, R.id.huella_estado));

        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.huella_no_reconocida), text(a, R.id.huella_estado));
        assertEquals(0, logins());

        AppSession.Sesion = null; // the session in memory is not what logs in: the server is asked again
        sensor.authenticationSucceeds();
        started(MenuCenterActivity.class);
        assertEquals(1, logins());
        assertEquals(10, AppSession.Sesion.getIdPersona());
        assertFalse(prefs.getBoolean("primeraVezHuella", true));
    }

    @Test
    public void fingerprintScreenFallsBackToThePassword() throws Exception {
        sensor();
        loggedIn();
        remembered(true);
        FullLoginActivity a = launch(FullLoginActivity.class, new Intent());
        a.findViewById(R.id.btn_usar_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ana@example.com", text(a, R.id.usuario));
        assertEquals("", text(a, R.id.password));
        assertNull(a.findViewById(R.id.huella_estado));
        assertEquals(0, logins());
    }

    @Test
    public void logOutReturnsToTheStartWithoutSessionOrAutoLogin() throws Exception {
        loggedIn();
        remembered(true);
        MenuCenterActivity menu = launch(MenuCenterActivity.class, new Intent());
        shadowOf(menu).clickMenuItem(R.id.desconectar);
        Intent start = started(UnificadaActivity.class);
        assertTrue(start.getBooleanExtra("logout", false));
        assertTrue(menu.isFinishing());

        launch(UnificadaActivity.class, start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(prefs.getBoolean("recordarAuto", true));
        assertFalse(prefs.getBoolean("consentimientoUsarHuella", true));
        assertNull(AppSession.Sesion);
    }

    @Test
    public void leavingTheCentreForgetsItAndTheSession() throws Exception {
        loggedIn();
        AppSession.setCentroId(1);
        ProvisportGenericaActivity a = launch(ProvisportGenericaActivity.class, new Intent());
        a.findViewById(R.id.salirCentroBT).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Está seguro de querer salir del centro Centro Uno en la app?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        started(UnificadaActivity.class);
        assertEquals(-1, AppSession.idInstalacion);
        assertEquals(-1, prefs.getInt("CENTROELEGIDO", 0));
        assertNull(AppSession.Sesion);
        assertTrue(AppSession.centers.isEmpty());
        assertFalse(prefs.getBoolean("recordarAuto", true));
        assertTrue(a.isFinishing());
    }
}
