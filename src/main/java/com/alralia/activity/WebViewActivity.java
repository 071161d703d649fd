/*
 * Shows web pages in a WebView, choosing the start URL and how to load it from the launching
 * intent's extras: a form POST with the session email and password, a background JWT login
 * followed by a GET with a Bearer header, or a plain load. PageWebViewClient routes every
 * navigation: some addresses close the activity, account file links go to FileDownloadTask, and
 * links on the configured domain are loaded with the Bearer token, fetching one through
 * JwtLoginTask when none is held. The jwtToken field is shared state: JwtLoginTask writes it,
 * while the page client, download listener and downloads read it. VideoChromeClient handles
 * full-screen video and the file chooser, whose callback waits in fileChooserCallback until
 * onActivityResult answers it under request code 1.
 */
package com.alralia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;
import app.net.UrlConnectionHttpClient;

import com.psapp_ReebokClub.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.gestores.SecretKeyGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebViewActivity extends ToolbarActivity {
	
	private WebView webView;
	/**
	 * Kept so onBackPressed can ask whether a full-screen video is showing and close it before
	 * navigating back.
	 */
	private VideoChromeClient chromeClient;
	/**
	 * The WebView's default user agent, captured before any override so it can be restored for
	 * youtube links.
	 */
	String userAgent;
	/**
	 * Bearer token from the last successful JwtLoginTask; null until a login succeeds, then sent
	 * on domain loads, style injection loads and file downloads.
	 */
	private String jwtToken;
	/**
	 * Pending callback from onShowFileChooser; answered and cleared in onActivityResult, or
	 * answered with null if another chooser opens first.
	 */
	private ValueCallback<Uri[]> fileChooserCallback;
	/**
	 * Single-Uri callback read in onActivityResult on releases before Lollipop.
	 */
	private ValueCallback<Uri> uploadCallback;
	/**
	 * file: URI of the photo file prepared for the last camera intent, returned when the camera
	 * result carries no data.
	 */
	private String cameraImagePath;
	
	/**
	 * Shown while a JWT login runs and hidden on every page finish.
	 */
	public ProgressBar pb;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webkit);
		pb = findViewById(R.id.pb1);

		// tipoRedireccion selects the start URL: 1 adds the ir value as a notification parameter
		// to the base address and posts credentials; 2, 4 or 5 load ir as given; any other value,
		// including the default -1 when the extra is absent, uses the base address with
		// credentials.
		int tipoRedireccion = getIntent().getIntExtra("tipoRedireccion", -1);
		String ir = getIntent().getStringExtra("ir");		
		boolean quitarBotonMenu = getIntent().getBooleanExtra("quitarMenu", false);
		
		String url="";
		String credentials=null;
		refreshTitle(quitarBotonMenu);

		if (tipoRedireccion == 1){
			url = "https://" + getString(R.string.url_base) + "?idInstalacion=" + AppSession.idInstalacion;
			// Uri.encode keeps characters such as & or = from splitting the form body; a password
			// a&b is sent as a%26b.
			credentials = "email=" + Uri.encode(AppSession.Sesion.getEmail()) + "&contrasenia=" + Uri.encode(AppSession.password);
			url += "&notificacion=" + ir;
		}
		else if (tipoRedireccion == 2 || tipoRedireccion == 4 || tipoRedireccion == 5){
			// No credentials here, so the URL gets a plain GET unless it asks for integration
			// below.
			url = ir;
		}
		else {
			url = "https://" + getString(R.string.url_base) + "?idInstalacion=" + AppSession.idInstalacion;
			credentials = "email=" + Uri.encode(AppSession.Sesion.getEmail()) + "&contrasenia=" + Uri.encode(AppSession.password);
		}
			
		// The page client must be set before any load so that every link from the first page goes
		// through its routing.
		webView.setWebViewClient(new PageWebViewClient());
		
		chromeClient = new VideoChromeClient();
		webView.setWebChromeClient(chromeClient);
		
		webView.setHorizontalScrollBarEnabled(false); // Evita scroll Horizontal
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setDomStorageEnabled(true);
		// Captured before the override below so shouldOverrideUrlLoading can put the default agent
		// back.
		userAgent = webSettings.getUserAgentString();

		// Only when the start URL contains this substring is a desktop Firefox agent sent instead
		// of the default.
		if(url.toLowerCase().contains("misventajas")) {
			webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-ES; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
		}
		// Downloads from the account file endpoint go through FileDownloadTask with the session
		// cookies and token so the server sees the logged-in user; any other download is handed to
		// an external app through ACTION_VIEW.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				try {
					if (url.toLowerCase().contains(getString(R.string.dominio_web) + "/micuenta/getarchivo")) {
						String cookies = CookieManager.getInstance().getCookie(url);
						new FileDownloadTask(getApplicationContext(), jwtToken, cookies).execute(url);
					}
					else{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				} catch (Exception ex) {
					// Covers both a failure to start the task and the case where no app handles
					// ACTION_VIEW for the URL.
					Toast.makeText(getApplicationContext(), "Ha ocurrido un error", Toast.LENGTH_LONG).show();
				}
			}
		});

		// integration=true takes priority over the credential POST: the progress bar stays visible
		// until the first onPageFinished, and JwtLoginTask fetches a token before loading the URL
		// with it.
		if (url.toLowerCase().contains("integration=true")) {
			pb.setVisibility(View.VISIBLE);
			new JwtLoginTask().execute(url);
		} else if (credentials != null) {
			// Sends the encoded credentials as the body of the first request, so the server
			// receives the login without a separate form page.
			webView.postUrl(url, credentials.getBytes(StandardCharsets.UTF_8));
		} else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Creates an empty .jpg in the shared Pictures directory named img_, the local time as
	 * yyyyMMdd_HHmmss, an underscore and random digits added by createTempFile; throws IOException
	 * when the directory cannot be written.
	 */
	private File createImageFile() throws IOException{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "img_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
		return imageFile;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// On Lollipop and later the pending callback is answered for every result and then
		// cleared, with null when the pick was cancelled or the code is not 1, which lets the
		// page's file input accept a new pick.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Uri[] results = null;
			if (resultCode == RESULT_OK) {
				if (requestCode == 1) {
					if (null == fileChooserCallback) {
						return;
					}

					// A camera capture writes to EXTRA_OUTPUT and may return no data, so the path
					// saved before launch is used; a file pick returns its URI in the intent data.
					if (null == intent || null == intent.getData()) {
						if (null != cameraImagePath) {
							results = new Uri[]{Uri.parse(cameraImagePath)};
						}
					} else {
						String dataString = intent.getDataString();
						if (null != dataString) {
							results = new Uri[]{Uri.parse(dataString)};
						}
					}
				}
			}
			if (fileChooserCallback != null)
				fileChooserCallback.onReceiveValue(results);
			fileChooserCallback = null;
		}
		else{
			if (requestCode == 1) {
				if (null == uploadCallback) {
					return;
				}
				// A cancelled pick or a missing intent yields null, which still releases the
				// page's callback.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				uploadCallback.onReceiveValue(result);
				uploadCallback = null;
			}
		}
	}


	/**
	 * Back first leaves full-screen video, then walks the WebView history, and only closes the
	 * activity when there is no earlier page.
	 */
	@Override
	public void onBackPressed() {
		if (webView != null) {
			if(chromeClient.isCustomViewShowing())
				chromeClient.onHideCustomView();
			else if (webView.canGoBack())
				webView.goBack();
			else {
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Home closes this screen; desconectar opens ProvisportGenericaActivity and finishes this
		// one so back does not return to the web page.
		case android.R.id.home:
			finish();
			return true;
		case R.id.desconectar:
			startActivity(new Intent(this, ProvisportGenericaActivity.class));
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the WebView history saved in onSaveInstanceState; this runs after onCreate has
		// already started loading the start URL.
		webView.restoreState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppSession.onActivityResumed(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);  
		// Saves the WebView history into the activity bundle so back navigation survives
		// recreation.
		webView.saveState(outState);
	}
	
	/**
	 * Decides how every link is loaded and hides parts of the site's layout after certain pages
	 * load.
	 */
	private class PageWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ocultamos parte del header
			if (url.toLowerCase().contains(getString(R.string.dominio_web) + "/oficinavirtual/") || url.toLowerCase().contains(getString(R.string.dominio_web) + "/public/")  || url.toLowerCase().contains("?recordarcontrasenia=1")) {
				// On virtual office, public or password reminder pages, a style element is
				// injected that hides the header, footer and language selector.
				try {
					InputStream inputStream;
					// Both branches build the same CSS bytes; KitKat and later name the UTF-8
					// charset explicitly, older releases use the platform default.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						inputStream = new ByteArrayInputStream((" #footer {display: none;} " +
								" body.sticky-menu-active #header {position: relative !important; display: none !important;} " +
								" #header {display: none;} #idiomas { display: none; } " +
								" .sticky-menu-active { padding-top: 0px !important; } ").getBytes(StandardCharsets.UTF_8.name()));
					else
						inputStream = new ByteArrayInputStream((" #footer {display: none;} " +
								" body.sticky-menu-active #header {position: relative !important; display: none !important;} " +
								" #header {display: none;} #idiomas { display: none; } " +
								" .sticky-menu-active { padding-top: 0px !important; } ").getBytes());
					byte[] buffer;
					// For a ByteArrayInputStream available() is the full remaining length, so one
					// read fills the buffer.
					buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					inputStream.close();
					// The CSS travels Base64 encoded and is decoded with atob in the page, so its
					// quotes and braces need no escaping inside the javascript: URL.
					String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
					
					StringBuilder sb = new StringBuilder();
		            sb.append("javascript:(function() {")
		                    .append("var parent = document.getElementsByTagName('head').item(0);")
		                    .append("var style = document.createElement('style');")
		                    .append("style.type = 'text/css';")
		                    // Tell the browser to BASE64-decode the string into your script !!!
		                    .append("style.innerHTML = window.atob('" + encoded + "');")
		                    .append("parent.appendChild(style)")
		                    .append("})()");
		            // The script URL is run with the Bearer header when a token is held, otherwise
		            // without headers.
		            if (jwtToken != null && !jwtToken.isEmpty()) {
			            Map<String, String> headers = new HashMap<String, String>();
			    		headers.put("Authorization", "Bearer " + jwtToken);
		            	view.loadUrl(sb.toString(), headers);
		            }
		            else
		            	view.loadUrl(sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPageFinished(view, url);
			
			// Hides the progress bar after every finished page, including pages outside the
			// filtered paths.
			pb.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error reported through this callback shows a toast and closes the activity.
			Toast.makeText(getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
			finish();
		}
				
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlIntercept) {
			if (urlIntercept.toLowerCase().endsWith(getString(R.string.dominio_web)) // Home de web
				|| urlIntercept.toLowerCase().contains(getString(R.string.dominio_web) + "/default.aspx")
				|| urlIntercept.toLowerCase().contains("/url_landing.aspx")
				|| urlIntercept.toLowerCase().contains("oficinavirtual/public/inicio.aspx")
				|| urlIntercept.toLowerCase().contains(getString(R.string.dominio_web) + "/public/inicio.aspx")
				|| urlIntercept.toLowerCase().contains(getString(R.string.dominio_web) + "/login") // Pantalla de login
				|| urlIntercept.toLowerCase().contains(getString(R.string.dominio_web) + "/home/index")) {
				finish();
			} else if (urlIntercept.toLowerCase().contains(getString(R.string.dominio_web) + "/micuenta/getarchivo")) {
				// Permisos
				String[] permissions1 = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				// Requests storage permissions under code 1; the request is asynchronous and the
				// download below starts in the same call.
				if (ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(WebViewActivity.this, permissions1, 1);
				} else {
					if (ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
						String[] permissions2 = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
						ActivityCompat.requestPermissions(WebViewActivity.this, permissions2, 1);
					}
				}

				// Session cookies for the link are passed so the download is made as the logged-in
				// user.
				String cookies = CookieManager.getInstance().getCookie(urlIntercept);
				new FileDownloadTask(getApplicationContext(), jwtToken, cookies).execute(urlIntercept);
			} else if (urlIntercept.toLowerCase().contains("youtube")) {
				// Restores the default agent captured in onCreate before loading, undoing the
				// desktop override.
				webView.getSettings().setUserAgentString(userAgent);
				view.loadUrl(urlIntercept);
			} else {

				JsBridge jsBridge = new JsBridge(WebViewActivity.this);
				// The bridge is registered again on each such navigation; page scripts see it from
				// the next page load onward.
				webView.addJavascriptInterface(jsBridge, "Android");

				// Domain links with a session get the Bearer header, and JwtLoginTask fetches a
				// token first when none is held; outside links, or a null AppSession.Sesion, load
				// without headers.
				if (urlIntercept.contains(getString(R.string.dominio_web)) && AppSession.Sesion != null) {
					if (jwtToken != null && !jwtToken.isEmpty() && urlIntercept.contains(getString(R.string.dominio_web))) {
						Map<String, String> headers = new HashMap<>();
						headers.put("Authorization", "Bearer " + jwtToken);
						view.loadUrl(urlIntercept, headers);
					} else {
						new JwtLoginTask().execute(urlIntercept);
					}
				}
				else {
					view.loadUrl(urlIntercept);
				}
			}
			return true;
		}

	}
	
	/**
	 * Methods exposed to page scripts as window.Android; the WebView calls them on a background
	 * thread, which is why setVisible posts its change to the UI thread.
	 */
	public class JsBridge {
		Context context;

		JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Stores the logo string under LOGO64 in default shared preferences, writing only when it
		 * differs from the stored value; commit writes synchronously.
		 */
		@JavascriptInterface
	    public void recuperaLogo(String logo) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
			String logoAlmacenado = pref.getString("LOGO64", "");
			if (!logoAlmacenado.equals(logo)) {
				SharedPreferences.Editor preferencesEditor = pref.edit();
				preferencesEditor.putString("LOGO64", logo);
				preferencesEditor.commit();
			}
	    }
		
		@JavascriptInterface
		public void setVisible() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					webView.setVisibility(View.VISIBLE);
				}
			});

		}
	}
	
	/**
	 * Shows HTML5 video full screen over the decor view and opens the native picker for file
	 * inputs.
	 */
	private class VideoChromeClient extends WebChromeClient {

		private View customView;
		private CustomViewCallback customViewCallback;
		private int originalSystemUiVisibility;
		private int originalOrientation;
		private boolean customViewShowing = false;
		
		VideoChromeClient() {
		}
		
		public boolean isCustomViewShowing() {
			return customViewShowing;
		}
		
		@Override
		public Bitmap getDefaultVideoPoster() {
			// Returns a bundled poster image only while a full-screen view exists; otherwise null.
			if (customView == null)
				return null;
			return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
		}
		
		@Override
		public void onHideCustomView() {
			((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
			this.customView = null;
			getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
			setRequestedOrientation(originalOrientation);
			this.customViewCallback.onCustomViewHidden();
			this.customViewCallback = null;
			customViewShowing=false;
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show request while a view is up hides the current one instead of swapping
			// in the new view.
			if (this.customView != null) {
				onHideCustomView();
				return;
			}

			this.customView = view;
			// Saved before any change so onHideCustomView can restore the previous flags and
			// orientation.
			originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
			originalOrientation = getRequestedOrientation();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			this.customViewCallback = callback;
			((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Immersive full screen: hides the status and navigation bars and lays the video out
			// behind them.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
			customViewShowing=true;
		}
		
		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {

			// Requests whichever of storage and camera permissions are missing under code 1, all
			// three when both are missing; the chooser below opens in the same call.
			String[] storageAndCameraPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
			if (ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(WebViewActivity.this, storageAndCameraPermissions, 1);
			} else {
				if (ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
					String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
					ActivityCompat.requestPermissions(WebViewActivity.this, storagePermissions, 1);
				} else if (ContextCompat.checkSelfPermission(WebViewActivity.this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
					String[] cameraPermissions = {Manifest.permission.CAMERA};
					ActivityCompat.requestPermissions(WebViewActivity.this, cameraPermissions, 1);
				}
			}

			// An earlier unanswered chooser is answered with null so its page input is released
			// before this callback replaces it.
			if (fileChooserCallback != null) {
				fileChooserCallback.onReceiveValue(null);
			}
			fileChooserCallback = filePathCallback;

			// The camera is offered only if an app handles the capture intent and a photo file
			// could be created; EXTRA_OUTPUT points the camera at that file.
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// Crear File donde se guardará la foto
				File imageFile = null;
				try {
					imageFile = createImageFile();
					// PhotoPath carries cameraImagePath as it stood before the assignment below.
					takePictureIntent.putExtra("PhotoPath", cameraImagePath);
				} catch (IOException ex) {
					Log.e("WEBVIEW", "Image file creation failed", ex);
				}
				if (imageFile != null) {
					// Saved as a file: URI for onActivityResult, which uses it when the camera
					// returns no data.
					cameraImagePath = "file:" + imageFile.getAbsolutePath();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
				} else {
					takePictureIntent = null;
				}
			}

			// Offers any openable file of any MIME type, with the camera listed as an extra
			// initial choice.
			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("*/*");

			Intent[] intentArray;
			if (takePictureIntent != null) {
				intentArray = new Intent[]{takePictureIntent};
			} else {
				intentArray = new Intent[0];
			}

			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

			// Request code 1 is the code onActivityResult checks before answering the callback.
			startActivityForResult(chooserIntent, 1);
			return true;
		}
	}

	/**
	 * Gets a JWT by posting the session login and password to the API login endpoint, then loads
	 * the requested URL with that token.
	 */
	public class JwtLoginTask extends AsyncTask<String, String, String[]> {
		
		final SecretKeyGenerator tokenGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.JWT, getApplicationContext());
		
		@Override
		protected String[] doInBackground(String... params) {
			// result[0] is the URL to load after login and result[1] the token; result[1] stays
			// null when the request throws or returns no entity.
			String[] result = new String[2];
			result[0] = params[0];
			try{
				HttpClient httpclient = new UrlConnectionHttpClient();
				HttpPost httppost = new HttpPost("https://" + getString(R.string.url_apibase) + "/api/login/");

				// Get current time in UTC
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = new Date();
				String fecha = sdf.format(date);

				/*
				 * Authentication header: IdInstallation:APP_KEY_PROVIS:hash
				 * The hash is computed from the secret and "POST" + current UTC time + path.
				 */
				String secret = AppSession.ApiConfig.getSecret();
				String path = "/api/login/";
				String cadena = "POST" + fecha + path;
				String hash = SecretKeyGenerator.computeHash(secret, cadena);
				String myAuthHeader = AppSession.idInstalacion + ":" + getString(R.string.APP_KEY_PROVIS) + ":" + hash;

				// Ponemos las cabeceras
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				httppost.addHeader("Timestamp", sdf.format(date));
				httppost.addHeader("Authentication", myAuthHeader);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				String nif_nick_email = null;
				// The login identifier is the NIF when non-empty, else the nick when non-empty,
				// else the user name.
				if (AppSession.Sesion.getNif() != null && AppSession.Sesion.getNif().length() > 0 )
					nif_nick_email = AppSession.Sesion.getNif();
				else if (AppSession.Sesion.getNick() != null && AppSession.Sesion.getNick().length() > 0 )
					nif_nick_email = AppSession.Sesion.getNick();
				else
					nif_nick_email = AppSession.Sesion.getUsuario();

				String idInstalationTmp;
				// idInstallation takes the first positive value of the API config id, the session
				// installation id and the user id, or an empty string when none is positive.
				if (AppSession.ApiConfig.getInstallationId() > 0)
					idInstalationTmp = String.valueOf(AppSession.ApiConfig.getInstallationId());
				else if (AppSession.idInstalacion > 0)
					idInstalationTmp = String.valueOf(AppSession.idInstalacion);
				else if (AppSession.Sesion.idUsuario > 0)
					idInstalationTmp = String.valueOf(AppSession.Sesion.idUsuario);
				else
					idInstalationTmp = "";

				nameValuePairs.add(new BasicNameValuePair("idInstallation", idInstalationTmp));				
				nameValuePairs.add(new BasicNameValuePair("NifNickEmail", nif_nick_email));
				nameValuePairs.add(new BasicNameValuePair("password", AppSession.password));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// Removes every double quote, so a JSON string body "abc" becomes abc.
					String token = EntityUtils.toString(entity).replace("\"", "");
					if (!TextUtils.isEmpty(token)) {
						result[1] = token;
						jwtToken = token;
					} else if (!TextUtils.isEmpty(jwtToken)) {
						result[1] = jwtToken;
					} else {
						result[1] = "NO TOKEN";
					}
				} else {
					Log.w("NO JWT", "Empty response entity");
				}
			}catch (Exception e) {
				Log.w("JWT", e.toString() + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			//result[0]: url
			//result[1]: token
			
			if (result == null || result[1] == null || result[1].equals("NO TOKEN")) {
				Toast.makeText(WebViewActivity.this, "No ha sido posible conectar con el centro, inténtalo de nuevo en unos segundos", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			try {
				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer " + result[1]);
				webView.loadUrl(result[0], headers);
			} catch (Exception e) {
				Log.w("JWT", e.toString() + e.getMessage());
			}
		}
	};
	
	/**
	 * Downloads one file with the token and cookies, saves it in app private storage under a name
	 * taken from the URL, and offers apps to open it.
	 */
	private class FileDownloadTask extends AsyncTask<String, String, String> {

		private Context context;
		private String jwtToken;
		private String cookie;

		FileDownloadTask(Context mContext, String token, String cookies) {
        	this.context = mContext;
        	this.jwtToken = token;
        	this.cookie = cookies;
		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpClient = new UrlConnectionHttpClient();
			HttpGet get = new HttpGet(params[0]);
			get.addHeader("Authorization", "Bearer " + jwtToken);
			get.addHeader("cookie", (cookie));

			// The name is everything after the first filename= in the lower-cased URL, so
			// ...?filename=Recibo.PDF gives recibo.pdf; without filename= indexOf returns -1 and
			// the lower-cased URL from index 8 is used.
			String archivoFileName = params[0].toLowerCase().substring(params[0].toLowerCase().indexOf("filename=") + 9);

			HttpResponse response = null;
			try {
				// checks the response to see if everything went okay
				response = httpClient.execute(get);
			  	// A non-200 response falls through to null and a missing entity returns an empty
			  	// string; onPostExecute reports both as a failed download.
			  	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { /* OK */
					File f;

					// Points at the same file that openFileOutput writes below, since
					// openFileOutput stores files in getFilesDir.
					f = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + archivoFileName );
					HttpEntity entity = response.getEntity();
					if(entity == null)
						return "";

					// The whole body is buffered in memory before writing; MODE_PRIVATE replaces
					// any earlier file with the same name.
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		    		entity.writeTo(outputStream);
					FileOutputStream fos = getApplicationContext().openFileOutput(archivoFileName, MODE_PRIVATE);
					outputStream.writeTo(fos);
		    		outputStream.close();
		    		fos.close();

					return f.getAbsolutePath();
			  	}
			} catch (Exception e) {
				// doInBackground runs off the UI thread, so the toast is posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "Ha ocurrido un error, intentalo más tarde", Toast.LENGTH_SHORT).show();
					}
				});
		    }
			return null;
		}

		@Override
		protected void onPostExecute(String path) {

			try {
				if (path!=null && !path.isEmpty()) {

					File f = new File(path);

					// The file is shared through a FileProvider whose authority is the package
					// name plus .provider, and read permission is granted to the chosen app.
					Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, AppUtils.getMimeType(uri, getApplicationContext()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// NEW_TASK is required because context is the application context, not an
					// activity.
					Intent intentFinal = Intent.createChooser(intent, "Abrir con ").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intentFinal);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "No se encuentra en tu dispositivo ninguna aplicación que pueda leer este tipo de archivo", Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_LONG).show();
			}
		}
	}

}
