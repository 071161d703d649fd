/*
 * Robolectric tests for the class timetable screens: the public timetable, which pages through
 * days in a ViewPager, the member timetable, which opens a seat map for a result and books the
 * chosen place, and the seat map grid itself. Each test starts from the static AppSession state
 * that publicSession sets (centre 1, no person) or that member() replaces with a logged-in person.
 * The test then launches screens and checks laid-out views against the server's request log and
 * stored data. The static helpers find rows, pages and cells only among the children the pager,
 * lists and grid currently hold.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.ActividadesColectivasPlazasActivity;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.psapp_ReebokClub.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.booking.AppConfig;
import app.booking.ClassSession;
import app.core.AppSession;

/** Class timetables (public and the member's) and the seat map of a class, against the booking-server stand-in. */
public class ClasesTest extends AppTestBase {

    /**
     * Month-name resources indexed by Calendar.MONTH (0 is January), which label uses to build the
     * expected day caption, so the order must follow Calendar's months.
     */
    static final int[] MONTHS = {R.string.Enero, R.string.Febrero, R.string.Marzo, R.string.Abril, R.string.Mayo,
            R.string.Junio, R.string.Julio, R.string.Agosto, R.string.Septiembre, R.string.Octubre,
            R.string.Noviembre, R.string.Diciembre};

    /**
     * Runs before each test because AppSession is static: a person logged in by an earlier
     * member() test would otherwise still be in the session.
     */
    @Before
    public void publicSession() throws Exception {
        centre(1);
        AppSession.Sesion = null;
    }

    /**
     * Builds the centre configuration from JSON made in place rather than fetched, with collective
     * classes switched on; the id goes both into the configuration and into
     * AppSession.idInstalacion.
     */
    static void centre(int id) throws Exception {
        // A fresh AppConfig each time, so no field from the previous test's centre carries over.
        AppSession.ApiConfig = new AppConfig();
        AppSession.ApiConfig.fromJson(new JSONObject().put("ApiUrl", "localhost:8443").put("IdInstalacion", id)
                .put("NombreCentro", "Centro Uno").put("TieneClasesColectivas", true));
        // This id is what the screens put in their requests, as the log checks below show
        // (idInstalacion=1, idInstalacion=3).
        AppSession.idInstalacion = id;
    }

