/*
 * Fetches the detail of one paid invoice and shows it as a list of rows. onCreate reads idFactura
 * from the launching intent, builds the request URL with a key for the installation and starts
 * DetailTask. DetailTask parses the reply into an ArticleInfo with concept rows and VAT rows and
 * sums the totals. It also builds a parallel array of row kinds, which DetallePagoAdapter receives
 * together with the data. loaded becomes true only once the adapter is set.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.net.HttpUtils;
import app.adapters.DetallePagoAdapter;
import app.booking.ArticleInfo;
import app.booking.ItemDetails;
import app.booking.LabelPair;
import app.core.AppSession;
import app.menu.ToolbarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetallesPagoActivity extends ToolbarActivity {
    DetallePagoAdapter detailAdapter;
    ProgressBar progressBar;
    private RecyclerView recyclerView;

    boolean loaded;
    String invoiceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_pago);
        resetTitle();

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = this.findViewById(R.id.pb1);

        TextView textView = (TextView) findViewById(R.id.dia);
        TextView noAccesos = (TextView) findViewById(R.id.noaccesos);

        // Bundle.getInt returns 0 when idFactura is absent, and the request then asks for invoice
        // 0. The id is kept as text for the URL and parsed back for ArticleInfo.
        invoiceId = Integer.toString(getIntent().getExtras().getInt("idFactura"));

        SecretKeyGenerator generator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);

        String url = "https://" + AppSession.ApiConfig.getApiUrl() +
                getString(R.string.ruta_generica) +
                "Pagos/GetDetallePagoRealizadoXID?" +
                "idFactura=" + invoiceId +
                "&idInstalacion=" + AppSession.idInstalacion +
                "&secretKey=" + generator.generate(AppSession.idInstalacion);

        // One request is made per creation; onResume does not reload.
        new DetailTask().execute(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession.onActivityResumed(this);
    }

    private class DetailTask extends AsyncTask<String, String, String> {
        public DetailTask() {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... urls) {
            return HttpUtils.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.INVISIBLE);

            if (s != null) {
                // The text null means a server problem, while a null result means no connection.
                if (s.equalsIgnoreCase("null")) {
                    Toast.makeText(DetallesPagoActivity.this,
                            getString(R.string.problemaRespuestaServidor),
                            Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(s);

                        ArticleInfo articleInfo = new ArticleInfo();
                        articleInfo.id = Integer.parseInt(invoiceId);
                        articleInfo.name =  jsonObj.getString("Recibo");
                        articleInfo.date =  jsonObj.getString("Fecha");
                        articleInfo.code =  jsonObj.getString("CodigoCliente");
                        // itemCount is the next free index in detailTypes.
                        int itemCount = 0;
                        int iva = jsonObj.getInt("Iva");
                        int baseImponible = jsonObj.getInt("BaseImponible");

                        articleInfo.concepts = new ArrayList<LabelPair>();
                        articleInfo.items = new ArrayList<ItemDetails>();
                        JSONArray suplementos = jsonObj.getJSONArray("ListaConceptos");
                        JSONArray items = jsonObj.getJSONArray("ListaIva");

                        //Tipo de cada fila del adaptador
                        int[] detailTypes = new int[suplementos.length() + items.length() + 3];

                        detailTypes[itemCount] = 0;
                        itemCount ++;
                        for (int i = 0; i < suplementos.length(); i++) {
                            JSONObject objeto = suplementos.getJSONObject(i);
                            LabelPair labelPair = new LabelPair();
                            // Concept rows keep Base as the value and Concepto as the label.
                            labelPair.value = objeto.getString("Base");
                            labelPair.label = objeto.getString("Concepto");
                            articleInfo.concepts.add(labelPair);
                            detailTypes[itemCount] = 1;
                            itemCount ++;
                        }

                        detailTypes[itemCount] = 2;
                        itemCount ++;

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject objeto = items.getJSONObject(i);
                            ItemDetails item = new ItemDetails();
                            // Subtotal, Base, Iva and Importe go into extra, subtitle, text and
                            // detail.
                            item.extra = objeto.getString("Subtotal");
                            item.subtitle =  objeto.getString("Base");
                            item.text =  objeto.getString("Iva");
                            item.detail =  objeto.getString("Importe");
                            // Totals are summed across VAT lines: Base into basePrice, Subtotal
                            // into total and Importe into vatAmount. Any non-numeric value throws,
                            // and the whole detail falls through to the error toast.
                            articleInfo.basePrice += Float.parseFloat(item.subtitle);
                            articleInfo.total += Float.parseFloat(item.extra);
                            articleInfo.vatAmount += Float.parseFloat(item.detail);
                            articleInfo.items.add(item);
                            detailTypes[itemCount] = 3;
                            itemCount ++;
                        }

                        // The final slot takes kind 4, and no index is needed after it.
                        detailTypes[itemCount] = 4;

                        // The adapter receives the progress bar as well as the data and the row
                        // kinds.
                        detailAdapter = new DetallePagoAdapter(articleInfo, detailTypes, progressBar);

                        recyclerView.setAdapter(detailAdapter);
                        loaded = true;
                    } catch (Exception e) {
                        // Any missing key or bad number shows the payment-data error and leaves no
                        // adapter set.
                        Toast.makeText(DetallesPagoActivity.this, R.string.ProblemasDatosPago, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(DetallesPagoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }
}
