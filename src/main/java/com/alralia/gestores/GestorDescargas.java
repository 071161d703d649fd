package com.alralia.gestores;

import android.content.Context;

import java.io.File;

import app.core.AppUtils;
import app.net.HttpUtils;

/**
 * Downloads run from background tasks: a text answer, or a file kept in the app's files folder.
 */
public class GestorDescargas {

    /** The body of a GET as text, or null when there is no answer (see HttpUtils.get). */
    public static String download(String url) {
        return HttpUtils.get(url);
    }

    /**
     * Saves the body of a GET as getFilesDir()/fileName and returns its absolute path; null when
     * the download fails or brings nothing.
     */
    public static String downloadFile(String url, String fileName, Context context) {
        byte[] bytes = HttpUtils.getBytes(url);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        String name = fileName == null || fileName.trim().isEmpty() ? "descarga" : fileName.trim();
        File file = new File(context.getFilesDir(), name);
        return AppUtils.writeFile(file, bytes) ? file.getAbsolutePath() : null;
    }
}
