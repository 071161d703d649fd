/*
 * Shows a grid of places for one collective class so the user can pick a free one, and returns the
 * choice to the caller. onCreate builds the request URL from the intent extras, the session or
 * overriding installation id, a centre-specific secret key and the app version name. It then
 * starts PlazasLoadTask, which fetches the JSON on a worker thread. Back on the main thread it
 * fills a filas×columnas list with blank Place cells and overwrites them with the server's places
 * by row-major index. Tapping an unblocked place finishes with result code 2; tapping a blocked
 * one shows a snackbar.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.PlacesAdapter;
import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;
import app.data.model.Place;
import app.net.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasPlazasActivity extends ToolbarActivity {

    Context context;
    RecyclerView recyclerView;
    PlacesAdapter adapter;
    List<Place> plazas;
    int idInstalacion;
    ProgressBar progressBar;

    /**
     * The span runs from 0 to the full length, so the whole message is drawn white. The snackbar
     * is anchored to the view with id snackbar.
     */
    public void showSnackbar(String mensaje) {
        SpannableStringBuilder snackbarText =new SpannableStringBuilder(mensaje);
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white));
        snackbarText.setSpan(whiteSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar.make(findViewById(R.id.snackbar),snackbarText, Snackbar.LENGTH_LONG).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_colectivas_plazas);
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());
        context = this;
        progressBar= findViewById(R.id.pb1);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        findViewById(R.id.rel_plaz).setBackground(AppUtils.getBackground(7,getResources(),getApplicationContext()));
        findViewById(R.id.HsV).setBackground(AppUtils.getBackground(8,getResources(),getApplicationContext()));
        // Only generate() depends on the installation id, and it runs at the URL step, after
        // idInstalacion has been resolved below.
        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);

        // obtenemos lista de plazas
        int idZona = getIntent().getExtras().getInt("idZona");
        int idClaseColectiva = getIntent().getExtras().getInt("idClaseColectiva");
        idInstalacion = AppSession.idInstalacion;
        try {
            // Bundle.getInt returns the default for a missing key instead of throwing, so the
            // session installation set just above stays when the caller does not send
            // "idInstalacion".
            idInstalacion = getIntent().getExtras().getInt("idInstalacion", idInstalacion);
        } catch (Exception ex) {}
        String url = null;
        try {
            // url is assigned only if the package lookup for the version name succeeds; otherwise
            // it stays null.
            url = "https://"+AppSession.ApiConfig.getApiUrl()+getString(R.string.ruta_generica)+"ActividadesColectivas/GetPlazasClaseColectiva?idZona=" + idZona + "&idClaseColectiva=" + idClaseColectiva + "&idInstalacion=" + idInstalacion + "&secretKey=" + secretKeyGenerator.generate(idInstalacion)+"&version="+getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The task is constructed here on the main thread, so its constructor can show the
        // progress bar before the request starts.
        new PlazasLoadTask().execute(url);
    }

    class PlazasLoadTask extends AsyncTask<String, String, String> {

        public PlazasLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            return HttpUtils.get(strings[0]);
        }

        @Override
        protected void onPostExecute(String response) {

            progressBar.setVisibility(View.INVISIBLE);
            // Three outcomes: a null response gives the no-connection toast, the literal text
            // "null" in any case gives the server-problem toast, and anything else is parsed.
            if (response != null) {
                if (!response.equalsIgnoreCase("null")) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // The response must be an object with integer filas and columnas and an
                        // array listaPlazas; a missing key throws and falls to the catch below.
                        int filas = jsonObject.getInt("filas");
                        int columnas = jsonObject.getInt("columnas");
                        JSONArray jsarrPlazas = jsonObject.getJSONArray("listaPlazas");

                        // listaDePlazas
                        plazas = new ArrayList<>();

                        // The list is pre-filled so that every grid index exists before any server
                        // place replaces it. Cells the server does not send stay default Place
                        // objects.
                        for (int f = 0; f < filas; f++) {
                            for (int c = 0; c < columnas; c++) {
                                Place plaza = new Place();
                                plazas.add(plaza);
                            }
                        }

                        for (int i = 0; i < jsarrPlazas.length(); i++) {
                            JSONObject jsonPlaza = jsarrPlazas.getJSONObject(i);
                            Place plaza = new Place(jsonPlaza);
                            int fila = plaza.getFila();
                            int columna = plaza.getColumna();
                            // Row-major index: with columnas 4, a place at fila 2, columna 1 lands
                            // at 2*4+1 = 9. An index outside 0..filas*columnas-1 makes remove
                            // throw, which ends in the error toast.
                            int indice = (fila * columnas) + columna;
                            // Removing and then inserting at the same index replaces the cell and
                            // keeps the size at filas*columnas. If two places share a position,
                            // the later one wins.
                            plazas.remove(indice);
                            plazas.add(indice, plaza);
                        }

                        // The span count equals columnas, so each run of columnas items in the
                        // flat list becomes one visual row.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columnas);
                        adapter = new PlacesAdapter(context, plazas, columnas, filas, idInstalacion);
                        adapter.setPlaceListener(new PlacesAdapter.PlaceListener() {
                            @Override
                            public void onPlaceClick(Place plaza) {
                                if (plaza.isBlocked()) {
                                    showSnackbar(getString(R.string.PlazaYaReservada));
                                } else {
                                    Intent i = new Intent();
                                    i.putExtra("idPlaza", plaza.getId());
                                    i.putExtra("nombrePlaza", plaza.getName());
                                    // Result code 2 carries idPlaza and nombrePlaza back to the
                                    // calling activity, which reads them in its own result
                                    // handling.
                                    setResult(2, i);
                                    finish();
                                }
                            }
                        });

                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.setAdapter(adapter);

                    } catch (Exception ex) {
                        Toast.makeText(ActividadesColectivasPlazasActivity.this, R.string.ProblemaAlRecuperarPlazasClases, Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(ActividadesColectivasPlazasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ActividadesColectivasPlazasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }
}
