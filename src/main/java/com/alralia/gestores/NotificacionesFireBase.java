/*
 * Builds the PutTokenApp URL on the caller's thread and runs the GET in a background task. It
 * records the token in AppPrefs only when the trimmed, unquoted answer is OK or true.
 */
package com.alralia.gestores;

import android.content.Context;
import android.os.AsyncTask;

import com.psapp_ReebokClub.R;

import java.net.URLEncoder;

import app.core.AppSession;
import app.net.HttpUtils;

/**
 * Registers the device's push token for the logged-in person with the centre's server.
 */
public class NotificacionesFireBase {

    private final Context context;

    public NotificacionesFireBase(Context context) {
        // The application context is kept, so a task that outlives a screen does not hold on to
        // that screen.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Sends the token with Notificaciones/PutTokenApp in the background. When the server answers
     * OK, the token is stored under "tokenFireBase" + idPersona in AppPrefs, so the same token is
     * not sent again.
     */
    public void sendTokenToServer(String token) {
        // Nothing is sent without a token, a logged-in person and an API config.
        if (token == null || token.isEmpty() || AppSession.Sesion == null || AppSession.ApiConfig == null) {
            return;
        }
        // The person and installation are read now, so the answer is stored under the person who
        // was logged in when the token was sent.
        final int idPersona = AppSession.Sesion.getIdPersona();
        final int idInstalacion = AppSession.idInstalacion;
        String url;
        try {
            url = "https://" + AppSession.ApiConfig.getApiUrl() + context.getString(R.string.ruta_generica)
                    + "Notificaciones/PutTokenApp?idInstalacion=" + idInstalacion + "&idPersona=" + idPersona
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&secretKey=" + new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, context).generate(idInstalacion);
        } catch (Exception e) {
            // Any failure while building the URL, such as the token encoding, drops the send
            // silently.
            return;
        }
        // The thread pool executor lets this task run alongside other tasks instead of waiting in
        // the serial queue.
        new TokenTask(context, idPersona, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    static class TokenTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private final int idPersona;
        private final String token;

        TokenTask(Context context, int idPersona, String token) {
            this.context = context;
            this.idPersona = idPersona;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpUtils.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null answer becomes empty, so nothing is stored. A quoted answer such as "OK" with
            // its quotes becomes OK.
            String answer = result == null ? "" : result.replace("\"", "").trim();
            if (answer.equalsIgnoreCase("OK") || answer.equalsIgnoreCase("true")) {
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                        .putString("tokenFireBase" + idPersona, token).apply();
            }
        }
    }
}