    @Test
    public void timetableShowsTheDaysClassesAndMovesBetweenDays() throws Exception {
        // Tests the day-by-day timetable: today's classes, moving forward and back, the Sunday
        // button, and the login menu item.
        ActividadesColectivasActivityGeneral a = launch(ActividadesColectivasActivityGeneral.class, new Intent());
        ViewPager pager = a.findViewById(R.id.pager);
        // Pages fill in asynchronously, so the test waits until today's page has rows before
        // reading them.
        waitFor(() -> !shown(pager, 0).isEmpty());
        assertEquals(Arrays.asList("Yoga 09:00", "Spinning 18:30"), shown(pager, 0));
        assertEquals(label(a, 0), text(a, R.id.dia));
        // the class with an image asks the server for it
        waitFor(() -> server.log.toString().contains("GetImagen?idInstalacion=1&tipo=0&id=21&"));

        // imageView2 moves one day forward: the page index and the day caption both advance to
        // today plus 1.
        a.findViewById(R.id.imageView2).performClick();
        waitFor(() -> !shown(pager, 1).isEmpty());
        assertEquals(Arrays.asList("Pilates 19:00"), shown(pager, 1));
        assertEquals(label(a, 1), text(a, R.id.dia));

        // the day after has no classes: its page says so
        a.findViewById(R.id.imageView2).performClick();
        // This day has no classes, so shown() would stay empty; the test waits on the pager
        // position instead.
        waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals(label(a, 2), text(a, R.id.dia));
        assertTrue(emptyPageShown(pager));

        // Two taps on imageView1 step back from page 2 to page 0.
        a.findViewById(R.id.imageView1).performClick();
        a.findViewById(R.id.imageView1).performClick();
        waitFor(() -> pager.getCurrentItem() == 0);
        assertEquals(label(a, 0), text(a, R.id.dia));

        // Sunday's button moves to the Sunday of the week on screen
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so on a Wednesday (4) toSunday is 8 -
        // 4 = 4 pages ahead, on a Saturday it is 1, and on a Sunday it stays 0.
        int toSunday = weekday == Calendar.SUNDAY ? 0 : 8 - weekday;
        a.findViewById(R.id.domingo).performClick();
        waitFor(() -> pager.getCurrentItem() == toSunday);
        assertEquals(label(a, toSunday), text(a, R.id.dia));

        // The login menu item opens the login screen and finishes the timetable.
        shadowOf(a).clickMenuItem(R.id.logearse);
        assertEquals(FullLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void timetableWithoutAnswerSaysThereAreNoClasses() throws Exception {
        centre(3); // no class rooms there: the server answers "null"
        ActividadesColectivasActivityGeneral a = launch(ActividadesColectivasActivityGeneral.class, new Intent());
        String none = a.getString(R.string.no_hay_clases_colectivas);
        // With no answer, both the day and the week captions show the no-classes text, and a toast
        // repeats it.
        waitFor(() -> none.equals(text(a, R.id.dia)));
        assertEquals(none, text(a, R.id.semana));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertTrue(server.log.toString().contains("GetRecuperarClasesColectivasPublica?idInstalacion=3&"));
    }

    @Test
    public void aRowRecycledFromAClassWithoutCapacityShowsTheNextOnesOccupancy() throws Exception {
        ActividadesColectivasActivityGeneral a = launch(ActividadesColectivasActivityGeneral.class, new Intent());
        ViewPager pager = a.findViewById(R.id.pager);
        waitFor(() -> !shown(pager, 0).isEmpty());
        // The Yoga row's parent is the day's ListView; its adapter items are ClassSession objects.
        ListView list = (ListView) row(pager, "Yoga").getParent();
        ((ClassSession) list.getAdapter().getItem(1)).capacity = 4; // the public timetable has no capacities
        // A null convertView makes the adapter build a new row; item 0 has no capacity, so its
        // occupancy text is INVISIBLE.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ocupacionTV).getVisibility());
        // Passing the same row back as convertView makes the adapter reuse it for item 1 (capacity
        // 4), and the occupancy text must turn VISIBLE again.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ocupacionTV).getVisibility());
    }

    @Test
    public void memberTimetableFromTheMenuBooksThePlaceChosenInTheSeatMap() throws Exception {
        member();
        MenuCenterActivity menu = launch(MenuCenterActivity.class, new Intent());
        // MenuTest.tap needs the menu grid filled with its 9 items before item 1 can be tapped.
        waitFor(() -> MenuTest.grid(menu).getChildCount() == 9);
        ActividadesColectivasActivity a = launch(ActividadesColectivasActivity.class, MenuTest.tap(menu, 1));
        ViewPager pager = a.findViewById(R.id.pager);
        ShadowActivity.IntentForResult seatMap = tapClass(a, "Spinning");
        // Spinning has places, so the tap asks for the seat map of zone 3 for a result.
        assertEquals(3, seatMap.intent.getIntExtra("idZona", 0));
        ActividadesColectivasPlazasActivity seats = launch(ActividadesColectivasPlazasActivity.class, seatMap.intent);
        RecyclerView grid = seats.findViewById(R.id.recycler_view);
        waitFor(() -> place(grid, "Bici 1") != null);
        place(grid, "Bici 1").performClick();
        // Hands the seat map's result code and intent to the timetable as its activity result,
        // since the two screens were launched separately.
        shadowOf(a).receiveResult(seatMap.intent, shadowOf(seats).getResultCode(), shadowOf(seats).getResultIntent());

        // The row shows the place only after the booking request has been answered.
        waitFor(() -> "Plaza: Bici 1".equals(rowText(pager, "Spinning", R.id.plaza)));
        assertEquals("Reserva realizada: Spinning, Bici 1", ShadowToast.getTextOfLatestToast());
        // The stored booking links person 10, class 101 and place 31 (the id the seat map returned
        // for that place).
        JSONObject stored = server.find("clasesPlazasReservadas", "idPersona", 10);
        assertEquals(101, stored.getInt("idClaseColectiva"));
        assertEquals(31, stored.getInt("idPlaza"));
        View row = row(pager, "Spinning");
        // Once booked, the marker shows and the can-book indicator hides; occupancy rises to 2 of
        // 4.
        assertEquals(View.VISIBLE, row.findViewById(R.id.marcador).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.puedeReservar).getVisibility());
        assertEquals("2/4", rowText(pager, "Spinning", R.id.ocupacionTV));
    }

    @Test
    public void fullClassWithoutPlacesIsRefusedAndTheRowReloaded() throws Exception {
        member();
        ActividadesColectivasActivity a = launch(ActividadesColectivasActivity.class, new Intent());
        ViewPager pager = a.findViewById(R.id.pager);
        waitFor(() -> row(pager, "Yoga") != null);
        assertEquals("1/2", rowText(pager, "Yoga", R.id.ocupacionTV));
        assertEquals(View.VISIBLE, row(pager, "Yoga").findViewById(R.id.puedeReservar).getVisibility());
        // another member takes the last spot before the tap
        server.list("clasesPlazasReservadas").put(new JSONObject().put("idClaseColectiva", 102).put("idPlaza", 0).put("idPersona", 12));
        row(pager, "Yoga").performClick();

        // After the refusal the row is reloaded from the server and shows 2/2.
        waitFor(() -> "2/2".equals(rowText(pager, "Yoga", R.id.ocupacionTV)));
        assertEquals("La clase está completa", ShadowToast.getTextOfLatestToast());
        // No booking was stored for person 10, and the row shows neither the booked marker nor the
        // can-book indicator.
        assertNull(server.find("clasesPlazasReservadas", "idPersona", 10));
        assertEquals(View.INVISIBLE, row(pager, "Yoga").findViewById(R.id.marcador).getVisibility());
        assertEquals(View.INVISIBLE, row(pager, "Yoga").findViewById(R.id.puedeReservar).getVisibility());
    }

    @Test
    public void seatMapReturnsAFreePlaceAndRefusesAReservedOne() throws Exception {
        member();
        ActividadesColectivasActivity timetable = launch(ActividadesColectivasActivity.class, new Intent());
        Intent seatMap = tapClass(timetable, "Spinning").intent;
        seatMap.removeExtra("idInstalacion"); // a caller without the centre: the session's centre is asked
        ActividadesColectivasPlazasActivity a = launch(ActividadesColectivasPlazasActivity.class, seatMap);
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        waitFor(() -> place(grid, "Bici 1") != null);
        assertEquals(6, grid.getAdapter().getItemCount()); // 2 rows x 3 columns, two cells empty
        // The block view on a cell marks a place that is already reserved.
        assertEquals(View.VISIBLE, place(grid, "Bici 2").findViewById(R.id.block).getVisibility());

        // Tapping a reserved place shows the already-reserved text somewhere in the window, which
        // shows() searches, and keeps the screen open.
        place(grid, "Bici 2").performClick();
        String taken = a.getString(R.string.PlazaYaReservada);
        waitFor(() -> shows(a.getWindow().getDecorView(), taken));
        assertFalse(a.isFinishing());

        // A free place ends the screen at once, with result code 2 and the place's id and name as
        // extras.
        place(grid, "Bici 1").performClick();
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());
        assertEquals(31, shadowOf(a).getResultIntent().getIntExtra("idPlaza", 0));
        assertEquals("Bici 1", shadowOf(a).getResultIntent().getStringExtra("nombrePlaza"));
    }

