/*
 * Drives the first screen of the generic app: it asks the server for the list of installations and
 * walks the user through choosing a centre in numbered steps. onCreate builds the
 * GetInstalacionesApp request from AppSession.ApiConfig, resource strings and first-time flags kept
 * in the "AppPrefs" preferences, then hands it to a CentrosLoadTask. The field currentStep records
 * which panel is showing. The showStep, animateToStep1 and irPaso2 methods set it together with
 * panel visibility, and both the back key and the action-bar home button read it to decide where
 * to go. AppSession.idInstalacion equal to -1 means no centre is chosen, and that sends the user to
 * step 1 instead of into the centre's screens.
 */
package com.alralia.activity.InicialActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.psapp_ReebokClub.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyGenerator;

import app.net.NetworkUtils;
import app.menu.MainMenuActivity;
import app.booking.AppConfig;
import app.core.AppSession;
import app.core.AppUtils;

import java.util.ArrayList;

// Pantalla inicial de la app genérica: carga las instalaciones disponibles y guía por pasos la elección del centro
public class ProvisportGenericaActivity extends MainMenuActivity {

    /**
     * Installed versionName, or "1" when the package lookup throws; sent as the versionApp query
     * parameter.
     */
    String appVersion;
    /**
     * Step shown: 0 is the button panel, 1 the first selection panel, 2 the second. Back
     * navigation switches on this value, including a case for 3.
     */
    int currentStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        provinciaSpinner = (Spinner) findViewById(R.id.provinciaSp);
        final Button darmeAltaBT = (Button) findViewById(R.id.darmeAltaBT);

