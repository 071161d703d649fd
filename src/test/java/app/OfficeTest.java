/*
 * Robolectric tests that drive the accesses list, the notification screen, the settings and log-in
 * screens and the web office screen against the local HTTPS server held in the base class's
 * `server`. Before each test, session() loads centre 1's configuration and person 10 into the
 * static AppSession fields that the activities read, so a test that points ApiConfig elsewhere or
 * swaps its secret affects only itself. Each test launches an activity and waits for its
 * background work with waitFor. It then checks views, toasts, started intents, the server's
 * request log and the records the server stored. The WebView shadows load nothing, so tests read
 * the URL, headers or posted form from the shadow and fetch the page themselves when they need its
 * content.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.activity.AccesosActivity;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.NotificationActivity;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.WebViewActivity;
import com.psapp_ReebokClub.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking.AppConfig;
import app.core.AppSession;
import app.core.AppUtils;
import app.data.model.Person;

/** Accesses, notification text, settings, web office, against the booking-server stand-in. */
public class OfficeTest extends AppTestBase {

    /**
     * Web office page on the local server; tests append their query parameters to it.
     */
    static final String OFFICE = "https://localhost:8443/oficina/index.html";

    /**
     * AppSession fields are static and outlive a test, so every field the screens use is rebuilt
     * here before each test.
     */
    @Before
    public void session() throws Exception {
        AppSession.ApiConfig = new AppConfig();
        // the configuration centre 1 hands out (E2), with the secret the web office login is signed with
        AppSession.ApiConfig.fromJson(server.find("configuraciones", "idInstalacion", 1).getJSONObject("Configuracion"));
        AppSession.idInstalacion = 1;
        AppSession.Sesion = new Person();
        // Person 10 comes from the server's own records, which is why the request-log and token
        // checks below expect idPersona=10 and IdPersona 10.
        AppSession.Sesion.fromJson(server.find("persons", "IdPersona", 10));
        // Posted by the web office login as the contrasenia form field.
        AppSession.password = "secreta";
    }

