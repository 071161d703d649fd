package com.alralia.gestores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.psapp_ReebokClub.R;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import app.core.AppSession;
import app.core.AppUtils;
import app.net.HttpUtils;

/**
 * Shows the server's image of a class (kind 0) or of a place (kind 1) in an ImageView. The image
 * comes, Base64 encoded, from RecuperarImagenesPersonalizacion/GetImagen in a background task and
 * is kept in the cache folder under its id and modification date, so it is fetched again only
 * when that date changes.
 */
public class ImageLoader {

    public static final int TIPO_CLASE = 0;
    public static final int TIPO_PLAZA = 1;
    public static final int TIPO_MONITOR = 2;

    /** Last image asked for each view, so a late answer does not land on a recycled row. */
    private static final Map<ImageView, String> requests = new WeakHashMap<>();

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Shows image id of kind type (0 class, 1 place) in view. idInstalacion is the installation
     * the image belongs to (0 or less: the session's); modifiedDate tells versions apart. The
     * progress bar, if any, shows while the image loads.
     */
    public void load(int id, int idInstalacion, ImageView view, ProgressBar progressBar, String modifiedDate, int type) {
        fetch(context, type, id, idInstalacion, modifiedDate, view, progressBar);
    }

    static void fetch(Context context, int type, int id, int idInstalacion, String version,
                      ImageView view, ProgressBar progressBar) {
        int installation = idInstalacion > 0 ? idInstalacion : AppSession.idInstalacion;
        String key = "img_" + type + "_" + installation + "_" + id + "_"
                + (version == null ? "" : version.replaceAll("[^0-9A-Za-z]", ""));
        synchronized (requests) {
            requests.put(view, key);
        }
        String url = null;
        if (AppSession.ApiConfig != null && AppSession.ApiConfig.getApiUrl() != null) {
            url = "https://" + AppSession.ApiConfig.getApiUrl() + context.getString(R.string.ruta_generica)
                    + "RecuperarImagenesPersonalizacion/GetImagen?idInstalacion=" + installation
                    + "&tipo=" + type + "&id=" + id + "&secretKey="
                    + new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, context).generate(installation);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new ImageTask(new File(context.getCacheDir(), key), url, key, view, progressBar)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final File file;
        private final String url;
        private final String key;
        private final ImageView view;
        private final ProgressBar progressBar;

        ImageTask(File file, String url, String key, ImageView view, ProgressBar progressBar) {
            this.file = file;
            this.url = url;
            this.key = key;
            this.view = view;
            this.progressBar = progressBar;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            if (!file.exists() && url != null) {
                byte[] bytes = AppUtils.decodeBase64Image(HttpUtils.get(url));
                if (bytes != null && !AppUtils.writeFile(file, bytes)) {
                    file.delete();
                }
            }
            if (!file.exists()) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                // not an image: forget it so it is asked for again next time
                file.delete();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            boolean current;
            synchronized (requests) {
                current = key.equals(requests.get(view));
            }
            if (current && bitmap != null) {
                view.setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
