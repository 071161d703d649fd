/*
 * Styles the toolbar from AppSession.ApiConfig, chooses its title and handles the shared options
 * menu. Subclasses call resetTitle, setToolbarTitle or refreshTitle after setContentView, because
 * applyTitle looks up views by id. applyTitle records whether the main menu should be shown, and
 * onCreateOptionsMenu reads that later. Menu items open settings, go back, or log out by
 * restarting UnificadaActivity in a fresh task with a logout extra.
 */
package app.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.psapp_ReebokClub.R;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;

import app.core.AppSession;
import app.core.AppUtils;

public class ToolbarActivity extends AppCompatActivity {
	/**
	 * False until applyTitle runs, so the main menu is not inflated before a title has been
	 * applied.
	 */
	private boolean showMainMenu;

	public void resetTitle() {
		setToolbarTitle("");
	}

	public void setToolbarTitle(String nuevoTitulo) {
		applyTitle(nuevoTitulo, false);
	}

	/**
	 * An empty title picks one of these: the app name when AppSession.centers is non-empty; the
	 * chain name when the chain id is positive, that chain's first-time flag is unset and
	 * EsAppIndependienteCadena parses above zero; otherwise the centre name; otherwise the app
	 * name. Example: chain id 7 reads the key PRIMERAVEZCADENA7. With no configuration, the
	 * toolbar turns white with black title text.
	 */
	public void applyTitle(String nuevoTitulo, boolean hideMenu) {
		showMainMenu = !hideMenu;
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		TextView titletv = (TextView) findViewById(R.id.text_title);
		if (nuevoTitulo.isEmpty()) {
			if (AppSession.ApiConfig != null) {
				SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
				int tamLista = AppSession.centers != null ? AppSession.centers.size() : 0;
				if (tamLista > 0) {
					titletv.setText(getString(R.string.app_name));
				} else if (AppSession.ApiConfig.getChainId() > 0 && (!prefs
						.getBoolean("PRIMERAVEZCADENA" + AppSession.ApiConfig.getChainId(), false))
						&& Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0) {
					titletv.setText(AppSession.ApiConfig.getChainName());
				} else if (AppSession.ApiConfig != null && AppSession.ApiConfig.getCenterName() != null) {
					titletv.setText(AppSession.ApiConfig.getCenterName());
				} else {
					titletv.setText(getText(R.string.app_name));
				}
			} else {
				toolbar.setBackgroundColor(Color.WHITE);
				toolbar.setTitleTextColor(Color.BLACK);
			}
		} else {
			titletv.setText(nuevoTitulo);
		}

		if (toolbar != null) {
            // The action bar must be set before getSupportActionBar() and the icon tinting, because the navigation
            // and overflow icons come from it.
            setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The navigation icon exists only after setDisplayHomeAsUpEnabled(true), and it is
			// tinted to match the configured text colour.
			toolbar.getNavigationIcon().setColorFilter(AppSession.ApiConfig.getNavigationTextColor(),
					PorterDuff.Mode.SRC_ATOP);
			ImageView im = (ImageView) findViewById(R.id.logo_image);
			// Background slot 0 is used for the toolbar logo.
			Drawable d = AppUtils.getBackground(0, getResources(), getApplicationContext());
			im.setImageDrawable(d);
			toolbar.setBackgroundColor(AppSession.ApiConfig.getNavigationBackgroundColor());
			titletv.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
			toolbar.getOverflowIcon().setColorFilter(AppSession.ApiConfig.getNavigationTextColor(),
					PorterDuff.Mode.SRC_ATOP);
		}
	}

	public void refreshTitle(boolean hideMenu) {
		applyTitle("", hideMenu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSession.setContext(this);
		getBaseContext().getPackageName();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The main menu is inflated only when the last applyTitle call did not ask to hide it.
		if (showMainMenu) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.opciones:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			return true;

		case android.R.id.home:
			// Calling super skips any subclass override of onBackPressed, such as the exit dialog
			// in MainMenuActivity.
			super.onBackPressed();
			return true;
		case R.id.desconectar:
			Intent logoutIntent = new Intent(this, UnificadaActivity.class);
			// Clearing the task removes every activity in the back stack, so back cannot return to
			// a logged-in screen.
			logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			logoutIntent.putExtra("logout", true);
			startActivity(logoutIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
