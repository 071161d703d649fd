/*
 * Runs the reservations screen: it fetches the person's active reservations and bookable
 * activities, then swaps fragments in the fl1 container. From there the user goes either to a
 * reservation's detail and its cancellation, or through a new-booking search to time slots,
 * booking options and submission. Each network step is an AsyncTask whose constructor shows the
 * progress bar and sets the shared loading flag, and whose onPostExecute hides the bar and clears
 * the flag. isLoading reads that flag so fragment callbacks refuse new work while a request runs.
 * Card and PayPal payments go to TPVActivity, and reloadOnResume makes onResume fetch the list
 * again on return.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.net.HttpUtils;
import app.model.Actividad;
import app.data.model.Reservation;
import app.redsys.RedsysOperation;
import app.data.model.tpv.TpvOperationJson;
import app.booking.TpvRequest;
import app.main.booking.detail.BookingDetail;
import app.model.detail.SelectableOption;
import app.model.detail.ServiceGroup;
import app.model.detail.Supplement;
import app.model.detail.Tariff;
import app.core.AppSession;
import app.core.AppUtils;
import app.main.fragments.reservations.BookingOptionsFragment;
import app.main.fragments.reservations.ReservaDetailFragment;
import app.main.fragments.reservations.ReservasListFragment;
import app.reservations.ReservationNewFragment;
import app.main.fragments.reservations.SlotsFragment;
import app.menu.ToolbarActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of the list, detail, new-booking, slots and booking-options fragments,
 * so those fragments call back here to start loads and change screens.
 */
