/*
 * Robolectric tests of the payments list, the payment screen and the payment detail screen against
 * the local HTTPS server. The class-wide shadow keeps the URL and form that TPVActivity posts to
 * its WebView in static fields. gateway() then acts as the browser: it re-posts that form to the
 * server's gateway, submits a card and hands the return URL to the activity's
 * WebViewClient.onPageFinished, which settles success or refusal. session() resets the static
 * AppSession fields, TPVActivity.payPalIdentifier and the recorded URL before each test. The
 * helpers page, tab, row and texts find the pager page that holds a given header and flatten its
 * rows into '|'-joined text for assertions.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.DetallesPagoActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.TPVActivity;
import com.psapp_ReebokClub.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking.AppConfig;
import app.core.AppSession;
import app.data.model.Person;
import app.net.HttpUtils;

/** Payments and the card payment screen, against the booking-server stand-in and its gateway page. */
@Config(shadows = PagosTest.PostingWebView.class)
public class PagosTest extends AppTestBase {

    /** Robolectric's WebView loads nothing: this keeps what the app posts, so the test can play the gateway. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so that gateway() can read the post without extracting the shadow from a view;
         * session() clears url before each test.
         */
        static String url;
        static byte[] body;

        @Implementation
        protected void postUrl(String u, byte[] data) {
            url = u;
            body = data;
        }
    }

    @Before
    public void session() throws Exception {
        AppSession.ApiConfig = new AppConfig();
        // The configuration is built inline with host, centre and name only, and no secret key.
        AppSession.ApiConfig.fromJson(new JSONObject().put("ApiUrl", "localhost:8443").put("IdInstalacion", 1)
                .put("NombreCentro", "Centro Uno"));
        AppSession.idInstalacion = 1;
        person(10);
        // Static on TPVActivity, so it is cleared here to keep a value set in an earlier test out
        // of this one.
        TPVActivity.payPalIdentifier = null;
        // Cleared so that waits on url != null only end on this test's own post.
        PostingWebView.url = null;
    }

    @Test
    public void pendingAndPaidListedForTheSessionPerson() throws Exception {
        PagosActivity a = launch(PagosActivity.class, new Intent());
        // Waits for the paid tab first; each row reads date|amount|concept.
        waitFor(() -> tab(a, R.id.Ver) != null && tab(a, R.id.Ver).contains("Cuota febrero"));
        String pending = tab(a, R.id.checkpagos);
        assertTrue(pending, pending.contains("05-03-2024|30,25€|Cuota marzo"));
        assertTrue(pending, pending.contains("12-03-2024|12,10€|Alquiler taquilla"));
        // A payment whose text names another centre must not appear in the pending list.
        assertFalse(pending.contains("Centro Tres"));
        assertTrue(tab(a, R.id.Ver).contains("05-02-2024|32,45€|Cuota febrero"));
        assertTrue(server.log.toString().contains("GetPagosXIDPersona?idPersona=10&idInstalacion=1&secretKey="));
    }

    @Test
    public void payingAPendingOneByCardGoesThroughTheGatewayAndThenListsItPaid() throws Exception {
        PagosActivity a = launch(PagosActivity.class, new Intent());
        waitFor(() -> tab(a, R.id.checkpagos) != null && tab(a, R.id.checkpagos).contains("Cuota marzo"));
        // Tapping a row ticks it, which is what makes the pagar button visible.
        row(a, R.id.checkpagos, "Cuota marzo").performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagar).getVisibility());
        a.findViewById(R.id.pagar).performClick();
        // the centre has PayPal too, so the app asks how to pay: card
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        Intent toTpv = started[0];
        assertEquals(TPVActivity.class.getName(), toTpv.getComponent().getClassName());
        // 501 is the id of the March fee; tipoDePago 0 is the card choice, while the direct launch
        // further down uses 1 for the other way of paying.
        assertEquals("501", toTpv.getStringExtra("IdsNotasDeCargo"));
        assertEquals(0, toTpv.getIntExtra("tipoDePago", -1));

        // the card screen asks the server for the operation and posts the gateway form
        TPVActivity t = launch(TPVActivity.class, toTpv);
        waitFor(() -> PostingWebView.url != null);
        assertEquals("https://localhost:8443/tpv/pasarela", PostingWebView.url);
        // The payment is still pending after the post; it only becomes paid once the card is
        // submitted through gateway().
        assertEquals("pendiente", server.find("notasDeCargo", "IDNotaDeCargo", 501).getString("estado"));
        // The gateway page shows the amount of the payment being made, 30,25€.
        assertTrue(gateway(t, "4548812049400004").contains("30,25€"));
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertEquals(t.getString(R.string.PagoRealizadoExito), ShadowToast.getTextOfLatestToast());
        assertEquals("pagada", server.find("notasDeCargo", "IDNotaDeCargo", 501).getString("estado"));

        // back on the payments screen the result reloads the lists: the payment is now a paid one
        shadowOf(a).receiveResult(toTpv, Activity.RESULT_OK, null);
        // The RESULT_OK result makes the payments screen reload both lists, so the March fee moves
        // from pending to paid while the locker stays pending.
        waitFor(() -> tab(a, R.id.Ver) != null && tab(a, R.id.Ver).contains("30,25€|Cuota marzo"));
        assertFalse(tab(a, R.id.checkpagos).contains("Cuota marzo"));
        assertTrue(tab(a, R.id.checkpagos).contains("Alquiler taquilla"));
    }

    @Test
    public void afterRecreationTheListsComeBackAndOnlyTheTickedOnesArePaid() throws Exception {
        // Built through a controller rather than launch so that the same activity can be
        // recreated.
        ActivityController<PagosActivity> c = Robolectric.buildActivity(PagosActivity.class, new Intent()).setup();
        waitFor(() -> tab(c.get(), R.id.checkpagos) != null && tab(c.get(), R.id.checkpagos).contains("Cuota marzo"));
        c.recreate(); // as a rotation does
        PagosActivity a = c.get();
        waitFor(() -> tab(a, R.id.checkpagos) != null && tab(a, R.id.checkpagos).contains("Cuota marzo"));
        // select all, then untick one: only the other is paid
        PagosActivity.cb.performClick();
        CheckBox taquilla = row(a, R.id.checkpagos, "Alquiler taquilla").findViewById(R.id.cb);
        // The tick reaches the row asynchronously, hence the wait before untoggling it.
        waitFor(taquilla::isChecked);
        row(a, R.id.checkpagos, "Alquiler taquilla").performClick();
        assertFalse(taquilla.isChecked());
        a.findViewById(R.id.pagar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent[] toTpv = new Intent[1];
        waitFor(() -> (toTpv[0] = nextStarted()) != null);
        // Only the still-ticked March fee (501) is sent on to the payment screen.
        assertEquals("501", toTpv[0].getStringExtra("IdsNotasDeCargo"));
    }

    @Test
    public void payingByPaypalShowsThePageTheServerAnswers() throws Exception {
        // Launched directly with tipoDePago 1: this way also posts to the gateway, shown in a
        // visible WebView, and the payment ends as paid.
        TPVActivity t = launch(TPVActivity.class, new Intent().putExtra("IdsNotasDeCargo", "502").putExtra("tipoDePago", 1));
        waitFor(() -> PostingWebView.url != null);
        assertEquals(View.VISIBLE, t.findViewById(R.id.webView).getVisibility());
        gateway(t, "4548812049400004");
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertEquals("pagada", server.find("notasDeCargo", "IDNotaDeCargo", 502).getString("estado"));
    }

    @Test
    public void aPaidOneOpensItsDetailWithItsLinesAndDownloadsTheReceipt() throws Exception {
        PagosActivity a = launch(PagosActivity.class, new Intent());
        waitFor(() -> tab(a, R.id.Ver) != null && tab(a, R.id.Ver).contains("Cuota febrero"));
        // The ver button inside the paid row opens the detail for that payment's invoice id, 801.
        row(a, R.id.Ver, "Cuota febrero").findViewById(R.id.ver).performClick();
        Intent toDetail = nextStarted();
        assertEquals(DetallesPagoActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals(801, toDetail.getIntExtra("idFactura", 0));

        DetallesPagoActivity d = launch(DetallesPagoActivity.class, toDetail);
        RecyclerView rv = d.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getAdapter() != null);
        // The detail lists seven adapter items for this receipt: header, lines, tax summary and
        // the item holding imprimir.
        assertEquals(7, rv.getAdapter().getItemCount());
        String lines = texts(rv);
        assertTrue(lines, lines.contains("R-2024/0801|05/02/2024|C-0010"));
        assertTrue(lines, lines.contains("Cuota febrero|25,00€") && lines.contains("Toalla|2,00€"));
        // Tax summary reads rate|base|tax|total: 21% of 25.00 is 5.25, and 25.00 + 5.25 gives
        // 30.25.
        assertTrue(lines, lines.contains("21%|25.00€|5.25€|30.25€"));

        // Scrolls to the last item so that the view holding imprimir is bound and can be clicked.
        rv.scrollToPosition(6);
        waitFor(() -> d.findViewById(R.id.imprimir) != null);
        d.findViewById(R.id.imprimir).performClick();
        // The PDF is saved under the receipt number without its slash: R-2024/0801 becomes
        // R-20240801.
        File pdf = new File(d.getFilesDir(), "R-20240801");
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // ISO-8859-1 maps each byte to one char, so the binary file can be checked for its %PDF
        // header.
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(server.log.toString().contains("/api/payment/receipt?receipt=801&installationid=1&personid=10"));
    }

    @Test
    public void noPendingPaymentsShowsTheEmptyMessage() throws Exception {
        // Centre 4 and person 20 have no payments, so both tabs show nopagos and the select-all
        // box is disabled.
        AppSession.idInstalacion = 4;
        person(20);
        PagosActivity a = launch(PagosActivity.class, new Intent());
        waitFor(() -> tab(a, R.id.checkpagos) != null);
        View pending = page(a, R.id.checkpagos);
        assertEquals(View.VISIBLE, pending.findViewById(R.id.nopagos).getVisibility());
        assertFalse(pending.findViewById(R.id.cb).isEnabled());
        assertEquals("", tab(a, R.id.checkpagos));
        assertEquals(View.VISIBLE, page(a, R.id.Ver).findViewById(R.id.nopagos).getVisibility());
    }

    @Test
    public void noAnswerFromTheServer() throws Exception {
        // an unknown person: the server answers "null"
        person(99);
        PagosActivity a = launch(PagosActivity.class, new Intent());
        String problem = a.getString(R.string.problemaRespuestaServidor);
        waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
        // On a bad answer the pager is left INVISIBLE and only the toast explains why.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pager).getVisibility());

        // the server does not answer at all: the card screen says there is no connection
        person(10);
        // Nothing listens on port 1: no form is posted and the server records no card operation.
        AppSession.ApiConfig.setApiUrl("localhost:1");
        TPVActivity t = launch(TPVActivity.class, new Intent().putExtra("IdsNotasDeCargo", "501").putExtra("tipoDePago", 0));
        String noConnection = t.getString(R.string.SinConexionAlCentro);
        waitFor(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, PostingWebView.url);
        assertEquals(0, server.list("operacionesTpv").length());
    }

    @Test
    public void aPaymentTheGatewayRefusesStaysPending() throws Exception {
        TPVActivity t = launch(TPVActivity.class, new Intent().putExtra("IdsNotasDeCargo", "502").putExtra("tipoDePago", 0));
        waitFor(() -> PostingWebView.url != null);
        // The server refuses this card: the operation is stored as rechazada, the payment stays
        // pending and the screen finishes as cancelled.
        gateway(t, "4548812049400005");
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
        assertEquals(t.getString(R.string.PagoNoRealizado), ShadowToast.getTextOfLatestToast());
        assertEquals("rechazada", server.list("operacionesTpv").getJSONObject(0).getString("estado"));
        assertEquals("pendiente", server.find("notasDeCargo", "IDNotaDeCargo", 502).getString("estado"));
    }

    /**
     * Loads the person from the server's records; an unknown id gets a minimal record with only
     * its id and centre 1, so the session always holds a person.
     */
    private void person(int id) throws Exception {
        AppSession.Sesion = new Person();
        JSONObject p = server.find("persons", "IdPersona", id);
        AppSession.Sesion.fromJson(p != null ? p : new JSONObject().put("IdPersona", id).put("IdInstalacion", 1));
    }

    /**
     * Plays the WebView at the gateway: loads the page the app posted, submits its card form and hands
     * the return page the gateway sends to the app's WebViewClient. Returns the gateway page.
     */
    private static String gateway(TPVActivity t, String card) throws Exception {
        ArrayList<NameValuePair> form = new ArrayList<>();
        // Rebuilds the posted form by splitting at '&' and '=' without decoding, so each value
        // goes back as the app encoded it.
        for (String pair : new String(PostingWebView.body, StandardCharsets.UTF_8).split("&")) {
            form.add(new BasicNameValuePair(pair.split("=")[0], pair.split("=")[1]));
        }
        String page = HttpUtils.post(PostingWebView.url, form);
        // The first post returns the gateway's card form, whose action is /tpv/pasarela/pagar.
        assertTrue(page, page.contains("action=\"/tpv/pasarela/pagar\""));
        // Card fields are added to the original form, so the pay request repeats every field the
        // app posted.
        form.add(new BasicNameValuePair("tarjeta", card));
        form.add(new BasicNameValuePair("accion", "pagar"));
        // The pay reply names the return path after url=; the first match is used.
        Matcher back = Pattern.compile("url=([^\"]+)").matcher(HttpUtils.post("https://localhost:8443/tpv/pasarela/pagar", form));
        assertTrue(back.find());
        WebView w = t.findViewById(R.id.webView);
        // The path is relative, so the host is prefixed; onPageFinished is where the payment
        // screen reads the outcome and finishes.
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://localhost:8443" + back.group(1));
        return page;
    }

    /** The tab page of the payments pager holding headerId (R.id.checkpagos pending, R.id.Ver paid). */
    private static View page(Activity a, int headerId) {
        // Searches only the pages the pager has created as children; returns null while the wanted
        // tab is not there yet.
        ViewGroup pager = a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(headerId) != null) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The rows of a tab as text, or null while the tab is not there. */
    private static String tab(Activity a, int headerId) {
        View p = page(a, headerId);
        return p == null ? null : texts(p.findViewById(R.id.recycler_view));
    }

    /**
     * Searches only the rows currently attached to the RecyclerView and returns the first one
     * whose text contains the given text; it fails the test if none does.
     */
    private static View row(Activity a, int headerId, String text) {
        ViewGroup rv = page(a, headerId).findViewById(R.id.recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of the TextViews under v, joined with '|'. */
    private static String texts(View v) {
        // Recurses through view groups and skips empty texts, so separators never double up or
        // lead the string.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? "|" : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
