/*
 * Checks how the app starts under Robolectric: the launcher chooses its first screen by the stored
 * centre id, downloads the centre's configuration, images and texts from the server the base class
 * provides, then hands over to the generic centre screen. Launcher states are told apart by the
 * tag of the fragment in R.id.container, and settle() runs the main looper in 100 ms steps while
 * background downloads finish. Some tests swap the server's image route through reflection to hold
 * one image until a latch is released, and they put the old handler back in finally. The server's
 * request log shows which calls were made.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.psapp_ReebokClub.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.booking.AppConfig;
import app.core.AppSession;
import app.core.AppUtils;
import stubserver.BookingServer;

/** The way in: the launcher, start with a stored centre, the centre code and the centre list. */
public class StartTest extends AppTestBase {

    /**
     * The application, taken before each test, supplies strings, resources and the session
     * context.
     */
    Application app;

    @Before
    public void freshInstall() {
        app = RuntimeEnvironment.getApplication();
        AppSession.setContext(app);
    }

    // -- the launcher starts ------------------------------------------------------------------------

    @Test
    public void launcherWithoutCentreShowsTheCentreCodeScreen() throws Exception {
        UnificadaActivity a = launch(UnificadaActivity.class, new Intent());
        // With no centre id stored, the launcher shows the centre-code fragment.
        settle(() -> "selectorcodigocentro".equals(tag(a)));
        assertEquals(app.getString(R.string.codigo_centro_aceptar), text(a, R.id.aceptarCodigoBT));
    }

    // -- start with a stored centre -----------------------------------------------------------------

    @Test
    public void startWithStoredCentreDownloadsConfigImagesAndTexts() throws Exception {
        // A stored id 1 makes the launcher download that centre's config instead of asking for a
        // code.
        AppSession.setCentroId(1);
        launch(UnificadaActivity.class, new Intent());
        Intent next = started();
        assertEquals(ProvisportGenericaActivity.class.getName(), next.getComponent().getClassName());

        // The config request carries a secret key.
        assertTrue(server.log.toString().contains("GetConfiguracionInstalacionApp?secretKey="));
        assertEquals("Centro Uno", AppSession.ApiConfig.getCenterName());
        // Version "3", as the server gives it; the cache test below stores an older "2".
        assertEquals("3", AppSession.ApiConfig.getConfigVersion());
        // the logo and the "Entrar" icon were saved (a 16 px square of the server's colour, not a placeholder)
        assertEquals(16, ((BitmapDrawable) AppUtils.getBackground(0, app.getResources(), app)).getBitmap().getWidth());
        // Index 100 holds the "Entrar" icon; like the logo at index 0, it is saved as a 16 px wide
        // bitmap.
        assertEquals(16, ((BitmapDrawable) AppUtils.getBackground(100, app.getResources(), app)).getBitmap().getWidth());
        // getTranslations(0, app) holds the downloaded "Entrar" text under its key.
        assertEquals("Entrar", AppUtils.getTranslations(0, app).get("02000000"));

        // The started intent is reused to launch the next screen.
        ProvisportGenericaActivity g = launch(ProvisportGenericaActivity.class, next);
        assertEquals("Entrar", text(g, R.id.entrar));
        assertEquals("Centro Uno", text(g, R.id.text_title));
    }

    // -- the centre code ----------------------------------------------------------------------------

    @Test
    public void centreCodeTakesThatCentreEmptyAndUnknownCodesAreTold() throws Exception {
        UnificadaActivity a = launch(UnificadaActivity.class, new Intent());
        settle(() -> "selectorcodigocentro".equals(tag(a)));

        // An empty code only shows a toast.
        a.findViewById(R.id.aceptarCodigoBT).performClick();
        assertEquals(app.getString(R.string.codigo_centro_vacio), ShadowToast.getTextOfLatestToast());

        // The current fragment is kept so the next wait can tell a new one from it.
        Fragment first = fragment(a);
        ((EditText) a.findViewById(R.id.codigoCentroET)).setText("99");
        a.findViewById(R.id.aceptarCodigoBT).performClick();
        // A refused code brings a fresh fragment under the same tag, so both checks are needed to
        // see that the answer came.
        settle(() -> fragment(a) != first && "selectorcodigocentro".equals(tag(a)));
        // An unknown centre is asked with config version 0.
        assertTrue(server.log.toString().contains("versionConfiguracion=0&idInstalacion=99"));
        assertEquals(app.getString(R.string.codigo_centro_no_valido), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.codigoCentroET)).setText("1");
        a.findViewById(R.id.aceptarCodigoBT).performClick();
        // Code 1 moves on to the download fragment, then to the generic screen, with installation
        // 1 stored.
        settle(() -> "descargarconfiguracion".equals(tag(a)));
        assertEquals(ProvisportGenericaActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(1, AppSession.idInstalacion);
        assertEquals("Centro Uno", AppSession.ApiConfig.getCenterName());
    }

