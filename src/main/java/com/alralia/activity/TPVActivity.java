/*
 * Runs a card or wallet payment inside a WebView and closes itself once the page reaches a result
 * or landing address. onCreate reads the intent extras. With "pagoViene" 0 it builds a query URL
 * from session data and a generated secret key, and a background RequestTask fetches it. With
 * "pagoViene" 1 the parcelled "TPVOperacion" is used directly. Whether a reply or extra becomes a
 * RedsysOperation posted as a signed form or a TpvRequest handed to showResult depends on
 * AppSession.ApiConfig.getTpvType() and on whether the demo string resource is empty.
 * PaymentWebViewClient watches each finished page and decides when to finish.
 */
package com.alralia.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_ReebokClub.R;

import app.booking.PurchaseUrls;
import app.booking.TpvRequest;
import app.menu.ToolbarActivity;
import com.alralia.gestores.SecretKeyGenerator;
import app.core.AppSession;
import app.redsys.RedsysOperation;
import app.net.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TPVActivity extends ToolbarActivity
{

    public static String payPalIdentifier;
    public static String merchantCode;
    /**
     * Copied from the "tipoDePago" extra in onCreate. It decides which views start hidden and
     * whether RequestTask reveals the WebView; only 0, 1 and 5 let RequestTask act on a reply.
     */
    public int paymentType=0;
    WebView webView;
    TextView statusText;
    ProgressBar progressBar;

    /**
     * Turns page loads into outcomes: OK and KO result pages and a set of landing pages end the
     * activity, and the progress bar follows each load.
     */
    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Matching uses only the lowercased path, so query strings and host case do not affect
            // the OK/KO checks; a null path becomes "" and matches nothing. Example:
            // ".../Movil/URL_OK.aspx?id=3" has path "/Movil/URL_OK.aspx", which lowercases to
            // "/movil/url_ok.aspx" and contains "/url_ok.aspx".
            String path = Uri.parse(url).getPath();
            String lowerPath = path != null ? path.toLowerCase() : "";
            if (lowerPath.contains("/url_ok.aspx"))
            {Toast.makeText(TPVActivity.this, R.string.PagoRealizadoExito, Toast.LENGTH_LONG).show();
                // RESULT_OK is set only here; every other finish leaves the default result, so the
                // calling screen can only tell a success by this code.
                setResult(RESULT_OK,null);
                finish();
            }
            else if(lowerPath.contains("/url_ko.aspx") || lowerPath.contains("/urlko.aspx"))
            {Toast.makeText(TPVActivity.this, R.string.PagoNoRealizado, Toast.LENGTH_LONG).show();
                // A KO page closes without a result. The landing checks below test the full
                // lowercased URL rather than the path, so a site root, its default page or the
                // start page also close the screen.
                finish();}
            else if(
                    url.toLowerCase().endsWith(".paysite.example/")||
                            url.toLowerCase().endsWith(".paysite.example/default.aspx") ||
                            url.toLowerCase().contains("/url_landing.aspx") ||
                            url.toLowerCase().endsWith("oficinavirtual/public/inicio.aspx") )
            {finish();}

            // The bar stays visible for any URL containing "noCargarPb"; otherwise it is hidden
            // after every page, even one that has just called finish().
            if (url.indexOf("noCargarPb")==-1){//no queremos que se oculte el progressBar
                progressBar.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Paired with the hide in onPageFinished, so the bar is shown for each navigation,
            // redirects included.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any load error reported here ends the payment screen without RESULT_OK, so the
            // caller treats it like an unpaid attempt.
            Toast.makeText(getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("Movil/URL_OK.aspx")) {

            } else if (url.contains("Movil/URL_KO.aspx")) {

            }

            // Returning false lets the WebView load every URL itself; the OK and KO pages are
            // handled once they finish loading.
            return false;
        }
    }

    /**
     * A null request counts as result -1. Result 0 means the request carries a URL and form body
     * to POST into the WebView. Any other value shows a dialog whose only button closes the
     * activity: 1 reports success, -1 failure, and e.g. 2 a gateway error.
     */
    public void showResult(TpvRequest opResult){
        int result=-1;
        if (opResult!=null){
            result=opResult.getResult();
        }

        if (result==0){
            // The body is encoded with the platform default charset because getBytes() is called
            // without one.
            webView.postUrl(opResult.getUrl(),opResult.getBody().getBytes());
        }
        else {
            String title;
            String description;
            if (result==1){
                title="Pago realizado";
                description="El pago se ha realizado correctamente";
            }
            else if (result==-1){
                title="Pago erróneo";
                description="No se ha podido realizar el pago";
            }
            else{
                title="Error";
                description="Algo ha fallado con la plataforma de pagos, contacta con tu centro";
            }

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(description);

            // Add the buttons
            builder.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });


            // Create the AlertDialog
            builder.create().show();
        }
    }


    /**
     * Gathers the operation's signature, merchant parameters and signature version, then sends
     * them through postPaymentForm to the gateway's fixed payment endpoint.
     */
    public void submitRedsysForm(RedsysOperation redsysOp) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("DS_SIGNATURE", redsysOp.getSignature());
        params.put("DS_MERCHANTPARAMETERS", redsysOp.getMerchantParameters());
        params.put("DS_SIGNATUREVERSION", redsysOp.getSignatureVersion());



        for (Map.Entry<String, String> redsysParam : params.entrySet()) {
        }
        postPaymentForm(webView, "https://sis.redsys.es/sis/realizarPago", redsysOp);
    }

    /**
     * Builds a form-urlencoded body from the three signed fields, each value URL-encoded as UTF-8.
     * For example, the Base64 characters "+" and "=" become "%2B" and "%3D". The body is then
     * POSTed to url in the given WebView, which carries the navigation from there.
     */
    public void postPaymentForm(WebView view, String url, RedsysOperation redsysOp)
    {
        String postBody=null;
        try {
            postBody = "DS_SIGNATURE=" + URLEncoder.encode(redsysOp.getSignature(), "UTF-8")
                    + "&DS_MERCHANTPARAMETERS=" + URLEncoder.encode(redsysOp.getMerchantParameters(), "UTF-8")
                    + "&DS_SIGNATUREVERSION=" + URLEncoder.encode(redsysOp.getSignatureVersion(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        view.postUrl(url, postBody.getBytes());
    }



    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpv);
        this.resetTitle();

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.texto);


        // The gateway pages run in this WebView with JavaScript, DOM storage and script-opened
        // windows enabled.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        // onCreateWindow returns true without sending resultMsg, so no second window is created.
        // Prompts are cancelled, and beforeunload is confirmed so a leave-page dialog never blocks
        // navigation.
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                return true;
            }
            @Override
            public boolean onConsoleMessage (ConsoleMessage cm){
                return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

                result.cancel();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

                result.confirm();
                return true;
            }

        });

        // Clearing cache and history before the first load means each payment starts without pages
        // kept from an earlier run.
        webView.clearCache(true);
        webView.clearHistory();

        final Bundle extras = this.getIntent().getExtras();
        // The extras bundle is required here; getInt gives 0 when "tipoDePago" is absent.
        paymentType = extras.getInt("tipoDePago");
        // For 1 and 5 the WebView is hidden behind a waiting text; for 0 the text is hidden; any
        // other value leaves both visible.
        switch (paymentType){

            case 1:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText( getString(R.string.cargando));
                break;
            case 5:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText( "Procesando...");
                break;
            case 0:
                statusText.setVisibility(View.INVISIBLE);
                break;
        }
        PurchaseUrls purchaseUrls = new PurchaseUrls(getApplicationContext());
        String url="";

        // 0, the default, fetches the operation from the server; 1 takes it from the intent; any
        // other value loads nothing.
        int pagoAqui = extras.getInt("pagoViene",0);

        if (pagoAqui==0) {

            try {
                // Only the note ids are URL-encoded. If building the URL throws, url stays "" and
                // is still passed to RequestTask.
                url = purchaseUrls.buildTpvUrl()
                        + "?idPersona=" + AppSession.Sesion.getIdPersona()
                        + "&notasDeCargo=" + URLEncoder.encode(this.getIntent().getExtras().getString("IdsNotasDeCargo"),"utf-8")
                        + "&idInstalacion=" + AppSession.idInstalacion
                        + "&secretKey=" + new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this).generate(AppSession.idInstalacion )
                        + "&tipoDePago=" + paymentType;

            } catch (Exception e) {
                e.printStackTrace();
            }

            new RequestTask().execute(url); // Load the payment url
        }
        else if (pagoAqui==1) {

            switch (paymentType){
                case 0:
                    // The TpvRequest path is taken when getTpvType() is 0 or more, or when the
                    // demo resource is non-empty; otherwise the extra is read as a
                    // RedsysOperation. The same test appears in case 5 and in RequestTask.
                    if ((AppSession.ApiConfig.getTpvType() > -1)||(!TPVActivity.this.getString(R.string.demo).isEmpty()))
                    {
                        showResult((TpvRequest) extras.getParcelable("TPVOperacion"));
                    }
                    else
                    {
                        submitRedsysForm((RedsysOperation) extras.getParcelable("TPVOperacion"));

                    }
                    break;
                case 5:
                    if ((AppSession.ApiConfig.getTpvType() > -1)||(!TPVActivity.this.getString(R.string.demo).isEmpty()))
                    {
                        showResult((TpvRequest) extras.getParcelable("TPVOperacion"));
                    }
                    else
                    {
                        // For type 5 the signed form is posted to the URLOK address inside the
                        // Base64 JSON merchant parameters, not to the fixed endpoint. If decoding
                        // or the key lookup fails, urlOk stays "".
                        RedsysOperation operation= (RedsysOperation) extras.getParcelable("TPVOperacion");
                        String urlOk="";
                        try {
                            byte[] decoded = Base64.decode(operation.encodedParams, Base64.DEFAULT);
                            String json=new String(decoded, StandardCharsets.UTF_8);
                            JSONObject merchantParams =new JSONObject(json);
                            urlOk= merchantParams.getString("DS_MERCHANT_URLOK");
                        }
                        catch (Exception e){

                        }

                        postPaymentForm(webView,urlOk, operation);
                    }
                    break;
            }
        }
    }

    // AsyncTask to request the payment url from the
    // Central system

    @Override
    public void onDestroy(){
        super.onDestroy();
        // aqui borrariamos, si hubiera algo que borrar


    }

    /**
     * The constructor runs on the creating thread, here the UI thread in onCreate, to show the
     * bar. doInBackground performs a GET of uri[0] through HttpUtils.get, and onPostExecute
     * handles the reply on the UI thread.
     */
    class RequestTask extends AsyncTask<String, String, String>
    {

        public RequestTask(){

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {


            String response = null ;
            response= HttpUtils.get(uri[0]);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.INVISIBLE);

            if (result!=null) {
                // A null result gives the no-connection toast and the literal text "null" gives
                // the server-problem toast; in both cases the activity stays open.
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(TPVActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();

                }
                else {

                    try
                    {
                        // For any other paymentType a reply is ignored after the progress bar is
                        // hidden.
                        if (paymentType==0 || paymentType==1 || paymentType==5){
                            // PayPal's page is for the user to fill in: it shows once the server answers
                            if (paymentType==1){
                                webView.setVisibility(View.VISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                            }
                            // If the RedsysOperation or TpvRequest constructor throws while
                            // parsing the reply, the catch below shows the gateway-problem toast.
                            if ((AppSession.ApiConfig.getTpvType() <= -1)&&(TPVActivity.this.getString(R.string.demo).isEmpty())){
                                RedsysOperation operation=null;
                                operation = new RedsysOperation(result);
                                submitRedsysForm(operation);
                            }
                            else{
                                TpvRequest req = new TpvRequest(result);
                                showResult(req);
                            }
                        }
                    }
                    catch (Exception e){
                        Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                    }

                }
            }else {
                Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }
}
