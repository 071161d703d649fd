/*
 * Renders one payment receipt as a RecyclerView of five row kinds: a header, one row per concept,
 * a static middle row, one row per breakdown item, and a footer with totals and a print button.
 * The caller's tipos array gives the view type of each position. onBindViewHolder turns a position
 * into a list index using that fixed order, so tipos must follow it exactly. Tapping print shows
 * the shared progress bar and starts PdfDownloadTask, which saves the receipt PDF off the main
 * thread and then offers it to a PDF viewer through a FileProvider content URI.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.GestorDescargas;

import app.booking.ArticleInfo;
import app.booking.ItemDetails;
import app.booking.LabelPair;
import app.core.AppSession;

import java.io.File;

public class DetallePagoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View type per adapter position, supplied by the caller. It needs at least getItemCount
     * entries, and each entry must be 0 to 4, laid out as header, concepts, middle, items, footer.
     */
    int[] tipos;
    /**
     * Index shift for breakdown items. With 2 concepts it is 4: position 0 is the header, 1 and 2
     * are concepts, 3 is the middle row, so the first item sits at position 4 and 4 - 4 gives
     * index 0.
     */
    int offset;
    /**
     * Shared with the download flow: shown when print is tapped and hidden by PdfDownloadTask when
     * the download finishes.
     */
    ProgressBar progressBar;
    private final ArticleInfo detalles;

    public DetallePagoAdapter(ArticleInfo detalles, int[] tipos, ProgressBar progressBar) {
        this.detalles = detalles;
        this.tipos = tipos;
        offset = detalles.concepts.size() + 1 + 1; // para que cuando restes a esta posicion siempre te salga el indice correspondiente
        this.progressBar = progressBar;
    }

    @Override
    public int getItemCount() {
        // Three fixed rows (header, middle and footer) surround the concepts and items. For
        // example, 2 concepts and 3 items give 8 rows, with the footer at position 7.
        if (detalles != null) return detalles.items.size() + detalles.concepts.size() + 3;
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Both onCreateViewHolder and onBindViewHolder switch on this value, so the caller's array
        // alone decides which holder each position gets.
        return tipos[position];
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        final int tipo = tipos[position];


        switch (tipo) {
            case 0: // cabecera
                ReciboViewHolder reciboVH = (ReciboViewHolder)holder;
                reciboVH.recibo.setText(detalles.name);
                reciboVH.fecha.setText(detalles.date);
                reciboVH.codigo.setText(detalles.code);


                break;
            case 1:
                ConceptoViewHolder conceptoVH = (ConceptoViewHolder)holder;
                // Concepts start right after the header at position 1, hence position - 1.
                LabelPair concep = detalles.concepts.get(position - 1);

                conceptoVH.concepto.setText(concep.label);
                conceptoVH.base.setText(concep.value);


                break;
            // The middle row binds nothing; its only setup is the coloring done in
            // onCreateViewHolder.
            case 2:
                break;
            case 3:
                // position-offset cuadra perfectamente el indice para el array
                DesgloseViewHolder desgloseVH = (DesgloseViewHolder)holder;
                // With 2 concepts and 3 items, positions 4, 5 and 6 map to item indexes 0, 1 and
                // 2.
                ItemDetails desglose = detalles.items.get(position - offset);

                desgloseVH.iva.setText(desglose.text);
                desgloseVH.importe.setText(desglose.detail + "\u20ac");
                desgloseVH.base.setText(desglose.subtitle + "\u20ac");
                desgloseVH.subtotal.setText(desglose.extra + "\u20ac");

                break;
            case 4: // final

                FooterViewHolder footerVH = (FooterViewHolder)holder;
                footerVH.iva.setText((detalles.vatAmount) + "€");
                footerVH.baseImponible.setText((detalles.basePrice) + "€");
                footerVH.total.setText((detalles.total) + "€");

                // The listener is re-attached on each bind and captures detalles, so it always
                // downloads this receipt.
                footerVH.imprimir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Shown before the task starts; PdfDownloadTask.onPostExecute hides it on
                        // every outcome, including errors.
                        progressBar.setVisibility(View.VISIBLE);

                        // The receipt URL joins the host from the url_apibase string resource with
                        // the receipt id, the session's installation id and the person id as query
                        // parameters.
                        String url = "https://" + view.getContext().getString(R.string.url_apibase) + "/api/payment/receipt?receipt=" + detalles.id + "&installationid=" + AppSession.Sesion.installationId + "&personid=" + AppSession.Sesion.getIdPersona();

                        // The receipt name becomes the saved file's name. The download runs on a
                        // background thread and the result is handled back on the main thread.
                        new PdfDownloadTask(holder.itemView.getContext(), detalles.name).execute(url);

                    }
                });


                break;

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Each type inflates its own layout and applies the session colors. Headings use a primary
        // background with secondary text, and data cells use the inverse.
        switch (viewType) {
            case 0:
                // Header: the receipt labels and the concept-table headings get a primary
                // background with secondary text, and the receipt values get the inverse.
                View v = inflater.inflate(R.layout.cabecera_detalles_pago, parent, false);
                v.findViewById(R.id.imageView1).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v.findViewById(R.id.dia).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v.findViewById(R.id.imageView2).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v.findViewById(R.id.imageView1)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v.findViewById(R.id.dia)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v.findViewById(R.id.imageView2)).setTextColor(AppSession.ApiConfig.getSecondaryColor());

                v.findViewById(R.id.recibo).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                v.findViewById(R.id.fecha).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                v.findViewById(R.id.codigo).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v.findViewById(R.id.recibo)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v.findViewById(R.id.fecha)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v.findViewById(R.id.codigo)).setTextColor(AppSession.ApiConfig.getPrimaryColor());

                v.findViewById(R.id.concepto).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v.findViewById(R.id.base).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v.findViewById(R.id.concepto)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v.findViewById(R.id.base)).setTextColor(AppSession.ApiConfig.getSecondaryColor());

                return new ReciboViewHolder(v);
            case 1:
                // Concept rows use a secondary background with primary text, the inverse of their
                // headings in the header row.
                View v1 = inflater.inflate(R.layout.adapter_detalles_pagos_concepto, parent, false);
                v1.findViewById(R.id.concepto).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                v1.findViewById(R.id.base).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v1.findViewById(R.id.concepto)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v1.findViewById(R.id.base)).setTextColor(AppSession.ApiConfig.getPrimaryColor());

                return new ConceptoViewHolder(v1);
            case 2:

                // Middle row: headings for the breakdown table, on a primary background with
                // secondary text.
                View v2 = inflater.inflate(R.layout.footer_detallepago_entremedio, parent, false);
                v2.findViewById(R.id.imageView1).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v2.findViewById(R.id.baseimponible).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v2.findViewById(R.id.iva).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v2.findViewById(R.id.subtotal).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v2.findViewById(R.id.imageView1)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v2.findViewById(R.id.baseimponible)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v2.findViewById(R.id.iva)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v2.findViewById(R.id.subtotal)).setTextColor(AppSession.ApiConfig.getSecondaryColor());


                return new EntremedioViewHolder(v2);
            case 3:

                // Breakdown rows use a secondary background with primary text, matching the
                // concept rows.
                View v3 = inflater.inflate(R.layout.adapter_detalles_pagos_desglose, parent, false);
                v3.findViewById(R.id.iva).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                v3.findViewById(R.id.subtotal).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                v3.findViewById(R.id.base).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                v3.findViewById(R.id.importe).setBackgroundColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v3.findViewById(R.id.iva)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v3.findViewById(R.id.subtotal)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v3.findViewById(R.id.importe)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v3.findViewById(R.id.base)).setTextColor(AppSession.ApiConfig.getPrimaryColor());
                return new DesgloseViewHolder(v3);

            case 4:

                // Footer: the totals use a primary background with secondary text, and the print
                // button gets the configured button color and is forced visible.
                View v4 = inflater.inflate(R.layout.footer_detallepago, parent, false);
                v4.findViewById(R.id.imageView1).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v4.findViewById(R.id.baseimponible).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v4.findViewById(R.id.iva).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                v4.findViewById(R.id.total).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                ((TextView)v4.findViewById(R.id.imageView1)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v4.findViewById(R.id.baseimponible)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v4.findViewById(R.id.iva)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                ((TextView)v4.findViewById(R.id.total)).setTextColor(AppSession.ApiConfig.getSecondaryColor());

                v4.findViewById(R.id.imprimir).setBackgroundColor(AppSession.ApiConfig.getButtonColor());
                ((Button)v4.findViewById(R.id.imprimir)).setTextColor(AppSession.ApiConfig.getSecondaryColor());
                v4.findViewById(R.id.imprimir).setVisibility(View.VISIBLE);
                return new FooterViewHolder(v4);
        }

        // Reached only for a view type outside 0 to 4.
        return null;
    }

    public class ReciboViewHolder extends RecyclerView.ViewHolder {
        // cabecera
        protected TextView recibo, fecha, codigo;

        public ReciboViewHolder(View itemView) {
            super(itemView);
            recibo = (TextView) itemView.findViewById(R.id.recibo);
            fecha = (TextView) itemView.findViewById(R.id.fecha);

            codigo = (TextView) itemView.findViewById(R.id.codigo);
        }
    }

    public class ConceptoViewHolder extends RecyclerView.ViewHolder {
        // concepto
        protected TextView concepto, base;

        public ConceptoViewHolder(View itemView) {
            super(itemView);
            concepto = (TextView) itemView.findViewById(R.id.concepto);
            base = (TextView) itemView.findViewById(R.id.base);
        }
    }



    public class DesgloseViewHolder extends RecyclerView.ViewHolder {
        //cuadro de precios
        protected TextView iva, base, importe, subtotal;

        public DesgloseViewHolder(View itemView) {
            super(itemView);
            iva = (TextView) itemView.findViewById(R.id.iva);
            base = (TextView) itemView.findViewById(R.id.base);
            importe = (TextView) itemView.findViewById(R.id.importe);
            subtotal = (TextView) itemView.findViewById(R.id.subtotal);
        }
    }

    public class EntremedioViewHolder extends RecyclerView.ViewHolder {
        // footer intermedio

        public EntremedioViewHolder(View itemView) {
            super(itemView);

            TextView iva = (TextView) itemView.findViewById(R.id.iva);
            TextView base = (TextView) itemView.findViewById(R.id.base);
            TextView importe = (TextView) itemView.findViewById(R.id.importe);
            TextView subtotal = (TextView) itemView.findViewById(R.id.subtotal);
        }

    }

    /**
     * The print button is kept here so onBindViewHolder can attach the download listener.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        // footer final
        protected TextView baseImponible;
        protected TextView iva, total;
        protected Button imprimir;

        public FooterViewHolder(View itemView) {
            super(itemView);
            baseImponible = (TextView) itemView.findViewById(R.id.baseimponible);
            iva = (TextView) itemView.findViewById(R.id.iva);

            total = (TextView) itemView.findViewById(R.id.total);
            imprimir = (Button) itemView.findViewById(R.id.imprimir);

        }
    }

    /**
     * Downloads the receipt PDF in the background, then hides the progress bar. It either opens a
     * chooser of PDF viewers or shows an error toast.
     */
    private class PdfDownloadTask extends AsyncTask<String, String, String> {
        private final Context context;
        private final String fileName;

        PdfDownloadTask(Context context, String fileName) {
            this.context = context;
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Slashes are removed from the receipt name so it is not read as a path with
            // directories. A null or empty result is treated as a failed download.
            return GestorDescargas.downloadFile(strings[0], this.fileName.replace("/", ""), this.context);
        }

        @Override
        protected void onPostExecute(String file) {
            try {

                // Failed download: the progress bar is hidden and a generic error toast is shown.
                if (file == null || file.isEmpty()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
                } else {
                    File pdfFile = new File(file);
                    // The file is exposed through a FileProvider content URI whose authority is
                    // the package name plus ".provider", so another app can read it with the
                    // permission granted below.
                    Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", pdfFile);

                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

                    pdfIntent.setDataAndType(path, "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it,
                    // and the read grant lets the chosen app open the content URI.
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    progressBar.setVisibility(View.GONE);
                    // The chooser lets the user pick any installed app that can view PDFs.
                    Intent intent = Intent.createChooser(pdfIntent, "Abrir con");
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                        Toast.makeText(context, "No se encuentra en tu dispositivo ninguna aplicación que pueda leer PDF", Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
            }


        }
    }
}
