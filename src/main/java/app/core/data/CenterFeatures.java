package app.core.data;

import app.core.AppSession;

/**
 * Features a centre offers beyond the menu the server sends.
 */
public class CenterFeatures {

    /**
     * The installation offers the MyWellness app: the current configuration belongs to that
     * installation (a configuration without id belongs to the chosen centre) and says so with
     * "TieneMyWellness".
     */
    public static boolean hasMyWellness(int installationId) {
        if (installationId <= 0 || AppSession.ApiConfig == null) {
            return false;
        }
        int configured = AppSession.ApiConfig.getInstallationId() > 0
                ? AppSession.ApiConfig.getInstallationId() : AppSession.idInstalacion;
        return configured == installationId && AppSession.ApiConfig.hasMyWellness();
    }
}
