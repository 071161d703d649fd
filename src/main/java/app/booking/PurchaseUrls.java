/*
 * Composes the HTTPS endpoint URLs for buying bonos, buying créditos, trying a pista reservation
 * and generating a TPV operation. Each URL joins the session's API host, the ruta_generica string
 * resource and a fixed path.
 */
package app.booking;

import android.content.Context;

import com.psapp_ReebokClub.R;

import app.core.AppSession;

public class PurchaseUrls {

    private final Context context;

    /**
     * The context is used only to resolve ruta_generica, and each call re-reads it along with the
     * API URL.
     */
    public PurchaseUrls(Context context) {
        this.context = context;
    }

    public String buildBonosUrl() {
        // The parts are joined with no separator, so any slashes must already be in the API URL or
        // the route string.
        return "https://" + AppSession.ApiConfig.getApiUrl() + context.getString(R.string.ruta_generica)
                + "Bonos/PutComprarBonoContenedorTPV";
    }

    public String buildCreditosUrl() {
        return "https://" + AppSession.ApiConfig.getApiUrl() + context.getString(R.string.ruta_generica)
                + "Creditos/PutComprarCreditoContenedorTPV";
    }

    public String buildTpvUrl() {
        return "https://" + AppSession.ApiConfig.getApiUrl() + context.getString(R.string.ruta_generica)
                + "tpv/PutGenerarOperacionYContenedorTPV";
    }

    public String buildReservasUrl() {
        return "https://" + AppSession.ApiConfig.getApiUrl() + context.getString(R.string.ruta_generica)
                + "Reservas/PutIntentarReservarPistaContenedorTPV";
    }
}
