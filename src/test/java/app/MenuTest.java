/*
 * Robolectric tests for the centre menu grid, its push token, chain centres, menu errors, the
 * account screen and the QR code screen, each starting with a person logged in at centre 1. grid
 * measures and lays out the GridView at a fixed size so its children exist to read and tap, and
 * tap refreshes the adapter before clicking so it acts on current items. The token tests count
 * token requests in the server log to check that a token is sent once and not again on the next
 * start.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.QRCode;
import com.alralia.activity.WebViewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.psapp_ReebokClub.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import app.core.AppSession;
import app.core.AppUtils;

/** Centre menu, my account, QR code. */
public class MenuTest extends AppTestBase {

    Context app;

    /**
     * Logs in at centre 1 before each test; the chain test logs in again at centre 4.
     */
    @Before
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        logIn(1, "ana@example.com", "secreta", "{\"NombreCentro\":\"Centro Uno\",\"IdInstalacion\":1}");
    }

    /**
     * Measures exactly 900 by 3000 pixels and lays out at that size, tall enough for the 9 items
     * the tests expect to be laid out as children.
     */
    static GridView grid(MenuCenterActivity a) {
        GridView g = a.findViewById(R.id.gridView1);
        g.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 900, 3000);
        return g;
    }

    /**
     * Reads the label text of the grid's child at position i.
     */
    static String label(GridView g, int i) {
        return ((TextView) g.getChildAt(i).findViewById(R.id.nombre)).getText().toString();
    }

    /** Taps item i of a fresh grid and returns the screen it asked to open. */
    static Intent tap(MenuCenterActivity a, int i) {
        a.refreshAdapter();
        grid(a).getChildAt(i).performClick();
        return nextStarted();
    }

    /**
     * Registers an enabled package under the Play services package name, so the app's check for
     * those services finds it.
     */
    void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    int tokenRequests() {
        int n = 0;
        synchronized (server.log) {
            for (String line : server.log) {
                if (line.contains("Notificaciones/PutTokenApp")) n++;
            }
        }
        return n;
    }

    @Test
    public void menuShowsServerItemsTranslatedAndOpensTheirScreens() throws Exception {
        AppUtils.saveStrings("{\"04001001\":\"Horario de clases\",\"04001002\":\"Mi información\"}", 0, app);
        installPlayServices();
        final MenuCenterActivity a = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> grid(a).getAdapter() != null && grid(a).getChildCount() == 9);
        GridView g = grid(a);
        assertEquals("Accesos", label(g, 0));
        assertEquals("Horario de clases", label(g, 1));
        assertEquals("Mi información", label(g, 4));
        assertEquals("Noticias", label(g, 8));

        assertEquals(ActividadesColectivasActivity.class.getName(), tap(a, 1).getComponent().getClassName());
        assertEquals(MiCuentaActivity.class.getName(), tap(a, 4).getComponent().getClassName());
        assertEquals(QRCode.class.getName(), tap(a, 7).getComponent().getClassName());
        Intent web = tap(a, 8);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://localhost:8443/web/noticias", web.getStringExtra("ir"));
        assertEquals(2, web.getIntExtra("tipoRedireccion", -1));

        // push token: sent once, remembered, not sent again on the next start
        final SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // The token is saved under a key that ends with the person id 10, and it matches the one
        // the server stored.
        waitFor(() -> !prefs.getString("tokenFireBase10", "").isEmpty());
        JSONObject stored = server.find("pushTokens", "idPersona", 10);
        assertEquals(prefs.getString("tokenFireBase10", ""), stored.getString("token"));
        assertEquals(1, tokenRequests());
        final MenuCenterActivity again = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> grid(again).getChildCount() == 9);
        // A second launch finds the saved token and sends no new request, so the count stays at 1.
        assertEquals(1, tokenRequests());
    }

    @Test
    public void withoutPlayServicesTheUserIsToldAndNoTokenIsSent() throws Exception {
        final MenuCenterActivity a = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> grid(a).getChildCount() == 9);
        assertTrue(ShadowToast.showedToast("Necesitas la aplicación Google Play Services para recibir notificaciones"));
        assertFalse(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("NoTienesGPLAyYnoTeHeAvisado", true));
        assertEquals(0, tokenRequests());
        int toasts = ShadowToast.shownToastCount();
        final MenuCenterActivity again = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> grid(again).getChildCount() == 9);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void chainCentreLoadsItsInstallations() throws Exception {
        logIn(4, "luis@example.com", "clave4", "{\"NombreCentro\":\"Centro Cuatro\",\"IdInstalacion\":4,\"IdCadena\":7}");
        final MenuCenterActivity a = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> AppSession.centers.size() == 2 && grid(a).getChildCount() == 2);
        assertEquals("Centro Cinco", AppSession.centers.get(0).name);
        assertEquals(4, AppSession.centers.get(1).id);
        assertEquals("Madrid", AppSession.centers.get(1).code);
    }

    @Test
    public void menuErrors() throws Exception {
        // a "null" answer: the installation has no menu on the server
        server.data.put("menus", new org.json.JSONArray());
        final MenuCenterActivity a = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> ShadowToast.showedToast(a.getString(R.string.problemaRespuestaServidor)));
        assertNull(grid(a).getAdapter());

        // no answer: the centre cannot be reached
        AppSession.ApiConfig.setApiUrl("localhost:1");
        final MenuCenterActivity b = launch(MenuCenterActivity.class, new Intent());
        waitFor(() -> ShadowToast.showedToast(b.getString(R.string.SinConexionAlCentro)));
        assertNull(grid(b).getAdapter());
    }

    @Test
    public void withoutPersonEachScreenGoesBackToLogin() throws Exception {
        AppSession.Sesion = null;
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(MenuCenterActivity.class,
                MiCuentaActivity.class, QRCode.class)) {
            android.app.Activity a = launch(screen, new Intent());
            assertTrue(a.isFinishing());
            assertEquals(FullLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void myAccountShowsThePersonsData() throws Exception {
        MiCuentaActivity a = launch(MiCuentaActivity.class, new Intent());
        assertEquals("ana@example.com", text(a, R.id.valor_email));
        assertEquals("12345678Z", text(a, R.id.valor_nif));
        assertEquals("Ana García", text(a, R.id.valor_usuario));
        assertEquals("10", text(a, R.id.valor_codigo_cliente));
        assertEquals("Centro Uno", text(a, R.id.valor_centro));
    }

    @Test
    public void qrCodeDecodesToThePersonsCode() throws Exception {
        QRCode a = launch(QRCode.class, new Intent());
        Bitmap bmp = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imagen_qr)).getDrawable()).getBitmap();
        // One ARGB int per pixel, width times height, in the row order RGBLuminanceSource reads.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        assertEquals("10", decoded);
        assertEquals("10", text(a, R.id.texto_codigo_qr));
    }
}
