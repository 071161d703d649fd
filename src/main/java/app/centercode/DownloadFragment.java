/*
 * Works out which customization assets of an installation are out of date, downloads them in the
 * background while a progress bar advances, then stores the new configuration and opens the next
 * screen. onCreate takes the incoming config from the "conf" argument and keeps the session config
 * as the cached copy only when both have the same installation id. onCreateView compares each date
 * list with that cache, position by position, and starts DownloadTask with the ids that are newer
 * or new. The task turns failed image ids back into date positions, and onPostExecute resets those
 * dates to "0" before storing the config and calling getStartIntent. onStop cancels the task and
 * onStart rebuilds it from the same id list.
 */
package app.centercode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.booking.AppConfig;
import app.net.HttpUtils;
import app.core.AppSession;
import app.core.AppUtils;

import com.google.android.gms.common.util.ArrayUtils;
import com.psapp_ReebokClub.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyGenerator;

import java.util.ArrayList;

public class DownloadFragment extends Fragment {
    /**
     * Partner image ids by position in the partner date list, so the date at position 2 is fetched
     * as image 92.
     */
    final int[] partnerImageIds = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    /**
     * Icon image ids by position in the icon date list, starting with id 100 at position 0.
     */
    final int[] iconImageIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
            110, 111, 112, 113, 114, 115, 116, 117, 118, 119,
            120, 121, 122, 123, 124, 125, 126, 127, 128, 129};
    ProgressBar progressBar;
    AppConfig cachedConfig, info;
    /**
     * Maps a position in the image date list to the image id sent to the server, for example
     * position 0 to 9 and position 10 to 0. DownloadTask uses indexOf on it to turn a failed id
     * back into its position.
     */
    ArrayList<Integer> xCentralIds = new ArrayList<Integer>();
    /**
     * Shared by onCreateView, which creates it, and by onStop and onStart, which cancel and
     * rebuild it.
     */
    DownloadTask downloadTaskCentral = null;

    /**
     * Chooses the screen opened after the download. remember is true only when a password is
     * stored and AppSession.checkSavedPassword accepts it. The branches are checked in order, so a
     * pending reloadPersona wins even when a remembered login would also apply.
     */
    public static Intent getStartIntent(Context context) {

        boolean remember = false;
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs",
                Context.MODE_PRIVATE);

        String pass = prefs.getString("PassRecordado", "");
        if (!TextUtils.isEmpty(pass)) {
            // A stored password that fails the check is blanked, so later calls skip the check.
            remember = AppSession.checkSavedPassword(context, pass);

            if (!remember) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PassRecordado", "");
                editor.apply();
            }
        }

        if (UnificadaActivity.reloadPersona != null) {
            return new Intent(context, MenuCenterActivity.class);
        } else if (UnificadaActivity.rememberLogin && remember) {
            return new Intent(context, FullLoginActivity.class);
        } else if (AppSession.esPasaporte) {
            return new Intent(context, FullLoginActivity.class);
        } else {
            return new Intent(context, ProvisportGenericaActivity.class);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // With true, the thread running doInBackground may be interrupted, and a cancelled
        // AsyncTask runs onCancelled instead of onPostExecute, so no navigation happens after the
        // screen stops.
        downloadTaskCentral.cancel(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A download that onStop cancelled starts again when the screen comes back.
        if (downloadTaskCentral != null && downloadTaskCentral.isCancelled()) {
            downloadTaskCentral = new DownloadTask(downloadTaskCentral.itemIds);
            downloadTaskCentral.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.EsPasaporte)) {
            AppSession.esPasaporte = true;
        }

        // If AppSession.ApiConfig is null, the call throws, the exception is swallowed and this
        // default stays.
        int currentInstallationId = 9999;
        try {

            currentInstallationId = AppSession.ApiConfig.getInstallationId();
        } catch (Exception ignored) {
        }

        // The "conf" argument is required; every later step reads this config.
        info = getArguments().getParcelable("conf");

        if (AppSession.ApiConfig != null) {
            // When the installation ids differ, cachedConfig stays null and every asset counts as
            // new in onCreateView.
            if (currentInstallationId == info.getInstallationId()) {
                cachedConfig = AppSession.ApiConfig;
            }
        }

        // The order of these calls defines the position-to-id mapping, with 21 positions from 0 to
        // 20.
        xCentralIds.add(0, 9);
        xCentralIds.add(1, 10);
        xCentralIds.add(2, 17);
        xCentralIds.add(3, 18);
        xCentralIds.add(4, 7);
        xCentralIds.add(5, 8);
        xCentralIds.add(6, 15);
        xCentralIds.add(7, 16);
        xCentralIds.add(8, 1);
        xCentralIds.add(9, 2);
        xCentralIds.add(10, 0);
        xCentralIds.add(11, 3);
        xCentralIds.add(12, 4);
        xCentralIds.add(13, 5);
        xCentralIds.add(14, 6);
        xCentralIds.add(15, 13);
        xCentralIds.add(16, 14);
        xCentralIds.add(17, 19);
        xCentralIds.add(18, 20);
        xCentralIds.add(19, 11);
        xCentralIds.add(20, 12);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_descarga_assets, container, false);

        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides any keyboard left open by the previous screen.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        progressBar = (ProgressBar) view.findViewById(R.id.descargabar);
        TextView textdescarga = (TextView) view.findViewById(R.id.textdescarga);

        getActivity().findViewById(R.id.main_splash).setBackground(AppUtils
                .getBackground(9, getResources(), getContext()));

        if (AppSession.esPasaporte) {
            textdescarga.setText(getString(R.string.app_name) + "\n\n"
                    + getString(R.string.descargando) + "\n");
        } else {
            SharedPreferences prefs = getContext().
                    getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

            // The flag is stored per chain id and defaults to false, in which case the chain name
            // is shown if there is one; otherwise the center name is used.
            boolean primeravez = prefs.getBoolean("PRIMERAVEZCADENA" + AppSession.ApiConfig.getChainId(), false);

            if (!primeravez && info.getChainName() != null) {
                textdescarga.setText(info.getChainName() + "\n\n"
                        + getString(R.string.descargando) + "\n");
            } else {
                textdescarga.setText(info.getCenterName() + "\n\n"
                        + getString(R.string.descargando) + "\n");
            }

        }

        ArrayList<Integer> assetsToDownload = new ArrayList<>();

        // The string resource must hold an integer, or parseInt throws.
        int independentChainId = Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
        // The full comparison runs on a reload, when the independent-chain value is 0 or 9999, or
        // when this is not the passport app; otherwise only a subset of images and icons is
        // downloaded.
        if (UnificadaActivity.reloadPersona != null || independentChainId == 0 || independentChainId == 9999 || !AppSession.esPasaporte) {
            int indice = 0;
            for (String itemFecha : info.getImageDates()) {
                // The cached list is read by the same position; a position past its end is a new
                // image and is downloaded. A date that is not numeric makes parseLong throw.
                if (cachedConfig == null || cachedConfig.getImageDates().size() <= indice
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getImageDates().get(indice)))) {
                    // Example: with new dates ["5","7"] and cached ["5"], position 0 is not newer
                    // and is skipped, while position 1 lies past the cached list, so
                    // xCentralIds.get(1), which is 10, is added.
                    assetsToDownload.add(xCentralIds.get(indice));
                }
                indice++;
            }
            // The language file always has a single date, compared against the first cached one
            for (String itemFecha : info.getLanguageDates()) {
                if (cachedConfig == null || cachedConfig.getLanguageDates().size() == 0
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getLanguageDates().get(0)))) {
                    assetsToDownload.add(2000000);
                }
            }

            indice = 0;
            for (String itemFecha : info.getPartnerDates()) {
                if (cachedConfig == null || cachedConfig.getPartnerDates().size() <= indice
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getPartnerDates().get(indice)))) {
                    // More than ten partner dates would run past partnerImageIds and throw
                    // ArrayIndexOutOfBoundsException.
                    assetsToDownload.add(partnerImageIds[indice]);
                }
                indice++;
            }

            indice = 0;
            for (String itemFecha : info.getIconDates()) {
                if (cachedConfig == null || cachedConfig.getIconDates().size() <= indice
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getIconDates().get(indice)))) {
                    // More than thirty icon dates would run past iconImageIds.
                    assetsToDownload.add(iconImageIds[indice]);
                }
                indice++;
            }
        } else {
            // Only these image positions and icon ids are downloaded for the passport app
            int[] allowedIndices = {0, 1, 4, 5, 8, 9, 10, 100, 101, 102, 113, 114, 115, 116, 117};

            int indice = 0;
            for (String itemFecha : info.getImageDates()) {
                if ((cachedConfig == null || cachedConfig.getImageDates().size() <= indice
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getImageDates().get(indice))))
                        && ArrayUtils.contains(allowedIndices, indice)) {
                    // Only the position is filtered here, so allowed position 10 is downloaded as
                    // image id 0.
                    assetsToDownload.add(xCentralIds.get(indice));
                }
                indice++;
            }

            indice = 0;
            for (String itemFecha : info.getIconDates()) {
                if ((cachedConfig == null || cachedConfig.getIconDates().size() <= indice
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getIconDates().get(indice))))
                        && ArrayUtils.contains(allowedIndices, iconImageIds[indice])) {
                    assetsToDownload.add(iconImageIds[indice]);
                }
                indice++;
            }

            indice = 0;
            for (String itemFecha : info.getPartnerDates()) {
                if (cachedConfig == null || cachedConfig.getPartnerDates().size() <= indice
                        || (Long.parseLong(itemFecha) > Long.parseLong(cachedConfig.getPartnerDates().get(indice)))) {
                    // Partner images are not filtered in this branch.
                    assetsToDownload.add(partnerImageIds[indice]);
                }
                indice++;
            }
        }

        // Each finished item i sets the progress to i + 1, so with three assets the maximum is 4
        // and the bar reads 3 after the last one; an empty list still gives a maximum of 1.
        progressBar.setMax(assetsToDownload.size() + 1);
        progressBar.setProgress(0);
        downloadTaskCentral = new DownloadTask(assetsToDownload);
        downloadTaskCentral.execute();

        return view;

    }

    /**
     * Downloads the ids it is given, one after another, and returns the date-list positions of the
     * images that failed. It reads the fragment's info and xCentralIds, and the String parameters
     * are not used.
     */
    class DownloadTask extends AsyncTask<String, Integer, ArrayList<Integer>> {
        ArrayList<Integer> itemIds;

        DownloadTask(ArrayList<Integer> ids) {
            itemIds = ids;
        }

        @Override
        protected ArrayList<Integer> doInBackground(String... strings) {

            ArrayList<Integer> failedPositions = new ArrayList<>();
            // Counts every item, including the language file, so that progress follows the list
            // order.
            int i = 0;
            for (Integer itemId : itemIds) {
                // Ids above 1000000 stand for the language strings file, the rest are images
                if (itemId > 1000000) {
                    String stringsJson = HttpUtils.get(
                            "https://" + info.getApiUrl() + "/Personalizaciones/" + AppSession.idInstalacion + "/"
                                    + "Idiomas" + "/strings.json");

                    if (stringsJson != null) {
                        if (!stringsJson.equals("")) {
                            // A null or empty response leaves the saved strings unchanged, but
                            // progress still advances.
                            AppUtils.saveStrings(stringsJson, 0, DownloadFragment.this.getContext());
                        }
                    }

                    publishProgress(i);
                } else {
                    String result = HttpUtils.get(
                            "https://" + info.getApiUrl() + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion"
                                    + "/GetImagenPersonalizada?idInstalacion=" + AppSession.idInstalacion
                                    + "&imagen=" + itemId + "&secretKey=" +
                                    new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, getContext())
                                            .generate());
                    boolean updated = false;
                    try {
                        // An exception from saveImage is treated the same as a false result.
                        updated = AppUtils.saveImage(result, itemId, DownloadFragment.this.getContext());
                    } catch (Exception e) {
                        updated = false;
                    }
                    // The position of a failed image in the date list (its place in xCentralIds) is
                    // stored; icon and partner failures are not marked.
                    if (!updated && xCentralIds.contains(itemId)) {
                        failedPositions.add(xCentralIds.indexOf(itemId));
                    }

                    publishProgress(i);
                }

                i += 1;
            }

            return failedPositions;
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> result) {
            // Gives the new config the current installation id before it is stored.
            info.setInstallationId(AppSession.idInstalacion);
            if (result.size() > 0) {

                ArrayList<String> fechas = info.getImageDates();
                for (Integer position : result) {
                    // The values returned here are positions in the date list.
                    fechas.set(position, "0");
                }
                info.setImageDates(fechas);
                // The config version is set to "0" only when at least one image failed.
                info.setConfigVersion("0");
            }
            AppSession.setConfig(info);
            // requireContext throws if the fragment is no longer attached by the time the task
            // finishes.
            startActivity(getStartIntent(requireContext()));
        }


        @Override
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);
            // The offset of one makes the bar count the item just finished, not the index passed
            // in.
            progressBar.setProgress(value[0] + 1);

        }
    }


}