    @Test
    public void seatMapOfAnUnknownClassShowsTheServerProblem() throws Exception {
        ActividadesColectivasPlazasActivity a = launch(ActividadesColectivasPlazasActivity.class, seats(999));
        String problem = a.getString(R.string.problemaRespuestaServidor);
        waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter());
    }

    /** Ana logged in at centre 1, as the login screen leaves her. */
    static void member() throws Exception {
        // Goes through AppTestBase.logIn with centre 1, the person's email and password, and the
        // centre JSON that the login leaves.
        logIn(1, "ana@example.com", "secreta", "{\"NombreCentro\":\"Centro Uno\",\"IdInstalacion\":1}");
    }

    /** Taps the class once the timetable shows it; the seat map it asks to open. */
    static ShadowActivity.IntentForResult tapClass(ActividadesColectivasActivity a, String name) throws Exception {
        ViewPager pager = a.findViewById(R.id.pager);
        // The class row appears only after the member timetable loads, so the test waits for it
        // before tapping.
        waitFor(() -> row(pager, name) != null);
        row(pager, name).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The row of the class on the pager's pages, or null. */
    static View row(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.listaClasesDia);
            for (int k = 0; k < list.getChildCount(); k++) {
                // contentEquals compares against the CharSequence directly, without converting it
                // to a String first.
                if (name.contentEquals(((TextView) list.getChildAt(k).findViewById(R.id.nombre)).getText())) {
                    return list.getChildAt(k);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no such row is laid out, so callers can compare it against a literal
     * inside waitFor without a null check.
     */
    static String rowText(ViewPager pager, String name, int id) {
        View row = row(pager, name);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The extras the timetable passes to the seat map: zone 3, the class id and centre 1.
     */
    static Intent seats(int idClase) {
        return new Intent().putExtra("idZona", 3).putExtra("idClaseColectiva", idClase).putExtra("idInstalacion", 1);
    }

    /** "dd Month yyyy" of today plus days, as the timetable labels a day. */
    static String label(Activity a, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd").format(c.getTime()) + " " + a.getString(MONTHS[c.get(Calendar.MONTH)])
                + " " + c.get(Calendar.YEAR);
    }

    /** "name hh:mm" of each row on the pager page of today plus days. */
    static List<String> shown(ViewPager pager, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.listaClasesDia);
            if (list.getAdapter() != null && ((ClassSession) list.getAdapter().getItem(0)).startTime.startsWith(day)) {
                for (int k = 0; k < list.getChildCount(); k++) {
                    rows.add(((TextView) list.getChildAt(k).findViewById(R.id.nombre)).getText() + " "
                            + ((TextView) list.getChildAt(k).findViewById(R.id.hora)).getText());
                }
            }
        }
        return rows;
    }

    /**
     * True if any held page shows its no-classes view; it does not check which day that page is.
     */
    static boolean emptyPageShown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.sinClasesDia).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only the cells the RecyclerView currently has as children, and returns null until
     * the grid is laid out.
     */
    static View place(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.nombre)).getText().toString())) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for a TextView, or a subclass such as a button, whose
     * text equals the given text exactly.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
