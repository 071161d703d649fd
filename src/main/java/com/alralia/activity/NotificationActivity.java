/*
 * Displays the text of a push notification, fetched from the server by its text id. onCreate reads
 * the notification extras, opens a web page or UnificadaActivity for non-custom types, and starts
 * NotificationTextTask, whose result fills the body view.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.net.HttpUtils;
import app.core.AppSession;
import app.menu.ToolbarActivity;

public class NotificationActivity extends ToolbarActivity {

	TextView titleView,bodyView;
	ProgressBar progressBar;

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Home goes to UnificadaActivity and closes this screen instead of returning to
			// whatever opened it.
			case android.R.id.home:
				startActivity(new Intent(this, UnificadaActivity.class));
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title="",idTexto="1";
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// For any tipo other than "Personalizada" a second screen is started, yet this
			// activity still builds its view and loads the text. Without an idTexto extra, the
			// text id stays "1".
			if(bundle.keySet().contains("tipo")){
				if(!bundle.getString("tipo").equals("Personalizada")){
					Intent intent;
					if(bundle.keySet().contains("ir")){
						intent = new Intent(this, WebViewActivity.class);
						intent.putExtra("esNotificacion", true);
						intent.putExtra("tipoRedireccion", 1); // WebViewActivity adds ir to the office URL for redirect type 1
						intent.putExtra("ir", bundle.getString("ir"));
					}else{
						intent = new Intent(this, UnificadaActivity.class);
					}
					startActivity(intent);
				}
			}
			title = bundle.getString("title");
			idTexto = bundle.getString("idTexto", idTexto);
		}

		setContentView(R.layout.activity_notification);

		resetTitle();

		progressBar = (ProgressBar) findViewById(R.id.pb1);

		titleView = (TextView) findViewById(R.id.titulo);
		bodyView = (TextView) findViewById(R.id.body);

		titleView.setText(title);

		SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,this);

		String url	 = "https://"+AppSession.ApiConfig.getApiUrl()+getString(R.string.ruta_generica)+"Notificaciones/GetTextoNotificacionAppXID?idTexto=" + idTexto+
				"&secretKey="+secretKeyGenerator.generate();
		new NotificationTextTask().execute(url);
	}

	class NotificationTextTask extends AsyncTask<String, String, String> {

		public NotificationTextTask() {
				super();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		//SOLO CONTACTA CON LA API Y OBTIENE EL RESULTADO
		protected String doInBackground(String... Urls) {
			return HttpUtils.get(Urls[0]);
		}

		@Override
		//MUESTRA EL TEXTO DE LA NOTIFICACION
		protected void onPostExecute(String jsonStr) {
			progressBar.setVisibility(View.INVISIBLE);
			if(jsonStr!=null){ //Respuesta OK
				// Every double quote becomes a space, a literal backslash-n becomes a line break
				// and a literal backslash-r is dropped. A quoted Hi\nyou thus shows as Hi and you
				// on two lines, padded by spaces.
				String noti = jsonStr.replace('"',' ').replace("\\n", "\n").replace("\\r", "");

				bodyView.setText(noti);

			} else{ //Respuesta NULL
				Toast.makeText(NotificationActivity.this,R.string.NoRecuperadoElMensaje,Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		AppSession.onActivityResumed(this);
	}
}
