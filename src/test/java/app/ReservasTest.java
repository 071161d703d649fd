/*
 * Drives the reservations screens end to end under Robolectric against the HTTPS booking server
 * the base class provides, covering the list of own reservations, cancellation with a credit
 * refund, new bookings by credit or by card, refused bookings and a double tap. Before each test,
 * session() fixes installation 1 and logs in over HTTP. start() then opens the activity, and
 * search, slot, options and pay walk the new-reservation form in that order. row, labels and text
 * read what the screens show, while server.list and server.find read what the server stored, so
 * each test checks both the UI and the stored data.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.ReservasActivity;
import com.alralia.activity.TPVActivity;
import com.alralia.gestores.SecretKeyGenerator;
import com.psapp_ReebokClub.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapters.ArticleAdapter;
import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.booking.TpvRequest;
import app.core.AppSession;
import app.model.detail.SelectableOption;
import app.net.HttpUtils;

/** My reservations and new reservation, against the booking-server stand-in. */
@Config(qualifiers = "es-rES")
public class ReservasTest extends AppTestBase {

    /**
     * Runs before each test, so every test starts with installation 1, its API config and a
     * logged-in person already in AppSession.
     */
    @Before
    public void session() throws Exception {
        AppSession.idInstalacion = 1;
        AppSession.ApiConfig = new AppConfig();
        AppSession.ApiConfig.fromJson(new JSONObject().put("ApiUrl", "localhost:8443").put("IdInstalacion", 1)
                .put("NombreCentro", "Centro Uno"));
        // Logs in through a real HTTP GET to the login endpoint, signed with key(), and keeps only
        // the person part of the parsed answer as the session.
        AppSession.Sesion = new LoginResponse(HttpUtils.get("https://localhost:8443/api/login/GetPersonaXEmailPassword"
                + "?idInstalacion=1&email=ana@example.com&password=secreta&secretKey=" + key())).person;
    }

