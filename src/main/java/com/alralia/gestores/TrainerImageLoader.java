package com.alralia.gestores;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows a trainer's photo (kind 2 of RecuperarImagenesPersonalizacion/GetImagen) in an
 * ImageView, in the same way as ImageLoader. The photo is kept for the day of the given
 * timestamp, so it is fetched at most once a day.
 */
public class TrainerImageLoader {

    private final Context context;

    public TrainerImageLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * trainerId: the trainer; idInstalacion: the installation (0 or less: the session's);
     * timestamp "yyyy/MM/dd HH:mm:ss" of the request, whose day names the cached copy.
     */
    public void loadImage(int trainerId, int idInstalacion, ImageView view, String timestamp) {
        String day = timestamp == null ? "" : timestamp.length() > 10 ? timestamp.substring(0, 10) : timestamp;
        ImageLoader.fetch(context, ImageLoader.TIPO_MONITOR, trainerId, idInstalacion, day, view, null);
    }
}
