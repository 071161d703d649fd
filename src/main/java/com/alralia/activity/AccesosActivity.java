/*
 * Shows the signed-in person's access records for one month, fetched from the center's API, and
 * lets the user step one month back or forward. onCreate styles the screen, builds a key with
 * SecretKeyGenerator for the installation and starts a LoadAccessesTask without a date. derecha
 * and izquierda start the same request, adding a fecha value from adjacentMonth. Each finished
 * task stores the response's Fecha in yearMonth, redraws the heading, shows either the list or the
 * empty-month text, and sets loaded, which the arrow handlers need before they act.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.AccessAdapter;
import app.booking.TextTriple;
import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;
import app.net.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccesosActivity extends ToolbarActivity {
    /**
     * Year and month as "yyyyMM", taken from the server's Fecha field; adjacentMonth and showDate
     * read characters 0–4 and 4–6, so a shorter value throws and an unexpected month part gives a
     * blank month name.
     */
    String yearMonth;
    TextView dateText, noAccessesText;
    ListView listView;
    AccessAdapter adapter;
    /**
     * Set only once a response has been parsed, so the arrows never read a null yearMonth.
     */
    boolean loaded;
    ProgressBar progressBar;
    String secretKey;

    /**
     * Returns the neighbouring month as "yyyyMM", rolling the year at the edges: "202312" with
     * next gives "202401", and "202401" going back gives "202312". Months below 10 get a leading
     * zero so the result stays six characters long.
     */
    private String adjacentMonth(boolean next) {
        int month = Integer.parseInt(yearMonth.substring(4, 6));
        int year = Integer.parseInt(yearMonth.substring(0, 4));
        if (next) {
            month++;
        } else {
            month--;
        }
        if (month > 12) {
            year++;
            month = 1;
        } else if (month < 1) {
            year--;
            month = 12;
        }
        String strMonth = month > 9 ? Integer.toString(month) : "0" + month;
        return year + strMonth;
    }

    /**
     * Heading is the localized month name, a dash, then the year; "202403" shows the March string
     * followed by "-2024".
     */
    public void showDate() {
        String year = yearMonth.substring(0, 4);
        String month = monthName(yearMonth.substring(4, 6));
        dateText.setText(month + "-" + year);
    }

    /**
     * Maps a two-digit month to its localized name; anything else, such as "3" without the leading
     * zero, returns an empty string.
     */
    public String monthName(String month) {
        switch (month) {
            case "01":
                return getString(R.string.Enero);
            case "02":
                return getString(R.string.Febrero);
            case "03":
                return getString(R.string.Marzo);
            case "04":
                return getString(R.string.Abril);
            case "05":
                return getString(R.string.Mayo);
            case "06":
                return getString(R.string.Junio);
            case "07":
                return getString(R.string.Julio);
            case "08":
                return getString(R.string.Agosto);
            case "09":
                return getString(R.string.Septiembre);
            case "10":
                return getString(R.string.Octubre);
            case "11":
                return getString(R.string.Noviembre);
            case "12":
                return getString(R.string.Diciembre);
            default:
                return "";
        }
    }

    /**
     * Builds one TextTriple per array element, reading the JSON keys from string resources. If an
     * element lacks a field, the exception is swallowed and only the items read before it are
     * shown.
     */
    public void populateList(JSONArray accesos) {
        List<TextTriple> data = new ArrayList<>();
        try
        {
            for (int cnt = 0; cnt < accesos.length(); cnt++) {
                JSONObject jo = accesos.getJSONObject(cnt);
                TextTriple item = new TextTriple();
                item.date = jo.getString(getString(R.string.Fecha_accesos));
                item.time = jo.getString(getString(R.string.hora_accesos));
                item.message = jo.getString(getString(R.string.mensaje_accesos));
                data.add(item);
            }
        } catch(Exception ignored) {}
        // A new adapter replaces the old one on every load.
        adapter = new AccessAdapter(this, data);
        listView.setAdapter(adapter);
    }

    /**
     * Requests the month after the one shown. yearMonth changes only when the response arrives, so
     * two quick taps both ask for the same month.
     */
    public void derecha(View v) {
        // No month loaded yet
        if (!loaded) {
            return;
        }
        String fecha=adjacentMonth(true);
        String url = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Accesos/GetAccesosXPersona?idInstalacion=" + AppSession.ApiConfig.getInstallationId() + "&idPersona=" + AppSession.Sesion.getIdPersona()
                + "&secretKey=" + secretKey + "&fecha=" + fecha;
        LoadAccessesTask load = new LoadAccessesTask();
        load.execute(url);
    }

    /**
     * Requests the month before the one shown, otherwise matching derecha.
     */
    public void izquierda(View v) {
        // No month loaded yet
        if (!loaded) {
            return;
        }
        String fecha=adjacentMonth(false);
        String url = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Accesos/GetAccesosXPersona?idInstalacion=" + AppSession.ApiConfig.getInstallationId() + "&idPersona=" + AppSession.Sesion.getIdPersona()
                + "&secretKey=" + secretKey + "&fecha=" + fecha;
        LoadAccessesTask load = new LoadAccessesTask();
        load.execute(url);
    }
        
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_accesos);
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());
        listView = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        dateText = (TextView) findViewById(R.id.dia);
        noAccessesText = (TextView) findViewById(R.id.noaccesos);

        //Colors
        (findViewById(R.id.activity_accesos)).setBackground(AppUtils.getBackground(9, getResources(), getApplicationContext()));
        (findViewById(R.id.fondo)).setBackground(AppUtils.getBackground(10, getResources(), getApplicationContext()));
        ((TextView)findViewById(R.id.imageView11)).setTextColor(AppSession.ApiConfig.getTextColor());
        (findViewById(R.id.imageView11)).setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        ((TextView)findViewById(R.id.dia1)).setTextColor(AppSession.ApiConfig.getTextColor());
        (findViewById(R.id.dia1)).setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        ((TextView) findViewById(R.id.imageView21)).setTextColor(AppSession.ApiConfig.getTextColor());
        (findViewById(R.id.imageView21)).setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        dateText.setTextColor(AppSession.ApiConfig.getTextColor());
        dateText.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        noAccessesText.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        ((ImageView) findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(AppUtils.getBackground(113, getResources(), getApplicationContext()));
        ((ImageView) findViewById(R.id.imageView2)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(AppUtils.getBackground(114, getResources(), getApplicationContext()));

        // Computed once per activity and reused by every month-navigation request.
        secretKey = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this).generate(AppSession.ApiConfig.getInstallationId());
        // No fecha parameter here; the month shown is whatever the server returns in Fecha, which
        // yearMonth then follows.
        String url = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Accesos/GetAccesosXPersona?idInstalacion=" + AppSession.ApiConfig.getInstallationId() + "&idPersona=" + AppSession.Sesion.getIdPersona()
        + "&secretKey=" + secretKey;
        LoadAccessesTask load = new LoadAccessesTask();
        load.execute(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession.onActivityResumed(this);
    }
    
    /**
     * Runs one GET off the main thread and applies the result to the views on the main thread.
     */
    class LoadAccessesTask extends AsyncTask<String, String, String> {
        public LoadAccessesTask() {
            // The spinner appears when the task is constructed, before execute, on the thread that
            // creates it.
            progressBar.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected String doInBackground(String... args) {
            return HttpUtils.get(args[0]);
        }

        @Override
        protected void onPostExecute(String str) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null result from HttpUtils.get is reported as no connection to the center.
            if (str != null) {
                // A literal "null" body is reported as a server problem, separately from a null
                // result.
                if (str.equalsIgnoreCase("null")) {
                    Toast.makeText(AccesosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jo = new JSONObject(str);
                        yearMonth = jo.getString("Fecha");
                        showDate();
                        // isNull is true both for a missing key and for an explicit JSON null, and
                        // either case shows the empty-month text.
                        if (jo.isNull("Accesos")) {
                            noAccessesText.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            noAccessesText.setVisibility(View.GONE);
                            JSONArray accesos = jo.getJSONArray("Accesos");
                            populateList(accesos);
                        }
                        // Reached only after the whole response parsed, so a first failed load
                        // keeps the arrows inactive.
                        loaded=true;
                    } catch (Exception e) {
                        Toast.makeText(AccesosActivity.this, R.string.contacte_centro_accesos, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(AccesosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }
}
