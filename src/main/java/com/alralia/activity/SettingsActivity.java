/*
 * Shows the settings screen: it sets the layout, places a new SettingsFragment in the
 * content_settings container, and inflates the main menu with its opciones item hidden.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.psapp_ReebokClub.R;

import app.settings.SettingsFragment;
import app.menu.ToolbarActivity;

public class SettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        resetTitle();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace swaps out any fragment already in the container, so only one settings fragment
        // is shown there.
        transaction.replace(R.id.content_settings, new SettingsFragment());
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The options entry is hidden on this screen.
        menu.findItem(R.id.opciones).setVisible(false);
        return true;
    }
}