public class ReservasActivity extends ToolbarActivity implements BookingOptionsFragment.SlotListener, 
	SlotsFragment.SlotsListener, ReservationNewFragment.SearchListener, ReservasListFragment.ReservaListener,
	ReservaDetailFragment.Listener, SlotsFragment.Listener, ReservasListFragment.Listener {
	
	/**
	 * Holds this activity so anonymous dialog listeners and inner tasks can build dialogs, toasts
	 * and key generators without qualifying the outer instance.
	 */
	Context context;
	FrameLayout fragmentContainer;
	Button nuevoButton;
	
	/**
	 * Stays -1 until onReservaSelected opens a reservation; anular sends this value as idReserva.
	 */
	public int selectedReservaId = -1;
	/**
	 * Kept so they can later be removed by reference: the list when a reload finds no
	 * reservations, the detail after a cancellation dialog is confirmed.
	 */
	Fragment listFragment, detailFragment;
	
	/**
	 * Both are replaced by LoadReservasTask and are null until the first reply starts parsing;
	 * actividades is what NuevaReserva hands to the new-booking form.
	 */
	ArrayList<Reservation> reservas;
	ArrayList<Actividad> actividades;
	
	TextView noReservasText;
	ProgressBar progressBar;
	
	/**
	 * Set just before TPVActivity is started, so returning from payment triggers a fresh load in
	 * onResume.
	 */
	boolean reloadOnResume = false;
	/**
	 * True from a task's constructor until the end of its onPostExecute, on every branch including
	 * errors.
	 */
	boolean loading = false;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);
        
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());
        
        context = this;
        
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
        noReservasText = (TextView)findViewById(R.id.noReservas);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        
        fragmentContainer = (FrameLayout)findViewById(R.id.fl1);
        nuevoButton = (Button)findViewById(R.id.nuevoButton);
        
        findViewById(R.id.relres).setBackground(AppUtils.getBackground(11, getResources(), getApplicationContext()));
        findViewById(R.id.relres2).setBackground(AppUtils.getBackground(12, getResources(), getApplicationContext()));
        
        // The frame drawable is tinted with the configured primary color to serve as the button
        // background.
        Drawable d = getResources().getDrawable(R.drawable.marco_transparente);
        d.setColorFilter(AppSession.ApiConfig.getPrimaryColor(), PorterDuff.Mode.DST_ATOP);
        
        nuevoButton.setBackground(d);
        
        Drawable img = getResources().getDrawable( R.drawable.mas_blanco);
        img.setColorFilter(AppSession.ApiConfig.getSecondaryColor(), PorterDuff.Mode.MULTIPLY);
        
        // getCompoundDrawables returns left, top, right, bottom; only the left icon is replaced
        // and the other three are passed back unchanged.
        Drawable[] old = nuevoButton.getCompoundDrawables();
        nuevoButton.setCompoundDrawablesWithIntrinsicBounds(img, old[1],old[2],old[3]);
        
        // The key is generated for the current installation id and appended to the query as
        // secretKey.
        SecretKeyGenerator sKG = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);
        
		// The first load starts here; cargarReservas and the cancellation dialog build the same
		// URL again, so a change to its query has to be made in all three places.
		new LoadReservasTask().execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + AppSession.idInstalacion + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&tipoDeCliente=" + AppSession.Sesion.getTipoCliente().getId() + "&secretKey=" + sKG.generate(AppSession.idInstalacion));
    }
    
    /**
     * Set by anular; onResume then reloads the list and clears it.
     */
    boolean anulando = false;
    
    /**
     * Has the View-argument signature of a layout onClick handler; cancels the reservation last
     * opened in onReservaSelected with a POST that carries the same four values both as form
     * parameters and in the query string.
     */
    public void anular(View v)
    {
    	anulando = true;
    	SecretKeyGenerator sKG = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);
    	
    	ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
    	parametros.add(new BasicNameValuePair("idInstalacion", Integer.toString(AppSession.idInstalacion)));
    	parametros.add(new BasicNameValuePair("idReserva", Integer.toString(selectedReservaId)));
    	parametros.add(new BasicNameValuePair("idPersona", Integer.toString(AppSession.Sesion.getIdPersona())));
    	parametros.add(new BasicNameValuePair("secretKey", sKG.generate(AppSession.idInstalacion)));
    	
    	new CancelReservaTask(parametros).execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/PostAnularReserva?idInstalacion=" + AppSession.idInstalacion + "&idReserva=" + selectedReservaId + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&secretKey=" + sKG.generate(AppSession.idInstalacion));
    }
    
    /**
     * Opens the new-booking search form over the container and adds it to the back stack, so Back
     * returns to the previous screen.
     */
    public void NuevaReserva(View v)
    {
    	// isLoading shows a toast itself, so an early return here needs no further feedback.
    	if(isLoading())
    		return;
    	// If no reply has been parsed yet, actividades is still null and is passed as such.
    	ReservationNewFragment fragment = ReservationNewFragment.newInstance(actividades);
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	// The four animations are, in order, enter, exit, pop-enter and pop-exit, so Back plays
    	// the reverse motion.
    	ft.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_left);
    	ft.replace(R.id.fl1, fragment);
    	ft.addToBackStack(null);
    	ft.commit();
    	// The button stays hidden while the form covers the list; onListClosed makes it visible
    	// again.
    	nuevoButton.setVisibility(View.INVISIBLE);
    	noReservasText.setVisibility(View.INVISIBLE);
    	if(reservas != null)
    	{
    		reservas.size();
    	}
    }

    @Override
    public void onListClosed(int id) {
    	nuevoButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReservaSelected(Reservation reserva, int index) {
    	if(index == 0)
    	{
    		if(isLoading())
    			return;
    		detailFragment = ReservaDetailFragment.newInstance(reserva);
    		// Remembered so a later anular call knows which reservation to cancel.
    		selectedReservaId = reserva.getId();
    		FragmentManager fm = getSupportFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_right);
    		ft.replace(R.id.fl1, detailFragment);
    		ft.addToBackStack(null);
    		ft.commit();
	    	nuevoButton.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Fetches the reservations and activities, rebuilds both lists and shows either the list
     * fragment or the empty-state text.
     */
    class LoadReservasTask extends AsyncTask<String, String, String> {
    	
    	public LoadReservasTask()
    	{
    		progressBar.setVisibility(View.VISIBLE);
    		// Unlike the other tasks, this one also hides the container, so stale content is not
    		// shown during the reload.
    		fragmentContainer.setVisibility(View.INVISIBLE);
    		loading = true;
    	}
    	
    	 protected String doInBackground(String... urls) {
    		 // A null result is treated in onPostExecute as a failed connection.
    		 return HttpUtils.get(urls[0]);
    	 }
     	 
         protected void onPostExecute(String result) {
        	 progressBar.setVisibility(View.INVISIBLE);
     		fragmentContainer.setVisibility(View.VISIBLE);
     		 
        	 if(result != null)
        	 {
        		 try {
        			 JSONObject response = new JSONObject(result);
        			 
        			 // A missing key throws JSONException, which ends in the respuesta_ko_reservas
        			 // toast.
        			 JSONArray al = response.getJSONArray("listaReservasActivas");
        			 
        			 // Both fields are reassigned before parsing, so a failure midway leaves them
        			 // holding the partly filled new lists.
        			 actividades = new ArrayList<Actividad>();
        			 reservas = new ArrayList<Reservation>();
        			 
        			 for(int i = 0; i < al.length(); i++)
        			 {
    					Reservation r = new Reservation();
    					// Each element is read as a string and parsed by Reservation itself;
    					// Actividad below takes its string in the constructor the same way.
    					r.parseJson(al.getString(i));
    					reservas.add(r);
        			 }
        			 
        			 JSONArray ar = response.getJSONArray("listaActividadesAReservar");
        			 
        			 for(int i = 0; i < ar.length(); i++)
        			 {
        				 Actividad ra = new Actividad(ar.getString(i));
        				 actividades.add(ra);
    				}
        			 
        			 if(reservas.size() > 0)
        			 {
        				 noReservasText.setVisibility(View.INVISIBLE);
        				 listFragment = ReservasListFragment.newInstance(reservas);
        				 ((ReservasListFragment)listFragment).setReservas(reservas);
        				 // The whole back stack is popped first so detail, slots or options
        				 // screens opened earlier are dropped and the new list replaces whatever
        				 // was shown.
        				 getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        				 FragmentManager fm = getSupportFragmentManager();
        				 FragmentTransaction ft = fm.beginTransaction();
        				 // Only enter and exit animations are given, because this replace is not
        				 // added to the back stack.
        				 ft.setCustomAnimations(R.anim.top_to_center, R.anim.center_to_top);
        				 ft.replace(R.id.fl1, listFragment);
        				 ft.commit();
        			 }
        			 else
        			 {
        				 // The stacked screens and the old list go too, so Back does not bring the
        				 // old list back.
        				 getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        				 // listFragment is still null when the very first load finds no
        				 // reservations, so the removal is skipped.
        				 if(listFragment != null)
        					 getSupportFragmentManager().beginTransaction().remove(listFragment).commit();
        				 noReservasText.setVisibility(View.VISIBLE);
        			 }
        		} catch(JSONException ex)
        		{
        			Toast.makeText(ReservasActivity.this, R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
        		}
        	 }
        	 else
        		 Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        	 
        	 // Reached after the catch as well, since the catch does not return.
        	 loading = false;
         }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// onResume also runs right after onCreate, but both flags start false, so that first pass
    	// does not add a second load.
    	if(reloadOnResume || anulando)
    	{
    		cargarReservas();
    		anulando = false;
    		reloadOnResume = false;
    	}
    }
    
    /**
     * Pops every stacked screen before starting the same request as onCreate; it does not consult
     * isLoading.
     */
    public void cargarReservas()
    {
    	getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	SecretKeyGenerator sKG = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, context);
    	new LoadReservasTask().execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + AppSession.idInstalacion + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&tipoDeCliente=" + AppSession.Sesion.getTipoCliente().getId() +
    			"&secretKey=" + sKG.generate(AppSession.idInstalacion));
    }

    @Override
    public void loadAvailableSlots(String url, String nombreActividad, int idActividad, int tipo) {
    	if(isLoading())
    		return;
    	// The fragment supplies the full URL; the activity name and id are kept in the task so
    	// they can be passed to SlotsFragment.
    	new LoadSlotsTask(nombreActividad, idActividad).execute(url);
    }
    
    /**
     * Turns the slots reply into ServiceGroups and pushes a SlotsFragment; it does not hide the
     * container while loading.
     */
    class LoadSlotsTask extends AsyncTask<String, String, String> {
    	private final String nombreActividad;
    	private final int idActividad;
    	
    	public LoadSlotsTask(String nombreActividad, int idActividad)
    	{
    		
    		progressBar.setVisibility(View.VISIBLE);
    		this.nombreActividad = nombreActividad;
    		this.idActividad = idActividad;
    		loading = true;
    	}
    	
    	 protected String doInBackground(String... urls) {
    		 // Plain GET, like the other requests of this screen.
    		 return HttpUtils.get(urls[0]);
    	 }
     	 
         protected void onPostExecute(String result) {
        	 progressBar.setVisibility(View.INVISIBLE);
        	 if(result != null)
        	 {
        		 try {
					// The reply is a top-level array of hours with their zones; for example
					// [{"hora":"10:00","listaZonas":[{"IDZona":3,"NombreZona":"A"}]}] gives one
					// group named "10:00" holding one slot with id 3 and label "A".
					JSONArray array = new JSONArray(result);
					ArrayList<ServiceGroup> grupos = new ArrayList<>();
					// i <= length - 1 is the same bound as i < length; an empty array yields no
					// groups, and the SlotsFragment is still opened with that empty list.
					for(int i = 0; i <= array.length() - 1; i++)
					{
						JSONObject obj = array.getJSONObject(i);
						ServiceGroup sg = new ServiceGroup();
						sg.name = obj.getString("hora");
						sg.items = new ArrayList<>();
						JSONArray a = obj.getJSONArray("listaZonas");
						for(int j = 0; j < a.length(); j++)
						{
							JSONObject o = a.getJSONObject(j);
							// GroupSlot is an inner class, so each slot is created through its
							// owning group instance.
							ServiceGroup.GroupSlot opt = sg.new GroupSlot();
							opt.id = o.getInt("IDZona");
							opt.label = o.getString("NombreZona");
							sg.items.add(opt);
						}
						grupos.add(sg);
					}
					
					Fragment fragment = SlotsFragment.newInstance(grupos, nombreActividad, idActividad);
					
					FragmentManager fm = getSupportFragmentManager();
			    	FragmentTransaction ft = fm.beginTransaction();
			    	ft.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
			    	ft.replace(R.id.fl1, fragment);
			    	ft.addToBackStack(null);
			    	ft.commit();
				} catch (JSONException e) {
					Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
				}
        	 }
        	 else
        		 Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        	 loading = false;
         }
    }

    // Cuando clicas sobre un slot te salen las opciones ( duracion, articulos, confirmar )
    class LoadBookingDetailsTask extends AsyncTask<String, String, String> {
        /**
         * This same object is filled in place from the reply and then handed to
         * BookingOptionsFragment.
         */
        private final BookingDetail detalle;

    	public LoadBookingDetailsTask(BookingDetail detalle)
    	{
    		this.detalle = detalle;
    		progressBar.setVisibility(View.VISIBLE);
    		loading = true;
    	}
    	
    	 protected String doInBackground(String... urls) {
    		return HttpUtils.get(urls[0]);
    	 }
     	 
         protected void onPostExecute(String result) {
        	 progressBar.setVisibility(View.INVISIBLE);
        	 if(result != null)
        	 {
        		try {
        			JSONObject json = new JSONObject(result);
					// When puedeReservar is false nothing is filled in and the server's mensaje is
					// shown instead.
					if(json.getBoolean("puedeReservar"))
					{
						// Amounts come as strings and go through Float.parseFloat; a non-numeric
						// value throws NumberFormatException, handled like a malformed reply.
						detalle.cantidadBonos = Float.parseFloat(json.getString("cantidadBonos"));
						detalle.cantidadCredito = Float.parseFloat(json.getString("cantidadCredito"));
						detalle.permitirPagosPendientes = json.getBoolean("permitirPagosPendientes");
						detalle.permitirPagarPaypal = json.getBoolean("permitirPagarPaypal");
						detalle.permitirPagarTPV = json.getBoolean("permitirPagarTPV");
						detalle.permitirPagarBonos = json.getBoolean("permitirPagarBonos");
						// Both fund-share keys are optional; when absent, the fields keep whatever
						// value the BookingDetail already had.
						if(json.has("permitirPagarBonosCuota"))
							detalle.permitirPagarBonosCuota = json.getBoolean("permitirPagarBonosCuota");
						if(json.has("cantidadBonosCuota"))
							detalle.cantidadBonosCuota = Float.parseFloat(json.getString("cantidadBonosCuota"));
						
						// Fresh lists on every load, so opening the same slot twice does not add
						// its prices and articles twice.
						detalle.tarifas = new ArrayList<>();
						detalle.articulos = new ArrayList<>();
						
						JSONArray ar = json.getJSONArray("listaPrecios");
						JSONObject obj;
						
						for(int i = 0; i < ar.length(); i++)
						{
							obj = ar.getJSONObject(i);
							
							Tariff tariff = new Tariff();
							// A tariff's id is its duration value from the reply.
							tariff.id = obj.getInt("duracion");
							
							// Null values are stored as -1; importe, sesiones and sesionesCuota go
							// to the fields of the same name.
							if(obj.isNull("importe"))
								tariff.importe = -1;
							else
								tariff.importe = Float.parseFloat(obj.getString("importe"));
							
							if(obj.isNull("sesiones"))
								tariff.sesiones = -1;
							else
								tariff.sesiones = Float.parseFloat(obj.getString("sesiones"));
							
							if(obj.isNull("sesionesCuota"))
								tariff.sesionesCuota = -1;
							else
								tariff.sesionesCuota = Float.parseFloat(obj.getString("sesionesCuota"));
							
							
							// isNull is true for both a missing key and a JSON null, so either
							// case leaves the supplements list untouched.
							if(!obj.isNull("listaSuplementos"))
							{
								JSONArray lu = obj.getJSONArray("listaSuplementos");
								for(int j = 0; j < lu.length(); j++)
								{
									tariff.supplements.add(Supplement.parse(lu.getJSONObject(j)));
								}
							}
							
							detalle.tarifas.add(tariff);
						}
						
						ar = json.getJSONArray("listaArticulos");
						
						for(int i = 0; i < ar.length(); i++)
						{
							obj = ar.getJSONObject(i);
							SelectableOption item = new SelectableOption();
							item.id = obj.getInt("idArticulo");
							item.name = obj.getString("nombre");
							// Article prices are not null-checked like tariff amounts, so a bad
							// value here ends in the catch below.
							item.price = Float.parseFloat(obj.getString("importe"));
							item.mandatory = obj.getBoolean("esObligatorio");
							detalle.articulos.add(item);
						}
						
						// With no tariffs there is nothing to choose, so the SinImportes toast
						// replaces the navigation.
						if(detalle.tarifas.size() > 0)
                        {
                        	Fragment fragment = BookingOptionsFragment.newInstance(detalle);
                        	FragmentManager fm = getSupportFragmentManager();
                	    	FragmentTransaction ft = fm.beginTransaction();
                	    	ft.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                	    	ft.replace(R.id.fl1, fragment);
                	    	ft.addToBackStack(null);
                	    	ft.commit();
                        }
                        else
                        	Toast.makeText(ReservasActivity.this, R.string.SinImportes, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(ReservasActivity.this, json.getString("mensaje"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException | NumberFormatException e) {
					Log.e("error loading", e.getMessage());
					Toast.makeText(ReservasActivity.this, R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
				}
        	 }
        	 else
        		 Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        	 loading = false;
         }
    }

    
    @Override
    public void onSlotSelected(BookingDetail detalle, int index) {
    	if(isLoading())
    		return;
    	SecretKeyGenerator sKG = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);
    	new LoadBookingDetailsTask(detalle).execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDetallesNuevaReservaXActividadYPersona?idInstalacion=" + AppSession.idInstalacion + "&idActividad=" + detalle.idActividad + "&idPersona=" + AppSession.Sesion.getIdPersona() + 
    			"&idTipoCliente=" + AppSession.Sesion.getTipoCliente().getId() + "&fechaHoraDeseada=" + detalle.fechaHoraDeseada + "&secretKey=" + sKG.generate(AppSession.idInstalacion) +
    			"&idZona=" + detalle.idZona);
    }

    @Override
	public void onSubmitBooking(String apiCall, int paymentType, int activityId) {
    	if(isLoading())
    		return;
		new SubmitBookingTask(paymentType).execute(apiCall);
	}
    
    /**
     * @return True si se esta haciendo una operacion de carga
     */
    public boolean isLoading()
    {
    	// Calling this shows a "please wait" toast whenever it returns true, so callers only
    	// return early.
    	if(loading)
    		Toast.makeText(context, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
    	
    	return loading;
    }
    
    ///RESPUESTA OK DE RESERVAS
	class SubmitBookingTask extends AsyncTask<String, String, String> {
		private final int modo;
		
		public SubmitBookingTask(int modoDePago)
		{
			this.modo = modoDePago;
			progressBar.setVisibility(View.VISIBLE);
			// Set here, on the UI thread, so a second tap before the request leaves is refused.
			loading = true;
		}

		@Override
		protected String doInBackground(String... urls) {
			return HttpUtils.get(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			
			// Known failures arrive as bare JSON strings, quotes included, such as
			// "ReservaOcupada" with its quotes, and are matched without regard to case.
			if(result == null)
				Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
			else if(result.equalsIgnoreCase("\"ImporteIncorrecto\""))
				Toast.makeText(ReservasActivity.this, R.string.ImporteIncorrecto, Toast.LENGTH_LONG).show();
			else if(result.equalsIgnoreCase("\"ReservaOcupada\""))
				Toast.makeText(ReservasActivity.this, R.string.ReservaOcupada, Toast.LENGTH_LONG).show();
			else if(result.equalsIgnoreCase("\"CreditoInsuficiente\""))
				Toast.makeText(ReservasActivity.this, R.string.CreditoInsuficiente, Toast.LENGTH_LONG).show();
			else
			{
				try {
					// Parsed before the switch, so a reply that is not a JSON object ends in
					// errorRespuestaReserva whatever the payment mode.
					JSONObject jo = new JSONObject(result);
					Log.e("RECILAR", result);
					
					switch(modo)
					{
					
					case BookingOptionsFragment.PAGO_TARJETA:
						Intent i = new Intent(ReservasActivity.this, TPVActivity.class);
						// tipoDePago 0 marks card payment and 1 PayPal; pagoViene is 1 in both
						// cases here.
						i.putExtra("tipoDePago", 0);
						i.putExtra("pagoViene", 1);
						reloadOnResume = true;
						
						// The reply becomes a TpvRequest when the configured TPV type is 0 or
						// above or the demo resource is non-empty; otherwise it becomes a
						// RedsysOperation, under the same extra key.
						if(AppSession.ApiConfig.getTpvType() > -1 || !getString(R.string.demo).isEmpty())
						{
							TpvRequest op = new TpvRequest(result);
							
							i.putExtra("TPVOperacion", op);
						}
						else
						{
							RedsysOperation op = new RedsysOperation(result);
							
							i.putExtra("TPVOperacion", op);
						}
						
						startActivity(i);
						break;
						
					case BookingOptionsFragment.PAGO_PAYPAL:
						
						// The merchant code goes into a static field of TPVActivity, set before
						// that activity is started.
						TPVActivity.merchantCode = jo.getString("DS_MERCHANT_MERCHANTCODE");
						TpvOperationJson tpv = new TpvOperationJson();
						tpv.load(result);
						i = new Intent(ReservasActivity.this, TPVActivity.class);
						i.putExtra("TPVOperacion", tpv);
						i.putExtra("tipoDePago", 1);
						i.putExtra("pagoViene", 1);
						reloadOnResume = true;
						startActivity(i);
						break;
						
					default:
						// The title stays empty when the reply has neither reservaRealizada nor
						// status.
						String tituloReserva = "";
						
                        if (jo.has("reservaRealizada"))
                            tituloReserva = jo.getBoolean("reservaRealizada") ? getString(R.string.ReservaRealizadaCorrectamente) : getString(R.string.NoHaPodidoRealizarReserva);
                        else if (jo.has("status"))
                            tituloReserva = jo.getString("status").equalsIgnoreCase("ok") ? getString(R.string.ReservaRealizadaCorrectamente) : getString(R.string.NoHaPodidoRealizarReserva);
						
						// A missing mensaje throws JSONException, which shows the
						// errorRespuestaReserva toast instead of the dialog.
						String mensajeReserva = jo.getString("mensaje");
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(tituloReserva);
						builder.setMessage(mensajeReserva);
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										// Reloading on OK pops every stacked booking screen and
										// returns to the refreshed list.
										cargarReservas();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
						break;
					}
				} catch (JSONException e) {
					Toast.makeText(ReservasActivity.this, R.string.errorRespuestaReserva, Toast.LENGTH_LONG).show();
				}
			}
			loading = false;
		}
	}
	
	/**
	 * Posts the cancellation and shows the server's verdict in a dialog whose OK closes the detail
	 * and reloads the list.
	 */
	class CancelReservaTask extends AsyncTask<String, String, String> {
    	ArrayList<NameValuePair> parametros;
    	
    	public CancelReservaTask(ArrayList<NameValuePair> parametros)
    	{
    		this.parametros = parametros;
    		progressBar.setVisibility(View.VISIBLE);
    		loading = true;
    	}
    	 protected String doInBackground(String... urls) {
    		 return HttpUtils.post(urls[0], parametros);
    	 }
     	 
         protected void onPostExecute(String result) {
        	 progressBar.setVisibility(View.INVISIBLE);
        	 if(result != null)
        	 {
        		 try {
        			 JSONObject obj = new JSONObject(result);
        			 // A missing reservaRealizada or mensaje throws here and falls to the catch
        			 // below.
        			 String tituloModal = obj.getBoolean("reservaRealizada") ? getString(R.string.ReservaAnuladaCorrectamente) : getString(R.string.NoHaPodidoAnularReserva);
        			 String mensajeModal = obj.getString("mensaje");
        			 
        			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        			builder.setTitle(tituloModal);
		        	    builder.setMessage(mensajeModal);
		        	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        	                public void onClick(DialogInterface dialog, int id) {
		        	                    dialog.dismiss();
		        	                    FragmentManager fm = getSupportFragmentManager();
		        	        	    	FragmentTransaction ft = fm.beginTransaction();
		        	        	    	ft.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_right);
		        	        	    	// detailFragment is the one stored by onReservaSelected,
		        	        	    	// which opened the reservation being cancelled.
		        	        	    	ft.remove(detailFragment);
		        	        	    	ft.commit();
		        	        	    	SecretKeyGenerator sKG = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, context);
		        	        	    	// The rebuilt list replaces the container content once
		        	        	    	// this task finishes, since LoadReservasTask pops the back
		        	        	    	// stack itself.
		        	        	    	new LoadReservasTask().execute("https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + AppSession.idInstalacion + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&tipoDeCliente=" + AppSession.Sesion.getTipoCliente().getId() +
		        	        	    			"&secretKey=" + sKG.generate(AppSession.idInstalacion));
		        	        	    	nuevoButton.setVisibility(View.VISIBLE);
		        	                }
		        	            }); 
		        	     AlertDialog dialog = builder.create();
		        	     dialog.show();
        		
        		 } catch(Exception ex)
        		 {
        			 // Any exception, not only JSON errors, shows this toast and reloads the list.
        			 Toast.makeText(ReservasActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
        			 cargarReservas();
        		}
        	 }
        	 else
        		 Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();

        	 loading = false;
         }
    }
}