    // -- the centre list ----------------------------------------------------------------------------

    @Test
    public void centreListByProvinceAndChoosingACentre() throws Exception {
        UnificadaActivity a = launch(UnificadaActivity.class, new Intent());
        settle(() -> "selectorcodigocentro".equals(tag(a)));
        a.findViewById(R.id.verCentrosCodigoBT).performClick();
        // The centre list runs in the generic screen, started with action "cargarCentros".
        Intent centres = nextStarted();
        assertEquals("cargarCentros", centres.getStringExtra("action"));
        ProvisportGenericaActivity g = launch(ProvisportGenericaActivity.class, centres);
        Spinner provinces = g.findViewById(R.id.provinciaSp);
        settle(() -> provinces.getAdapter() != null);
        assertEquals(View.VISIBLE, g.findViewById(R.id.paso1rl).getVisibility());
        assertEquals(4, provinces.getAdapter().getCount());
        assertEquals("Madrid", provinces.getAdapter().getItem(1));

        provinces.setSelection(1);
        // Choosing Madrid fills the list with three centres.
        settle(() -> rows(g) == 3); // Centro Uno, Centro Tres, Centro Cuatro
        g.findViewById(R.id.verCentrosBT).performClick();
        assertEquals(View.VISIBLE, g.findViewById(R.id.paso2rl).getVisibility());

        row(g, "Centro Tres").performClick();
        // Centro Tres only shows a toast and opens nothing.
        assertEquals("Aplicación En desarrollo", ShadowToast.getTextOfLatestToast());

        row(g, "Centro Uno").performClick();
        // Choosing an available centre restarts the launcher with that centre id stored.
        assertEquals(UnificadaActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, AppSession.idInstalacion);

        provinces.setSelection(2); // Sevilla
        settle(() -> rows(g) == 1);
        row(g, "Centro Dos").performClick();
        // Centro Dos has an external page, opened with ACTION_VIEW, and the list screen finishes.
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://localhost:8443/externo", web.getDataString());
        assertTrue(g.isFinishing());
    }

