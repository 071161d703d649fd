/*
 * Fetches an installation's public timetable of collective classes and shows it one day per
 * ViewPager page, with a day label, a week label and seven weekday buttons. onCreate colours the
 * views from AppSession.ApiConfig, builds the request URL and starts LoadClassesTask. Its
 * onPostExecute hands the parsed JSON to loadClasses, which fills days, installs the pager adapter
 * and calls showCurrentDay. The state shared by all methods is days, currentIndex (the shown
 * entry) and dataLoaded. Every navigation path (arrows, weekday buttons, swipes) ends in
 * showCurrentDay, which redraws both labels and the highlight from days.get(currentIndex).
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.booking.ClassSession;
import app.booking.ServiceList;
import app.menu.ToolbarActivity;
import app.core.AppSession;
import app.core.AppUtils;
import app.net.HttpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasActivityGeneral extends ToolbarActivity {

    /**
     * Index into days of the entry on screen. The pager listener set in loadClasses keeps it equal
     * to the pager page. It is saved and restored through "posicionPager" and is valid only while
     * it is below days.size().
     */
    public int currentIndex = 0;
    /**
     * Null until loadClasses runs, then one entry per element of the response, in response order;
     * the navigation handlers check dataLoaded before reading it.
     */
    List<ServiceList> days;
    ViewPager pager;

    com.alralia.custom.ClassDayPagerAdapter adapter;

    TextView dayText;
    TextView weekText;
    Button buttonLunes;
    Button buttonMartes;
    Button buttonMiercoles;
    Button buttonJueves;
    Button buttonViernes;
    Button buttonSabado;
    Button buttonDomingo;
    Context context;
    ProgressBar progressBar;
    LinearLayout filterPanel;
    /**
     * Becomes true only after loadClasses returns without throwing; until then derecha, izquierda
     * and moveToWeekday only show a "loading" toast.
     */
    boolean dataLoaded = false;

    /**
     * Runs the single timetable request: the constructor shows the progress bar on the creating
     * thread, doInBackground runs the GET off the UI thread, and onPostExecute hides the bar and
     * picks one of four outcomes on the UI thread.
     */
    class LoadClassesTask extends AsyncTask<String, String, String> {

        public LoadClassesTask() {
            // Runs when the task is constructed, before execute, so progressBar must already be
            // found; onCreate assigns it before creating the task.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // args[0] is the URL built by timetableUrl; whatever the GET returns, null included,
            // goes unchanged to onPostExecute.
            return HttpUtils.get(args[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null result is treated as no connection to the centre and leaves both labels
            // unchanged.
            if (result != null){
                // The bodies "null", "KO" and "[]" (any letter case) all mean the centre has no
                // classes to show; any other body is parsed as a JSON array.
                if (!result.equalsIgnoreCase("null")
                        && !result.equalsIgnoreCase("KO")
                        && !result.equalsIgnoreCase("[]")){
                    try {
                        // Parse the result
                        JSONArray json = new JSONArray(result);
                        loadClasses(json);
                        // Not reached when the JSONArray constructor or loadClasses throws, so
                        // navigation stays blocked after a failed load.
                        dataLoaded = true;
                    } catch (Exception e) {
                        // Catches malformed JSON and errors raised while the first day is shown;
                        // for example a response whose first element lacks "fecha" leaves days
                        // empty, and the days.get(0) in updateDayLabel then throws into this
                        // handler.
                        Toast.makeText(ActividadesColectivasActivityGeneral.this, getString(R.string.ProblemaMostrarClasesColectivas), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ActividadesColectivasActivityGeneral.this, getString(R.string.no_hay_clases_colectivas), Toast.LENGTH_LONG).show();
                    // In the no-classes case both header labels show the message in place of
                    // dates.
                    weekText.setText(getString(R.string.no_hay_clases_colectivas));
                    dayText.setText(getString(R.string.no_hay_clases_colectivas));
                }
            }else {
                // No connection available
                Toast.makeText(ActividadesColectivasActivityGeneral.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actividades_colectivas);

        // resetTitle runs first so the centre name set next is the title that remains.
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());
        context=this;
        // Must be looked up before LoadClassesTask is constructed at the end of this method,
        // because its constructor uses it.
        progressBar = (ProgressBar) findViewById(R.id.pb1);

        dayText = (TextView) findViewById(R.id.dia);
        weekText =(TextView) findViewById(R.id.semana);

        buttonLunes = (Button) findViewById(R.id.lunes);
        buttonMartes = (Button) findViewById(R.id.martes);
        buttonMiercoles = (Button) findViewById(R.id.miercoles);
        buttonJueves = (Button) findViewById(R.id.jueves);
        buttonViernes = (Button) findViewById(R.id.viernes);
        buttonSabado = (Button) findViewById(R.id.sabado);
        buttonDomingo = (Button) findViewById(R.id.domingo);

        pager = (ViewPager) this.findViewById(R.id.pager);

        AppSession.ApiConfig.loadFilterOptions();

        Button buscarCC = (Button) findViewById(R.id.buscarCC);
        Button agrupacionBT2 = (Button) findViewById(R.id.agrupacionBT2);
        Button actividadBT2 = (Button) findViewById(R.id.actividadBT2);
        filterPanel = (LinearLayout) findViewById(R.id.filtroPantallaCompleta);
        // The full-screen filter panel starts hidden.
        filterPanel.setVisibility(View.INVISIBLE);

        findViewById(R.id.aacc).setBackground(AppUtils.getBackground(7, getResources(), getApplicationContext()));
        findViewById(R.id.imageView3).setBackground(AppUtils.getBackground(8, getResources(), getApplicationContext()));

        // Gives the filter panel the secondary colour and the buttons and header labels the
        // primary colour and text colour; highlightDayButton later reuses the same two colours for
        // the weekday buttons.
        findViewById(R.id.filtroPantallaCompleta).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
        findViewById(R.id.agrupacionBT).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.actividadBT).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.actividadBT2).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.agrupacionBT2).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.buscarCC).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        ((Button)findViewById(R.id.agrupacionBT)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.actividadBT)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.actividadBT2)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.agrupacionBT2)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.buscarCC)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.lunes)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.martes)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.miercoles)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.jueves)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.viernes)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.sabado)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((Button)findViewById(R.id.domingo)).setTextColor(AppSession.ApiConfig.getTextColor());
        findViewById(R.id.lunes).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.martes).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.miercoles).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.jueves).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.viernes).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.sabado).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.domingo).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        ((TextView)findViewById(R.id.dia)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((TextView)findViewById(R.id.semana)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((TextView)findViewById(R.id.textoFiltroTitulo)).setTextColor(AppSession.ApiConfig.getTextColor());
        findViewById(R.id.dia).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.semana).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.textoFiltroTitulo).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.filtroLV).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());

        (((ImageView) findViewById(R.id.imageView1))).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(AppUtils.getBackground(113, context.getResources(), getApplicationContext()));
        (((ImageView) findViewById(R.id.imageView2))).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(AppUtils.getBackground(114, context.getResources(), getApplicationContext()));

        // The generator is built in the centre-specific mode with this activity as context and is
        // used only to sign the timetable URL.
        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);

        // Set false again so a recreated activity does not allow navigation before its own request
        // finishes.
        dataLoaded = false;

        // A configured installation id of zero or less falls back to
        // AppSession.defaultInstallationId.
        int idInstalacion = AppSession.ApiConfig.getInstallationId();
        if (idInstalacion <= 0)
            idInstalacion = AppSession.defaultInstallationId;

        String url = timetableUrl(idInstalacion, secretKeyGenerator);

        // The request runs once per onCreate; the result reaches the UI only through
        // onPostExecute.
        new LoadClassesTask().execute(url);
    }

    /** The public timetable; the member's timetable (ActividadesColectivasActivity) asks for the person's. */
    String timetableUrl(int idInstalacion, SecretKeyGenerator secretKeyGenerator) {
        // Joins the scheme, the configured API host, the generic route string and the endpoint,
        // then appends the id and a key generated for that same id; with id 12 the query ends
        // "idInstalacion=12&secretKey=" followed by generate(12).
        return "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "ActividadesColectivas/GetRecuperarClasesColectivasPublica?idInstalacion=" + idInstalacion + "&secretKey=" +
                secretKeyGenerator.generate(idInstalacion);
    }

    /**
     * Jumps to the entry for a weekday numbered Monday = 1 to Sunday = 7. The offset is applied to
     * list positions, so the jump reaches that weekday only when entries are consecutive calendar
     * days.
     */
    private void moveToWeekday(int weekdayRef) {

        if (!dataLoaded) {
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        int offset = 0;
        try {
            // Dates are expected as "dd-MM-yyyy"; if parsing fails the stack trace is printed and
            // the page does not move.
            cal.setTime(sdf.parse(days.get(currentIndex).date));
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            // convert to Monday = 1 ... Sunday = 7
            if (weekday == 1) weekday = 7; else weekday--;
            offset = weekdayRef - weekday;
            // The target must stay inside days; otherwise the index is unchanged and a "no data
            // for this day" toast appears.
            if (currentIndex + offset >= 0 && currentIndex + offset < days.size()) {
                currentIndex = currentIndex + offset;
                // Smooth-scrolls the pager; the labels are redrawn by the onPageSelected listener,
                // which does not fire when the offset is 0.
                pager.setCurrentItem(currentIndex, true);
            } else showNoDataToast();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the "dd-MM-yyyy" date into "dd <month name> yyyy" by replacing "-MM-" with the
     * localized month between spaces; month "03" gives the string resource Marzo.
     */
    private void updateDayLabel() {
        String date = days.get(currentIndex).date;
        String month = date.substring(3, 5);
        String sMonth = monthName(month);
        date = date.replace("-" + month + "-", " " + sMonth + " ");
        dayText.setText(date);
    }

    /**
     * Maps "01" to "12" to month-name string resources; any other text returns an empty string, so
     * the label simply loses its month.
     */
    private String monthName(String month) {
        String sMonth = "";
        switch (month) {
            case "01":
                sMonth = getString(R.string.Enero);
                break;
            case "02":
                sMonth = getString(R.string.Febrero);
                break;
            case "03":
                sMonth = getString(R.string.Marzo);
                break;
            case "04":
                sMonth = getString(R.string.Abril);
                break;
            case "05":
                sMonth = getString(R.string.Mayo);
                break;
            case "06":
                sMonth = getString(R.string.Junio);
                break;
            case "07":
                sMonth = getString(R.string.Julio);
                break;
            case "08":
                sMonth = getString(R.string.Agosto);
                break;
            case "09":
                sMonth = getString(R.string.Septiembre);
                break;
            case "10":
                sMonth = getString(R.string.Octubre);
                break;
            case "11":
                sMonth = getString(R.string.Noviembre);
                break;
            case "12":
                sMonth = getString(R.string.Diciembre);
                break;
        }
        return sMonth;
    }

    /**
     * Requires 0 <= currentIndex < days.size(); each of the three label updates reads
     * days.get(currentIndex) and throws outside that range.
     */
    public void showCurrentDay() {
        pager.setCurrentItem(currentIndex);
        updateDayLabel();
        updateHighlight();
        updateWeekLabel();
    }

    /**
     * Rebuilds days from scratch and returns to the first entry (the first load keeps the page
     * restored after a recreation, when it is still there). Each element needs "fecha" and
     * "clases", and each class needs Nombre, HoraInicio, color, idImagen and
     * FechaModificacionImagen. A missing required key ends parsing, and the entries built up to
     * that point are still shown.
     */
    public void loadClasses(JSONArray json) {
        // Each call starts from a new list, so a second load replaces the first rather than adding
        // to it.
        days = new ArrayList<>();
        JSONArray jsonClases;
        JSONObject clase;
        ClassSession session;
        List<ClassSession> clasesArray = null;
        try {
            for (int i = 0; i < json.length(); i++) {
                ServiceList serviceList = new ServiceList();
                // A new session list per day, so days never share a list.
                clasesArray = new ArrayList<>();
                JSONObject object = json.getJSONObject(i);
                serviceList.date = object.getString("fecha");
                jsonClases = object.getJSONArray("clases");
                for (int k = 0; k < jsonClases.length(); k++) {
                    clase = jsonClases.getJSONObject(k);
                    session = new ClassSession();
                    session.name = clase.getString("Nombre");
                    session.startTime = clase.getString("HoraInicio");
                    session.color = clase.getInt("color");
                    session.imageId = clase.getInt("idImagen");
                    session.imageModifiedDate = clase.getString("FechaModificacionImagen");

                    // TieneImagen is applied only when the key is present and not JSON null;
                    // otherwise hasImage keeps whatever value ClassSession starts with.
                    if (!clase.isNull("TieneImagen")) {session.hasImage = clase.getBoolean("TieneImagen");}
                    // Optional keys get defaults when absent: icon becomes an empty string, and
                    // both intensity values become 0.
                    String icono = ""; if (clase.has("Icono")) {icono = clase.getString("Icono");} session.icon = icono;
                    int intensidad = 0; if (clase.has("ValorIntensidad")) {intensidad = clase.getInt("ValorIntensidad");} session.intensity = intensidad;
                    int intensidadTotal = 0; if (clase.has("ValorIntensidadTotal")) {intensidadTotal = clase.getInt("ValorIntensidadTotal");} session.totalIntensity = intensidadTotal;
                    // A missing ColorIcono and an explicit 0 both end as opaque black
                    // (0xFF000000).
                    int colorIcono = 0; if (clase.has("ColorIcono")) {colorIcono = clase.getInt("ColorIcono"); session.iconColor = colorIcono;}
                    if (colorIcono == 0) session.iconColor = 0xFF000000;
                    session.readBooking(clase);
                    clasesArray.add(session);
                }
                serviceList.classes = clasesArray;
                days.add(serviceList);
            }
        } catch (Exception e) {
        }
        // For example a restored index 5 with only 3 days loaded resets to 0.
        if (adapter != null || currentIndex >= days.size())
            currentIndex = 0;
        // A new adapter is built over the new days list on every call, and the pager shows it from
        // currentIndex.
        adapter = new com.alralia.custom.ClassDayPagerAdapter(this, days);
        pager.setAdapter(adapter);
        showCurrentDay();
        // Keeps currentIndex equal to the pager page after swipes and programmatic moves, and
        // redraws the labels and highlight for it.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                showCurrentDay();
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Passes Calendar's numbering (Sunday = 1 to Saturday = 7) to highlightDayButton, unlike
     * moveToWeekday, which uses Monday = 1.
     */
    public void updateHighlight() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        int weekday = 0;
        try {
            cal.setTime(sdf.parse(days.get(currentIndex).date));
            weekday = cal.get(Calendar.DAY_OF_WEEK);
            highlightDayButton(weekday);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * First restores all seven buttons to primary background and text colour, then swaps those two
     * colours on the chosen button; a value outside 1 to 7 only resets them.
     */
    public void highlightDayButton(int weekday) {
        // reset all buttons to default
        buttonLunes.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonLunes.setTextColor(AppSession.ApiConfig.getTextColor());
        buttonMartes.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonMartes.setTextColor(AppSession.ApiConfig.getTextColor());
        buttonMiercoles.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonMiercoles.setTextColor(AppSession.ApiConfig.getTextColor());
        buttonJueves.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonJueves.setTextColor(AppSession.ApiConfig.getTextColor());
        buttonViernes.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonViernes.setTextColor(AppSession.ApiConfig.getTextColor());
        buttonSabado.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonSabado.setTextColor(AppSession.ApiConfig.getTextColor());
        buttonDomingo.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        buttonDomingo.setTextColor(AppSession.ApiConfig.getTextColor());
        // highlight button
        switch (weekday) {
            case 1: // domingo
                buttonDomingo.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonDomingo.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonDomingo.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
            case 2: // lunes
                buttonLunes.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonLunes.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonLunes.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
            case 3: // martes
                buttonMartes.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonMartes.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonMartes.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
            case 4: // miercoles
                buttonMiercoles.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonMiercoles.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonMiercoles.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
            case 5: // jueves
                buttonJueves.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonJueves.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonJueves.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
            case 6: // viernes
                buttonViernes.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonViernes.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonViernes.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
            case 7: // sabado
                buttonSabado.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                buttonSabado.setTextColor(AppSession.ApiConfig.getPrimaryColor());
                buttonSabado.setBackgroundColor(AppSession.ApiConfig.getTextColor());
                break;
        }
    }

    /**
     * Builds "dd <month> - dd <month>" for the Monday to Sunday week holding the current entry.
     */
    public void updateWeekLabel() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdforiginal = new SimpleDateFormat("dd-MM");
        try {
            cal.setTime(sdf.parse(days.get(currentIndex).date));
            boolean found = false;
            // Steps back one day at a time, at most six times, until Monday; a Thursday the 12th
            // goes back three steps to Monday the 9th.
            while (!found) {
                if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    cal.add(Calendar.DATE, -1); // subtract a day
                } else found = true;
            }
            String primero = sdforiginal.format(cal.getTime());
            sdf.format(cal.getTime());
            // The "dd-MM" text keeps "dd-" and replaces the month digits with the name, then the
            // dash becomes a space, giving "09 <month>".
            String month = primero.substring(3, 5);
            String sMonth = monthName(month);
            primero = primero.substring(0, 3) + sMonth;
            primero = primero.replace('-', ' ');
            // Adding six days reaches Sunday; Calendar carries across month and year ends, so the
            // two halves may show different months.
            cal.add(Calendar.DATE, 6); // end of the week
            String segundo = sdforiginal.format(cal.getTime());
            month = segundo.substring(3, 5);
            sMonth = monthName(month);
            segundo = segundo.substring(0, 3) + sMonth;
            segundo = segundo.replace('-', ' ');

            weekText.setText(primero + " - " + segundo);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void showNoDataToast() {
        Toast.makeText(this, R.string.NoHayDatosParaEsteDia, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves one entry forward; when that would pass the last entry, the increment is undone and a
     * "no data" toast appears.
     */
    public void derecha(View v) {
        if (!dataLoaded){
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
            return;
        }
        currentIndex++;
        // normal case - there exist classes for this date
        if (currentIndex < days.size()) {
            // showCurrentDay also moves the pager, so onPageSelected fires and redraws the same
            // day a second time.
            showCurrentDay();
        } else { // no classes available - do nothing
            currentIndex--;
            showNoDataToast();
        }
    }

    public void domingo(View v) {
        // Sunday is 7 in moveToWeekday's numbering, not Calendar's 1.
        moveToWeekday(7);
    }

    /**
     * Moves one entry back; at the first entry the decrement is undone and the "no data" toast
     * appears.
     */
    public void izquierda(View v) {
        if (!dataLoaded){
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
            return;
        }
        currentIndex--;
        if (currentIndex >= 0) {
            showCurrentDay();
        } else { // no classes available - do nothing
            currentIndex++;
            showNoDataToast();
        }
    }

    public void jueves(View v) {
        // Each weekday handler passes its Monday = 1 number, so Thursday is 4.
        moveToWeekday(4);
    }

    public void lunes(View v) {
        moveToWeekday(1);
    }

    public void martes(View v) {
        moveToWeekday(2);
    }

    public void miercoles(View v) {
        moveToWeekday(3);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pager page saved under "posicionPager" in onSaveInstanceState; the pager
        // has no pages yet, so loadClasses shows it once the classes are in.
        currentIndex = savedInstanceState.getInt("posicionPager");
        // Bundle.getInt returns 0 when the key is absent, which puts the first day on screen.
        pager.setCurrentItem(currentIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inicial_activity, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // The login item opens FullLoginActivity and closes this timetable, so back does not
            // return here.
            case R.id.logearse: {
                Intent intent = new Intent(getApplicationContext(), FullLoginActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
            // The toolbar's home arrow only closes this activity.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after the superclass handling.
        AppSession.onActivityResumed(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the pager page, not currentIndex; the two agree only while the page listener is in
        // place.
        savedInstanceState.putInt("posicionPager", pager.getCurrentItem());
    }

    public void sabado(View v) {
        // Saturday is 6 in moveToWeekday's numbering.
        moveToWeekday(6);
    }

    public void viernes(View v) {
        // Friday is 5 in moveToWeekday's numbering.
        moveToWeekday(5);
    }

}
