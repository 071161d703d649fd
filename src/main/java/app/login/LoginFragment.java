/*
 * Login screen fragment: it reads the credentials, stores the remember-me choices in the
 * "AppPrefs" preferences, and runs LoginTask to post them to the login endpoint, which then either
 * opens the next activity or shows an error dialog. Arguments holding both a user and a password
 * start that login as soon as the view is built. In chain mode the sign-up and password-recovery
 * links first run a region-then-center picker in centersList (RegionClickListener, then
 * CenterClickListener), after which ConfigTask downloads the chosen center's configuration to find
 * the page to open. Both tasks and the picker report progress through the shared progressBar.
 */
package app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.core.AppSession;
import app.core.AppUtils;
import app.data.model.Person;
import app.net.HttpUtils;
import app.net.NetworkUtils;

import com.psapp_ReebokClub.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.GestorDescargas;
import com.alralia.gestores.SecretKeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginFragment extends Fragment  {

	/**
	 * Non-null while a login request is running; attemptLogin ignores calls until LoginTask clears
	 * it in onPostExecute or onCancelled.
	 */
	private LoginTask loginTask = null;

	// UI references.
	private EditText usernameField;
	private EditText passwordField;

    TextView recoverPassLink;
    TextView registerLink;
	CheckBox rememberCheckBox;
    Button loginButton;
    ProgressBar progressBar;
    ListView centersList;
    /**
     * Brought to the front by CenterClickListener while the configuration download runs.
     */
    FrameLayout logContainer;
    /**
     * Header currently on centersList; kept so each picker stage can remove the previous header
     * before adding its own.
     */
    View regionHeader;
	/**
	 * Filled from the "user" and "password" arguments in onCreate; when both are non-empty,
	 * onCreateView logs in with them at once.
	 */
	String savedUser="";
	String savedPassword="";

    /**
     * Translation texts looked up by code through AppUtils.getText.
     */
    HashMap<String,String> texts=null;

	/**
	 * Attempts to sign in with the given credentials.
	 * If a field is empty, the error is presented and no actual login
	 * attempt is made.
	 */
	private void attemptLogin(String username,String password, boolean entradaAutolog) {
		// Drops the call while a request is pending, so repeated taps start only one task.
		if (loginTask != null) {
			return;
		}
        progressBar.setVisibility(View.VISIBLE);
		// Reset errors.
		usernameField.setError(null);
		passwordField.setError(null);

		// Password is checked before username and each failure overwrites focusView, so with both
		// fields empty the focus lands on the username field.
		boolean cancel = false;
		View focusView = null;

		// Check that a password was entered.
		if (password.isEmpty()) {
			passwordField.setError(getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		}

		// Check that a username was entered.
		if (username.isEmpty()) {
			usernameField.setError(getString(R.string.error_field_required));
			focusView = usernameField;
			cancel = true;
		}

		if (cancel) {
            progressBar.setVisibility(View.INVISIBLE);
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Attempt to login in a background task.
			loginTask = new LoginTask(username, password, AppSession.ApiConfig.isPassport(), entradaAutolog);
			// The passport flag from the API config becomes LoginTask's useChain, and
			// entradaAutolog (true only for the automatic login from onCreateView) becomes
			// rememberAuto, which decides whether a chain-mode failure clears the auto-login
			// preference.
			loginTask.execute((Void) null);
		}
	}
    /**
     * Hides the soft keyboard attached to the window of the given view; loadRegions calls it with
     * the fragment's root view before showing the picker.
     */
    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager inputManager =
                (InputMethodManager) ctx
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

	/**
	 * Builds a diagnostic dialog with the app version name and code, the API paths and the package
	 * name, with the installation id in the title.
	 */
	private void showAppInfo() {

        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String packageName = getContext().getPackageName(), versionName = pInfo.versionName;

        String msg = getString(R.string.version_app) + versionName + "\nRuta api: " + AppSession.ApiConfig.getApiUrl() +
                "\n" + getString(R.string.version_api) + getString(R.string.ruta_generica) +
                "\nRuta apibase: " + getString(R.string.url_apibase) +
                "\nPackage: " + packageName + "\n" + getString(R.string.version_code) + pInfo.versionCode + "\n";

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());
        alertDlg.setTitle(getString(R.string.idInstalacion) + AppSession.ApiConfig.getInstallationId());
        alertDlg.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.atras, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("Crashlytics", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                throw new RuntimeException("Test Crash");
            }
        });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }


    /**
     * Manual login path; unlike the call from onCreateView, it never marks the attempt as
     * automatic.
     */
    private void login(String username,String password) {
		attemptLogin(username,password, false);

	}

    /**
     * Starts the chain-mode picker: the intent and sign-up flag travel through RegionClickListener
     * and CenterClickListener to ConfigTask, which adds the URL and starts the intent.
     */
    public void showCenterPicker(final Intent i, final boolean alta) {
        String[] regiones= loadRegions();
        centersList.setOnItemClickListener(new RegionClickListener(LoginFragment.this,regiones,i,alta));

    }

    /**
     * Resets the list to the region names from AppSession.getRegions under a region header, and
     * returns the same names as an array so RegionClickListener can map row positions back to
     * them.
     */
    public String[] loadRegions() {
        hideKeyboard(getContext(), getView());
        usernameField.setError(null);
        passwordField.setError(null);
        centersList.setAdapter(null);
        List<String> regions= AppSession.getRegions();
        // Each row is tinted with the navigation text colour and, on API 17 and later, centred
        // both ways.
        ArrayAdapter dataAdapter = new ArrayAdapter(getContext(), R.layout.simple_text_letra_navigation, regions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view;
                textView.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                return view;
            }
        };
        // The previous header, from an earlier picker run or the center stage, is removed before
        // the new one is added, so only one header row sits at position 0.
        centersList.removeHeaderView(regionHeader);
        centersList.setAdapter(dataAdapter);
        // Wakes any thread waiting on centersList's monitor once the new adapter is in place.
        synchronized (centersList) {
            centersList.notifyAll();
        }
        View header = getLayoutInflater().inflate(R.layout.header_centros_pasaporte, null);
        TextView headerTX = (TextView) header.findViewById(R.id.text_header);
        headerTX.setText("SELECCIONA LA REGIÓN");
        headerTX.setTextColor(AppSession.ApiConfig.getBackgroundColor());
        headerTX.setBackgroundColor(AppSession.ApiConfig.getNavigationTextColor());
        centersList.addHeaderView(header);
        centersList.setVisibility(View.VISIBLE);
        regionHeader = header;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        View contentView = getActivity().findViewById(R.id.logincontainer);

        // Makes R.id.logincontainer fill its RelativeLayout parent while the picker is shown.
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentView.requestLayout();
        String[] regiones = regions.toArray(new String[0]);
        return regiones;
    }


    /**
     * Turns off the "recordarAuto" and "consentimientoUsarHuella" flags, then starts
     * FullLoginActivity and finishes the current activity.
     */
    public void logout(){

        SharedPreferences preferences = getContext().getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("recordarAuto",false);
        editor.putBoolean("consentimientoUsarHuella",false);
        editor.apply();

        Intent i = new Intent(getContext(), FullLoginActivity.class);
        startActivity(i);
        getActivity().finish();

    }

	/**
	 * Opens the forgot-password page in WebViewActivity; in chain mode the URL depends on the
	 * center, so the picker runs first and ConfigTask supplies it.
	 */
	public void onRecoverPasswordClick(View view) {
		Intent i = new Intent(getContext(),WebViewActivity.class);
		i.putExtra("tipoRedireccion", 2);

        if( AppSession.chainMode) {
            showCenterPicker(i, false);
        }else{
            i.putExtra("ir", AppSession.ApiConfig.getForgotPasswordUrl());
            i.putExtra("quitarMenu", true);
            startActivity(i);
        }

	}

	/**
	 * Same flow as onRecoverPasswordClick, with the sign-up URL and alta set to true.
	 */
	public void darDeAlta(View view) {
        Intent i = new Intent(getContext(),WebViewActivity.class);
        i.putExtra("tipoRedireccion", 2);

        if( AppSession.chainMode) {
            showCenterPicker(i, true);
        }else{
            i.putExtra("ir", AppSession.ApiConfig.getSignUpUrl());
            i.putExtra("quitarMenu", true);
            startActivity(i);
        }
	}

    /**
     * Login button handler; both fields pass through AppUtils.normalize before any check or
     * storage.
     */
    public void entrar(View view) {

        String u= AppUtils.normalize(usernameField.getText().toString());
        String p=AppUtils.normalize( passwordField.getText().toString());

        // Hidden credentials that open the app info dialog
        if(u.equalsIgnoreCase("DEBUG_INFO_USER")&&p.equalsIgnoreCase("DEBUG_INFO_PASSWORD")) {
            showAppInfo();
        }else {

			// Preferences are saved before the connectivity check, so they change even when no
			// login starts. The username is always kept; the password is stored only when
			// rememberCheckBox is checked, otherwise as an empty string, and recordarPass and
			// recordarAuto mirror the checkbox.
			SharedPreferences preferences = getContext().getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("UsuarioRecordado",u);
			editor.putString("PassRecordado",rememberCheckBox.isChecked() ? p : "");
			editor.putBoolean("recordarUser", true);
			editor.putBoolean("recordarPass", rememberCheckBox.isChecked());
			editor.putBoolean("recordarAuto",rememberCheckBox.isChecked());
			editor.apply();

            // Offline, only a toast is shown and no task starts.
            if (NetworkUtils.isConnected(getContext())) {
                login(u,p);
            }else {
                Toast.makeText(getContext(), R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            }
        }
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Translation set 0; onCreateView loads it again if it is still null.
		texts = AppUtils.getTranslations(0,getContext());
		Bundle args = getArguments();
		if(args!=null){
			// Missing keys default to empty strings, which keeps the auto-login check in
			// onCreateView false.
			savedUser = args.getString("user","");
			savedPassword= args.getString("password","");

		}

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_credenciales, container, false);

		// Set up the login form.
		usernameField = v.findViewById(R.id.usuario);
		passwordField = v.findViewById(R.id.password);
		TextView textoHeader = v.findViewById(R.id.infotext);
		recoverPassLink = v.findViewById(R.id.linkRecordarPass);
		registerLink = v.findViewById(R.id.linkDarAlta);
		rememberCheckBox = v.findViewById(R.id.recordar);
		loginButton = v.findViewById(R.id.btn_entrar);
		progressBar=v.findViewById(R.id.pb_log);
		centersList =v.findViewById(R.id.centrosLV);
		logContainer =v.findViewById(R.id.fl_log);

		if(texts==null)
			texts = AppUtils.getTranslations(0,getContext());
		// Hints and labels come from the translation map by fixed codes.
		usernameField.setHint(	AppUtils.getText("02001000",texts));
		passwordField.setHint(	AppUtils.getText("02001001",texts));
		rememberCheckBox.setText(	AppUtils.getText("02001002",texts));
		recoverPassLink.setText(	AppUtils.getText("02001003",texts));
		loginButton.setText(	AppUtils.getText("02001004",texts));
		registerLink.setText(	AppUtils.getText("02001005",texts));

		final String urlAyuda= AppUtils.getText("03001000",texts);

		// The help button is set up and shown only when code 03001000 holds a non-empty URL; its
		// click reads that code again rather than the captured urlAyuda.
		if(urlAyuda!=null&&!urlAyuda.isEmpty()) {

			Button btnAyuda = v.findViewById(R.id.btn_ayuda);
			btnAyuda.setBackgroundColor(AppSession.ApiConfig.getNavigationBackgroundColor());
			btnAyuda.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
			btnAyuda.setText(AppUtils.getText("02001006", texts));
			btnAyuda.setVisibility(View.VISIBLE);
			btnAyuda.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getContext(), WebViewActivity.class);
					i.putExtra("tipoRedireccion", 2);
					i.putExtra("ir", AppUtils.getText("03001000",texts));
					i.putExtra("quitarMenu", true);
					startActivity(i);
				}
			});

		}
		usernameField.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		passwordField.setLinkTextColor(AppSession.ApiConfig.getLinkColor());
		loginButton.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
		loginButton.setBackgroundColor(AppSession.ApiConfig.getNavigationBackgroundColor());
		recoverPassLink.setPaintFlags(recoverPassLink.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		registerLink.setPaintFlags(recoverPassLink.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		rememberCheckBox.setTextColor(AppSession.ApiConfig.getNavigationTextColor());


		// Checkbox icons come from AppUtils.getBackground ids 116 (checked) and 115 (unchecked);
		// the casts require both to be BitmapDrawables, and both are scaled to the same square
		// size derived from 20 dp.
		Bitmap checkedBitmap= ((BitmapDrawable)AppUtils.getBackground(116,getResources(),getContext())).getBitmap();
		Bitmap uncheckedBitmap= ((BitmapDrawable)AppUtils.getBackground(115,getResources(),getContext())).getBitmap();

		int wandh = Math.round(AppUtils.dpToPx(getContext(),20f));

		BitmapDrawable checkedIcon = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(checkedBitmap, wandh, wandh, true));
		BitmapDrawable uncheckedIcon = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(uncheckedBitmap, wandh, wandh, true));


		// Order matters: StateListDrawable uses the first matching entry and WILD_CARD matches
		// every state, so the checked entry must be added first or it would never show.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_checked},
				checkedIcon);
		states.addState(StateSet.WILD_CARD,
				uncheckedIcon);
		rememberCheckBox.setButtonDrawable(states);


		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				entrar(loginButton);

			}
		});
		registerLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				darDeAlta(registerLink);

			}
		});

		recoverPassLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onRecoverPasswordClick(recoverPassLink);

			}
		});

		// Pre-fills the fields from the arguments; empty strings leave them blank.
		usernameField.setText(savedUser);
		passwordField.setText(savedPassword);


		// The register link is visible only when the API config has a non-empty sign-up URL.
		if(AppSession.ApiConfig.getSignUpUrl()!=null&&!AppSession.ApiConfig.getSignUpUrl().isEmpty()) {
			registerLink.setVisibility(View.VISIBLE);
		}
		else {
			registerLink.setVisibility(View.GONE);
		}

		// Automatic login when the arguments supplied both values; passing true marks the attempt
		// as automatic for LoginTask.
		if(!savedUser.isEmpty()&&!savedPassword.isEmpty()){
			attemptLogin(savedUser,savedPassword,true);
		}


		return v;
	}


	/**
	 * Posts the credentials on a worker thread and handles the reply on the UI thread: success
	 * stores the session and moves to the next activity, failure shows a dialog.
	 */
	public class LoginTask extends AsyncTask<Void, Void, String> {

		private final String email;
        private final String password;
        private final String secretKey;
        private final boolean useChain;
        private final boolean rememberAuto;

        /**
         * Runs on the UI thread: trims both values and derives the secret key for
         * AppSession.idInstalacion now, so the request uses the installation id current at
         * creation.
         */
        LoginTask(String email, String password, boolean usarCadena, boolean rememberAuto) {

            this.email = email.trim();
            this.password = password.trim();
            SecretKeyGenerator skg = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,getContext());
            this.secretKey = skg.generate(AppSession.idInstalacion);
            this.useChain = usarCadena;
            this.rememberAuto = rememberAuto;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Installation id and secret key go in the query string; the email and password are
            // handed to HttpUtils.post as name/value pairs.
            String url = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica)
                    + "login/GetPersonaXEmailPassword" + "?idInstalacion=" + AppSession.idInstalacion + "&secretKey=" + this.secretKey;
        // idCadena is appended only when all four hold: useChain, a passport config, chain mode
        // and a positive chain id.
        if(useChain&& AppSession.ApiConfig.isPassport()&&AppSession.chainMode&&AppSession.ApiConfig.getChainId()>0)
			url+="&idCadena=" + AppSession.ApiConfig.getChainId();

        ArrayList<NameValuePair> credentials = new ArrayList<>();
        credentials.add(new BasicNameValuePair("email", this.email));
        credentials.add(new BasicNameValuePair("password", this.password));
        String respuesta = HttpUtils.post(url, credentials);
        return respuesta;

        }
        @Override
        protected void onPostExecute(final String respuesta) {
            // Cleared before the isAdded check, so a later attempt can run even if this result is
            // dropped; once detached, getContext would return null.
            loginTask = null;
            if (!isAdded())
                return;

            LoginResponse loginResponse= new LoginResponse(respuesta);
            progressBar.setVisibility(View.INVISIBLE);
            if(loginResponse.loginAllowed){
                Person miPer = loginResponse.person;
                // An allowed login without a person only hides the progress bar; no dialog or
                // navigation follows.
                if (miPer!= null) {
                    AppSession.Sesion=miPer;
                    AppSession.password= password;

                    SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);

                    // Installation id before any change, to tell whether this login switched
                    // centers. Only the chain-mode branch below changes it here, e.g. from 12 to
                    // AppSession.idInstalacion 34, which sends the user to UnificadaActivity with
                    // the raw reply as "personaRecarga"; otherwise MenuCenterActivity starts on a
                    // fresh task.
                    int instalacionAntes= AppSession.ApiConfig.getInstallationId();
                    if(AppSession.chainMode){
                        progressBar.setVisibility(View.VISIBLE);
                        AppSession.saveSession(loginResponse.person.getIdPersona());
                        AppSession.ApiConfig.setInstallationId(AppSession.idInstalacion);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Per-chain flag keyed by chain id, e.g. "PRIMERAVEZCADENA7" for chain 7.
                        editor.putBoolean("PRIMERAVEZCADENA" + AppSession.ApiConfig.getChainId(), true);
                        editor.apply();
                    }

                    if(AppSession.ApiConfig.getInstallationId()!=instalacionAntes) {
                        Intent i = new Intent(getContext(), UnificadaActivity.class);
                        i.putExtra("personaRecarga", respuesta);
                        startActivity(i);

                    }else {
                        Intent i = new Intent(getContext(), MenuCenterActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    // The hosting activity finishes in both branches.
                    getActivity().finish();

                }
            }
            else {
				// A failed automatic login in chain mode turns off recordarAuto; a failed manual
				// login leaves the preferences as entrar saved them.
				if(AppSession.chainMode&&rememberAuto){
					SharedPreferences preferences = getContext().getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("recordarAuto",false);
					editor.apply();
				}


                AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());
                alertDlg.setTitle(AppUtils.getText("02001008",texts))
                        .setMessage(AppUtils.getText("02001009",texts))
						.setCancelable(false)
                        .setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
				// The neutral help button is added only when code 03001001 has a non-empty URL.
				final String urlAyuda= AppUtils.getText("03001001",texts);
				if(urlAyuda!=null&&!urlAyuda.isEmpty())
					alertDlg.setNeutralButton(AppUtils.getText("02001007",texts), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(getContext(), WebViewActivity.class);
                            i.putExtra("tipoRedireccion", 2);
                            i.putExtra("ir", AppUtils.getText("03001001",texts));
                            i.putExtra("quitarMenu", true);
                            startActivity(i);
                        }
                    });

                AlertDialog alert = alertDlg.create();
                alert.show();

            }

        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled; resets the guard so
            // another login can start.
            loginTask = null;

            progressBar.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Downloads the configuration of the center chosen in the picker and opens the pending WebView
	 * intent with that center's sign-up or forgot-password URL.
	 */
	class ConfigTask extends AsyncTask<Intent, Intent, String> {
		public Intent pendingIntent;

		@Override
		protected String doInBackground(Intent... params) {

			// The intent must carry the "idinstalacion" extra set by CenterClickListener; the same
			// intent is kept in pendingIntent for onPostExecute.
			int idInstalacion= params[0].getExtras().getInt("idinstalacion");
			pendingIntent = (params[0]);
			SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,getContext());
			String skEsp= secretKeyGenerator.generate(idInstalacion);
			// Configuration request with versionConfiguracion=0 and a key generated for the chosen
			// installation rather than the app's own.
			String ruta="https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica)+ "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion="+ idInstalacion+  "&secretKey="+skEsp;
			String resp=GestorDescargas.download(ruta);
			return resp;
		}

		@Override
		protected void onPostExecute(String respuesta) {
			if(!isAdded())
				return;
			// A null download skips parsing and only hides the progress bar.
			if(respuesta!=null){

			try {
				AppConfig ch = new AppConfig();
				JSONObject response= new JSONObject(respuesta);
				// Code is read through toString and parsed, so either a JSON string or a number
				// works; any JSON or parse failure falls through to the toast below.
				int code= Integer.parseInt(response.get("Code").toString());

				// 202 and 403: the club does not have the app yet
				if(code==202||code==403) {
					// OK on this notice restarts FullLoginActivity on a cleared task.
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());
					alertDlg.setTitle(getString(R.string.Aviso));
					alertDlg.setMessage("Este club todavía no tiene disponible la nueva App SportPlus. \n" +
							"Estamos trabajando en ello y en breve tendrás acceso. \n" +
							"Mientras tanto puedes seguir usando el acceso desde la Web");
					alertDlg.setCancelable(false);
					alertDlg.setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(getActivity(),FullLoginActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					});

					AlertDialog finalAlert = alertDlg.create();
					finalAlert.show();

				}
				else {
					// Any other code is taken as success and must include a Configuracion object;
					// the alta extra picks the sign-up URL over the forgot-password one.
					JSONObject configJSON = response.getJSONObject("Configuracion");
					ch.fromJson(configJSON);

					boolean reg = pendingIntent.getExtras().getBoolean("alta");
					if (reg)
						pendingIntent.putExtra("ir", ch.getSignUpUrl());
					else
						pendingIntent.putExtra("ir", ch.getForgotPasswordUrl());

					startActivity(pendingIntent);
				}
			} catch (Exception e) {

				Toast.makeText(getContext(), "Ha ocurrido un error. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
			}

			}
			// Runs for every result received while attached, including the notice and error paths.
			progressBar.setVisibility(View.GONE);

		}
	}



}
