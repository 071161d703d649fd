/*
 * Signs a user in against the center's API and remembers login choices between launches. onCreate
 * restores the saved user, password and toggle states from the "AppPrefs" preferences, then
 * attaches listeners that write each toggle back at once. entrar, the login button handler, saves
 * the current choices, builds the login URL and runs LoginTask, which posts the credentials off
 * the UI thread. On success LoginTask fills the shared AppSession and hands over to
 * MenuCenterActivity; every other outcome stays here and shows a toast.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.psapp_ReebokClub.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.gestores.SecretKeyGenerator;

import app.net.HttpUtils;
import app.net.NetworkUtils;
import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;
import app.booking.LoginResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends ToolbarActivity {

	EditText usuarioField,passwordField;
	ToggleButton userToggle,verPassToggle,passToggle,autoToggle;
	ProgressBar progressBar;
	/**
	 * Set from the "LogeoAutomatico" intent extra in onCreate; when true, the back key opens
	 * InicialActivity's nested start activity and closes this one instead of the default back
	 * behavior.
	 */
	boolean autoLogin = false;
	TextView recordarPassLink,infoText;

	/**
	 * Sanitize the params
	 * @param s to be parsed and replaced
	 * @return the string sanitized
	 */
	public String sanitize(String s) {
		// Only line feeds are removed, so "ab\ncd" becomes "abcd"; carriage returns and spaces
		// stay. Both login fields pass through here before they are compared, saved or sent.
		return s.replace("\n", "");
	}

	/*
	  CLASE NECESARIA PARA ACCEDER AL WEBSERVICE EN PROCESO ASINCRONO Y EJECUTA UNA TAREA DE FONDO
	 */
	public class LoginTask extends  AsyncTask<String, String, String>{

		/**
		 * The progress bar is shown as soon as the task is built, so the task must be created on
		 * the UI thread after onCreate has looked up progressBar; onPostExecute hides it again.
		 */
		public LoginTask() {
			super();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		//SOLO CONTACTA CON LA API Y OBTIENE EL RESULTADO
		protected String doInBackground(String... Urls) {
			// The arguments are positional: URL, then user, then password, the order entrar passes
			// to execute. The credentials travel as POST form fields, not in the query string.
			ArrayList<NameValuePair> credentials = new ArrayList<>();
			credentials.add(new BasicNameValuePair("email", Urls[1]));
			credentials.add(new BasicNameValuePair("password", Urls[2]));
			return HttpUtils.post(Urls[0], credentials);
		}

		@Override
		protected void onPostExecute(String jsonStr) {
			progressBar.setVisibility(View.INVISIBLE);
			// There are three outcomes by response text. Null or "KO" in any case means the center
			// could not be reached. The literal text "null" means a technical problem. Anything
			// else is parsed as a LoginResponse.
			if(jsonStr!=null && !jsonStr.equalsIgnoreCase("KO")){
				if(jsonStr.equalsIgnoreCase("null")){
					Toast.makeText(LoginActivity.this,R.string.problemasTecnicos,Toast.LENGTH_LONG).show();
				}else{
					LoginResponse loginResponse = new LoginResponse(jsonStr);
					// A login counts only when the response allows it and carries a person. An
					// allowed login without a person is treated as a technical problem, and a
					// refused login shows the server's own message.
					if(loginResponse.loginAllowed){
						if(loginResponse.person!=null) {
							// The session is filled before MenuCenterActivity starts, because that
							// screen sends the user to a full login when AppSession.Sesion is
							// missing or has no positive person id. The stored password is read
							// from the field again here, not taken from the sanitized value that
							// was sent.
							AppSession.ApiConfig.setInstallationId(AppSession.idInstalacion);
							AppSession.Sesion = loginResponse.person;
							AppSession.password = passwordField.getText().toString();
							//Enviamos el intent al menu del centro para que se pueda descargar la clave de regitro FIRE_BASE
							Intent intent = new Intent(LoginActivity.this, MenuCenterActivity.class);
							startActivity(intent);
							finish();
						}else{
							Toast.makeText(LoginActivity.this,R.string.problemasTecnicos,Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(LoginActivity.this, loginResponse.message,Toast.LENGTH_LONG).show();;
					}
				}
			}else{
				Toast.makeText(LoginActivity.this, R.string.SinConexionAlCentro,Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds a diagnostic text from package info and resources: version name, API path, version
	 * code and the configured key string. Then come lines chosen by Tipo_Instalacion: 0 adds the
	 * chain code, 1 adds the installation id, and 2 adds the chain code under another label. Any
	 * other value adds nothing.
	 */
	private void showVersionInfo() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionApp = pInfo.versionName;
		String api = getString(R.string.ruta_generica);
		String info = getString(R.string.version_app)+versionApp+"\n";
		info += getString(R.string.version_api)+api+"\n";
		info += getString(R.string.version_code)+pInfo.versionCode+"\n";
		info += getString(R.string.secret_key)+getString(R.string.SECRET_KEY)+"\n";
		switch (getResources().getInteger(R.integer.Tipo_Instalacion)){
			case 0:
				info += getString(R.string.app_provisport)+getResources().getInteger(R.integer.Codigo_Cadena)+"\n";
				break;
			case 1:
				info += getString(R.string.tipo_instalacion_1)+"\n";
				info += getString(R.string.idInstalacion)+getResources().getInteger(R.integer.ID_Instalacion)+"\n";
				break;
			case 2:
				info += getString(R.string.tipo_instalacion_2)+"\n";
				info += getString(R.string.codigo_cadena)+getResources().getInteger(R.integer.Codigo_Cadena)+"\n";
				break;
		}
		infoText.setVisibility(View.VISIBLE);
		infoText.setText(info);
	}

	/**
	 * The fixed user and password pair, compared case-insensitively, only shows version info and
	 * never contacts the server. Otherwise the preferences are written first, so the remembered
	 * user and toggles persist even when the device is offline. The password is kept only while
	 * passToggle is checked; otherwise an empty string overwrites any earlier one.
	 */
	public void entrar(View view){
		final String usuarioText = sanitize(usuarioField.getText().toString());
		final String passwordText = sanitize(passwordField.getText().toString());
		if (usuarioText.equalsIgnoreCase("provisinfo") && passwordText.equalsIgnoreCase("provisinfo1")){
			showVersionInfo();
		}else {
			SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("UsuarioRecordado", usuarioText);
			editor.putString("PassRecordado", passToggle.isChecked() ? passwordText : "");
			editor.putBoolean("recordarUser", userToggle.isChecked());
			editor.putBoolean("recordarPass", passToggle.isChecked());
			editor.putBoolean("recordarAuto", autoToggle.isChecked());
			editor.commit();
			if (NetworkUtils.isConnected(LoginActivity.this)) {
				SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, LoginActivity.this);
				// The URL joins the API host from AppSession.ApiConfig, the ruta_generica path and
				// the login endpoint. It adds the installation id and a secret key generated for
				// that id in center-specific mode.
				String url = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?idInstalacion=" + AppSession.idInstalacion +
						"&secretKey=" + secretKeyGenerator.generate(AppSession.idInstalacion);
				new LoginTask().execute(url, usuarioText, passwordText);
			} else {
				// inform user about no working internet connection
				Toast.makeText(this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(autoLogin){
			Intent intent = new Intent(this, ProvisportGenericaActivity.class);
			startActivity(intent);
			finish();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		resetTitle();

		infoText = (TextView) findViewById(R.id.infotext);
		recordarPassLink = (TextView) findViewById(R.id.linkRecordarPass);
		usuarioField = (EditText) findViewById(R.id.usuario);
		passwordField = (EditText) findViewById(R.id.password);
		userToggle = (ToggleButton) findViewById(R.id.user);
		passToggle = (ToggleButton) findViewById(R.id.pass);
		verPassToggle = (ToggleButton) findViewById(R.id.verpass);
		autoToggle = (ToggleButton) findViewById(R.id.auto);
		progressBar = (ProgressBar) findViewById(R.id.pb1);

		final SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

		//FONDOS
		View arriba = (View) findViewById(R.id.imageView);
		View abajo = (View) findViewById(R.id.imageView2);
		arriba.setBackground(AppUtils.getBackground(1, getResources(), getApplicationContext()));
		abajo.setBackground(AppUtils.getBackground(2, getResources(), getApplicationContext()));

		//Colores Centros------------------ inicializacion imagenes y color textos claros------------------------------------------------------
		TextView centro = (TextView) findViewById(R.id.centro);
		centro.setTextColor(AppSession.ApiConfig.getTextColor());

		TextView centro1 = (TextView) findViewById(R.id.centro1);
		centro1.setTextColor(AppSession.ApiConfig.getTextColor());

		// R.id.centro and R.id.centro1 are the same views fetched just above, so each one gets
		// both the text color and the background color.
		View fondoCentro = (View) findViewById(R.id.centro);
		fondoCentro.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

		View fondoCentro1 = (View) findViewById(R.id.centro1);
		fondoCentro1.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

		//------------------ color texto enlaces --------------------------------------------------------------------------------
		usuarioField.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		passwordField.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		userToggle.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		passToggle.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		verPassToggle.setLinkTextColor(AppSession.ApiConfig.getLinkColor());

		userToggle.setLinkTextColor(AppSession.ApiConfig.getLinkColor());

		ToggleButton auto = (ToggleButton) findViewById(R.id.auto);
		auto.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		//------------------ color texto y fondo boton --------------------------------------------------------------------------------
		Button boton = (Button) findViewById(R.id.button1);
		boton.setTextColor(AppSession.ApiConfig.getTextColor());
		View fondoBoton = (View) findViewById(R.id.button1);
		fondoBoton.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

		//Recordar Autologin
		autoLogin = getIntent().getBooleanExtra("LogeoAutomatico", false);
		recordarPassLink.setPaintFlags(recordarPassLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Saved state is restored before any listener is attached, so the setChecked calls here do
		// not fire the listeners below and write nothing back. Missing keys default to false and
		// empty text, so a first launch shows empty fields with all toggles off.
		if(prefs.getBoolean("recordarUser", false)==true){
			userToggle.setChecked(true);
			usuarioField.setText(prefs.getString("UsuarioRecordado", ""));
		}

		if(prefs.getBoolean("recordarPass", false)==true){
			passToggle.setChecked(true);
			passwordField.setText(prefs.getString("PassRecordado", ""));
		}

		if(prefs.getBoolean("recordarAuto", false)==true){
			autoToggle.setChecked(true);
		}

		// Restoring the show-password choice switches the field to visible text. With the flag
		// off, the input type from the layout stays.
		if(prefs.getBoolean("recordarVerPass", false)==true){
			verPassToggle.setChecked(true);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}

		// Each toggle listener writes its own flag immediately, so a choice survives even if login
		// is never pressed; entrar writes the same keys again on each attempt.
		userToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences(
						"AppPrefs", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("recordarUser", isChecked);
				editor.commit();
			}
		});


		passToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences(
						"AppPrefs", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("recordarPass", isChecked);
				editor.commit();
			}
		});

		autoToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences(
						"AppPrefs", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("recordarAuto", isChecked);
				editor.commit();
			}
		});

		verPassToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences(
						"AppPrefs", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("recordarVerPass", isChecked);
				editor.commit();
				if(isChecked){
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

	}

	@Override
	public void onResume(){
		super.onResume();
		AppSession.onActivityResumed(this);
	}


	//Boton Recordar Contraseña
	public void recordarContrasena(View view){
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("tipoRedireccion", 2);
		intent.putExtra("ir", AppSession.defaultUrls.forgotPassword);
		startActivity(intent); 
		finish();
	}


}
