/*
 * Shows the center's main menu as a grid and keeps per-user push registration current. onCreate
 * needs a logged-in person in AppSession. With one, it compares the current Firebase token with
 * the one saved for that person and sends a changed token to the server. Without one, it clears
 * recordarAuto and restarts at FullLoginActivity. It then fetches the menu, which MenuTask writes
 * into AppSession.menuItems and refreshAdapter renders, and, for chained centers, the chain's
 * installations, which InstallationsTask stores sorted in AppSession.centers. The context field
 * read by refreshAdapter and checkPlayServices is assigned only in onResume.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.psapp_ReebokClub.R;
import com.alralia.gestores.GestorDescargas;
import com.alralia.gestores.NotificacionesFireBase;
import com.alralia.gestores.SecretKeyGenerator;

import app.net.HttpUtils;
import app.adapters.MenuAdapter;
import app.core.AppSession;
import app.core.AppUtils;
import app.core.data.CenterFeatures;
import app.menu.ToolbarActivity;
import app.booking.Reservation;
import app.model.detail.SortableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuCenterActivity extends ToolbarActivity {

	MenuAdapter adapter;
	GridView gridView;
	Context context;
	ProgressBar progressBar;

	/**
	 * Returns true only when Google Play Services reports SUCCESS. For a user-resolvable error it
	 * shows a warning toast just once, tracked by a preference that defaults to true and is
	 * cleared after the first warning. Other errors return false silently.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this.context);
		if(result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)) {
				SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
				Boolean noAvisado = prefs.getBoolean("NoTienesGPLAyYnoTeHeAvisado", true);
				if(noAvisado) {
					Toast.makeText(context, "Necesitas la aplicación Google Play Services para recibir notificaciones", Toast.LENGTH_LONG).show();
					Editor editor = prefs.edit();
					editor.putBoolean("NoTienesGPLAyYnoTeHeAvisado", false);
					editor.commit();
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * A new MenuAdapter is built over AppSession.menuItems on every call, so any change to that
	 * shared list shows on the next call.
	 */
	public void refreshAdapter(){
		adapter = (new MenuAdapter(context,AppSession.menuItems));
		gridView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// The dialog cannot be dismissed with back. Yes ends the whole task, using finishAffinity
		// below Lollipop because finishAndRemoveTask needs API 21; No only closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.SeguroQuieresSalir);
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(R.string.Si,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						finishAffinity();
					} else {
						finishAndRemoveTask();
					}
				}
			})
			.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu_center);

		resetTitle();

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		if(!AppSession.hideCenterName) {
			//Nombre Centro
			setTitle(AppSession.ApiConfig.getCenterName());
		}

		SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		//ES PRIMERA VEZ???????
		if (!prefs.getBoolean("PRIMERAVEZPREGUNTAS"+AppSession.idInstalacion, false)) {
			Editor editor = prefs.edit();
			editor.putBoolean("PRIMERAVEZPREGUNTAS" + AppSession.idInstalacion, true);
			editor.apply();
		}

		gridView = (GridView) findViewById(R.id.gridView1);
		progressBar = (ProgressBar) findViewById(R.id.pb1);

		AppUtils.initBackgrounds(0, getApplicationContext());
		
		//FONDOS
		View gridBackground = (View) findViewById(R.id.gridView1);
		Drawable df = AppUtils.getBackground(3, getResources(), getApplicationContext());
		gridBackground.setBackground(df);
		gridBackground = (View) findViewById(R.id.relat1);
		df = AppUtils.getBackground(4, getResources(), getApplicationContext());
		gridBackground.setBackground(df);

		getIntent().getBooleanExtra("LogeoAutomatico", false);
		// A person id above zero marks a finished login. The token is sent only when it differs
		// from the value stored under tokenFireBase plus the person id and Play Services is
		// available. A failed token task is ignored.
		if(AppSession.Sesion != null && AppSession.Sesion.getIdPersona() > 0) {

			//Logica Notificaciones Cloud Manager de FirebaseCloudMessaging...
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					if (!task.isSuccessful()) {
						return;
					}
					String token = task.getResult().getToken();
					SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
					if (!prefs.getString("tokenFireBase" + AppSession.Sesion.getIdPersona(), "").equals(token)) {
						if (checkPlayServices()) {
							new NotificacionesFireBase(getApplicationContext()).sendTokenToServer(token);
						}
					}

				}
			});
		}else{
			// With no session, recordarAuto is reset to false. The new-task and clear-task flags
			// remove every activity of the task before FullLoginActivity opens.
			Editor editor = prefs.edit();
			editor.putBoolean("recordarAuto", false);
			editor.commit();
			Intent intent = new Intent(this, FullLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

		// The menu URL carries the installation id, a center-specific secret key and the app
		// version name. If the package lookup throws, no menu request is made.
		try {
			String url = "https://"+AppSession.ApiConfig.getApiUrl()+getString(R.string.ruta_generica)+"RecuperarDatosApp/GetRecuperarMenu?idInstalacion="+AppSession.idInstalacion+
					"&secretKey="+(new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,this)).generate(AppSession.idInstalacion)+"&menu=menu&version="
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			new MenuTask().execute(url);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Installations are fetched only for a chain id above zero; otherwise AppSession.centers
		// is left untouched.
		if(AppSession.ApiConfig.getChainId()>0){
			try {
				String url = "https://"+getString(R.string.url_apibase)+"/api/installations/bychain?chainid="+AppSession.ApiConfig.getChainId();
				new InstallationsTask().execute(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	class MenuTask extends AsyncTask<String, String, String> {
		public MenuTask() {
			super();
			progressBar.setVisibility(View.VISIBLE);
		}

		//SOLO CONTACTA CON LA API Y OBTIENE EL RESULTADO
		@Override
		protected String doInBackground(String... Urls) {
			return HttpUtils.get(Urls[0]);
		}

		//RECOGE EL RESULTADO Y VUELCA LOS DATOS AL LISTADO DE MODELOS CORRESPONDIENTE
		@Override
		protected void onPostExecute(String jsonStr) {
			progressBar.setVisibility(View.INVISIBLE);
			// A null response means no connection and the literal "null" means an empty answer;
			// both leave the current menu in place.
			if(jsonStr!=null){ //Respuesta OK
				if(jsonStr.equalsIgnoreCase("null")){ //Recuperado pero Vacio
					Toast.makeText(MenuCenterActivity.this,R.string.problemaRespuestaServidor,Toast.LENGTH_LONG).show();
				}else{ //EXISTE INFORMACION
					try {
						Reservation c;
						// Getting JSON Array node
						JSONArray menu = new JSONArray(jsonStr);
						// The shared list is replaced before parsing. If an entry lacks nombre,
						// imagen, irDirecto, tipo or activo, the catch runs and the list holds
						// only the entries read before it, with the grid not refreshed. Those
						// fields are read before the activo check, so inactive entries need them
						// too.
						AppSession.menuItems = new ArrayList<>();
						for(int i=0;i<menu.length();i++){
							JSONObject m = menu.getJSONObject(i);
							c = new Reservation();
							c.nombre = m.getString("nombre");
							c.imagen = m.getString("imagen");
							Log.println(Log.INFO,"MENU",c.imagen);
							getResources().getIdentifier(c.imagen, "drawable", getPackageName());
							c.irDirecto = m.getString("irDirecto");
							c.tipo = m.getInt("tipo");

							if(!m.getBoolean("activo")){ //Inactiva: no se muestra
								continue;
							}
							// idEtiqueta is optional and set to null when it is absent.
							if(m.has("idEtiqueta")){
								c.idEtiqueta = m.getString("idEtiqueta");
							}else{
								c.idEtiqueta = null;
							}
							AppSession.menuItems.add(c);
						}
						// Extra tipo 3 entries go after the server items: two for installation
						// 5272 and one when CenterFeatures reports MyWellness. For example, three
						// server entries with one inactive, at 5272 without MyWellness, give four
						// items.
						if(AppSession.idInstalacion == 5272){
							c = new Reservation();
							c.nombre = "Sala Fitness";
							c.irDirecto = "neofit";
							c.tipo = 3;
							AppSession.menuItems.add(c);
							c = new Reservation();
							c.nombre = "Sala Cycling";
							c.irDirecto = "aplifit";
							c.tipo = 3;
							AppSession.menuItems.add(c);
						}
						if(CenterFeatures.hasMyWellness(AppSession.idInstalacion)){
							c = new Reservation();
							c.nombre = "MyWellness";
							c.irDirecto = "mywellness";
							c.tipo = 3;
							AppSession.menuItems.add(c);
						}
						refreshAdapter();
					} catch (Exception e) {
						Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();
					}
				}
			} else{ //Respuesta NULL
				Toast.makeText(MenuCenterActivity.this,R.string.SinConexionAlCentro,Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Settings opens on top of the menu, which stays in the back stack. Home only turns
			// the up indicator off.
			case R.id.opciones:
				Intent intent = new Intent(this,SettingsActivity.class);
				startActivity(intent);
				return true;
			case android.R.id.home:
				this.getActionBar().setDisplayHomeAsUpEnabled(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// The grid is rebuilt only once an adapter exists, so coming back to this screen shows the
		// current AppSession.menuItems.
		if(adapter!=null){
			refreshAdapter();
		}
		context = this;
	}

	/**
	 * Fetches through GestorDescargas instead of HttpUtils. Responses that are null, "null" or
	 * "KO" are dropped with no message; a parse failure shows the menu error toast.
	 */
	class InstallationsTask extends AsyncTask<String, String, String> {
		public InstallationsTask() {
			super();
			progressBar.setVisibility(View.VISIBLE);
		}

		//SOLO CONTACTA CON LA API Y OBTIENE EL RESULTADO
		@Override
		protected String doInBackground(String... Urls) {
			return GestorDescargas.download(Urls[0]);
		}

		//RECOGE EL RESULTADO Y VUELCA LOS DATOS AL LISTADO DE MODELOS CORRESPONDIENTE
		@Override
		protected void onPostExecute(String jsonStr) {
			if(jsonStr!=null && !jsonStr.equalsIgnoreCase("null") && !jsonStr.equalsIgnoreCase("KO")){
				try
				{
					// Getting JSON Array node
					JSONArray installations = new JSONArray(jsonStr);
					// looping through all installations
					AppSession.centers = new ArrayList<SortableItem>();
					for(int i = 0; i< installations.length(); i++){
						JSONObject e = installations.getJSONObject(i);
						SortableItem item = new SortableItem();
						item.name = e.getString("nomInstalacion");
						item.id = e.getInt("idInstalacion");
						item.code = e.getString("region");
						AppSession.centers.add(item);
					}
					Collections.sort(AppSession.centers, new Comparator<SortableItem>()
					{
						@Override
						public int compare(SortableItem lhs, SortableItem rhs) {
							return lhs.name.compareToIgnoreCase(rhs.name);
						}
					});
				}
				catch (Exception e)
				{
					Toast.makeText(MenuCenterActivity.this,R.string.problemaMenuAplicacion,Toast.LENGTH_LONG).show();
				}
			}
		}

	}
}
