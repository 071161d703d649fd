/*
 * Tests the held-vouchers screen, buying vouchers by card or by credit, and the credit screen with
 * its monthly movements and top-up. Each test starts from the session built by the @Before method,
 * with installation 1 and person 10. It drives the activities, waits with waitFor until the
 * background calls have landed, and then checks both the views and the server's stored lists and
 * request log. Card payments take two steps. First the purchase intent goes to TPVActivity, and
 * the PostingWebView shadow records what that screen posts. Then pay submits that form to the
 * server's card page and delivers the return URL back to the card screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.BonosActivity;
import com.alralia.activity.CreditoActivity;
import com.alralia.activity.TPVActivity;
import com.psapp_ReebokClub.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapters.BonoAdapter;
import app.adapters.BonoPurchaseAdapter;
import app.booking.AppConfig;
import app.booking.NamedTimestamp;
import app.booking.Voucher;
import app.booking.VoucherAmount;
import app.core.AppSession;
import app.data.model.Person;
import app.net.HttpUtils;

/** Vouchers and credit, against the booking-server stand-in and its card gateway. */
@Config(shadows = PagosTest.PostingWebView.class)
public class BonosTest extends AppTestBase {

    @Before
    public void session() throws Exception {
        session(1, 10);
        // Clears the address a previous test's card screen posted to, so pay waits for this test's
        // own post.
        PagosTest.PostingWebView.url = null;
    }

    private void session(int idInstalacion, int idPersona) throws Exception {
        AppSession.ApiConfig = new AppConfig();
        // TipoTPV 0 is the configuration the card tests rely on: paying by card here opens
        // TPVActivity.
        AppSession.ApiConfig.fromJson(new JSONObject().put("ApiUrl", "localhost:8443").put("IdInstalacion", idInstalacion)
                .put("NombreCentro", "Centro Uno").put("TipoTPV", 0));
        AppSession.idInstalacion = idInstalacion;
        AppSession.Sesion = new Person();
        JSONObject p = server.find("persons", "IdPersona", idPersona);
        // A person the server does not have, such as 99, still gets a minimal record with the id
        // and client type 1, so the screens can send their requests and the server can answer with
        // "null".
        AppSession.Sesion.fromJson(p != null ? p : new JSONObject().put("IdPersona", idPersona).put("IdTipoCliente", 1));
    }