        // Holds the one-time flags PRIMERAVEZPREGUNTAS<centroId> and PRIMERAVEZCADENA<chainId>,
        // plus the CENTROELEGIDOB key.
        SharedPreferences preferencias = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e ) {
            appVersion = "1";
        }


        // Offline, no request is built and only a toast is shown.
        if (NetworkUtils.isConnected(this)){
            SecretKeyGenerator keyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.General, this);
            // The config is created lazily, with the API host from resources, because the URL
            // below dereferences AppSession.ApiConfig.
            if (AppSession.ApiConfig == null) {
                AppConfig config = new AppConfig();
                config.setApiUrl( getString(R.string.url_api)  );
                AppSession.setConfig(config);
            }
            CentrosLoadTask centrosLoad = new CentrosLoadTask();

            // A positive EsAppIndependienteCadena marks an app bound to one chain. Until the
            // PRIMERAVEZPREGUNTAS flag for the current centre is set, the list is filtered by that
            // chain code; otherwise the app version is sent. For example, resource "5" with the
            // flag unset appends "&codigoCadena=5". A non-numeric resource makes parseInt throw
            // NumberFormatException.
            String url = "https://" +  AppSession.ApiConfig.getApiUrl() +  getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + keyGenerator.generate();
            if( Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !preferencias.getBoolean("PRIMERAVEZPREGUNTAS" + AppSession.idInstalacion, false)){
                url = url + "&codigoCadena=" + Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
            }else{
                url = url + "&versionApp=" + appVersion;
            }
            // Any non-empty demo resource adds the demo parameter.
            if (!getString(R.string.demo).isEmpty())
                url = url + "&demo=1";
            centrosLoad.execute(url);

            // The flag is written with commit before jumping to step 2, so the automatic chain
            // load and step change happen once per chain id, not on every launch.
            if( Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !preferencias.getBoolean("PRIMERAVEZCADENA" + AppSession.ApiConfig.getChainId(), false)){
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("PRIMERAVEZCADENA" + AppSession.ApiConfig.getChainId(), true);
                editor.commit();

                cambiarCentroCadena(findViewById(R.id.main_view_menu));
            }
        }
        else
            Toast.makeText(context, R.string.NoHayInternet, Toast.LENGTH_LONG).show();

        // An incoming "action" extra equal to "cargarCentros", in any letter case, reloads the
        // installations and opens step 1 without animation.
        if (getIntent().getStringExtra("action") != null && getIntent().getStringExtra("action").equalsIgnoreCase("cargarCentros")) {
            CentrosLoadTask centrosLoad = new CentrosLoadTask();

            SecretKeyGenerator keyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.General, this);
            String url = "https://" +  AppSession.ApiConfig.getApiUrl() +  getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + keyGenerator.generate();
            if( Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !preferencias.getBoolean("PRIMERAVEZPREGUNTAS" + AppSession.idInstalacion, false)){
                url = url + "&codigoCadena=" + Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
            }else{
                url = url + "&versionApp=" + appVersion;
            }
            if (!getString(R.string.demo).isEmpty())
                url = url + "&demo=demo";

            centrosLoad.execute(url);

            showStep1();
        }
        // With no CENTROELEGIDOB entry and no centre in the session (-1), the user starts directly
        // at step 1.
        if (!preferencias.contains("CENTROELEGIDOB")) {
            if (AppSession.idInstalacion != -1) {
                AppConfig config = AppSession.ApiConfig;
            } else {
                showStep1();
            }
        }
    }

    @SuppressWarnings("static-access")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Mirrors onBackPressed so the home arrow and the back key move between steps in
                // the same way.
                switch (currentStep) {
                    case 0:
                        super.onBackPressed();
                        break;
                    case 1:
                        AppSession.setCentroId(-1);
                        Intent inicio = new Intent(this, UnificadaActivity.class);
                        startActivity(inicio);
                        finish();
                        break;
                    case 2:
                        // Chain ids -1 and 9999 are treated as having no chain, so back from step
                        // 2 returns to step 1. Any other chain id returns to the button panel,
                        // because step 2 was reached straight from it.
                        if (AppSession.ApiConfig.getChainId() != -1 && AppSession.ApiConfig.getChainId() != 9999)
                            showStep0();
                        else
                            showStep1();
                        break;
                    case 3:
                        showStep0();
                        break;
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @SuppressWarnings("static-access")
    @Override
    public void onBackPressed() {
        // Only step 0 falls through to the default back behaviour, which can close the activity.
        // Other steps consume the key and change panels. Step 1 clears the centre and replaces
        // this activity with UnificadaActivity.
        switch (currentStep) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                AppSession.setCentroId(-1);
                Intent inicio = new Intent(this, UnificadaActivity.class);
                startActivity(inicio);
                finish();
                break;
            case 2:
                if (AppSession.ApiConfig.getChainId() != -1 && AppSession.ApiConfig.getChainId() != 9999)
                    showStep0();
                else
                    showStep1();
                break;
            case 3:
                showStep0();
                break;
        }
        return;
    }

    /**
     * Switches to step 1 at once, with no animation; the button panel is GONE rather than
     * INVISIBLE, so it takes no layout space.
     */
    public void showStep1() {
        currentStep = 1;
        botonesLayout.setVisibility(View.GONE);
        paso1Layout.setVisibility(View.VISIBLE);
        paso2Layout.setVisibility(View.INVISIBLE);
    }

    public void showStep0() {
        currentStep = 0;
        botonesLayout.setVisibility(View.VISIBLE);
        paso1Layout.setVisibility(View.INVISIBLE);
        paso2Layout.setVisibility(View.INVISIBLE);
        preguntasLayout.setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
    /**
     * Animated entry to step 1: the slide-in starts after a 300 ms offset, while visibility
     * changes immediately. The progress bar is shown only if the centre list has not arrived yet.
     */
    public void animateToStep1() {
        currentStep = 1;

        ocultando = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // configura la animación
        Animation animacion = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
        animacion.setStartOffset(300);
        paso1Layout.startAnimation(animacion);

        paso1Layout.setVisibility(View.VISIBLE);
        botonesLayout.setVisibility(View.INVISIBLE);
        if (!centrosCargados)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation before leaving the current centre. Accepting resets centroId to -1,
     * clears the stored session, empties AppSession.centers and drops the user, then restarts at
     * UnificadaActivity and finishes this screen. Cancelling only dismisses the dialog.
     */
    public void cambiarCentro(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setMessage("¿Está seguro de querer salir del centro " + AppSession.ApiConfig.getCenterName() + " en la app?")
                .setTitle("IMPORTANTE")
                .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        AppSession.setCentroId(-1);
                        AppUtils.clearSession(getApplicationContext());
                        AppSession.centers = new ArrayList<>();
                        AppSession.Sesion = null;
                        Intent inicio = new Intent(view.getContext(), UnificadaActivity.class);

                        startActivity(inicio);
                        finish();
                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Reloads installations for one chain and shows step 2 without waiting for the result. The
     * chain code is the resource value when positive, otherwise the configured chain id; for
     * example, resource "0" with chainId 12 gives "&codigoCadena=12".
     */
    public void cambiarCentroCadena(View view) {
        CentrosLoadTask centrosLoadTask = new CentrosLoadTask();
        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.General, this);
        int codigoCadena =  Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0? Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) : AppSession.ApiConfig.getChainId();
        centrosLoadTask.execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + secretKeyGenerator.generate() + "&codigoCadena=" + codigoCadena);
        irPaso2(view);
    }

    /**
     * Step 1 is set to GONE so step 2 takes its place in the layout.
     */
    public void irPaso2(View view){
        currentStep = 2;
        paso1Layout.setVisibility(View.GONE);
        paso2Layout.setVisibility(View.VISIBLE);
    }


    @Override
    public void clasesColectivas(View view) {
        // With no centre chosen (-1), the user is sent to centre selection instead of the class
        // list.
        if (AppSession.idInstalacion != -1) {
            Intent inicio = new Intent(this, ActividadesColectivasActivityGeneral.class);
            startActivity(inicio);
        } else {
            animateToStep1();
        }

    }

    @Override
    public void entrar(View view) {
        // Goes to login only when the installation data is already in the session; otherwise it
        // loads that data first.
        if (AppSession.idInstalacion != -1) {
            if (AppSession.datosInstalacion != null){
                irAlLogin(null);
            }
            else
            {
                cargarDatosInstalacion();
            }
        } else {
            animateToStep1();
        }
    }




}
