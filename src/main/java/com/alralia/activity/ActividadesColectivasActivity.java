package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.ActivityAdapter;
import app.booking.ClassSession;
import app.core.AppSession;
import app.net.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member's class timetable: the public timetable's screen with the person's own
 * timetable (reserved, seat, bookable). Tapping a bookable class books it, on the place chosen in
 * the seat map when its room has places, and reloads the timetable.
 */
public class ActividadesColectivasActivity extends ActividadesColectivasActivityGeneral implements ActivityAdapter.ItemClickListener {

    static final int ELEGIR_PLAZA = 1;
    int idClaseElegida;

    @Override
    String timetableUrl(int idInstalacion, SecretKeyGenerator secretKeyGenerator) {
        return "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "ActividadesColectivas/GetRecuperarClasesColectivasXPersona?idInstalacion=" + AppSession.idInstalacion + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&secretKey=" + secretKeyGenerator.generate(AppSession.idInstalacion);
    }

    @Override
    public void onItemClick(ClassSession session) {
        // Only the classes shown as bookable take a booking
        if (session.reservationReason == null || session.isReserved)
            return;
        if (session.placesZoneId > 0) {
            idClaseElegida = session.classId;
            Intent plazas = new Intent(this, ActividadesColectivasPlazasActivity.class);
            plazas.putExtra("idZona", session.placesZoneId);
            plazas.putExtra("idClaseColectiva", session.classId);
            plazas.putExtra("idInstalacion", AppSession.idInstalacion);
            startActivityForResult(plazas, ELEGIR_PLAZA);
        } else {
            reservar(session.classId, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2 is the free place chosen in the seat map
        if (requestCode == ELEGIR_PLAZA && resultCode == 2)
            reservar(idClaseElegida, data.getIntExtra("idPlaza", 0));
    }

    void reservar(int idClaseColectiva, int idPlaza) {
        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);
        new ReservarClaseTask().execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "ActividadesColectivas/PutReservarClaseColectiva?idInstalacion=" + AppSession.idInstalacion + "&idClaseColectiva=" + idClaseColectiva + "&idPlaza=" + idPlaza + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&secretKey=" + secretKeyGenerator.generate(AppSession.idInstalacion));
    }

    /** Shows the server's answer, a refusal too, and reloads the timetable. */
    class ReservarClaseTask extends AsyncTask<String, String, String> {

        ReservarClaseTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpUtils.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result == null) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Toast.makeText(ActividadesColectivasActivity.this, new JSONObject(result).getString("mensaje"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.errorRespuestaReserva, Toast.LENGTH_LONG).show();
            }
            new LoadClassesTask().execute(timetableUrl(AppSession.idInstalacion, new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, ActividadesColectivasActivity.this)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The member is logged in: the members' menu instead of "log in"
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
