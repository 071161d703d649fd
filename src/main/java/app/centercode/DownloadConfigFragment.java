/*
 * Runs the start-up config check for one installation and routes the user based on the server's
 * answer. When its view is created, the fragment starts ConfigFetchTask, which builds the config
 * URL from string resources and AppSession values and does the HTTP GET off the UI thread.
 * onPostExecute parses the reply's numeric "Code" and then updates AppSession, shows a dialog,
 * swaps fragments or starts another activity. Codes 201 and 308 store a new API URL and run the
 * task once more. When that second reply arrives, fetchAssetsAndShowSplashScreen downloads an
 * image on a worker thread and then opens DownloadFragment with the config.
 */
package app.centercode;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.psapp_ReebokClub.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyGenerator;

import app.booking.AppConfig;
import app.core.AppSession;
import app.core.AppUtils;
import app.net.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadConfigFragment extends Fragment {
    /**
     * Shared by every ConfigFetchTask started from this fragment instance, so only one refetch
     * happens. Example: the first reply is 201, so the flag goes from true to false and a second
     * task runs against the new host; if that reply is also 201 or 308, the else branch shows the
     * assets screen instead of fetching again.
     */
    boolean retryAllowed = true;



    /**
     * Relaunches the app in a fresh process. It takes the launcher component of this package and
     * starts it in a new task, then ends the current process. Any exception on the way is logged
     * and the app keeps running.
     */
    public static void restartApp(Context ctx) {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(ctx.getPackageName());
            ComponentName componentName = intent.getComponent();

            // makeRestartActivityTask builds an intent that clears the existing task, so the
            // launcher activity becomes its new root.
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            ctx.startActivity(mainIntent);
            // Ending the process with status 0 throws away all in-memory static state, including
            // AppSession, so the relaunched app starts from what was saved to storage.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.e(ContentValues.TAG, "Was not able to restart application");
        }
    }


    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_descarga_config, container, false);

        // Set full-white progress bar
        ProgressBar pb = view.findViewById(R.id.pb_config);
        // SRC_IN keeps the drawable's shape and paints it opaque white.
        pb.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Initialize AppSession and AppUtils
        AppSession.setContext(getActivity().getApplicationContext());
        // AppSession gets the application context, not the activity, so it does not hold on to
        // this screen.
        AppUtils.prepare(getContext());
        ConfigFetchTask download = new ConfigFetchTask();

        // Fetch config and show progress bar
        view.findViewById(R.id.pb_config).setVisibility(View.VISIBLE);
        // doInBackground runs on a worker thread and its return value is passed to onPostExecute
        // on the UI thread; the varargs input is never read.
        download.execute();

        return view;
    }

    /**
     * Set in onPostExecute from the "PassRecordado" preference, defaulting to "" when nothing is
     * stored, and read by the 200 and 199 branches when checking a remembered login.
     */
    String savedPassword;
    /**
     * Inner (non-static) class, so it calls the enclosing fragment's getString, getContext and
     * getActivity. Its result is the raw response body, or null when no installation id can be
     * found.
     */
    class ConfigFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String host = "https://" + getString(R.string.url_api);

            if (!getString(R.string.demo).isEmpty())
                host = "https://pruebasapi.example";
            else {
                // On the refetch after 201 or 308 this value is the API URL that the previous
                // reply just stored, so the second request goes to the new host.
                if (AppSession.ApiConfig.getApiUrl() != null) {
                    if (!AppSession.ApiConfig.getApiUrl().isEmpty()) {
                        host = "https://" + AppSession.ApiConfig.getApiUrl();
                    }
                }
            }


            // The secret key is generated in center-specific mode on each request, so the refetch
            // gets a new key from the generator.
            String url = host + getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey=" + new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, getContext()).generate();
            // The installation id comes from the session when positive. The stored config version
            // is sent only when the stored config has its own positive installation id and no
            // login is needed; otherwise version 0 is sent.
            if(AppSession.idInstalacion > 0){
                if(AppSession.ApiConfig.getInstallationId()>0 && !AppSession.needsLogin){
                    url += "&versionConfiguracion=" + AppSession.ApiConfig.getConfigVersion() + "&idInstalacion=" + AppSession.idInstalacion;
                }
                else{
                    url += "&versionConfiguracion=0&idInstalacion=" + AppSession.idInstalacion;
                }
            }
            else if(Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0){
                url += "&versionConfiguracion=0&idInstalacion=" + getString(R.string.EsAppIndependiente);
            }
            else
                // No algo va mal
                return null;


            // The body returned here, or null from the branch above, is the json argument of
            // onPostExecute.
            return HttpUtils.get(url);
        }

        @Override
        protected void onPostExecute(String json) {
            try {
                // -- UnexpectedError ----------------------------------------------------------------------
                if(json == null || json.isEmpty() || json.equals("KO")){
                    // Standalone builds (center or chain resource above 0) cannot return to center
                    // selection, so they show a dialog that cannot be dismissed and whose only
                    // button closes the activity.
                    if(Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0 || Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0){
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Ha ocurrido un error");
                        alert.setMessage("No se ha podido conectar con el servidor.\n Por favor, contacta con tu centro.");
                        alert.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });

                        alert.setCancelable(false);
                        alert.show();
                        return;
                    }
                    else {
                        // Multi-center builds instead show a short toast and go back to the center
                        // code screen.
                        Toast.makeText(getContext(), "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                        ((UnificadaActivity) getActivity()).replaceFragment(new CenterCodeFragment(), "codigo");
                        return;
                    }
                }

                JSONObject jsonObject = new JSONObject(json);
                // Reading "Code" through toString before parseInt accepts either a JSON number or
                // a numeric string, so 201 and "201" both give 201.
                int code = Integer.parseInt(jsonObject.get("Code").toString());

                // -- Compruebo si es la secondarymain de una cadena o no ----------------------------------
                if(!getString(R.string.EsAppIndependienteCadena).equals("") && Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0){
                    AppConfig receivedConfig = new AppConfig();
                    receivedConfig.fromJson(jsonObject.getJSONObject("Configuracion"));

                    if(receivedConfig.getChainId() != Integer.parseInt(getString(R.string.EsAppIndependienteCadena))){
                        AppSession.setCentroId(-1);
                        AppSession.setConfig(new AppConfig());
                        Intent intent = new Intent(getContext(), UnificadaActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        return;
                    }
                }

                // The prefs are read only after the chain check, so a mismatch exits before they
                // are touched.
                SharedPreferences preferencia = requireActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

                savedPassword = preferencia.getString("PassRecordado", "");

                // ------------------------------------------------------------------------------------
                // -- 403: Forbidden
                // -- 200: Ok
                // -- 202: Handled like 403
                // -- 201: Update config
                // -- 308: Config of the center's own app
                // -- 100: Download mandatory version
                // -- 101: Download optional version
                // -- 102: Download optional version
                // -- 199: Ok, modified
                // ------------------------------------------------------------------------------------
                switch (code) {
                    // Update config with the new Api Url
                    case 201:
                        // The received config is stamped with the session's installation id, and
                        // only its API URL goes into the session config before the refetch.
                        AppConfig settings = new AppConfig();
                        settings.fromJson(jsonObject.getJSONObject("Configuracion"));
                        settings.setInstallationId(AppSession.idInstalacion);
                        AppSession.ApiConfig.setApiUrl(settings.getApiUrl());
                        // The first 201 refetches against the new URL; a second one sets the
                        // center name and moves on to the assets screen with this config.
                        if (retryAllowed) {
                            retryAllowed = false;
                            ConfigFetchTask download = new ConfigFetchTask();
                            download.execute();
                        } else {
                            AppSession.setCenterName(settings.getCenterName());
                            fetchAssetsAndShowSplashScreen(settings);
                        }
                    break;

                    // The center has its own app: it must be this one, otherwise the user is offered to download it
                    case 308:
                        // The package name of the center's own Android app is nested under
                        // Configuracion twice in the reply.
                        String ownApp = ((JSONObject) ((JSONObject) jsonObject.get("Configuracion")).get("Configuracion")).get("AppPropiaAndroid").toString();
                        // A different package means this app is not the center's own app. The
                        // dialog then offers that app's store page through a market URI, or a
                        // return to center selection, and cannot be dismissed.
                        if (!ownApp.equals(getContext().getPackageName())) {
                            AlertDialog.Builder alertOwnApp = new AlertDialog.Builder(getContext());
                            alertOwnApp.setTitle("Aplicación no disponible");
                            alertOwnApp.setMessage("Para seguir utilizando el servicio descarga la nueva App");
                            alertOwnApp.setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ownApp)));
                                    dialog.dismiss();
                                }
                            });
                            alertOwnApp.setNegativeButton("Volver a la selección de centro", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    CenterCodeFragment centerCodeFragment = new CenterCodeFragment();
                                    ((UnificadaActivity) getActivity()).replaceFragment(centerCodeFragment, "codigocentro");
                                }
                            });

                            alertOwnApp.setCancelable(false);
                            alertOwnApp.show();
                            return;
                        }

                        AppConfig ownAppConfig = new AppConfig();
                        ownAppConfig.fromJson(jsonObject.getJSONObject("Configuracion"));
                        ownAppConfig.setInstallationId(AppSession.idInstalacion);

                        // Same config version and no login needed: go straight to the app
                        if (ownAppConfig.getConfigVersion().equals(AppSession.ApiConfig.getConfigVersion()) && !AppSession.needsLogin && !UnificadaActivity.rememberLogin) {
                            startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
                            return;
                        }

                        // From here on, 308 follows the same store-URL, refetch-once, then-assets
                        // path as 201.
                        AppSession.ApiConfig.setApiUrl(ownAppConfig.getApiUrl());
                        if (retryAllowed) {
                            retryAllowed = false;
                            ConfigFetchTask download = new ConfigFetchTask();
                            download.execute();
                        } else {
                            AppSession.setCenterName(ownAppConfig.getCenterName());
                            fetchAssetsAndShowSplashScreen(ownAppConfig);
                        }
                    break;

                    // Config is up to date: go to the login or to the generic activity
                    case 200:
                        // A remembered login whose saved password passes
                        // AppSession.checkSavedPassword goes to full login. Otherwise the
                        // session's needsLogin flag picks full login or the generic activity.
                        if(UnificadaActivity.rememberLogin && AppSession.checkSavedPassword(getContext(), savedPassword)){
                            startActivity(new Intent(getActivity(), FullLoginActivity.class));
                        }
                        else{
                            if(AppSession.needsLogin) {
                                startActivity(new Intent(getActivity(), FullLoginActivity.class));
                            }
                            else
                                startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
                        }
                    break;
                    case 199:
                        // Unlike 201, this reply is applied right away as the session config, with
                        // no refetch and no assets screen.
                        AppConfig provisitionalConfig = new AppConfig();
                        provisitionalConfig.fromJson(jsonObject.getJSONObject("Configuracion"));
                        AppSession.setCenterName(provisitionalConfig.getCenterName());
                        AppSession.setConfig(provisitionalConfig);

                        AppSession.ApiConfig.setInstallationId(AppSession.idInstalacion);

                        // The theme is applied after the new config is stored, so it reflects the
                        // colors just received.
                        AppUtils.applyTheme(getContext());

                        Intent activity = null;

                        // Same target choice as for 200, built as an intent first and then started
                        // once.
                        if(UnificadaActivity.rememberLogin && AppSession.checkSavedPassword(getContext(), savedPassword)){
                            activity = new Intent(getActivity(), FullLoginActivity.class);
                        }
                        else{
                            if(AppSession.needsLogin)
                                activity = new Intent(getActivity(), FullLoginActivity.class);
                            else
                                activity = new Intent(getActivity(), ProvisportGenericaActivity.class);
                        }

                        startActivity(activity);
                        return;
                    // Mandatory update: the dialog cannot be dismissed. Update opens this
                    // package's store page, and Cancel closes the activity, so the app cannot be
                    // used without updating.
                    case 100:
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Nueva versión disponible");
                        alert.setMessage("Para continuar usando la aplicación, es NECESARIO actualizar");
                        alert.setPositiveButton("Actualizar",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });

                        alert.setCancelable(false);
                        alert.show();
                        return;
                    // 101 and 102 share the optional-update dialog and its Update button; only
                    // what Cancel does differs.
                    case 101:
                    case 102:
                        AlertDialog.Builder alertOptional = new AlertDialog.Builder(getContext());
                        alertOptional.setTitle("Nueva versión disponible");
                        alertOptional.setMessage("Puedes descargar ahora la nueva version de la App");
                        alertOptional.setPositiveButton("Actualizar",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        // For 101, Cancel stamps the session config with the installation id and
                        // opens the generic activity without applying any new config.
                        if (code == 101){
                            alertOptional.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppSession.ApiConfig.setInstallationId(AppSession.idInstalacion);
                                    Intent intent = new Intent(getActivity(), ProvisportGenericaActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                        // For 102, Cancel parses the received config and opens DownloadFragment
                        // with it. If anything in that throws, it warns that colors and images may
                        // be wrong and opens the generic activity instead.
                        if (code == 102){
                            alertOptional.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try{
                                        AppConfig receivedConfig = new AppConfig();
                                        // jsonObject is an effectively final local, so the
                                        // listener can read it when the button is pressed, after
                                        // onPostExecute has returned.
                                        receivedConfig.fromJson(jsonObject.getJSONObject("Configuracion"));
                                        AppSession.setCenterName(receivedConfig.getCenterName());

                                        Fragment fragment = new DownloadFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("conf", receivedConfig);
                                        fragment.setArguments(bundle);

                                        ((UnificadaActivity) getActivity()).replaceFragment(fragment, "descargarassets");
                                    }
                                    catch (Exception e){
                                        Toast.makeText(getContext(), "Puede que los colores e imágenes no se muestren correctamente", Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                        alertOptional.setCancelable(false);
                        alertOptional.show();
                        return;
                    // Any code not listed is treated as an invalid center code. The switch matches
                    // by value, so placing default here does not catch 202 or 403, and its break
                    // keeps it from falling into them.
                    default:
                        Toast.makeText(getContext(), R.string.codigo_centro_no_valido, Toast.LENGTH_SHORT).show();
                        ((UnificadaActivity) getActivity()).replaceFragment(new CenterCodeFragment(), "selectorcodigocentro");
                        break;
                    // --Forbidden (202 is handled the same way): if login is needed the settings are cleared
                    // and the app is restarted, otherwise an alert dialog says that it's not possible to access.
                    case 202:
                    case 403:
                        // When login is needed, the stored config is replaced with an empty one
                        // and the process is restarted, so the next start begins from a fresh
                        // config request.
                        if (AppSession.needsLogin) {
                            AppSession.ApiConfig = new AppConfig();
                            restartApp(getContext());
                            return;
                        } else {
                            AlertDialog.Builder alertForbidden = new AlertDialog.Builder(getContext());
                            alertForbidden.setTitle("IMPORTANTE");
                            alertForbidden.setMessage("El acceso a este centro no está disponible actualmente, contácta con tu centro");
                            alertForbidden.setPositiveButton("CERRAR APP", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });

                            // Standalone builds get a retry button. Multi-center builds get a
                            // button that returns to center selection.
                            if(Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0 || Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0){
                                alertForbidden.setNegativeButton("REINTENTAR", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retry empties the config and restores the chain id and
                                        // center id from the build resources, but only those above
                                        // 0, before restarting. The next launch then asks for the
                                        // build's own center again.
                                        AppSession.ApiConfig = new AppConfig();

                                        if(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0)
                                            AppSession.setChainId(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)));

                                        if(Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0)
                                            AppSession.setCentroId(Integer.parseInt(getString(R.string.EsAppIndependiente)));

                                        restartApp(getContext());
                                    }
                                });
                            }
                            else{
                                alertForbidden.setNegativeButton("CAMBIAR CENTRO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        CenterCodeFragment centerCodeFragment = new CenterCodeFragment();
                                        ((UnificadaActivity) getActivity()).replaceFragment(centerCodeFragment, "codigocentro");
                                    }
                                });
                            }

                            alertForbidden.setCancelable(false);
                            alertForbidden.show();
                            return;
                        }
                }

            } catch (JSONException e) {
                Toast.makeText(getContext(), "No se ha podido cargar la aplicación, por favor, contacte con su centro", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        /**
         * Downloads personalization image 9 for the config's installation id and saves it through
         * AppUtils under index 9, then shows DownloadFragment with the config. The image URL uses
         * the url_api resource host, not the API URL stored in the session.
         */
        void fetchAssetsAndShowSplashScreen(AppConfig appConfig) {
            // Get image and show splash screen
            try {
                // The download runs off the UI thread, and when it ends the fragment switch is
                // posted back to the UI thread, so the asset screen appears only after the image
                // has been saved (or has failed) and the screen keeps running meanwhile.
                Thread imageDownload = new Thread() {
                    @Override
                    public void run()  {
                        try {
                            String image = HttpUtils.get("https://" + getContext().getString(R.string.url_api) + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + appConfig.getInstallationId() + "&imagen=9&secretKey=" + new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, getContext()).generate());
                            AppUtils.saveImage(image, 9, getContext());
                            // interrupt only sets the interrupted flag on this worker thread and
                            // does not stop it, so the post below still runs.
                            this.interrupt();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // This post is reached both after a successful save and after the download
                        // or save threw, so the assets screen opens in either case.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The user may have left the screen while the image was on its way
                                if (!isAdded()) {
                                    return;
                                }
                                Fragment fragment = new DownloadFragment();
                                Bundle bundle = new Bundle();
                                // DownloadFragment receives the config as a Parcelable under the
                                // "conf" key, the same key used by the 102 branch.
                                bundle.putParcelable("conf", appConfig);
                                fragment.setArguments(bundle);

                                ((UnificadaActivity) getActivity()).replaceFragment(fragment, "descargarassets");
                            }
                        });
                    }
                };

                // start returns at once, so the UI thread keeps running while the worker
                // downloads.
                imageDownload.start();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
