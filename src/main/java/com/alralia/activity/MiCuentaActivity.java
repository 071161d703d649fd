/*
 * Guards on the session first, then fills the layout: the panel takes the configured background
 * colour and six label and value rows go through showField, each hidden or shown on its own. The
 * user, nick, email, NIF, client code and centre name rows come out in that order.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.psapp_ReebokClub.R;

import app.core.AppSession;
import app.data.model.Person;
import app.menu.ToolbarActivity;

/**
 * "Mi cuenta" menu entry: shows the data of the logged-in person held in AppSession.Sesion.
 * Without a logged-in person it goes back to the login screen.
 */
public class MiCuentaActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Person person = AppSession.Sesion;
        // An idPersona of 0 or less counts as not logged in. Returning here skips setContentView,
        // so no view lookup runs on a layout that was never set.
        if (person == null || person.getIdPersona() <= 0) {
            goToLogin();
            return;
        }

        setContentView(R.layout.activity_mi_cuenta);
        resetTitle();
        setTitle(getString(R.string.micuenta_titulo));

        int textColor = AppSession.ApiConfig.getTextColor();
        findViewById(R.id.datos_cuenta).setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

        showField(R.id.fila_usuario, R.id.etiqueta_usuario, R.id.valor_usuario, person.getUsuario(), textColor);
        showField(R.id.fila_nick, R.id.etiqueta_nick, R.id.valor_nick, person.getNick(), textColor);
        showField(R.id.fila_email, R.id.etiqueta_email, R.id.valor_email, person.getEmail(), textColor);
        showField(R.id.fila_nif, R.id.etiqueta_nif, R.id.valor_nif, person.getNif(), textColor);
        // The guard above ensures the id is positive, so this row always shows; for example, id 57
        // shows as "57".
        showField(R.id.fila_codigo_cliente, R.id.etiqueta_codigo_cliente, R.id.valor_codigo_cliente,
                Integer.toString(person.getIdPersona()), textColor);
        showField(R.id.fila_centro, R.id.etiqueta_centro, R.id.valor_centro,
                AppSession.ApiConfig.getCenterName(), textColor);
    }

    /**
     * Writes one value under its label; a row whose value is empty is hidden.
     */
    private void showField(int rowId, int labelId, int valueId, String value, int textColor) {
        View row = findViewById(rowId);
        // Blank text and the literal text "null" in any case both count as empty. For example, "
        // " or "NULL" hides the row, while " Ana " shows as "Ana".
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        TextView label = (TextView) findViewById(labelId);
        TextView text = (TextView) findViewById(valueId);
        label.setTextColor(textColor);
        text.setTextColor(textColor);
        text.setText(value.trim());
    }

    private void goToLogin() {
        Intent intent = new Intent(this, FullLoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login screen cannot
        // return to this screen. finish() ends this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession.onActivityResumed(this);
    }
}
