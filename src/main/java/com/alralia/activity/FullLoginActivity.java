/*
 * Hosts the login screen and picks either a credential form or a fingerprint form from the
 * remembered login preferences. onCreate styles the background views and reads the remembered
 * user, password and consent flags from AppPrefs. It then adds one fragment to the login
 * container, with the saved credentials as arguments when auto-remember is on. onBackPressed logs
 * out any LoginFragment present and starts either the generic start screen or a fresh login
 * screen.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.psapp_ReebokClub.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;

import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;
import app.login.FingerprintLoginFragment;
import app.login.LoginFragment;

import java.util.Collection;

public class FullLoginActivity extends ToolbarActivity {
    FragmentManager fragmentManager;
    SharedPreferences prefs;

    /**
     * Calls logout on each attached LoginFragment, skipping null entries and fragments of other
     * types.
     */
    private void notifyFragments() {
        Collection<Fragment> allFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : allFragments) {
            if (fragment != null) {
                if (fragment instanceof LoginFragment) {
                    ((LoginFragment) fragment).logout();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        notifyFragments();
        // Back goes to ProvisportGenericaActivity only when the app is not a center app and the
        // session does not ask for login to restart; otherwise a new FullLoginActivity replaces
        // this one. Both paths finish this activity.
        if (!AppSession.ApiConfig.isCenterApp() && !AppSession.restartLoginOnBack) {
            startActivity(new Intent(FullLoginActivity.this, ProvisportGenericaActivity.class));
            finish();
        } else {
            startActivity(new Intent(FullLoginActivity.this, FullLoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_login);

        FrameLayout container = this.findViewById(R.id.logincontainer);
        ProgressBar progressBar = this.findViewById(R.id.pb1);

        fragmentManager = getSupportFragmentManager();
        prefs = this.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        this.findViewById(R.id.imageView).setBackground(AppUtils.getBackground(1, getResources(), getApplicationContext()));
        this.findViewById(R.id.imageView2).setBackground(AppUtils.getBackground(2, getResources(), getApplicationContext()));
        // An alpha of 85 out of 255 makes the black overlay about one-third opaque.
        this.findViewById(R.id.imageView3).setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(this.getResources().getColor(R.color.black), 85));

        Drawable logo = AppUtils.getBackground(0, getResources(), getApplicationContext());
        ImageView loginLogo = findViewById(R.id.loginlogo);

        loginLogo.setImageDrawable(logo);

        getIntent().getBooleanExtra("LogeoAutomatico", false);
        boolean fingerPrintAvailable = AppUtils.isFingerprintAvailable(this);

        String recordarUser = prefs.getString("UsuarioRecordado", "");
        String recordarPass = prefs.getString("PassRecordado", "");
        // Credentials count as remembered only when both the user and the password are non-empty.
        boolean recordarDatos = !recordarUser.isEmpty() && !recordarPass.isEmpty();
        boolean autorecuerdoCredenciales = prefs.getBoolean("recordarAuto", false);
        // Fingerprint consent defaults to true when it has never been stored.
        boolean autorecuerdoHuella = prefs.getBoolean("consentimientoUsarHuella", true);

        String transactionTag = "credenciales";
        Fragment frag = new LoginFragment();
        Bundle args = new Bundle();

        // Saved credentials are passed on only when auto-remember is on; otherwise a blank
        // LoginFragment tagged credenciales is added.
        if (recordarDatos && autorecuerdoCredenciales) {
            args.putString("user", recordarUser);
            args.putString("password", recordarPass);

            // Fingerprint login also needs device support, consent and a session with a positive
            // person id. In that case the fingerprint fragment, tagged huella, gets the same
            // credentials instead of the form.
            if (fingerPrintAvailable && autorecuerdoHuella && AppSession.Sesion != null && AppSession.Sesion.getIdPersona() > 0) {
                // primeravez is set while primeraVezHuella is unset or true; this activity only
                // reads that flag and never writes it.
                if (prefs.getBoolean("primeraVezHuella", true)) {
                    args.putBoolean("primeravez", true);
                }
                frag = new FingerprintLoginFragment();
                transactionTag = "huella";
            }
        }

        frag.setArguments(args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(R.id.logincontainer, frag, transactionTag);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession.onActivityResumed(this);
    }
}