    /**
     * The stored reservation at 18:00 in Pista 1 is listed, opened and cancelled, and the 12
     * credit it was paid with comes back.
     */
    @Test
    public void myReservationsListedOpenedAndCancelled() throws Exception {
        ReservasActivity a = start();
        // Row 0 is the single reservation the server holds at start; the empty-list check at the
        // end relies on there being only that one.
        View row = ((RecyclerView) a.findViewById(R.id.listaReservas)).getChildAt(0);
        assertEquals("Martes, 5 de Marzo", text(row, R.id.fechaInicio));
        assertEquals("Pista 1", text(row, R.id.zona));
        assertEquals("Pádel - Hora: 18:00", text(row, R.id.actividad));

        // Opening a row swaps in the detail view, so the test waits for its date field rather than
        // reading it at once.
        row.performClick();
        waitFor(() -> a.findViewById(R.id.detalleFecha) != null);
        // The detail date adds the year that the list row leaves out.
        assertEquals("Martes, 5 de Marzo de 2030", text(a, R.id.detalleFecha));
        assertEquals("Hora: 18:00", text(a, R.id.detalleHora));
        assertEquals("Zona: Pista 1", text(a, R.id.detalleZona));

        a.findViewById(R.id.botonAnular).performClick();
        Dialog d = waitForDialog();
        assertEquals(a.getString(R.string.ReservaAnuladaCorrectamente), text(d, androidx.appcompat.R.id.alertTitle));
        // server.list reads the server's own store, so this checks that the cancellation reached
        // the server and not just the screen.
        assertEquals(0, server.list("reservas").length());
        assertEquals(12.0, lastCreditMovement(), 0.001); // paid by credit: given back
        // the slot is free again for a new search
        assertTrue(slots(31, "5-3-2030+18%3A00").startsWith("[{\"hora\":\"2030-03-05T18:00:00\",\"listaZonas\":[{\"IDZona\":1,"));

        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog reloads the list; with the only reservation gone, the empty-list
        // text is shown instead of rows.
        waitFor(() -> a.findViewById(R.id.noReservas).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.reservas_sin_reservas), text(a, R.id.noReservas));
    }

    /**
     * Books 17:00 in Pista 2 by credit, then checks that the booking is stored, that it is
     * charged, and that the slot is gone from later searches.
     */
    @Test
    public void newReservationByCreditTakesTheSlot() throws Exception {
        ReservasActivity a = start();
        options(a, "Pádel", 17, "Pista 2");
        // labels reads the RadioButtons in order, so this also fixes the order of the tariffs and
        // the bono cost shown with each.
        assertEquals(Arrays.asList("60 min - 12,00 € / 1 bono(s)", "90 min - 18,00 € / 2 bono(s)"), labels(a, R.id.grupoTarifas));
        assertEquals("Alquiler de pala", text(row(a, R.id.listaArticulos, R.id.nombre, "Alquiler de pala"), R.id.nombre));
        // Ticks the Luz supplement; the total below is read after this tick and after choosing
        // credit.
        row(a, R.id.listaSuplementos, R.id.nombre, "Luz").performClick();
        // Four ways to pay, in this order; options() already waited for this group to have at
        // least one entry.
        assertEquals(Arrays.asList("Pagar con Tarjeta", "Pagar con credito", "Pagar en el centro", "Pagar con bonos (1)"),
                labels(a, R.id.grupoFormasPago));
        pay(a, "Pagar con credito");
        assertEquals("Importe total a pagar: 15,00 €", text(a, R.id.importeTotal));

        a.findViewById(R.id.botonReservar).performClick();
        Dialog d = waitForDialog();
        assertEquals(a.getString(R.string.ReservaRealizadaCorrectamente), text(d, androidx.appcompat.R.id.alertTitle));
        // Looks the new booking up on the server by its start time, 17:00 on the chosen day.
        JSONObject stored = server.find("reservas", "FechaInicio", "2030-03-05T17:00:00");
        assertEquals("Pista 2", stored.getString("NombreZona"));
        assertEquals(15.0, stored.getDouble("importe"), 0.001);
        // The credit movement is the negative of the stored amount: 15,00 € is charged and
        // recorded as -15.0.
        assertEquals(-15.0, lastCreditMovement(), 0.001);

        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog the list reloads with two rows, the reservation held at start plus the
        // new one.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.listaReservas)).getChildCount() == 2);
        assertEquals("Pádel - Hora: 17:00", text(row(a, R.id.listaReservas, R.id.zona, "Pista 2"), R.id.actividad));
        // a new search no longer offers Pista 2 at 17:00
        search(a, "Pádel", 17);
        // The 17:00 time now counts a single free zone.
        assertEquals("Zonas libres: 1", text(row(a, R.id.listaHoras, R.id.fechaInicio, "17:00"), R.id.zonasLibres));
        row(a, R.id.listaHoras, R.id.fechaInicio, "17:00").performClick();
        waitFor(() -> row(a, R.id.listaZonas, R.id.zona, "Pista 1") != null);
        // row returns null when no row matches, so assertNull means Pista 2 is no longer offered
        // at that time.
        assertNull(row(a, R.id.listaZonas, R.id.zona, "Pista 2"));
    }

    /**
     * Card payment hands over to TPVActivity, and the booking is made only when the gateway takes
     * the card.
     */
    @Test
    public void payingByCardOpensThePaymentScreenAndBooksOncePaid() throws Exception {
        ReservasActivity a = start();
        options(a, "Pádel", 20, "Pista 1");
        pay(a, "Pagar con Tarjeta");
        a.findViewById(R.id.botonReservar).performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait, so it is not
        // fetched a second time.
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(TPVActivity.class.getName(), started[0].getComponent().getClassName());
        // The payment request arrives as the Parcelable extra "TPVOperacion", carrying the gateway
        // URL and a form body.
        TpvRequest op = started[0].getParcelableExtra("TPVOperacion");
        assertEquals("https://localhost:8443/tpv/pasarela", op.getUrl());
        assertEquals(1, server.list("reservas").length()); // not booked while unpaid

        // the gateway takes the card: only now is the slot booked
        ArrayList<NameValuePair> form = new ArrayList<>();
        // Keeps only the digits after "op=" and drops the rest of the body, e.g.
        // "op=42&importe=12" gives "42".
        form.add(new BasicNameValuePair("op", op.getBody().replaceAll("op=(\\d+).*", "$1")));
        form.add(new BasicNameValuePair("tarjeta", "4242424242424242"));
        form.add(new BasicNameValuePair("accion", "pagar"));
        // Posts the card form straight to the gateway; TPVActivity itself is never run here.
        HttpUtils.post("https://localhost:8443/tpv/pasarela/pagar", form);
        JSONObject stored = server.find("reservas", "FechaInicio", "2030-03-05T20:00:00");
        assertEquals("Pista 1", stored.getString("NombreZona"));
        // pagadoCon records that the stored booking was paid by card.
        assertEquals("tarjeta", stored.getString("pagadoCon"));
    }

    /**
     * Three refusals in turn on one filled form (no credit, slot taken, no answer), none of which
     * books anything.
     */
    @Test
    public void bookingRefusedWithoutCreditWhenTakenAndWithoutAnswer() throws Exception {
        ReservasActivity a = start();
        options(a, "Pádel", 19, "Pista 1");
        pay(a, "Pagar con credito");
        // the credit was spent elsewhere meanwhile
        server.list("movimientosCredito").put(new JSONObject().put("idPersona", 10).put("idInstalacion", 1).put("Importe", -40.0));
        // The -40 credit movement added just before leaves too little credit, so the credit
        // refusal toast is expected.
        submitAndWaitForToast(a, R.string.CreditoInsuficiente);
        // someone else books the slot meanwhile
        server.list("reservas").put(new JSONObject().put("IDReserva", 777).put("idPersona", 11).put("idInstalacion", 1)
                .put("idActividad", 31).put("idZona", 1).put("FechaInicio", "2030-03-05T19:00:00").put("duracion", 60));
        // Reservation 777 of another person, in the same zone and hour, makes the server refuse
        // the slot.
        submitAndWaitForToast(a, R.string.ReservaOcupada);
        // Nothing answers on port 1 of the local host, so the next request fails to connect.
        AppSession.ApiConfig.setApiUrl("localhost:1");
        submitAndWaitForToast(a, R.string.SinConexionAlCentro);
        // Two reservations remain, the one held at start and 777, so none of the three tries added
        // one.
        assertEquals(2, server.list("reservas").length());
    }

    /**
     * A slot with no prices, and an article whose price is null, each end with a toast and no
     * booking button.
     */
    @Test
    public void slotWithoutPricesCannotBeBooked() throws Exception {
        ReservasActivity a = start();
        search(a, "Tenis", 10);
        slot(a, 10, "Pista central");
        // The SinImportes toast is the refusal for Tenis at 10:00 in Pista central.
        waitFor(() -> a.getString(R.string.SinImportes).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.findViewById(R.id.botonReservar));
        // an article without a price: the options are refused, not a crash
        server.find("reservasActividades", "IDActividad", 31).getJSONArray("articulos").getJSONObject(0).put("importe", JSONObject.NULL);
        // The null price set on article 0 of activity 31 is read on the next options request for
        // Pádel.
        search(a, "Pádel", 17);
        slot(a, 17, "Pista 2");
        // respuesta_ko_reservas is shown instead of the form when an article price is null, and no
        // crash follows.
        waitFor(() -> a.getString(R.string.respuesta_ko_reservas).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.findViewById(R.id.botonReservar));
    }

    /**
     * Two quick taps on Reservar send one request; the second tap only gets the loading toast.
     */
    @Test
    public void bookingTappedTwiceQuicklyIsSentOnce() throws Exception {
        ReservasActivity a = start();
        options(a, "Pádel", 17, "Pista 2");
        pay(a, "Pagar con credito");
        // the second tap comes before the first request has left
        List<Runnable> requests = new ArrayList<>();
        // The override stores each AsyncTask's work in requests instead of running it, so the
        // first request is still pending when the second tap comes.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        a.findViewById(R.id.botonReservar).performClick();
        a.findViewById(R.id.botonReservar).performClick();
        // Only one task was queued, so the second tap sent nothing.
        assertEquals(1, requests.size());
        assertEquals(a.getString(R.string.CargandoDatosPorfavorEspere), ShadowToast.getTextOfLatestToast());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held request runs on its own thread and goes through once, ending in the success
        // dialog.
        new Thread(requests.get(0)).start();
        assertEquals(a.getString(R.string.ReservaRealizadaCorrectamente), text(waitForDialog(), androidx.appcompat.R.id.alertTitle));
    }

    /**
     * An option row recycled for another option must show that option's own state and keep the
     * first option's choice.
     */
    @Test
    public void aRecycledOptionRowShowsAndKeepsItsOwnChoice() throws Exception {
        List<SelectableOption> options = new ArrayList<>();
        for (String name : new String[] {"Luz", "Toalla", "Pelota"}) {
            SelectableOption o = new SelectableOption();
            o.name = name;
            // Only Pelota is mandatory; the other two start unchosen.
            o.mandatory = name.equals("Pelota");
            options.add(o);
        }
        // The adapter is built with a launched activity, given an empty intent.
        ArticleAdapter adapter = new ArticleAdapter(launch(ReservasActivity.class, new Intent()), options);
        RecyclerView list = recycling(RuntimeEnvironment.getApplication(), adapter);
        // Shows only Luz and ticks it.
        showOnlyRow(list, 0).performClick();
        // the checked row is recycled for the mandatory option, then for an option not chosen
        showOnlyRow(list, 2);
        // Luz stays chosen though its row now shows Pelota, and Pelota counts as chosen because it
        // is mandatory; the list keeps option order.
        assertEquals(Arrays.asList(options.get(0), options.get(2)), adapter.getSelectedItems());
        // Toalla is drawn in the row that was ticked, yet it shows unticked.
        assertFalse(((CheckBox) showOnlyRow(list, 1).findViewById(R.id.cb)).isChecked());
    }

    /** A list as the app makes them, that recycles each row it no longer shows. */
    static RecyclerView recycling(Context context, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // With no item view cache, a row scrolled out goes straight to the recycled pool, so the
        // next row shown reuses that view.
        list.setItemViewCacheSize(0);
        list.setAdapter(adapter);
        return list;
    }

    /** Lays the list out one row high at that position, the row that was shown being recycled for it. */
    static View showOnlyRow(RecyclerView list, int position) {
        // notifyDataSetChanged makes the next layout rebind the row instead of keeping the bound
        // view as it was.
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(position);
        // An exact 900×1 px size leaves room for one row only, which the assertion below checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 900, 1);
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    /** The reservations screen as the menu opens it, once its list is in. */
    static ReservasActivity start() throws Exception {
        // Launched with an empty intent, as from the menu.
        ReservasActivity a = launch(ReservasActivity.class, new Intent());
        // Waits until the list exists and has at least one row, so tests can read row 0 at once.
        waitFor(() -> a.findViewById(R.id.listaReservas) != null
                && ((RecyclerView) a.findViewById(R.id.listaReservas)).getChildCount() > 0);
        return a;
    }

    /** Nueva reserva: the activity, 5 March 2030 from the hour (the pickers), search, until the free times show. */
    static void search(ReservasActivity a, String activity, int hour) throws Exception {
        a.findViewById(R.id.nuevoButton).performClick();
        waitFor(() -> a.findViewById(R.id.actividadesSp) != null);
        Spinner spinner = a.findViewById(R.id.actividadesSp);
        // Selects each position whose item equals activity; when none matches, the spinner keeps
        // its choice and the title check at the end fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (activity.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        a.findViewById(R.id.fechaTv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 2 is March.
        date.updateDate(2030, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.primeraHora).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are fixed at 0, so the hour field reads e.g. "17:00".
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hour is written without padding, so hour 9 has to read "9:00".
        waitFor(() -> (hour + ":00").equals(text(a, R.id.primeraHora)));
        assertEquals("5 de Marzo", text(a, R.id.fechaTv));
        a.findViewById(R.id.botonBuscarReservas).performClick();
        // Waits until the free-times list has at least one row.
        waitFor(() -> a.findViewById(R.id.listaHoras) != null
                && ((RecyclerView) a.findViewById(R.id.listaHoras)).getChildCount() > 0);
        // The slot title shows the chosen activity.
        assertEquals(activity, text(a, R.id.tituloSlots));
    }

    /** Searches, then opens the options of the slot at that hour in that zone. */
    static void options(ReservasActivity a, String activity, int hour, String zone) throws Exception {
        search(a, activity, hour);
        slot(a, hour, zone);
        // Waits for both the button and at least one way to pay, since they appear only once the
        // options answer is in.
        waitFor(() -> a.findViewById(R.id.botonReservar) != null && labels(a, R.id.grupoFormasPago).size() > 0);
    }

    /** Chooses the free time at that hour, then that zone among its free zones. */
    static void slot(Activity a, int hour, String zone) throws Exception {
        // Free times are labelled "hour:00", as in search.
        row(a, R.id.listaHoras, R.id.fechaInicio, hour + ":00").performClick();
        waitFor(() -> row(a, R.id.listaZonas, R.id.zona, zone) != null);
        row(a, R.id.listaZonas, R.id.zona, zone).performClick();
    }

    /**
     * Clicks each radio whose text equals way; when none matches, the choice stays as it was.
     */
    static void pay(Activity a, String way) {
        RadioGroup group = a.findViewById(R.id.grupoFormasPago);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (way.equals(((RadioButton) group.getChildAt(i)).getText().toString())) {
                group.getChildAt(i).performClick();
            }
        }
    }

    static void submitAndWaitForToast(Activity a, int message) throws Exception {
        // Clears earlier toasts, so one left from a previous try cannot satisfy this wait.
        ShadowToast.reset();
        a.findViewById(R.id.botonReservar).performClick();
        waitFor(() -> a.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    static Dialog waitForDialog() throws Exception {
        // Waits for an AlertDialog that is showing, not one that is only created.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static List<String> labels(Activity a, int groupId) {
        List<String> out = new ArrayList<>();
        RadioGroup group = a.findViewById(groupId);
        // A missing group gives an empty list, which options() treats as not ready yet.
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            out.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** The row of a list whose view viewId shows text, or null. */
    static View row(Activity a, int listId, int viewId, String text) {
        RecyclerView list = a.findViewById(listId);
        // Only rows laid out as children are searched, so a row outside the shown area is not
        // found.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), viewId))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View root, int id) {
        // Gives null when the root or the view is missing or is not a TextView, so callers can
        // compare with equals on the expected text.
        View v = root == null ? null : root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    static String text(Dialog d, int id) {
        // Unlike the View version, this throws when the id is absent from the dialog.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    double lastCreditMovement() throws Exception {
        JSONArray movements = server.list("movimientosCredito");
        // The newest movement is the last entry; on an empty array, getJSONObject(-1) throws.
        return movements.getJSONObject(movements.length() - 1).getDouble("Importe");
    }

    static String slots(int idActividad, String from) {
        // Asks the server directly for the free slots of an activity for person 10 from the given
        // moment, which must come URL-encoded: "5-3-2030+18%3A00" stands for 5-3-2030 18:00.
        return HttpUtils.get("https://localhost:8443/api/Reservas/GetReservasPosiblesXIDActividadYIDPersona?idInstalacion=1&idActividad="
                + idActividad + "&idPersona=10&fechaHoraDeseada=" + from + "&idTipoCliente=1&secretKey=" + key());
    }

    static String key() {
        // session and slots sign their requests with this key for installation 1.
        return new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, RuntimeEnvironment.getApplication()).generate(1);
    }
}
