/*
 * Shows completed payments as rows of date, amount and description, colored from
 * AppSession.ApiConfig, and opens DetallesPagoActivity for a row's invoice when its "ver" view is
 * tapped. onCreateViewHolder inflates adapter_pagos_realizados, and the holder looks up and colors
 * its views once. onBindViewHolder then fills the text and attaches a fresh click listener each
 * time a holder is reused for another payment.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.activity.DetallesPagoActivity;

import app.data.model.PagoRealizado;
import app.core.AppSession;

import java.util.List;

public class PaidPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * Kept by reference and read on every bind, so changes to this list appear only after the
	 * owner notifies the adapter.
	 */
	private final List<PagoRealizado> items;
	private final Context context;

	public PaidPaymentsAdapter(Context context, List<PagoRealizado> pagosRealizados) {
		this.items = pagosRealizados;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		final PagoRealizado pago = items.get(i);
		PaidPaymentHolder mainHolder = (PaidPaymentHolder) viewHolder;
		// Every slash in the stored date becomes a dash; any other separator passes through
		// unchanged.
		mainHolder.date.setText(pago.getDate().replace("/", "-"));// display the content at right position
		mainHolder.cost.setText( pago.getAmount()); // display the content at right position
		mainHolder.des.setText(pago.getDescription());

		// The listener is replaced on each bind because holders are recycled; the captured final
		// pago ties the tap to the payment shown now, not to the one the holder showed first.
		mainHolder.ver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, DetallesPagoActivity.class);

				// The detail screen receives only the invoice id, under the "idFactura" key, and
				// is started from the adapter's context.
				intent.putExtra("idFactura", pago.getInvoiceId());

				context.startActivity(intent);
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_pagos_realizados, viewGroup, false);
		return new PaidPaymentHolder(itemView);
	}

	public class PaidPaymentHolder extends RecyclerView.ViewHolder {

		protected TextView date;
		protected TextView cost;
		protected TextView des;
		protected LinearLayout layout;
		protected TextView ver;

		/**
		 * Colors are read once when the holder is created, so later changes to ApiConfig colors
		 * reach only holders created afterwards.
		 */
		public PaidPaymentHolder(View view) {

			super(view);
			// Sets the same background as layout below; both refer to the pagadapter view.
			view.findViewById(R.id.pagadapter).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
			ver = (TextView) view.findViewById(R.id.ver);
			date = (TextView) view.findViewById(R.id.fecha);
			cost = (TextView) view.findViewById(R.id.importe);
			des = (TextView) view.findViewById(R.id.descripcion);
			layout = (LinearLayout) view.findViewById(R.id.pagadapter);
			layout.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
			ver.setTextColor(AppSession.ApiConfig.getTextColor());
			ver.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
			date.setTextColor(AppSession.ApiConfig.getTextColor());
			date.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
			cost.setTextColor(AppSession.ApiConfig.getTextColor());
			cost.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
			des.setTextColor(AppSession.ApiConfig.getTextColor());
			des.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
		}
	}

}
