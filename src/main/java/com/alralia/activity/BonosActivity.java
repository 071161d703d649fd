/*
 * Lists the vouchers the logged-in person holds and lets them buy more through a panel of
 * purchasable vouchers. onCreate applies the configured colours and backgrounds, then
 * loadBonosDisponibles runs BonosDisponiblesTask, which parses the vouchers and shows either the
 * list or an empty message. The buy button calls comprarBonos, which loads the purchasable
 * vouchers and payment permission flags into fields read later by the click handlers. onBonoClick
 * picks a payment method into tipoPago, and launchPayment builds the purchase URL for PagoTask.
 * Card and zero-amount purchases continue in TPVActivity under request code 1001; other methods
 * show a result dialog. Both paths end by reloading the held vouchers. dialogOpen and dialogShown
 * decide what the back button closes.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.BonoAdapter;
import app.adapters.BonoPurchaseAdapter;
import app.booking.PurchaseUrls;
import app.booking.TpvRequest;
import app.booking.Voucher;
import app.booking.VoucherAmount;
import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;
import app.net.HttpUtils;
import app.redsys.RedsysOperation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonosActivity extends ToolbarActivity implements BonoPurchaseAdapter.OnBonoClickListener{

    public Context context;
    TextView noBonosTextView;
    RecyclerView recyclerView, recyclerViewComprar;
    Button comprarButton;
    RelativeLayout anadirBonoDialog;
    List<Voucher> bonosDisponibles;
    List<VoucherAmount> bonosComprar;
    /**
     * These flags are set only when the purchase response contains the key with a non-null value;
     * otherwise they keep their previous value, initially false.
     */
    public boolean permitirComprar;
    public boolean permitirPagarTpv;
    public boolean permitirPagarPaypal;
    public boolean permitirPagarCredito;
    public boolean requestBusy;
    public String mensaje;
    /**
     * Set to true after a complete parse of the purchase response and never cleared, so a later
     * failed load still counts as loaded.
     */
    public boolean bonosCargados = false;
    /**
     * Set on the first buy tap and cleared only when the purchase request gets no response, which
     * lets the next tap retry.
     */
    public boolean comprarRequested = false;
    /**
     * onBackPressed checks this flag before dialogOpen; it is cleared on back and on an OK result
     * from the payment screen.
     */
    public boolean dialogShown = false;
    public boolean dialogOpen = false;
    /**
     * Compared with a voucher's amount to decide whether credit is offered as a payment option.
     */
    private double credito;
    /**
     * Shared between the click handler, launchPayment and PagoTask.onPostExecute. It must be set
     * before launchPayment, because both the URL and the branch taken on the response depend on
     * it.
     */
    int tipoPago;
    /**
     * Set to true just before the payment screen is started for card or zero-amount purchases.
     */
    boolean pagoViene;
    ProgressBar progressBarLoad, progressBarPago;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonos);
        this.context = this;
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());

        noBonosTextView = (TextView) findViewById(R.id.noBonosDisponiblesTV);
        comprarButton = (Button) findViewById(R.id.comprarBonoBT);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerViewComprar = (RecyclerView) findViewById(R.id.recycler_view_comprar);
        anadirBonoDialog = (RelativeLayout) findViewById(R.id.anadirBonoDialog);
        progressBarLoad = (ProgressBar)findViewById(R.id.pb1);
        progressBarPago = (ProgressBar)findViewById(R.id.pb2);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewComprar.setLayoutManager(new LinearLayoutManager(this));

        //Asignación Diseño
        findViewById(R.id.relay).setBackground(AppUtils.getBackground(17,getResources(),getApplicationContext()));
        findViewById(R.id.relay2).setBackground(AppUtils.getBackground(18,getResources(),getApplicationContext()));
        comprarButton.setTextColor(AppSession.ApiConfig.getTextColor());
        comprarButton.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        anadirBonoDialog.setBackground(AppUtils.getBackground(15,getResources(),getApplicationContext()));
        ((TextView)findViewById(R.id.titulo)).setTextColor(AppSession.ApiConfig.getTextColor());
        ((findViewById(R.id.titulo))).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        ((findViewById(R.id.recycler_view_comprar))).setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

        // Only the held vouchers load at start; the purchasable ones wait until the buy button is
        // tapped.
        loadBonosDisponibles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the shared session know which activity is in front on each resume.
        AppSession.onActivityResumed(this);
    }

    private void showBonosList() {
        recyclerView.setVisibility(View.VISIBLE);
        noBonosTextView.setVisibility(View.GONE);
    }

    /**
     * Marks dialogOpen so the back button hides the panel instead of leaving the activity.
     */
    private void showAnadirBonoDialog() {
        dialogOpen = true;
        anadirBonoDialog.setVisibility(View.VISIBLE);
        (findViewById(R.id.anadirBonoDialog)).setBackgroundResource(R.drawable.fondo_menu2);
    }

    private void showNoBonos() {
        recyclerView.setVisibility(View.GONE);
        noBonosTextView.setVisibility(View.VISIBLE);
    }

    private void setupBonosAdapter() {
        BonoAdapter bonoAdapter = new BonoAdapter(this, bonosDisponibles);
        recyclerView.setAdapter(bonoAdapter);
    }

    private void setupComprarAdapter() {
        BonoPurchaseAdapter bonoPurchaseAdapter = new BonoPurchaseAdapter(this, bonosComprar);
        bonoPurchaseAdapter.setListener(this);
        recyclerViewComprar.setAdapter(bonoPurchaseAdapter);
    }

    private void loadBonosDisponibles() {

        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,this);
        String secretKey = secretKeyGenerator.generate(AppSession.idInstalacion);
        // The query carries the person id, the session installation id and a secret key generated
        // for that same installation.
        String url = "https://"+AppSession.ApiConfig.getApiUrl()+getString(R.string.ruta_generica)+"Bonos/GetBonosDisponiblesPersona?idPersona=" + AppSession.Sesion.getIdPersona() + "&idInstalacion=" + AppSession.idInstalacion + "&secretKey=" + secretKey;
        new BonosDisponiblesTask().execute(url);
    }

    private void loadBonosParaComprar() {
        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,this);
        String secretKey = secretKeyGenerator.generate(AppSession.idInstalacion);
        // Same query as the held-voucher request plus the session's client type id, which must be
        // set when the buy button is tapped.
        String url = "https://"+AppSession.ApiConfig.getApiUrl()+getString(R.string.ruta_generica)+"Bonos/GetBonosParaComprar?idPersona=" + AppSession.Sesion.getIdPersona() + "&idInstalacion=" + AppSession.idInstalacion + "&idTipoCliente=" + AppSession.Sesion.getTipoCliente().getId() + "&secretKey=" + secretKey;
        new BonosComprarTask().execute(url);
    }

    class BonosDisponiblesTask extends AsyncTask<String, String, String> {
        public BonosDisponiblesTask() {
            progressBarLoad.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... strings) {
            requestBusy = false;
            return HttpUtils.get(strings[0]);
        }
        @Override
        protected void onPostExecute(String response) {
            progressBarLoad.setVisibility(View.INVISIBLE);
            if (response != null) {
                if (!response.equalsIgnoreCase("null")) {
                    parseBonosDisponibles(response);
                    // parseBonosDisponibles always assigns a new list before parsing, so size() is
                    // safe here even after a parse error, which leaves only the vouchers read
                    // before the failure.
                    if (bonosDisponibles.size() >= 1)
                    {
                        setupBonosAdapter();
                        showBonosList();
                    }
                    else {
                        showNoBonos();
                    }
                } else {
                    Toast.makeText(BonosActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    class BonosComprarTask extends AsyncTask<String, String, String> {
        public BonosComprarTask() {progressBarLoad.setVisibility(View.VISIBLE);}
        @Override
        protected String doInBackground(String... strings) {
            requestBusy = false;
            return HttpUtils.get(strings[0]);
        }
        @Override
        protected void onPostExecute(String response) {
            progressBarLoad.setVisibility(View.INVISIBLE);
            if (response != null) {
                if (!response.equalsIgnoreCase("null")) {
                    parseBonosParaComprar(response);
                    // Vouchers present and buying allowed opens the panel. Buying allowed with an
                    // empty list shows the server's Mensaje. Buying not allowed shows the generic
                    // not-available text.
                    if (bonosComprar.size() >= 1 && permitirComprar) {
                        setupComprarAdapter();
                        showAnadirBonoDialog();
                    }
                    else if(permitirComprar){
                        Toast.makeText(BonosActivity.this, mensaje, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(BonosActivity.this, R.string.bonos_no_diponibles_compra, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(BonosActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }
            } else {
                // Only a missing response resets comprarRequested; a "null" reply or a parse error
                // leaves it set, so later taps do not reload.
                comprarRequested = false;
                Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Expects a top-level JSON array. Vouchers whose valid flag is false after fromJson are
     * dropped, and an exception keeps the entries added so far.
     */
    public void parseBonosDisponibles(String jsonResponse) {
        bonosDisponibles = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonResponse);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Voucher voucher = new Voucher();
                voucher.fromJson(jsonObject);
                if(voucher.valid) {
                    bonosDisponibles.add(voucher);
                }
            }
        } catch (Exception e) {
            Toast.makeText(BonosActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects a JSON object. Each field is read only when its key exists and is not JSON null, so
     * absent keys leave the earlier field values in place.
     */
    public void parseBonosParaComprar(String jsonResponse) {
        bonosComprar = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            if (!jsonObject.isNull("PermitirComprar"))
            {
                permitirComprar = jsonObject.getBoolean("PermitirComprar");
            }
            if (!jsonObject.isNull("PermitirPagarTPV"))
            {
                permitirPagarTpv = jsonObject.getBoolean("PermitirPagarTPV");
            }
            if (!jsonObject.isNull("PermitirPagarPaypal"))
            {
                permitirPagarPaypal = jsonObject.getBoolean("PermitirPagarPaypal");
            }
            if (!jsonObject.isNull("PermitirPagarCredito"))
            {
                permitirPagarCredito = jsonObject.getBoolean("PermitirPagarCredito");
            }
            if (!jsonObject.isNull("PermitirPagosPendientes"))
            {
                jsonObject.getBoolean("PermitirPagosPendientes");
            }
            if (!jsonObject.isNull("Credito"))
            {
                credito = jsonObject.getDouble("Credito");
            }
            if (!jsonObject.isNull("Mensaje"))
            {
                mensaje = jsonObject.getString("Mensaje");
            }
            JSONArray jsonArray =  null;
            if (!jsonObject.isNull("ListaBonos"))
            {
                jsonArray = jsonObject.getJSONArray("ListaBonos");
            }

            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The outer object's variable is reused for each list item; the top-level
                    // fields have all been read by this point.
                    jsonObject = jsonArray.getJSONObject(i);
                    VoucherAmount voucher = new VoucherAmount();
                    voucher.fromJson(jsonObject);
                    bonosComprar.add(voucher);
                }
            }
            // Reached only when every field and item parsed without an exception.
            bonosCargados = true;
        } catch (Exception e) {
            Toast.makeText(BonosActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first tap starts the load, and so does the next one after a load that got no answer.
     * Later taps reopen the dialog once data is loaded and purchase is allowed, or tell the user
     * there is nothing to buy or that data is still loading.
     */
    public void comprarBonos(View v) {
        // Trace for a second tap while the first request is still pending: bonosCargados is false,
        // comprarRequested is true and bonosComprar is still null, so the not-available toast
        // shows rather than the loading one.
        if (bonosCargados && comprarRequested && bonosComprar.size() > 0 && permitirComprar)
        {
            showAnadirBonoDialog();
        }
        else if (!comprarRequested) {
            comprarRequested = true;
            loadBonosParaComprar();
        }
        else if (bonosComprar == null || bonosComprar.size() <= 0 || !permitirComprar){
            Toast.makeText(this, getString(R.string.bonos_no_diponibles_compra), Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this, getString(R.string.cargando_datos), Toast.LENGTH_SHORT).show();
        }
    }

    //Inicio Pago
    @Override
    public void onBonoClick(final VoucherAmount voucherAmount) {
        // A zero-amount voucher skips method selection: confirming sets tipoPago to 5 and goes
        // straight to launchPayment.
        if (voucherAmount.amount == 0)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(BonosActivity.this);
            builder.setTitle("Confirma la compra");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tipoPago = 5;
                    launchPayment(voucherAmount);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog cuadroDialogo = builder.create();
            cuadroDialogo.show();

        }else {
            // Only permitted methods are listed. Credit also needs enough balance: with credito 10
            // and an amount of 12, no credit option appears. If nothing is permitted, the dialog
            // has no items.
            final List<String> aPagar = new ArrayList<>();
            if (permitirPagarTpv) {
                aPagar.add(getString(R.string.PagarTarjeta));
            }
            if (permitirPagarPaypal) {
                aPagar.add(getString(R.string.PagarPaypal));
            }
            if (permitirPagarCredito) {
                if (credito >= voucherAmount.amount) {
                    aPagar.add(getString(R.string.PagarCredito));
                }
            }
            final String[] items = aPagar.toArray(new String[aPagar.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);

            final AlertDialog.Builder builder = new AlertDialog.Builder(BonosActivity.this);
            builder.setTitle(getString(R.string.elijaFormaPago));

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    progressBarPago.setVisibility(View.INVISIBLE);
                    // The code is chosen from the label text, and later checks overwrite earlier
                    // ones. For example, a label containing "Tarjeta" gives 0, and a label
                    // matching none of the substrings leaves -1.
                    String sel = items[which];
                    tipoPago = -1;
                    if (sel.contains("Tarjeta")) tipoPago = 0;
                    if (sel.contains("Paypal")) tipoPago = 1;
                    if (sel.contains("bonos")) tipoPago = 3;
                    if (sel.contains("credito")) tipoPago = 2;
                    if (sel.contains("complejo")) tipoPago = 4;
                    launchPayment(voucherAmount);
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Moves the list to its first option as soon as the dialog opens.
            alertDialog.getListView().setSelection(0);
        }
    }

    private void launchPayment(VoucherAmount voucherAmount) {
        progressBarPago.setVisibility(View.VISIBLE);

        SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);
        String secretKey = secretKeyGenerator.generate(AppSession.idInstalacion);

        int idBono = voucherAmount.voucherId;
        // For this activity type id, the voucher's importId is sent as idBono instead of
        // voucherId.
        if (voucherAmount.activityId == 220)
        {
            idBono = voucherAmount.importId;
        }
        PurchaseUrls purchaseUrls = new PurchaseUrls(getApplicationContext());
        String url = purchaseUrls.buildBonosUrl();
        url += "?idInstalacion=" + AppSession.idInstalacion;
        url += "&idPersona=" + AppSession.Sesion.getIdPersona();
        url += "&idTipoDeActividad=" + voucherAmount.activityId;
        url += "&idBono=" + idBono;
        url += "&importe=" + voucherAmount.amount;
        // Zero-amount purchases are sent to the server as method 0, while tipoPago keeps 5 so
        // PagoTask can tell them apart from card payments.
        url += "&tipoDePago=" + (tipoPago == 5 ? 0 : tipoPago);
        url += "&secretKey=" + secretKey;
        double importeBono = voucherAmount.amount;
        new PagoTask().execute(url);
    }

    class PagoTask extends AsyncTask<String, String, String> {

        public PagoTask() {
            progressBarPago.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The request runs on the worker thread; onPostExecute below runs on the main thread
            // and reads tipoPago from the activity.
            requestBusy = false;
            return HttpUtils.get(strings[0]);
        }

        @Override
        protected void onPostExecute(String response) {

            progressBarPago.setVisibility(View.INVISIBLE);

            if (response != null) {
                // A missing response gives the no-connection toast; the literals "null" and "KO",
                // in any case, give the server-problem toast.
                if (!response.equalsIgnoreCase("null") && !response.equalsIgnoreCase("KO")) {

                    // Card and zero-amount payments both continue in TPVActivity with request code
                    // 1001. The response is wrapped as TpvRequest or RedsysOperation depending on the
                    // configured TPV type and the demo resource.
                    if (tipoPago == 0) {
                        Log.e("RECILAR", response);
                        Intent tpvIntent = new Intent(BonosActivity.this, TPVActivity.class);
                        tpvIntent.putExtra("tipoDePago", 0);
                        tpvIntent.putExtra("pagoViene", 1);
                        pagoViene = true;
                        // The operation wrapper is TpvRequest when the configured TPV type is 0 or
                        // more, or when the demo string resource is non-empty; otherwise it is
                        // RedsysOperation.
                        if (AppSession.ApiConfig.getTpvType() >- 1 || !BonosActivity.this.getString(R.string.demo).isEmpty())
                        {
                            tpvIntent.putExtra("TPVOperacion", new TpvRequest(response));
                        } else {
                            tpvIntent.putExtra("TPVOperacion", new RedsysOperation(response));
                        }

                        startActivityForResult(tpvIntent, 1001);
                    }
                    else if (tipoPago == 5) {
                        Intent tpvIntent = new Intent(BonosActivity.this, TPVActivity.class);
                        tpvIntent.putExtra("tipoDePago", 5);
                        tpvIntent.putExtra("pagoViene", 1);
                        pagoViene = true;
                        if (AppSession.ApiConfig.getTpvType() > -1 || !BonosActivity.this.getString(R.string.demo).isEmpty()) {
                            tpvIntent.putExtra("TPVOperacion", new TpvRequest(response));
                        } else {
                            tpvIntent.putExtra("TPVOperacion", new RedsysOperation(response));
                        }

                        startActivityForResult(tpvIntent, 1001);
                    }
                    else {

                        try {
                            // Other methods expect a JSON object with a boolean
                            // compraBonoRealizada and a string mensaje. The local mensaje shadows
                            // the field of the same name.
                            JSONObject result = new JSONObject(response);

                            String textoResultado;
                            String titulo;
                            String mensaje;

                            if (result.getBoolean("compraBonoRealizada")) {
                                textoResultado = "Bono comprado correctamente";
                            } else {
                                textoResultado = "No se ha podido comprar el bono";
                            }
                            titulo = textoResultado;
                            mensaje = result.getString("mensaje");

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(titulo);
                            builder.setMessage(mensaje);
                            // Closing the result dialog hides the purchase panel and reloads the
                            // held vouchers so that a new purchase appears.
                            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    anadirBonoDialog.setVisibility(View.INVISIBLE);
                                    loadBonosDisponibles();
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(BonosActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(BonosActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }
    //Fin Pago

    public void irTPV(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // 1001 matches both startActivityForResult calls. Only RESULT_OK resets dialogShown; the
        // dialog is hidden below on every result.
        if(requestCode == 1001){
            if (resultCode == Activity.RESULT_OK) {
                anadirBonoDialog.setVisibility(View.INVISIBLE);
                dialogShown = false;
                loadBonosDisponibles();
            }
        }
        // This reload runs for every result and request code, so an OK result for 1001 loads the
        // list twice.
        loadBonosDisponibles();
        try{
            dialogOpen = false;
            // The panel is hidden and dialogOpen cleared for every result, whatever the outcome of
            // the payment.
            anadirBonoDialog.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the purchase panel: dialogShown is checked, then dialogOpen. Only when
        // neither is set does the activity handle back normally.
        if (dialogShown)
        {
            anadirBonoDialog.setVisibility(View.GONE);
            dialogShown = false;
        }
        else if (dialogOpen)
        {
            anadirBonoDialog.setVisibility(View.INVISIBLE);
            dialogOpen = false;

        }
        else {
            super.onBackPressed();
        }
    }
}