    @Test
    public void enterLoadsInstallationDataThenLoginAndWebPagesOpen() throws Exception {
        // Centre 1 is stored with its server config, so the generic screen opens directly.
        centre(1);
        ProvisportGenericaActivity g = launch(ProvisportGenericaActivity.class, new Intent());
        g.findViewById(R.id.entrar).performClick();
        assertEquals(FullLoginActivity.class.getName(), started().getComponent().getClassName());
        // Entrar loads the installation data before the login screen opens.
        assertTrue(server.log.toString().contains("GetDatosInstalacion?idInstalacion=1&"));
        assertTrue(AppSession.datosInstalacion.contains("Calle Mayor 1"));

        // Sign-up and forgotten-user both open WebViewActivity with a page that carries the
        // installation id in "ir".
        g.findViewById(R.id.darmeAltaBT).performClick();
        Intent signUp = nextStarted();
        assertEquals(WebViewActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("https://localhost:8443/web/alta?idInstalacion=1", signUp.getStringExtra("ir"));
        g.findViewById(R.id.noRecuerdaUsuarioBT).performClick();
        assertEquals("https://localhost:8443/web/recordar?idInstalacion=1", nextStarted().getStringExtra("ir"));
    }

    @Test
    public void chainCentresAndLeavingTheCentre() throws Exception {
        // Centre 4 belongs to a chain whose code is sent when asking for other centres.
        centre(4);
        ProvisportGenericaActivity g = launch(ProvisportGenericaActivity.class, new Intent());
        settle(() -> ((Spinner) g.findViewById(R.id.provinciaSp)).getAdapter() != null);
        g.findViewById(R.id.cambiarCentro).performClick();
        settle(() -> rows(g) == 2);
        assertTrue(server.log.toString().contains("&codigoCadena=7"));
        assertEquals(View.VISIBLE, g.findViewById(R.id.paso2rl).getVisibility());
        // row throws when Centro Cinco is not listed, so this line is itself a check.
        row(g, "Centro Cinco");

        g.findViewById(R.id.salirCentroBT).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving the centre stores -1 as installation id and returns to the launcher.
        assertEquals(UnificadaActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(-1, AppSession.idInstalacion);
    }

    // -- error paths of the config download ---------------------------------------------------------

    @Test
    public void noAnswerGoesBackToTheCentreCode() throws Exception {
        AppSession.setCentroId(1);
        AppSession.ApiConfig.setApiUrl("localhost:1"); // the stored host answers nothing
        UnificadaActivity a = launch(UnificadaActivity.class, new Intent());
        // The failed download ends on the fragment tagged "codigo", with a generic error toast.
        settle(() -> "codigo".equals(tag(a)));
        assertEquals("Ha ocurrido un error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedCentre403OffersToChangeCentre() throws Exception {
        // Centre 3 is refused with a 403, which the launcher shows as a dialog.
        AppSession.setCentroId(3);
        UnificadaActivity a = launch(UnificadaActivity.class, new Intent());
        settle(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("El acceso a este centro no está disponible actualmente, contácta con tu centro",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The negative button leads back to the centre-code fragment.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(() -> "codigocentro".equals(tag(a)));
    }

    @Test
    public void mandatoryUpdate100OpensTheStore() throws Exception {
        // Code 100 in the config answer asks for a mandatory update.
        server.find("configuraciones", "idInstalacion", 1).put("codigo", 100);
        AppSession.setCentroId(1);
        launch(UnificadaActivity.class, new Intent());
        settle(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the store page of this package.
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
    }

    // -- the asset download -------------------------------------------------------------------------

    @Test
    public void splashImageAfterA201ComesWhileTheScreenRuns() throws Exception {
        // With code 201, the config screen stays until image 9 arrives, and only then does the
        // asset screen show.
        server.find("configuraciones", "idInstalacion", 1).put("codigo", 201);
        CountDownLatch release = new CountDownLatch(1);
        boolean[] inTime = new boolean[1];
        // Holds the first request for image 9 until release; the old handler is kept to be put
        // back.
        BookingServer.Handler image = holdImage("9", release, inTime);
        try {
            AppSession.setCentroId(1);
            UnificadaActivity a = launch(UnificadaActivity.class, new Intent());
            settle(() -> server.log.toString().contains("imagen=9&"));
            assertEquals("descargarconfiguracion", tag(a)); // the asset screen waits for the image
            release.countDown();
            settle(() -> "descargarassets".equals(tag(a)));
            // The hold ended by the latch, not by the 3 s timeout.
            assertTrue(inTime[0]);
            assertEquals(ProvisportGenericaActivity.class.getName(), started().getComponent().getClassName());
        } finally {
            // Restores the normal image route even when an assertion fails.
            routes().put(IMAGE, image);
        }
    }

    @Test
    public void assetDownloadGoesOnWhenTheUserComesBack() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Image 10 is held here; whether it came in time is not checked.
        BookingServer.Handler image = holdImage("10", release, new boolean[1]);
        try {
            AppSession.setCentroId(1);
            // setup() runs create, start and resume, and the controller then drives the lifecycle
            // by hand.
            ActivityController<UnificadaActivity> c = Robolectric.buildActivity(UnificadaActivity.class, new Intent()).setup();
            settle(() -> server.log.toString().contains("imagen=10&"));
            c.pause().stop(); // the user leaves the app during the asset download
            release.countDown();
            // After coming back, the download must go on and reach the generic screen.
            c.start().resume();
            assertEquals(ProvisportGenericaActivity.class.getName(), started().getComponent().getClassName());
        } finally {
            routes().put(IMAGE, image);
        }
    }

    @Test
    public void imagesAndIconsNewToTheCacheAreFetchedAndAFailedOneIsRetried() throws Exception {
        centre(1);
        // A stored version different from the server's "3" makes the launcher download again.
        AppSession.ApiConfig.setConfigVersion("2");
        // Only index 0 is left after the clear, the date of image 9.
        AppSession.ApiConfig.getImageDates().subList(1, 11).clear(); // the cache knows image 9 only
        AppSession.ApiConfig.getIconDates().subList(1, 3).clear(); // and icon 100 only
        AppSession.setConfig(AppSession.ApiConfig);
        // Without colour 17, the server cannot give image 17, so that download fails.
        server.find("imagenesPersonalizadas", "idInstalacion", 1).getJSONObject("colores").remove("17");
        launch(UnificadaActivity.class, new Intent());
        assertEquals(ProvisportGenericaActivity.class.getName(), started().getComponent().getClassName());
        String log = server.log.toString();
        // Images 10, 101 and 102, unknown to the cache, are fetched.
        assertTrue(log.contains("imagen=10&") && log.contains("imagen=101&") && log.contains("imagen=102&"));
        // image 17 (position 2) failed: only its date is reset, so the next start fetches it again
        assertEquals("0", AppSession.ApiConfig.getImageDates().get(2));
        // Images that downloaded get the server's date, here checked at both ends of the list.
        assertEquals("20240105000000", AppSession.ApiConfig.getImageDates().get(0));
        assertEquals("20240105000000", AppSession.ApiConfig.getImageDates().get(10));
    }

    // -- helpers ------------------------------------------------------------------------------------

    static final String IMAGE = "/api/RecuperarImagenesPersonalizacion/GetImagenPersonalizada";

    @SuppressWarnings("unchecked")
    Map<String, BookingServer.Handler> routes() throws Exception {
        // routes is a private field of BookingServer, reached by reflection so a test can swap one
        // route.
        Field f = BookingServer.class.getDeclaredField("routes");
        f.setAccessible(true);
        return (Map<String, BookingServer.Handler>) f.get(server);
    }

    /** The server holds its first answer for image id until release (3 s at most; inTime[0] tells); returns the old handler. */
    BookingServer.Handler holdImage(String id, CountDownLatch release, boolean[] inTime) throws Exception {
        BookingServer.Handler image = routes().get(IMAGE);
        boolean[] held = new boolean[1];
        // held makes only the first matching request wait; later ones pass at once.
        routes().put(IMAGE, r -> {
            if (id.equals(r.param("imagen")) && !held[0]) {
                held[0] = true;
                // await returns false when 3 s pass without release, and that is what inTime
                // records.
                inTime[0] = release.await(3, TimeUnit.SECONDS);
            }
            // Every request, held or not, is answered by the old handler.
            return image.handle(r);
        });
        return image;
    }

    /** Centre id chosen earlier, with its configuration as the server gives it. */
    void centre(int id) throws Exception {
        AppConfig c = new AppConfig();
        // Takes that centre's "Configuracion" object from the server's store, as a download would
        // leave it.
        c.fromJson(server.find("configuraciones", "idInstalacion", id).getJSONObject("Configuracion"));
        AppSession.setConfig(c);
        AppSession.setCentroId(id);
    }

    /** Lets time pass on the main looper (the splash waits 1 s) while background work runs, until cond holds. */
    static void settle(Callable<Boolean> cond) throws Exception {
        // Real time limit of 15 s, after which the test fails instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // Idling the main looper moves Robolectric's clock and runs posted work such as the 1
            // s splash delay; the short sleep lets background threads go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next activity the app starts, waiting for it. */
    static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // Polls nextStarted until an intent appears, keeping it from inside the lambda.
        settle(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    static Fragment fragment(FragmentActivity a) {
        // The launcher shows each of its steps as a fragment in R.id.container.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String tag(FragmentActivity a) {
        Fragment f = fragment(a);
        // Gives null while no fragment is in the container yet.
        return f == null ? null : f.getTag();
    }

    static int rows(Activity a) {
        ListView list = a.findViewById(R.id.listView1);
        // Gives zero while no adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row of the centre list showing name, as the user sees it. */
    static View row(Activity a, String name) {
        ListView list = a.findViewById(R.id.listView1);
        // populateItems makes the ListView create its row views, so getChildAt finds them without
        // a layout pass.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textoView)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no row shows that name.
        throw new AssertionError("no row " + name);
    }
}
