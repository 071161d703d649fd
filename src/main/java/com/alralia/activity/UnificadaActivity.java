/*
 * Startup screen that checks Google Play for an app update when online. After a one-second delay
 * it runs navigateRunnable, which resolves logout and remember-login state in the "AppPrefs"
 * preferences, applies fixed center and chain ids from string resources, and swaps either a
 * CenterCodeFragment or a DownloadConfigFragment into the container. Every shown update outcome
 * eventually posts navigateRunnable: declining, a failed query, no update, each install-state
 * change, and returning from the store through onResume. Static reloadPersona and rememberLogin
 * hold the intent's reload data and the remember flag for other code. Back is blocked during asset
 * download and otherwise asks before closing the task.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.psapp_ReebokClub.R;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.centercode.CenterCodeFragment;
import app.centercode.DownloadConfigFragment;
import app.menu.ToolbarActivity;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import app.core.AppSession;
import app.core.AppUtils;
import app.net.NetworkUtils;

public class UnificadaActivity extends ToolbarActivity {

    ProgressBar progressBar;
    FrameLayout container;
    /**
     * Read from the "logout" extra; when true, navigateRunnable clears the session and the stored
     * login flags.
     */
    public boolean logout = false;
    /**
     * Static, so it is shared across instances; reset to null on each onCreate and set only when
     * not logging out and the "personaRecarga" extra exists.
     */
    public static LoginResponse reloadPersona;
    public static boolean rememberLogin;
    Handler handler;
    InstallStateUpdatedListener installStateListener = null;
    /**
     * Built in onCreate and always posted through handler with a 1000 ms delay, so it runs on the
     * main thread.
     */
    Runnable navigateRunnable;
    FragmentManager fragmentManager;
    private com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    // Set when "Actualizar" opens the store, so that coming back without updating goes on
    boolean storeOpened = false;

    private void checkForAppUpdate() {

        appUpdateManager = AppUpdateManagerFactory.create(this);

        installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {

                // INSTALLED unregisters the listener and navigates; any other status also posts
                // navigation, so each state change schedules another run of navigateRunnable.
                if (installState.installStatus() == InstallStatus.INSTALLED) {
                    if (appUpdateManager != null) {
                        appUpdateManager.unregisterListener(installStateListener);
                    }
                    handler.postDelayed(navigateRunnable, 1000);
                } else {
                    handler.postDelayed(navigateRunnable, 1000);
                    Log.i("UpdatesCore", "InstallStateUpdatedListener: state: " + installState.installStatus());
                }
            }
        };

        appUpdateManager.registerListener(installStateListener);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {

                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(UnificadaActivity.this);
                    builder.setTitle("Nueva versión disponible");
                    builder.setMessage("Puedes descargar ahora la nueva version de la App");

                    builder.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                storeOpened = true;
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));


                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.postDelayed(navigateRunnable, 1000);
                            dialog.dismiss();
                        }
                    });

                    // Not cancelable, so the user must pick a button; both lead to navigation,
                    // "Actualizar" through onResume.
                    builder.setCancelable(false);
                    builder.setIcon(AppUtils.getBackground(0, getResources(), getApplicationContext()));
                    builder.show();

                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    handler.postDelayed(navigateRunnable, 1000);
                }
                else {
                    handler.postDelayed(navigateRunnable, 1000);
                    Log.e("UpdatesCore", "checkForAppUpdateAvailability: something else");
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                handler.postDelayed(navigateRunnable, 1000);
            }
        });

    }
    /**
     * A commit after the state is saved throws IllegalStateException; the catch recreates the
     * activity, which reruns onCreate and the whole startup flow.
     */
    public void replaceFragment(Fragment fragment,String tag) {
        try{
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment, tag);
            transaction.commit();
        }
        catch(Exception exc){
            this.recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before posting so a later resume does not navigate again.
        if (storeOpened) {
            storeOpened = false;
            handler.postDelayed(navigateRunnable, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in checkForAppUpdate; the manager stays null when the update
        // check was skipped.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11 is examined, and a non-OK result is just logged.
        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                Log.e("UpdatesCore", "onActivityResult: app download failed");
            }

        }
    }

    @Override
    public void onBackPressed() {

        Fragment current = this.getSupportFragmentManager().findFragmentById(R.id.container);
        // While a fragment tagged "descargarassets" is shown, back presses are ignored.
        if (current != null && "descargarassets".equals(current.getTag())){
            //nada, no dejamos navegar mientras descarga los assets
        }
        else{
            // Alerta de salir
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            builder.setTitle(R.string.SeguroQuieresSalir);
            builder.setCancelable(false)
                    .setPositiveButton(R.string.Si,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    // finishAndRemoveTask also drops the task from recents but
                                    // needs Lollipop; older versions close the affinity instead.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        finishAffinity();
                                    } else {
                                        finishAndRemoveTask();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.No,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        container = (FrameLayout) findViewById(R.id.container);

        fragmentManager = this.getSupportFragmentManager();
        this.logout = this.getIntent().getBooleanExtra("logout", false);
        this.reloadPersona = null;

        if (!this.logout) {
            if (this.getIntent().getStringExtra("personaRecarga") != null) {
                this.reloadPersona = new LoginResponse(this.getIntent().getStringExtra("personaRecarga"));
            }
        }

        // Created on the main thread, so delayed posts run there and can touch views and
        // fragments.
        handler = new Handler();
        navigateRunnable = new Runnable() { //un segundo para coger logo
            @Override
            public void run() {
                //en la siguiente linea: recuerda login auto del usuario o no

                //Recuperar las preferencias
                SharedPreferences settings = UnificadaActivity.this.getSharedPreferences("AppPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Logout clears the session, marks the chain's "PRIMERAVEZCADENA" flag in chain
                // mode, and turns off "consentimientoUsarHuella" and "recordarAuto". Otherwise
                // rememberLogin comes from "recordarAuto", defaulting to false.
                if (UnificadaActivity.this.logout) {
                    rememberLogin=false;
                    AppUtils.clearSession(UnificadaActivity.this);
                    if (AppSession.chainMode){
                        editor.putBoolean("PRIMERAVEZCADENA"+AppSession.ApiConfig.getChainId(),true);
                    }
                    editor.putBoolean("consentimientoUsarHuella", false);
                    editor.putBoolean("recordarAuto", false);
                    editor.apply();
                }
                else{
                    rememberLogin = settings.getBoolean("recordarAuto", false);
                }

                // Without a connection only a toast is shown; no fragment is added and the screen
                // stays on the progress bar.
                if (NetworkUtils.isConnected(UnificadaActivity.this.getApplicationContext())) { //sí hay conexión a internet
                    progressBar.setVisibility(View.INVISIBLE);
                    container.setVisibility(View.VISIBLE);

                    // A non-empty resource other than "0" is parsed as the center id, unless the
                    // first-time flag for the chain named by EsAppIndependienteCadena is already
                    // stored. Example: "12" calls setCentroId(12); a non-numeric value makes
                    // parseInt throw NumberFormatException.
                    if (!UnificadaActivity.this.getString(R.string.EsAppIndependiente).isEmpty() && !UnificadaActivity.this.getString(R.string.EsAppIndependiente).equals("0")) {

                        if (!settings.getBoolean("PRIMERAVEZCADENA"+UnificadaActivity.this.getString(R.string.EsAppIndependienteCadena),false)){
                            AppSession.setCentroId(Integer.parseInt(UnificadaActivity.this.getString(R.string.EsAppIndependiente)));
                        }
                    }
                    // With a chain resource set, the chain id is applied. If idInstalacion is
                    // still below 0, the center id also comes from EsAppIndependiente and the
                    // chain's first-time flag is saved.
                    if (!UnificadaActivity.this.getString(R.string.EsAppIndependienteCadena).isEmpty() && !UnificadaActivity.this.getString(R.string.EsAppIndependienteCadena).equals("0")) {
                        AppSession.setChainId(Integer.parseInt(UnificadaActivity.this.getString(R.string.EsAppIndependienteCadena)));
                        // Guardamos datos en memoria
                        if (AppSession.idInstalacion < 0) { // app independiente de centro solo
                            AppSession.setCentroId(Integer.parseInt(UnificadaActivity.this.getString(R.string.EsAppIndependiente)));
                            editor.putBoolean("PRIMERAVEZCADENA"+AppSession.ApiConfig.getChainId(),true);
                            editor.apply();
                        }
                    }

                    Fragment fragment;
                    String tag;
                    // Only when both idInstalacion and chainCode are 0 or less does the user pick
                    // a center with a fresh AppConfig; otherwise the stored ids go straight to
                    // configuration download.
                    if ((AppSession.idInstalacion <= 0) && (AppSession.chainCode <= 0)){
                        AppSession.setConfig(new AppConfig());
                        fragment=new CenterCodeFragment();
                        tag="selectorcodigocentro";
                    }
                    else
                    {
                        fragment=new DownloadConfigFragment();
                        tag="descargarconfiguracion";
                    }
                    replaceFragment(fragment, tag);
                } else { //no hay conexión a internet
                    Toast.makeText(UnificadaActivity.this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
                }
            }
        };


        // The update check runs only when connected; offline, or if the check throws before
        // registering callbacks, navigation is simply posted after 1000 ms.
        try {
            if (NetworkUtils.isConnected(this)){
                checkForAppUpdate();
            }
            else{
                handler.postDelayed(navigateRunnable, 1000);
            }
        }
        catch (Exception exc){
            handler.postDelayed(navigateRunnable, 1000);
        }



    }
}