    @Test
    public void heldVouchersListedAndOneBoughtByCardShowsOnlyOncePaid() throws Exception {
        BonosActivity a = launch(BonosActivity.class, new Intent());
        RecyclerView mine = a.findViewById(R.id.recycler_view);
        waitFor(() -> mine.getChildCount() == 2);
        // the expired and the used-up ones are left out
        assertEquals("Bono 10 sesiones pádel|Bono mensual sala", names(mine));
        View card = mine.getChildAt(0);
        assertEquals("Caduca en 30/06/2099", ((TextView) card.findViewById(R.id.caducaBonoTV)).getText().toString());
        // Each card starts collapsed, and tapping it shows the detail block with the description
        // and the sessions line.
        assertEquals(View.GONE, card.findViewById(R.id.rlbonop).getVisibility());
        card.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.rlbonop).getVisibility());
        assertEquals("Diez sesiones de pista de pádel", ((TextView) card.findViewById(R.id.edescripcionTV)).getText().toString());
        assertEquals("Este bono es de 10 sesiones, te quedan 8 disponibles",
                ((TextView) card.findViewById(R.id.esesionesTV)).getText().toString());

        Intent toTpv = buy(a, "Bono 5 sesiones spinning", a.getString(R.string.PagarTarjeta));
        assertEquals(TPVActivity.class.getName(), toTpv.getComponent().getClassName());
        // The request carries the installation, the person, the voucher's activity type and id,
        // the price, and tipoDePago=0 for a card payment.
        assertTrue(server.log.toString().contains("PutComprarBonoContenedorTPV?idInstalacion=1&idPersona=10"
                + "&idTipoDeActividad=12&idBono=401&importe=25.0&tipoDePago=0&"));
        // The four stored entries are the two shown plus the expired one and the used-up one.
        assertEquals(4, server.list("bonosPersona").length()); // not recorded until paid

        TPVActivity t = launch(TPVActivity.class, toTpv);
        pay(t, "pagar");
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // Robolectric does not return the card screen's result by itself, so it is handed to the
        // vouchers screen here, and that screen then reloads its list.
        shadowOf(a).receiveResult(toTpv, Activity.RESULT_OK, null);
        waitFor(() -> mine.getAdapter().getItemCount() == 3);
        // names reads only the cards attached to the RecyclerView, so the list is scrolled until
        // the third card is laid out.
        mine.scrollToPosition(2);
        waitFor(() -> names(mine).endsWith("Bono mensual sala|Bono 5 sesiones spinning"));
    }

    @Test
    public void buyingByCreditRecordsItAtOnceAndLowersTheBalance() throws Exception {
        BonosActivity a = launch(BonosActivity.class, new Intent());
        RecyclerView mine = a.findViewById(R.id.recycler_view);
        waitFor(() -> mine.getChildCount() == 2);
        // activity type 220 sends the amount's id as idBono
        assertEquals(null, buy(a, "Bono 10 sesiones pádel", a.getString(R.string.PagarCredito)));
        // tipoDePago=2 is the credit payment. No intent to the card screen follows, so buy returns
        // null.
        assertTrue(server.log.toString().contains("&idTipoDeActividad=220&idBono=4021&importe=40.0&tipoDePago=2&"));
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> result.isShowing());
        // The balance of 45.00 that the credit test shows for person 10, minus the 40.0 price,
        // leaves 5.00, written in the Spanish format.
        assertTrue(((TextView) result.findViewById(android.R.id.message)).getText().toString().contains("Crédito restante: 5,00€"));
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> mine.getAdapter().getItemCount() == 3);
        mine.scrollToPosition(2);
        waitFor(() -> names(mine).endsWith("Bono mensual sala|Bono 10 sesiones pádel"));
        // Index 3 is the fourth movement: the three stored before this purchase come first, and
        // the new one is the charge of -40.0.
        assertEquals(-40.0, server.list("movimientosCredito").getJSONObject(3).getDouble("Importe"), 0);
    }

    @Test
    public void buyAsksAgainAfterNoAnswerAndNeverOpensWhatTheServerRefuses() throws Exception {
        BonosActivity a = launch(BonosActivity.class, new Intent());
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildCount() == 2);
        // Port 1 on localhost has no listener, so the request fails quickly and the screen shows
        // its no-connection toast instead of the dialog.
        AppSession.ApiConfig.setApiUrl("localhost:1"); // nothing answers there
        a.findViewById(R.id.comprarBonoBT).performClick();
        waitFor(() -> a.getString(R.string.SinConexionAlCentro).equals(ShadowToast.getTextOfLatestToast()));
        AppSession.ApiConfig.setApiUrl("localhost:8443");
        a.findViewById(R.id.comprarBonoBT).performClick();
        // The second tap, with the working address restored, loads the vouchers on sale again
        // instead of reusing the failed attempt.
        waitFor(() -> a.findViewById(R.id.anadirBonoDialog).getVisibility() == View.VISIBLE);

        // the centre lists vouchers but does not sell them: no tap opens them
        server.find("bonosConfiguracion", "idInstalacion", 1).put("PermitirComprar", false);
        BonosActivity b = launch(BonosActivity.class, new Intent());
        String refused = b.getString(R.string.bonos_no_diponibles_compra);
        for (int tap = 1; tap <= 2; tap++) {
            // The toast count is taken before each tap because the second refusal has the same
            // text as the first, so only a higher count proves that the toast is new.
            int shown = ShadowToast.shownToastCount();
            b.findViewById(R.id.comprarBonoBT).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > shown && refused.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, b.findViewById(R.id.anadirBonoDialog).getVisibility());
        }
    }

    @Test
    public void noVouchersShowsTheNoBonosText() throws Exception {
        // Installation 4 and person 20 have no held vouchers on the server.
        session(4, 20);
        BonosActivity a = launch(BonosActivity.class, new Intent());
        waitFor(() -> a.findViewById(R.id.noBonosDisponiblesTV).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.bonos_sin_bonos), text(a, R.id.noBonosDisponiblesTV));
        assertEquals(View.GONE, a.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void aCardPurchaseLeftUnpaidIsNotRecorded() throws Exception {
        BonosActivity a = launch(BonosActivity.class, new Intent());
        RecyclerView mine = a.findViewById(R.id.recycler_view);
        waitFor(() -> mine.getChildCount() == 2);
        Intent toTpv = buy(a, "Bono 5 sesiones spinning", a.getString(R.string.PagarTarjeta));
        TPVActivity t = launch(TPVActivity.class, toTpv);
        pay(t, "cancelar");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
        // The reload count is taken before the result is delivered. The wait then needs one more
        // GetBonosDisponiblesPersona call and the progress bar gone, so the list is checked after
        // the reload and not before it.
        int reloads = count("GetBonosDisponiblesPersona");
        shadowOf(a).receiveResult(toTpv, Activity.RESULT_CANCELED, null);
        waitFor(() -> count("GetBonosDisponiblesPersona") > reloads && a.findViewById(R.id.pb1).getVisibility() != View.VISIBLE);
        assertEquals(2, mine.getChildCount());
        // The gateway records the cancelled payment as refused, and no voucher is added for it.
        assertEquals("rechazada", server.list("operacionesTpv").getJSONObject(0).getString("estado"));
        assertEquals(4, server.list("bonosPersona").length());
    }

    @Test
    public void creditBalanceMovementsByMonthAndTopUpOnlyOncePaid() throws Exception {
        CreditoActivity a = launch(CreditoActivity.class, new Intent());
        RecyclerView rows = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 2);
        // The balance uses the double's own formatting, 45.0 and not 45,00, as the vouchers dialog
        // does.
        assertEquals(a.getString(R.string.credito_disponible) + "45.0€", text(a, R.id.creditoTV));
        assertEquals(month(a, 0), text(a, R.id.dia));
        assertEquals("-15.0€", ((TextView) rows.getChildAt(0).findViewById(R.id.importe)).getText().toString());

        a.findViewById(R.id.comprarCreditoBT).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.anadirCreditoDialog).getVisibility());
        // The dialog shows the total and its two parts: 20.0 plus 2.0 is 22.0.
        assertTrue(text(a, R.id.cantidadCreditoDialogTV).contains("22.0€ (20.0 + 2.0)"));
        a.findViewById(R.id.comprarCreditoBT2).performClick();
        // A one-element array lets the lambda below store the intent, since a lambda cannot assign
        // a local variable.
        Intent[] toTpv = new Intent[1];
        waitFor(() -> (toTpv[0] = nextStarted()) != null);
        assertEquals(TPVActivity.class.getName(), toTpv[0].getComponent().getClassName());
        assertTrue(server.log.toString().contains("PutComprarCreditoContenedorTPV?idInstalacion=1&idPersona=10&importe=20.0"
                + "&diasDeCaducidad=365&tipoDePago=0&"));
        assertEquals(3, server.list("movimientosCredito").length()); // no credit until paid

        TPVActivity t = launch(TPVActivity.class, toTpv[0]);
        pay(t, "pagar");
        shadowOf(a).receiveResult(toTpv[0], Activity.RESULT_OK, null);
        waitFor(() -> rows.getChildCount() == 3);
        // The credited amount is the dialog's total: 45.0 plus 22.0 gives 67.0.
        assertEquals(a.getString(R.string.credito_disponible) + "67.0€", text(a, R.id.creditoTV));

        // The previous month holds a single top-up. Two taps forward then move from it to next
        // month, which has no movements and shows the empty-history text.
        a.findViewById(R.id.mesAnteriorTV).performClick();
        waitFor(() -> month(a, -1).equals(text(a, R.id.dia)));
        assertEquals(1, rows.getChildCount());
        assertEquals("Recarga de crédito", ((TextView) rows.getChildAt(0).findViewById(R.id.descripcion)).getText().toString());
        a.findViewById(R.id.mesSiguienteTV).performClick();
        a.findViewById(R.id.mesSiguienteTV).performClick();
        waitFor(() -> month(a, 1).equals(text(a, R.id.dia))
                && a.findViewById(R.id.historialVacioTV).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nullAnswerAndNoAnswer() throws Exception {
        // A person the server does not know makes it answer "null", and both screens then show the
        // bad-answer toast.
        session(1, 99); // unknown person: the server answers "null"
        BonosActivity b = launch(BonosActivity.class, new Intent());
        String problem = b.getString(R.string.problemaRespuestaServidor);
        waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
        CreditoActivity c = launch(CreditoActivity.class, new Intent());
        // Both screens show the same text, so the second toast is recognised by a count of at
        // least two.
        waitFor(() -> ShadowToast.shownToastCount() >= 2);
        assertEquals(problem, ShadowToast.getTextOfLatestToast());
        assertEquals("", text(c, R.id.creditoTV));

        session(1, 10);
        AppSession.ApiConfig.setApiUrl("localhost:1"); // nothing answers there
        String noConnection = b.getString(R.string.SinConexionAlCentro);
        launch(BonosActivity.class, new Intent());
        waitFor(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
        // The count taken here lets the wait below tell the credit screen's toast apart from the
        // vouchers screen's identical one.
        int shown = ShadowToast.shownToastCount();
        launch(CreditoActivity.class, new Intent());
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recycledCardsAndRowsShowOnlyTheirOwnVoucher() throws Exception {
        BonosActivity a = launch(BonosActivity.class, new Intent());
        Voucher unlimited = new Voucher();
        unlimited.name = "Bono mensual sala";
        Voucher used = new Voucher();
        used.name = "Bono 10 sesiones pádel";
        used.description = "Diez sesiones";
        used.totalSessions = 10;
        used.remainingSessions = 8;
        NamedTimestamp session = new NamedTimestamp();
        session.name = "Pista 1";
        session.timestamp = new Date();
        used.usedSessions = new NamedTimestamp[] {session};
        // Binding the voucher with sessions and then the one without any checks that the session
        // links, the sessions line and the description left by one voucher do not stay on the
        // other's card.
        RecyclerView held = ReservasTest.recycling(a, new BonoAdapter(a, Arrays.asList(unlimited, used)));
        ReservasTest.showOnlyRow(held, 0);
        View card = ReservasTest.showOnlyRow(held, 1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.verSesionesTV).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.everSesionesTV).getVisibility());
        card = ReservasTest.showOnlyRow(held, 0);
        assertEquals("", ((TextView) card.findViewById(R.id.sesionesTV)).getText().toString());
        assertEquals("", ((TextView) card.findViewById(R.id.edescripcionTV)).getText().toString());

        VoucherAmount forever = new VoucherAmount();
        forever.name = "Bono 5 sesiones spinning";
        forever.description = "Cinco sesiones";
        forever.totalSessions = 5;
        VoucherAmount month = new VoucherAmount();
        month.name = "Bono mensual sala";
        month.expiryDays = 30;
        RecyclerView onSale = ReservasTest.recycling(a, new BonoPurchaseAdapter(a, Arrays.asList(forever, month)));
        ReservasTest.showOnlyRow(onSale, 0);
        // The same check for vouchers on sale: the monthly one has an expiry but no description or
        // session count, so those views must come back empty after showing the five-session one.
        View row = ReservasTest.showOnlyRow(onSale, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.caducaBonoTV).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.descripcionTV)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.sesionesTV)).getText().toString());
    }

    /** Opens the vouchers on sale, taps one and picks the way to pay; the intent to the card screen, if any. */
    private Intent buy(BonosActivity a, String name, String way) throws Exception {
        a.findViewById(R.id.comprarBonoBT).performClick();
        RecyclerView onSale = a.findViewById(R.id.recycler_view_comprar);
        waitFor(() -> onSale.getChildCount() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.anadirBonoDialog).getVisibility());
        // the voucher for another client type is not offered
        assertEquals("Bono 5 sesiones spinning|Bono 10 sesiones pádel", names(onSale));
        for (int i = 0; i < onSale.getChildCount(); i++) {
            if (name.equals(((TextView) onSale.getChildAt(i).findViewById(R.id.nombreBonoTV)).getText().toString())) {
                onSale.getChildAt(i).performClick();
            }
        }
        // Tapping a voucher opens a dialog listing the ways to pay, matched here by their text,
        // for example the PagarTarjeta or PagarCredito string.
        ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < ways.getAdapter().getCount(); i++) {
            if (way.equals(ways.getAdapter().getItem(i))) {
                ways.performItemClick(null, i, 0);
            }
        }
        // The pb2 progress bar stays visible while the purchase request runs, so its disappearance
        // means the answer has been handled.
        waitFor(() -> a.findViewById(R.id.pb2).getVisibility() != View.VISIBLE);
        return nextStarted();
    }

    /** Plays the gateway: takes the operation the card screen posted, submits its card form and returns to the app. */
    private static void pay(TPVActivity t, String action) throws Exception {
        waitFor(() -> PagosTest.PostingWebView.url != null);
        assertEquals("https://localhost:8443/tpv/pasarela", PagosTest.PostingWebView.url);
        ArrayList<NameValuePair> form = new ArrayList<>();
        // The recorded body is split into name=value pairs and sent back unchanged, so the gateway
        // sees the operation the card screen posted.
        for (String pair : new String(PagosTest.PostingWebView.body, StandardCharsets.UTF_8).split("&")) {
            form.add(new BasicNameValuePair(pair.split("=")[0], pair.split("=")[1]));
        }
        form.add(new BasicNameValuePair("tarjeta", "4548812049400004"));
        form.add(new BasicNameValuePair("accion", action));
        Matcher back = Pattern.compile("url=([^\"]+)").matcher(HttpUtils.post("https://localhost:8443/tpv/pasarela/pagar", form));
        assertTrue(back.find());
        WebView w = t.findViewById(R.id.webView);
        // Loading the page is replaced by calling the card screen's WebViewClient directly, as the
        // WebView would when the page finished loading, and the screen then sets its result and
        // finishes.
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://localhost:8443" + back.group(1));
        assertTrue(t.isFinishing());
    }

    private int count(String path) {
        // The count is taken while holding the log's monitor, the same lock any other holder of it
        // uses while changing the log.
        synchronized (server.log) {
            return (int) server.log.stream().filter(l -> l.contains(path)).count();
        }
    }

    /** The voucher names the list shows, joined with '|'. */
    private static String names(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.nombreBonoTV)).getText());
        }
        return sb.toString();
    }

    /** "Month-yyyy" of the current month plus shift, as the credit screen labels it. */
    private static String month(Activity a, int shift) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, shift);
        // Calendar months run from 0 to 11, indexing MONTHS directly. A shift of -1 in January
        // gives December, and the year is read from the shifted calendar.
        return a.getString(ClasesTest.MONTHS[c.get(Calendar.MONTH)]) + "-" + c.get(Calendar.YEAR);
    }
}
