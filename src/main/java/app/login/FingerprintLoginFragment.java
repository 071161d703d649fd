/*
 * Shows a fingerprint prompt and, once a finger is recognised, replaces itself with LoginFragment,
 * passing the remembered user and password so that screen can log in. The remembered values come
 * from the arguments in onCreate. onResume starts a scan each time the fragment comes back to the
 * front, and onPause cancels it, with cancellationSignal shared between them and the callbacks.
 * Without a sensor, or without consent stored in "AppPrefs", and whenever the button is pressed,
 * only the user is passed on, so the password still has to be typed.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.psapp_ReebokClub.R;

import app.core.AppSession;
import app.core.AppUtils;

/**
 * Log-in with the fingerprint sensor. FullLoginActivity shows it instead of LoginFragment when the
 * user has remembered credentials, auto log-in and the fingerprint consent. A recognised finger
 * logs in with the remembered credentials through LoginFragment (which logs in by itself when it
 * receives "user" and "password"); the button goes to the password screen.
 */
public class FingerprintLoginFragment extends Fragment {

    /**
     * Remembered credentials from the arguments; they stay empty when there are no arguments or
     * the keys are missing, so showLoginFragment never gets null from here.
     */
    private String savedUser = "";
    private String savedPassword = "";
    /**
     * Picks the first-time prompt over the plain "place your finger" text in onCreateView.
     */
    private boolean primeraVez = false;
    /**
     * Non-null only while a scan is running; success and error clear it so onPause cancels only a
     * live scan.
     */
    private CancellationSignal cancellationSignal;
    private TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            savedUser = args.getString("user", "");
            savedPassword = args.getString("password", "");
            primeraVez = args.getBoolean("primeravez", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        statusText = v.findViewById(R.id.huella_estado);
        Button passwordButton = v.findViewById(R.id.btn_usar_password);
        statusText.setText(primeraVez ? R.string.huella_primera_vez : R.string.huella_pon_dedo);
        if (AppSession.ApiConfig != null) {
            passwordButton.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
            passwordButton.setBackgroundColor(AppSession.ApiConfig.getNavigationBackgroundColor());
        }
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user is filled in, so LoginFragment waits for the password.
                showLoginFragment(savedUser, "");
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consent defaults to true when it was never stored, so only an explicit false sends the
        // user to the password screen.
        SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (!AppUtils.isFingerprintAvailable(getContext()) || !prefs.getBoolean("consentimientoUsarHuella", true)) {
            showLoginFragment(savedUser, "");
            return;
        }
        FingerprintManager manager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // A fresh signal per resume, because a cancelled CancellationSignal stays cancelled and
        // could not start a new scan.
        cancellationSignal = new CancellationSignal();
        // No crypto object, no flags and a null handler, so the callbacks arrive on the main
        // thread and may touch the views directly.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                // The result can arrive after the fragment was detached; without a context there
                // are no preferences to write.
                if (getContext() == null) {
                    return;
                }
                SharedPreferences.Editor editor = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
                // Marks the fingerprint as used and the consent as given, so later launches treat
                // it as a normal log-in.
                editor.putBoolean("primeraVezHuella", false);
                editor.putBoolean("consentimientoUsarHuella", true);
                editor.apply();
                statusText.setText(R.string.huella_reconocida);
                showLoginFragment(savedUser, savedPassword);
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is not recognised does not end the scan; the user can try again
                // under the same signal.
                statusText.setText(R.string.huella_no_reconocida);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                statusText.setText(helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                cancellationSignal = null;
                // Cancelling in onPause reports FINGERPRINT_ERROR_CANCELED here; that case is not
                // shown as an error because the user only left the screen.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    statusText.setText(errString);
                }
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Puts LoginFragment in this fragment's container; with both credentials it logs in at once.
     */
    private void showLoginFragment(String user, String password) {
        // Callbacks can fire after the fragment left its activity; requireActivity would throw
        // then, so the switch is skipped.
        if (!isAdded()) {
            return;
        }
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("user", user);
        args.putString("password", password);
        loginFragment.setArguments(args);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.logincontainer, loginFragment, "credenciales")
                .commit();
    }
}
