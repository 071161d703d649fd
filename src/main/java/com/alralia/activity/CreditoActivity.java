/*
 * Shows a member's credit balance and monthly movement history, and lets them buy credit through a
 * payment screen. loadCreditData builds a request for the month in currentMonth and runs
 * ConfigTask. ConfigTask's reply goes to parseResponse, which fills the increment list, the
 * history list and the balance before the views refresh. comprarCredito opens the purchase panel
 * from the loaded increments. irTPV hands the chosen increment or a typed amount to launchPayment,
 * and PaymentTask opens TPVActivity with the server's reply. A successful payment returns through
 * onActivityResult, which closes the panel and reloads the month.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.redsys.RedsysOperation;
import app.net.HttpUtils;
import app.adapters.CreditoHistorialAdapter;
import app.booking.CreditIncrement;
import app.booking.Movement;
import app.booking.PurchaseUrls;
import app.booking.TpvRequest;
import app.core.AppSession;
import app.core.AppUtils;
import app.menu.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditoActivity extends ToolbarActivity {
    Button secondBuyButton;
    RecyclerView recyclerView;
    LinearLayout addCreditDialog;
    ProgressBar progressBar;
    MaterialSpinner incrementSpinner;

    List<Movement> historyList;
    List<CreditIncrement> creditConfigs;
    /**
     * Changed only by a parse that has read both arrays; showBalance prints it followed by a euro
     * sign.
     */
    public float creditBalance; //saldo actual
    /**
     * Six-digit code such as 202403; shiftMonth, showMonthLabel and loadCreditData all split it at
     * index 4.
     */
    String currentMonth; //mes y año que se muestra actualmente
    /**
     * Increment the payment will use. It is preset to the first increment when the panel opens and
     * replaced by spinner picks; while it is null, irTPV uses the typed amount instead.
     */
    CreditIncrement selectedConfig;

    TextView creditText;
    TextView dateText;
    TextView emptyHistoryText;
    TextView dialogAmountText;
    EditText amountEditText;
    Button buyButton;

    /**
     * Cleared when a request starts and set only after a full parse, so comprarCredito refuses to
     * open the panel while loading or after a failed parse.
     */
    public boolean dataLoaded = false;
    /**
     * Lets onBackPressed close the purchase panel instead of leaving the screen.
     */
    public boolean purchaseOpen = false;

    //Calcula el mes anterior o posterior al que se está viendo actualmente
    //y devuelve el código correspondiente (yyyymm)
    private String shiftMonth(boolean forward) {
        // Month comes from characters 4 and 5 and year from 0 to 3, so currentMonth must keep the
        // yyyyMM shape.
        int month = Integer.parseInt(currentMonth.substring(4, 6));
        int year = Integer.parseInt(currentMonth.substring(0, 4));
        if (forward) {
            month++;
        } else {
            month--;
        }
        // Wraps across years: going forward from 202312 gives month 13, so the year becomes 2024
        // and the month 1, returning 202401; going back from 202401 gives 202312.
        if (month > 12) {
            year++;
            month = 1;
        } else if (month < 1) {
            year--;
            month = 12;
        }
        // Pads single-digit months with a zero so the code stays six characters: year 2024 and
        // month 3 give 202403.
        return year + (month > 9 ? Integer.toString(month) : "0" + month);
    }

    private void showHistoryList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyHistoryText.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyHistoryText.setVisibility(View.VISIBLE);
    }

    /**
     * A new adapter is bound on each load because every parse replaces historyList with a new
     * list.
     */
    private void bindHistoryAdapter() {
        CreditoHistorialAdapter adapter = new CreditoHistorialAdapter(this, historyList);
        recyclerView.setAdapter(adapter);
    }

    private void showBalance() {
        // Float concatenation, so a balance of 12.5 prints as 12.5 and 20 prints as 20.0.
        creditText.setText(getString(R.string.credito_disponible) + creditBalance + "€");
    }

    private void showMonthLabel() {
        String year = currentMonth.substring(0, 4);
        // The month name is looked up from the two-digit month code, and the label reads as name,
        // dash, year.
        String month = AppUtils.getMonthName(this, currentMonth.substring(4, 6));
        dateText.setText(month + "-" + year);
    }

    private void loadCreditData() {
        String month = currentMonth.substring(4, 6);
        String year = currentMonth.substring(0, 4);

        // A key is generated for the current installation on every request and sent as the last
        // query parameter.
        String secretKey = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this).generate(AppSession.idInstalacion);

        String url = "https://" + AppSession.ApiConfig.getApiUrl()
                + getString(R.string.ruta_generica) + "Creditos/GetConfiguracionCreditos?idInstalacion=" + AppSession.idInstalacion
                + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&mes=" + month + "&anyo=" + year + "&secretKey=" + secretKey;

        // Runs asynchronously; the task's constructor shows the progress bar, and the views
        // refresh in ConfigTask.onPostExecute.
        new ConfigTask().execute(url);
    }

    private void launchPayment(float amount, int diasCaducidad) {
        String secretKey = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this)
                .generate(AppSession.idInstalacion);

        // -1 means the credit does not expire and is sent as the literal text null; any other
        // value is sent as a number of days.
        String dc = diasCaducidad != -1 ? Integer.toString(diasCaducidad) : "null";

        // The amount is turned into text by float concatenation, so 20f becomes importe=20.0;
        // tipoDePago=0 matches the extra later put on the TPV intent.
        String url = new PurchaseUrls(getApplicationContext()).buildCreditosUrl()
                + "?idInstalacion=" + AppSession.idInstalacion
                + "&idPersona=" + AppSession.Sesion
                .getIdPersona() + "&importe=" + amount + "&diasDeCaducidad="
                + dc + "&tipoDePago=0" + "&secretKey=" + secretKey;

        new PaymentTask().execute(url);
    }

    //Cuando se reciben los datos, se procesan y se construyen las listas
    public void parseResponse(String s) {
        // Both lists are replaced before parsing, so historyList is never null afterwards. If
        // parsing fails part-way, onPostExecute's size check still works on the entries read so
        // far.
        this.creditConfigs = new ArrayList<>();
        this.historyList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONArray configArray = jsonObject.getJSONArray("ListaConfiguracionCreditos");
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject item = configArray.getJSONObject(i);
                CreditIncrement increment = new CreditIncrement(item);
                creditConfigs.add(increment);
            }
            JSONArray historyArray = jsonObject.getJSONArray("HistoricoPersona");
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject item = historyArray.getJSONObject(i);
                Movement movement = new Movement(item);
                historyList.add(movement);
            }
            // The balance and dataLoaded change only after both arrays are read. Any missing key
            // or bad entry jumps to the toast, keeps the old balance and leaves dataLoaded false.
            this.creditBalance = (float) jsonObject.getDouble("SaldoPersona");
            this.dataLoaded = true;
        }catch (Exception e){
            Toast.makeText(this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }
    }

    public void comprarCredito(View v) {
        // Without loaded data there are no increments to offer, so only a loading toast is shown.
        if (dataLoaded) {
            boolean isFirst = true;
            purchaseOpen = true;
            final List<String> descriptions = new ArrayList<>();
            List<String> amounts = new ArrayList<>();
            // Each increment yields a long description with its total and a short spinner label of
            // its base credit. The first increment is preselected.
            for (CreditIncrement increment : creditConfigs) {
                if (isFirst) {
                    selectedConfig = increment;
                    isFirst = false;
                }
                // The description shows the total from getTotalCredit, then the base credit and
                // extra credit in brackets.
                String desc = getString(R.string.se_a_adira_a_su_cr_dito_una_cantidad_de) + increment.getTotalCredit()
                        + "€" + " (" + increment.credito + " + " + increment.incremento + ")";
                // The expiry line is added only when the increment has one; -1 stands for no
                // expiry.
                if (increment.diasCaducidad != -1) {
                    desc = desc + "\n " + getString(R.string.caduca_en) + increment.diasCaducidad + getString(R.string.dias);
                }
                descriptions.add(desc);
                amounts.add(increment.credito + "€");
            }

            String[] arraySpinner = new String[amounts.size()];
            arraySpinner = amounts.toArray(arraySpinner);

            // With no increments the spinner is hidden and the free amount field is shown, so
            // irTPV takes the typed path.
            if (arraySpinner.length > 0) {
                incrementSpinner.setItems(arraySpinner);
                incrementSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(MaterialSpinner spinner, int i, long l, String s) {
                        for (CreditIncrement increment : creditConfigs) {
                            // Matches by parsing the label back into a number, so labels must stay
                            // as credito plus a euro sign. If several increments share a credit
                            // amount, the last match becomes selectedConfig, while the description
                            // comes from the picked position i.
                            if (increment.credito == Float.parseFloat(s.replace("€", ""))) {
                                dialogAmountText.setText(descriptions.get(i));
                                selectedConfig = increment;
                            }
                        }
                    }
                });
            } else {
                incrementSpinner.setVisibility(View.GONE);
                amountEditText.setVisibility(View.VISIBLE);
            }

            // Shows the first increment's description, in line with the preselection made in the
            // loop.
            if (descriptions.size() > 0) {
                dialogAmountText.setText(descriptions.get(0));
            }

            addCreditDialog.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, getString(R.string.cargando_datos), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves one month forward and reloads; izquierda does the same one month back.
     */
    public void derecha(View v) {
        currentMonth = shiftMonth(true);
        loadCreditData();
    }

    public void irTPV(View v) {
        // The panel closes before any validation, so a rejected amount leaves only a toast on
        // screen.
        addCreditDialog.setVisibility(View.GONE);
        purchaseOpen = false;
        int diasCaducidad = -1;
        // A selected increment takes precedence over anything typed, and its expiry is passed on
        // unchanged.
        if (selectedConfig != null) {
            progressBar.setVisibility(View.VISIBLE);
            launchPayment(selectedConfig.credito, selectedConfig.diasCaducidad);
        }else{
            // Empty input does nothing further.
            if(!amountEditText.getText().toString().equalsIgnoreCase("")){
                progressBar.setVisibility(View.VISIBLE);

                // Normalizes typed text: "1 0,5 €" loses the euro sign, turns the comma into a
                // point and drops the spaces, giving 10.5.
                String credito = (amountEditText.getText().toString()).replace("€","").replace(",",".").replaceAll("\\s+","");

                try{
                    float cantidad = Float.parseFloat(credito);
                    // Zero, negative and unparseable amounts all get the same toast, and each of
                    // these cases hides the progress bar again.
                    if(cantidad > 0){
                        launchPayment(cantidad,diasCaducidad);
                    }else{
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, R.string.introducir_cantidad_credito, Toast.LENGTH_LONG).show();
                    }

                }catch (Exception e){
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.introducir_cantidad_credito, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void izquierda(View v) {
        currentMonth = shiftMonth(false);
        loadCreditData();
    }

    //Si se ha pagado satisfactoriamente, cerrar el panel y recargar
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the code PaymentTask uses to start TPVActivity; other codes and unsuccessful
        // results leave the panel as it was.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                addCreditDialog.setVisibility(View.GONE);
                purchaseOpen = false;
                loadCreditData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open purchase panel, so a second press is needed to leave the
        // screen.
        if (purchaseOpen) {
            addCreditDialog.setVisibility(View.GONE);
            purchaseOpen = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credito);
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());

        creditText = this.findViewById(R.id.creditoTV);
        dateText = this.findViewById(R.id.dia);
        emptyHistoryText = this.findViewById(R.id.historialVacioTV);
        dialogAmountText = this.findViewById(R.id.cantidadCreditoDialogTV);
        buyButton = this.findViewById(R.id.comprarCreditoBT);
        secondBuyButton = this.findViewById(R.id.comprarCreditoBT2);
        recyclerView = this.findViewById(R.id.recycler_view);
        addCreditDialog = this.findViewById(R.id.anadirCreditoDialog);
        progressBar = this.findViewById(R.id.pb1);
        incrementSpinner = this.findViewById(R.id.creditoIncrementoSP);
        amountEditText = this.findViewById(R.id.creditoIncrementoET);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        this.findViewById(R.id.rel1).setBackground(AppUtils.getBackground(15, getResources(), getApplicationContext()));
        this.findViewById(R.id.rel2).setBackground(AppUtils.getBackground(16, getResources(), getApplicationContext()));

        ((TextView) findViewById(R.id.titulo)).setTextColor(AppSession.ApiConfig.getTextColor());
        addCreditDialog.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        incrementSpinner.setTextColor(AppSession.ApiConfig.getTextColor());
        amountEditText.setTextColor(AppSession.ApiConfig.getTextColor());
        dialogAmountText.setTextColor(AppSession.ApiConfig.getPrimaryColor());
        buyButton.setTextColor(AppSession.ApiConfig.getTextColor());
        buyButton.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        secondBuyButton.setTextColor(AppSession.ApiConfig.getTextColor());
        secondBuyButton.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());

        final Calendar cal = Calendar.getInstance();
        // A three-letter year pattern still prints a four-digit year in full, so this yields the
        // six-character code, such as 202403, that the class splits at index 4.
        currentMonth = new SimpleDateFormat("yyyMM").format(cal.getTime());

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadCreditData();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession.onActivityResumed(this);
        // Reloads every time the screen returns to the front, including after the payment screen.
        loadCreditData();
    }

    //Recibir los datos de créditos de la API y actualizar la vista
    class ConfigTask extends AsyncTask<String, String, String> {
        /**
         * The constructor runs on the thread that creates the task, so the progress bar appears
         * before the request starts.
         */
        public ConfigTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Keeps comprarCredito closed until this response has been parsed.
            dataLoaded = false;
            return HttpUtils.get(urls[0]);
        }


        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null result means no connection, and the text null means a server problem;
            // anything else is parsed and shown.
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                } else {
                    parseResponse(result);
                    showBalance();
                    showMonthLabel();

                    // A non-empty history gets a fresh adapter; otherwise the empty-history text
                    // takes the list's place.
                    if (historyList.size() >= 1) {
                        bindHistoryAdapter();
                        showHistoryList();
                    } else {
                        showEmptyView();
                    }
                }
            } else {
                Toast.makeText(CreditoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }


    class PaymentTask extends AsyncTask<String, String, String> {
        public PaymentTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Clears dataLoaded just as ConfigTask does; it stays false until a later ConfigTask
            // parse sets it again.
            dataLoaded = false;
            return HttpUtils.get(urls[0]);
        }


        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                } else if (result.equals("KO")){
                    Toast.makeText(
                            CreditoActivity.this,
                            "No ha sido posible acceder a la pasarela de pago, contacta con tu centro",
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    try {
                        /*Procesar la cadena obtenida*/
                        Log.e("RECILAR", result);
                        Intent intent = new Intent(CreditoActivity.this, TPVActivity.class);
                        intent.putExtra("tipoDePago",0);
                        intent.putExtra("pagoViene",1);
                        // Picks the request type. A configured TPV type of 0 or more, or a
                        // non-empty demo string, wraps the reply in TpvRequest; otherwise the
                        // other operation class is used. A reply that either constructor rejects
                        // goes to the catch.
                        if (AppSession.ApiConfig.getTpvType() > -1 || !CreditoActivity.this.getString(R.string.demo).isEmpty()){
                            intent.putExtra("TPVOperacion", new TpvRequest(result));
                        } else {
                            intent.putExtra("TPVOperacion", new RedsysOperation(result));
                        }
                        // The outcome comes back to onActivityResult under code 1001.
                        CreditoActivity.this.startActivityForResult(intent, 1001);

                    } catch (Exception e) {
                        Toast.makeText(CreditoActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(
                        CreditoActivity.this,
                        R.string.SinConexionAlCentro,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }
}
