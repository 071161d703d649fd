package com.alralia.gestores;

import android.content.Context;
import android.util.Base64;

import com.psapp_ReebokClub.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.AppSession;

/**
 * Builds the secretKey parameter of the API calls. The key of an installation is
 * computeHash(SECRET_KEY, "<idInstalacion>"), SECRET_KEY being the app's string resource, so a
 * server that knows SECRET_KEY can check it. The general key (no installation) is the key of
 * installation 0.
 */
public class SecretKeyGenerator {

    public enum Modo {
        /** Key of the installation in the session (AppSession.idInstalacion). */
        EspecificaCentro,
        /** Key without installation, for calls made before a centre is chosen. */
        General,
        /**
         * Generator of the web office login: its key is the session installation's, as in
         * EspecificaCentro; the login signature itself is computeHash with the configuration's
         * secret.
         */
        JWT
    }

    private final Modo modo;
    private final String secretKey;

    public SecretKeyGenerator(Modo modo, Context context) {
        this.modo = modo;
        this.secretKey = context.getString(R.string.SECRET_KEY);
    }

    /**
     * The key for the mode: the session's installation (EspecificaCentro, JWT) or installation 0
     * (General).
     */
    public String generate() {
        if (modo == Modo.General) {
            return generate(0);
        }
        return generate(AppSession.idInstalacion);
    }

    /** The key for the given installation. */
    public String generate(int idInstalacion) {
        return computeHash(secretKey, String.valueOf(idInstalacion));
    }

    /**
     * Base64 (standard alphabet, no line breaks) of HMAC-SHA256 of data (UTF-8) keyed with secret
     * (UTF-8). A null secret or data counts as empty text. Returns "" if the platform has no
     * HMAC-SHA256.
     */
    public static String computeHash(String secret, String data) {
        try {
            byte[] key = (secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty key is not accepted by SecretKeySpec; HMAC pads short keys with zeros, so a
            // single zero byte gives the same result as an empty key.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            byte[] hash = mac.doFinal((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
