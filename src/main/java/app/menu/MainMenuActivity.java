/*
 * Builds a start menu whose buttons are styled from AppSession.ApiConfig in onCreate and slide in
 * one after another in onPostResume, and which also holds a list of centres that can be filtered
 * by province. CentrosLoadTask fetches a JSON array of centres on a background thread, fills
 * centros, builds the province spinner from the distinct provinces and then sets centrosCargados,
 * which mostrarCentros and filtrarCentros check before they touch the list. A tapped centre
 * reaches onCentroSelected, which ignores taps while the step-2 panel is animating or being
 * hidden. ConfigLoadTask fetches installation data for AppSession.idInstalacion, stores it in
 * AppSession and then calls entrar.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_ReebokClub.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.CentroAdapter;
import app.booking.Facility;
import app.core.AppSession;
import app.core.AppUtils;
import app.net.HttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends ToolbarActivity implements app.adapters.CentroAdapter.OnCentroSelectedListener {
	protected ListView centrosList;
	protected List<Facility> centros;
	protected RelativeLayout paso2Layout;
	protected RelativeLayout paso1Layout;
	protected RelativeLayout botonesLayout;

	protected ProgressBar progressBar;
	protected Context context;
	/**
	 * True from the start to the end of the step-2 slide-out animation; onCentroSelected ignores
	 * taps while it is set.
	 */
	protected boolean animating = false;

	protected Spinner provinciaSpinner;
	protected String provinciaSeleccionada = "";
	/**
	 * Spinner entries, with the prompt at index 0 and then the distinct provinces sorted; a
	 * spinner position is used directly as an index into this array.
	 */
	protected String[] provinciasMostradas;
	protected RelativeLayout preguntasLayout;
	/**
	 * Translation table loaded in onCreate; the button labels are looked up in it by code.
	 */
	HashMap<String, String> traducciones = null;
	/**
	 * Set only after CentrosLoadTask has filled centros; until then mostrarCentros and
	 * filtrarCentros do nothing.
	 */
	protected boolean centrosCargados = false;
	protected boolean ocultando = false;
	protected Button actividadesButton;
	protected Button cambiarCentroButton;
	protected Button entrarButton;
	/**
	 * Index into the left, top, right, bottom array from getCompoundDrawables, so it must be 0 to
	 * 3; it picks the side where each button's icon goes.
	 */
	int posicionIcono;

	/**
	 * Slides the step-2 panel out to the right and removes it from layout when the animation ends.
	 * ocultando is set before the animation starts, so taps are blocked even before
	 * onAnimationStart runs.
	 */
	private void ocultarPaso2() {
		ocultando = true;
		Animation slideRight = AnimationUtils.loadAnimation(context, R.anim.center_to_right);
		slideRight.setFillBefore(true);
		slideRight.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The visibility change is posted to the UI thread, and the panel is set to GONE
				// only after the slide has finished, so it stays visible while it moves.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						paso2Layout.setVisibility(View.GONE);
					}
				});

				animating = false;
			}
		});
		paso2Layout.startAnimation(slideRight);
		// The panel is going away, so the up arrow that leads back from it is turned off.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * In this class only the first entry, the prompt, is read, as the leading spinner item.
	 */
	protected String[] listaProvincias = new String[] { "Pulse aquí para seleccionar provincia", "Álava", "Albacete",
			"Alicante", "Almería", "Asturias", "Ávila", "Badajoz", "Barcelona", "Burgos", "Cáceres", "Cádiz",
			"Cantabria", "Castellón", "Ciudad Real", "Córdoba", "La Coruña", "Cuenca", "Gerona", "Granada",
			"Guadalajara", "Guipúzcoa", "Huelva", "Huesca", "Islas Baleares", "Jaén", "León", "Lérida", "Lugo", "Madrid",
			"Málaga", "Murcia", "Navarra", "Orense", "Palencia", "Las Palmas", "Pontevedra", "La Rioja", "Salamanca",
			"Segovia", "Sevilla", "Soria", "Tarragona", "Santa Cruz de Tenerife", "Teruel", "Toledo", "Valencia",
			"Valladolid", "Vizcaya", "Zamora", "Zaragoza" };

	/**
	 * Needs provinciasMostradas to be set first. A selection filters the list right away; choosing
	 * the prompt at index 0 also filters, using the prompt text as the province.
	 */
	public void configurarSpinner() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				provinciasMostradas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provinciaSpinner.setAdapter(adapter);
		provinciaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				provinciaSeleccionada = provinciasMostradas[pos];
				filtrarCentros(provinciaSeleccionada);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}


	/**
	 * Shows every loaded centre, without any province filter; before loading it leaves the list as
	 * it is.
	 */
	protected void mostrarCentros() {
		if (centrosCargados) {
			CentroAdapter centroAdapter = new CentroAdapter(context, centros);
			centroAdapter.setListener(this);
			centrosList.setAdapter(centroAdapter);
		}
	}

	// Muestra solo los centros cuya provincia coincide con la seleccionada.
	protected void filtrarCentros(String provincia) {
		if (centrosCargados) {
			List<Facility> centrosFiltrados = new ArrayList<>();
			for (Facility centro : centros) {
				if (centro.province.contains(provincia)
						|| centro.province.equalsIgnoreCase(provincia)
						|| provincia.contains(centro.province)) {
					centrosFiltrados.add(centro);
				}
			}

			CentroAdapter centroAdapter = new CentroAdapter(context, centrosFiltrados);
			centroAdapter.setListener(this);
			centrosList.setAdapter(centroAdapter);
		}
	}

	/**
	 * commit writes the value synchronously under the key CENTROELEGIDOB in the private AppPrefs
	 * file.
	 */
	public void guardarCentroElegido(String centro) {
		SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("CENTROELEGIDOB", centro);
		editor.commit();
	}

	/**
	 * The URL is built from the API host, the generic route resource, the installation id and a
	 * secret key that SecretKeyGenerator derives from that same id in EspecificaCentro mode.
	 */
	public void cargarDatosInstalacion() {

		SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,
				MainMenuActivity.this);
		ConfigLoadTask configLoadTask = new ConfigLoadTask();
		configLoadTask.execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica)
				+ "RecuperarDatosApp/GetDatosInstalacion?idInstalacion=" + AppSession.idInstalacion + "&secretKey="
				+ secretKeyGenerator.generate(AppSession.idInstalacion));
	}

	protected class ConfigLoadTask extends AsyncTask<String, String, String> {

		/**
		 * The constructor runs on the thread that creates the task, so it must be built on the UI
		 * thread because it shows the progress bar.
		 */
		public ConfigLoadTask() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			// The network call runs off the UI thread; its result, which may be null, goes to
			// onPostExecute.
			String result = HttpUtils.get(url);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			// The response is stored without checking it first, and entrar runs after it is
			// stored.
			AppSession.setDatosInstalacion(result);
			entrar(null);
		}

	}

	public void clasesColectivas(View view) {
		Intent intent = new Intent(this, ActividadesColectivasActivityGeneral.class);
		startActivity(intent);
	}


	public void darDeAlta(View view) {
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("tipoRedireccion", 2);
		// Falls back to AppSession.defaultUrls when no API configuration is loaded.
		i.putExtra("ir", AppSession.ApiConfig != null ? AppSession.ApiConfig.getSignUpUrl() : AppSession.defaultUrls.signUp);
		startActivity(i);
	}

	public void irAlLogin(View view) {
		Intent intent = new Intent(this, FullLoginActivity.class);
		startActivity(intent);

	}

	// Descarga el listado de centros y rellena el selector de provincias.
	public class CentrosLoadTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			// Blocking download on the background thread; the result is handled on the UI thread
			// in onPostExecute.
			String result = HttpUtils.get(url);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			// A null result means the download failed, so the step-1 layout is hidden and a toast
			// is shown.
			if (result != null) {
				centros = new ArrayList<Facility>();
				Facility centro;
				JSONArray jsonArray;
				List<String> mostradas = new ArrayList<>();
				try {
					// If a JSONException happens, the loop stops but the centres parsed so far are
					// kept, and the spinner is still built from them.
					jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject centroJson = jsonArray.getJSONObject(i);
						centro = new Facility();
						centro.fromJson(centroJson);
						// Collects each province once, in the order it first appears; it is sorted
						// below.
						if (!mostradas.contains(centro.province))
							mostradas.add(centro.province);
						centros.add(centro);
					}
				} catch (JSONException e) {
				}

				// Sorts ignoring case, and a null name compares as equal to anything.
				Collections.sort(mostradas, new Comparator<String>() {

					@Override
					public int compare(String nombre1, String nombre2) {
						return nombre1 != null & nombre2 != null ? nombre1.compareToIgnoreCase(nombre2) : 0;
					}
				});
				// The prompt is added after the sort so that it always stays at position 0.
				mostradas.add(0, listaProvincias[0]);
				provinciasMostradas = mostradas.toArray(new String[0]);
				// Order matters: the spinner needs provinciasMostradas, and centrosCargados must
				// be true before mostrarCentros or the list stays empty.
				configurarSpinner();
				centrosCargados = true;
				mostrarCentros();
			} else {
				Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
				paso1Layout.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void onCentroSelected(Facility centro) {
		// Taps during the step-2 slide-out are ignored.
		if (!animating && !ocultando) {
			// An active centre is saved to the session and opened. An inactive one with an
			// external URL is opened in an outside viewer and this activity finishes. Otherwise
			// only a toast is shown.
			if (centro.active) {
				AppSession.setCentroId(centro.id);
				AppSession.setCenterName(centro.name);
				startActivity(new Intent(this, UnificadaActivity.class));
			} else if (centro.externalUrl != null && !centro.externalUrl.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(centro.externalUrl));
				context.startActivity(intent);
				finish();

			} else {
				Toast.makeText(context, "Aplicación En desarrollo", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog cannot be dismissed with back or an outside tap. Yes starts the home screen,
		// which sends the app to the background without finishing this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SeguroQuieresSalir);
		builder.setCancelable(false).setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startMain);
			}
		}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppSession.ApiConfig is dereferenced without a check throughout this method, so it must
		// be loaded before this activity starts.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		AppSession.setContext(this);
		// resetTitle makes the toolbar the support action bar; it must run before
		// getSupportActionBar below, which would otherwise return null.
		resetTitle();
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		context = this;
		traducciones = AppUtils.getTranslations(0, getApplicationContext());
		independiente = AppSession.ApiConfig.isStandalone();
		posicionIcono = AppSession.ApiConfig.getIconPosition();
		centrosList = (ListView) findViewById(R.id.listView1);
		progressBar = (ProgressBar) findViewById(R.id.pb1);
		paso2Layout = (RelativeLayout) findViewById(R.id.paso2rl);
		preguntasLayout = (RelativeLayout) findViewById(R.id.rlPreguntas);
		paso1Layout = (RelativeLayout) findViewById(R.id.paso1rl);
		botonesLayout = (RelativeLayout) findViewById(R.id.botonesll);
		paso1Layout = (RelativeLayout) findViewById(R.id.paso1rl);
		TextView centroTitulo = (TextView) findViewById(R.id.centrotv);
		View im = findViewById(R.id.imagenPrueba);
		Drawable d = AppUtils.getBackground(1,
				getResources(), getApplicationContext());
		im.setBackground(d);
		View imagenInferior = findViewById(R.id.imgprub2);
		Drawable d2 = AppUtils.getBackground(2,
				getResources(), getApplicationContext());
		imagenInferior.setBackground(d2);
		// One tinted frame drawable is shared by the three login buttons; DST_ATOP applies the
		// navigation colour to the frame's opaque pixels.
		Drawable marco = getResources().getDrawable(R.drawable.marco_transparente);
		marco.setColorFilter(AppSession.ApiConfig.getNavigationBackgroundColor(), PorterDuff.Mode.DST_ATOP);
		preguntasLayout.setBackground(AppUtils.getBackground(9,
				getResources(), getApplicationContext()));
		findViewById(R.id.usuarioConocidoBT).setBackground(marco);
		findViewById(R.id.noRecuerdaUsuarioBT).setBackground(marco);
		findViewById(R.id.darmeAltaBT).setBackground(marco);
		((Button) findViewById(R.id.usuarioConocidoBT)).setTextColor(AppSession.ApiConfig.getNavigationTextColor());
		((Button) findViewById(R.id.noRecuerdaUsuarioBT)).setTextColor(AppSession.ApiConfig.getNavigationTextColor());
		((Button) findViewById(R.id.darmeAltaBT)).setTextColor(AppSession.ApiConfig.getNavigationTextColor());
		// Each flag is true when its string resource is non-empty and not "0".
		boolean esIndependiente = getString(R.string.EsAppIndependiente) != null
				&& !getString(R.string.EsAppIndependiente).isEmpty()
				&& !getString(R.string.EsAppIndependiente).equals("0");
		boolean esCadena = getString(R.string.EsAppIndependienteCadena) != null
				&& !getString(R.string.EsAppIndependienteCadena).isEmpty()
				&& !getString(R.string.EsAppIndependienteCadena).equals("0");

		// The "ups" notice is shown only when the app is neither standalone nor a chain app.
		if (!esIndependiente && !esCadena) {
			TextView t = ((TextView) findViewById(R.id.ups));
			t.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
			Drawable marco2 = getResources().getDrawable(R.drawable.marco_transparente);
			marco2.setColorFilter(AppSession.ApiConfig.getNavigationBackgroundColor(), PorterDuff.Mode.DST_ATOP);
			t.setBackground(marco2);
			t.setVisibility(View.VISIBLE);
		}
		

		actividadesButton = (Button) findViewById(R.id.actividadesColectivas);
		actividadesButton.setText(AppUtils.getText("02000001", traducciones));
		cambiarCentroButton = (Button) findViewById(R.id.cambiarCentro);
		cambiarCentroButton.setText(AppUtils.getText("02000002", traducciones));
		entrarButton = (Button) findViewById(R.id.entrar);
		entrarButton.setText(AppUtils.getText("02000000", traducciones));

		// Non-standalone apps frame the three menu buttons. Standalone apps centre the button
		// block and make the buttons transparent.
		if (!independiente) {
			entrarButton.setBackground(marco);
			actividadesButton.setBackground(marco);
			cambiarCentroButton.setBackground(marco);
		} else {
			RelativeLayout.LayoutParams bparam = (RelativeLayout.LayoutParams) botonesLayout.getLayoutParams();
			bparam.addRule(RelativeLayout.CENTER_IN_PARENT);
			entrarButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			cambiarCentroButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			actividadesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		}
		// setCompoundDrawables needs explicit bounds, so each icon gets a 120 by 120 pixel box.
		Drawable entrar = AppUtils.getBackground(100, getResources(), getApplicationContext());
		entrar.setBounds(0, 0, 120, 120);
		Drawable actividades = AppUtils.getBackground(101, getResources(), getApplicationContext());
		actividades.setBounds(0, 0, 120, 120);
		Drawable cambiar = AppUtils.getBackground(102, getResources(), getApplicationContext());
		cambiar.setBounds(0, 0, 120, 120);
		if (context.getResources().getBoolean(R.bool.OcultarTextoBotones)) {
			entrarButton.setText("");
			entrarButton.setMinimumHeight(500);
			entrarButton.setMinimumWidth(500);
			// Converts 125 dp to pixels with rounding; at density 2.0 this is 125 * 2 + 0.5 =
			// 250.5, so 250 px. The activities button keeps its text and its 120 px icon.
			int tam = (int) (125 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
			entrar.setBounds(0, 0, tam, tam);
			cambiarCentroButton.setText("");
			cambiarCentroButton.setMinimumHeight(500);
			cambiarCentroButton.setMinimumWidth(500);
			cambiar.setBounds(0, 0, tam, tam);
		}
		// Only the slot at posicionIcono is replaced; the button's other compound drawables are
		// kept.
		Drawable[] iconos = entrarButton.getCompoundDrawables();
		iconos[posicionIcono] = entrar;
		
		entrarButton.setCompoundDrawables(iconos[0], iconos[1], iconos[2], iconos[3]);
		iconos = actividadesButton.getCompoundDrawables();
		iconos[posicionIcono] = actividades;
		actividadesButton.setCompoundDrawables(iconos[0], iconos[1], iconos[2], iconos[3]);
		iconos = cambiarCentroButton.getCompoundDrawables();
		iconos[posicionIcono] = cambiar;
		cambiarCentroButton.setCompoundDrawables(iconos[0], iconos[1], iconos[2], iconos[3]);
		actividadesButton.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
		entrarButton.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
		cambiarCentroButton.setTextColor(AppSession.ApiConfig.getNavigationTextColor());

		// Stores the configured centre name in preferences each time the activity is created.
		guardarCentroElegido(AppSession.ApiConfig.getCenterName());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_inicial_activity, menu);
		return true;
	}

	/**
	 * Comes from ApiConfig.isStandalone in onCreate, separate from the resource-based
	 * esIndependiente flag.
	 */
	boolean independiente;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.logearse:
			entrar(null);
			return true;
		// Home closes the step-2 panel and does not call super, so ToolbarActivity's back
		// behaviour for home is skipped here.
		case android.R.id.home:
			ocultarPaso2();
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Hace entrar los botones en pantalla de forma escalonada.
	@Override
	public void onPostResume() {
		super.onPostResume();
		// Runs on every resume. After a 400 ms delay the buttons slide in at offsets of 0, 150 and
		// 300 ms, and fillAfter keeps them in place afterwards.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Animation slideLeft = AnimationUtils.loadAnimation(context, R.anim.right_to_center);
				slideLeft.setFillAfter(true);
				entrarButton.startAnimation(slideLeft);
				Animation slideLeft2 = AnimationUtils.loadAnimation(context, R.anim.right_to_center);
				slideLeft2.setFillAfter(true);
				slideLeft2.setStartOffset(150);
				// Example: chain id 12 on a non-chain config shows the change-centre button,
				// labelled with the chain name unless button text is hidden. Chain id 0 or 9999
				// hides it.
				boolean multiCentro = AppSession.ApiConfig.getChainId() > 0
						&& AppSession.ApiConfig.getChainId() < 9999;
				boolean multiple = multiCentro && !AppSession.ApiConfig.isChain();
				if (multiple) {
					if (!context.getResources().getBoolean(R.bool.OcultarTextoBotones)) {
						cambiarCentroButton.setText("Centros\n" + AppSession.ApiConfig.getChainName());
					}
					cambiarCentroButton.startAnimation(slideLeft2);
				} else {
					cambiarCentroButton.setVisibility(View.GONE);
				}
				Animation slideLeft3 = AnimationUtils.loadAnimation(context, R.anim.right_to_center);
				slideLeft3.setFillAfter(true);
				slideLeft3.setStartOffset(300);
				slideLeft3.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});

				// The activities button is hidden unless the configuration reports group classes.
				if (AppSession.ApiConfig != null && AppSession.ApiConfig.getHasCollectiveClasses() == true) {
					actividadesButton.startAnimation(slideLeft3);
				} else {
					actividadesButton.setVisibility(View.GONE);
				}

			}
		}, 400);
	}

	public void recordarContrasena(View view) {
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("tipoRedireccion", 2);
		// Like darDeAlta, it uses the default URL when no API configuration is loaded.
		i.putExtra("ir", AppSession.ApiConfig != null ? AppSession.ApiConfig.getForgotPasswordUrl() : AppSession.defaultUrls.forgotPassword);
		startActivity(i);

	}

	/**
	 * Has no body in this class; ConfigLoadTask and the login menu item both call it.
	 */
	public void entrar(View view) {
	}
}
