package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.psapp_ReebokClub.R;

/**
 * The user's settings kept in the "AppPrefs" preferences: remembered log-in with automatic entry
 * ("recordarAuto", read by UnificadaActivity and FullLoginActivity) and the consent to log in with
 * the fingerprint ("consentimientoUsarHuella", read by FullLoginActivity with true as default).
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        bind((CheckBox) v.findViewById(R.id.ajustes_recordar_auto), prefs, "recordarAuto", false);
        bind((CheckBox) v.findViewById(R.id.ajustes_usar_huella), prefs, "consentimientoUsarHuella", true);
        return v;
    }

    private void bind(CheckBox checkBox, final SharedPreferences prefs, final String key, boolean byDefault) {
        checkBox.setChecked(prefs.getBoolean(key, byDefault));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