    @Test
    public void accessesOfTheMonthAndMovingBetweenMonths() throws Exception {
        AccesosActivity a = launch(AccesosActivity.class, new Intent());
        ListView list = a.findViewById(R.id.listView1);
        // The adapter is only set once the first month's accesses have arrived, so this wait marks
        // the end of the first load.
        waitFor(() -> list.getAdapter() != null);
        // The month header reads as month name, a dash and the year, and the screen opens on March
        // 2025.
        assertEquals(a.getString(R.string.Marzo) + "-2025", text(a, R.id.dia));
        assertEquals(Arrays.asList("04/03/2025 08:15 Entrada permitida", "11/03/2025 19:40 Entrada permitida"),
                rows(list));

        // imageView1 steps one month back and imageView2 one month forward, as the sequence of
        // this test shows.
        a.findViewById(R.id.imageView1).performClick();
        waitFor(() -> text(a, R.id.dia).startsWith(a.getString(R.string.Febrero)));
        assertEquals(Arrays.asList("20/02/2025 07:05 Bono agotado"), rows(list));
        // Each month request carries the centre, the person and a secret key, with the month as
        // yyyyMM, so February 2025 is sent as fecha=202502.
        assertTrue(server.log.toString().contains("idInstalacion=1&idPersona=10&secretKey="));
        assertTrue(server.log.toString().contains("&fecha=202502"));

        // January has no accesses: the screen says so
        a.findViewById(R.id.imageView1).performClick();
        waitFor(() -> text(a, R.id.dia).startsWith(a.getString(R.string.Enero)));
        // An empty month swaps the list for the noaccesos message; stepping forward again restores
        // the list with February's single row.
        assertEquals(View.VISIBLE, a.findViewById(R.id.noaccesos).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        a.findViewById(R.id.imageView2).performClick();
        waitFor(() -> text(a, R.id.dia).startsWith(a.getString(R.string.Febrero)));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void accessesWithNoAnswerTellNoConnection() throws Exception {
        // Nothing listens on port 1, so the request fails: a no-connection toast appears and the
        // month header stays empty.
        AppSession.ApiConfig.setApiUrl("localhost:1");
        AccesosActivity a = launch(AccesosActivity.class, new Intent());
        String noConnection = a.getString(R.string.SinConexionAlCentro);
        waitFor(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(a, R.id.dia));
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void notificationTapShowsTheServersTextAndOpensTheWebOffice() throws Exception {
        // Type Oficina leads on to the web office, and ir=recibos reaches it as the notificacion
        // query parameter; idTexto selects the text the server returns.
        Intent tap = new Intent().putExtra("tipo", "Oficina").putExtra("ir", "recibos")
                .putExtra("title", "Aviso del centro").putExtra("idTexto", "5");
        NotificationActivity a = launch(NotificationActivity.class, tap);
        // The web office screen is started while the notification screen is launching, before the
        // body text arrives.
        Intent next = nextStarted();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Aviso del centro", text(a, R.id.titulo));
        waitFor(() -> !text(a, R.id.body).isEmpty());
        assertEquals("El sábado el centro abre a las 9:00.\nLa piscina cierra por mantenimiento.",
                text(a, R.id.body).trim());
        assertTrue(server.log.toString().contains("GetTextoNotificacionAppXID?idTexto=5&secretKey="));

        // the web office the notification leads to, for the session's centre and person: the credentials are posted
        WebViewActivity web = launch(WebViewActivity.class, next);
        PostingWebView shadow = Shadow.extract(web.findViewById(R.id.webkit));
        // No URL is loaded with loadUrl: the office page is only reached through the post.
        assertNull(shadow.getLastLoadedUrl());
        assertEquals(OFFICE + "?idInstalacion=1&notificacion=recibos", shadow.postedUrl);
        // The credentials are form-encoded, so the @ in the email is sent as %40.
        assertEquals("email=ana%40example.com&contrasenia=secreta", shadow.postedData);
        // The shadow loads nothing, so the test repeats the post itself; the page showing the
        // session email proves that the server accepted the credentials.
        HttpURLConnection page = (HttpURLConnection) new URL(shadow.postedUrl).openConnection();
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        page.getOutputStream().write(shadow.postedData.getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(AppUtils.readAll(page.getInputStream()), StandardCharsets.UTF_8).contains("<p>ana@example.com</p>"));
    }

    /** Keeps what the screen posts (the shadow WebView loads nothing). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Instance fields of the shadow of one view, read back through Shadow.extract on that same
         * view.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = new String(data, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void unknownNotificationSaysSo() throws Exception {
        // Type Personalizada starts no other screen, and text 99 is unknown to the server, so the
        // body shows the fallback message.
        Intent tap = new Intent().putExtra("tipo", "Personalizada").putExtra("title", "Aviso").putExtra("idTexto", "99");
        NotificationActivity a = launch(NotificationActivity.class, tap);
        assertNull(nextStarted());
        waitFor(() -> !text(a, R.id.body).isEmpty());
        assertEquals("La notificación ya no está disponible", text(a, R.id.body).trim());
    }

    @Test
    public void settingsChangedAreReadBackByTheLogInScreen() throws Exception {
        // AppPrefs is the store that both the settings and the log-in screens read. It is cleared
        // first so that earlier tests leave no values behind, and commit writes it synchronously
        // before the launch.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        prefs.edit().clear().putString("UsuarioRecordado", "ana@example.com").putString("PassRecordado", "secreta")
                .commit();
        SettingsActivity a = launch(SettingsActivity.class, new Intent());
        CheckBox auto = a.findViewById(R.id.ajustes_recordar_auto);
        CheckBox fingerprint = a.findViewById(R.id.ajustes_usar_huella);
        // With no stored value, auto log-in starts off and fingerprint consent starts on.
        assertFalse(auto.isChecked());
        assertTrue(fingerprint.isChecked());
        auto.performClick();
        fingerprint.performClick();
        // Each click writes its preference at once, without any save step.
        assertTrue(prefs.getBoolean("recordarAuto", false));
        assertFalse(prefs.getBoolean("consentimientoUsarHuella", true));

        // a sensor with a finger enrolled: without consent the log-in screen offers the remembered user instead
        FingerprintManager sensor = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadowSensor = Shadow.extract(sensor);
        shadowSensor.setIsHardwareDetected(true);
        // Hardware present and one finger enrolled, so only the withdrawn consent decides which
        // fragment is shown.
        shadowSensor.setDefaultFingerprints(1);
        FullLoginActivity login = launch(FullLoginActivity.class, new Intent());
        // The log-in screen shows either the fragment tagged huella or the one tagged
        // credenciales; here the credentials fragment is shown, with the remembered user filled
        // in.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("huella"));
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("credenciales"));
        assertEquals("ana@example.com", text(login, R.id.usuario));
    }

    @Test
    public void integratedPageGetsTheWebTokenFirst() throws Exception {
        String page = OFFICE + "?integration=true";
        // tipoRedireccion 2 together with an integration=true page makes the screen fetch a web
        // token before loading the page.
        WebViewActivity a = launch(WebViewActivity.class, new Intent().putExtra("tipoRedireccion", 2).putExtra("ir", page));
        ShadowWebView web = webView(a);
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals(page, web.getLastLoadedUrl());
        assertTrue(server.log.contains("POST /api/login/"));
        // the server checked the Authentication signature and the person before handing out this token
        JSONArray tokens = server.list("tokensWeb");
        // Exactly one token is stored, for person 10, and the page load carries it as "Bearer "
        // followed by the token.
        assertEquals(1, tokens.length());
        assertEquals(10, tokens.getJSONObject(0).getInt("IdPersona"));
        assertEquals("Bearer " + tokens.getJSONObject(0).getString("Token"),
                web.getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void officeFileLinkIsDownloadedWithTheTokenAndSaved() throws Exception {
        WebViewActivity a = launch(WebViewActivity.class,
                new Intent().putExtra("tipoRedireccion", 2).putExtra("ir", OFFICE + "?integration=true"));
        ShadowWebView web = webView(a);
        waitFor(() -> web.getLastLoadedUrl() != null);
        // the office page as the server shows it for the token the screen got, and the file it links
        HttpURLConnection page = (HttpURLConnection) new URL(OFFICE).openConnection();
        page.setRequestProperty("Authorization", web.getLastAdditionalHttpHeaders().get("Authorization"));
        // Takes the first href that contains getarchivo; it may be relative, so it is resolved
        // against OFFICE.
        Matcher href = Pattern.compile("href=\"([^\"]*getarchivo[^\"]*)\"")
                .matcher(new String(AppUtils.readAll(page.getInputStream()), StandardCharsets.UTF_8));
        assertTrue(href.find());
        String link = URI.create(OFFICE).resolve(href.group(1)).toString();

        // true means the screen handles the file link itself instead of letting the WebView
        // navigate to it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(a.findViewById(R.id.webkit), link));
        // after the storage permission request, the saved file is offered to the apps that open it
        waitFor(() -> {
            Intent next = nextStarted();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        // The file is saved in the app's files directory under the name the server gives,
        // normas.txt.
        File saved = new File(a.getFilesDir(), "normas.txt");
        assertEquals("Normas del centro: usa toalla en la sala.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedTokenRequestEndsTheScreen() throws Exception {
        // Only the secret is replaced, so the login request is signed with a secret the server
        // rejects: no token is stored and the screen finishes with a toast.
        AppSession.ApiConfig.fromJson(new JSONObject().put("Secreto", "otro-secreto"));
        WebViewActivity a = launch(WebViewActivity.class,
                new Intent().putExtra("tipoRedireccion", 2).putExtra("ir", OFFICE + "?integration=true"));
        waitFor(a::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No ha sido posible conectar con el centro"));
        assertTrue(server.log.contains("POST /api/login/"));
        assertEquals(0, server.list("tokensWeb").length());
    }

    @Test
    public void fileChooserHandsTheChosenFileBackToThePage() throws Exception {
        WebViewActivity a = launch(WebViewActivity.class, new Intent().putExtra("tipoRedireccion", 2).putExtra("ir", OFFICE));
        WebView view = a.findViewById(R.id.webkit);
        // A one-element array lets the lambda callback hand its value out to the test.
        Uri[][] chosen = new Uri[1][];
        // Null file chooser parameters: the screen still starts a chooser for a result.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, value -> chosen[0] = value, null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://documentos/justificante.pdf");
        // An OK result whose data is a single URI reaches the page's callback as a one-element
        // array holding that URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(Arrays.equals(new Uri[]{file}, chosen[0]));
    }

    static ShadowWebView webView(WebViewActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webkit));
    }

    /**
     * Renders each adapter row with getView and a null convertView, so no layout pass is needed,
     * and joins its date, time and message with spaces, for example "04/03/2025 08:15 Entrada
     * permitida".
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.fecha)).getText() + " " + ((TextView) row.findViewById(R.id.hora)).getText()
                    + " " + ((TextView) row.findViewById(R.id.mensaje)).getText());
        }
        return out;
    }
}
