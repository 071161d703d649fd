/*
 * Lists pending payments with a themed checkbox per row and keeps selectedItems, the payments
 * marked for action, in step with the boxes. onBindViewHolder forces each box to defaultChecked
 * with updating set, so the checkbox listener ignores that change while the bind adjusts
 * selectedItems itself. User taps, on the box or anywhere on the row, go through the listener,
 * which updates selectedItems and reports to SelectionListener. setCheckedByDefault selects or
 * clears everything at once.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.data.model.Pago;
import app.core.AppSession;
import app.core.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PendingPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private SelectionListener selectionListener;
	private final List<Pago> items;
	private final Context context;
	/**
	 * contains and remove match entries through Pago.equals; the guarded add keeps each payment in
	 * the list at most once.
	 */
	private final List<Pago> selectedItems;
	public boolean defaultChecked = false;
	// set while binding so the checkbox listener ignores programmatic changes
	public boolean updating;

	public interface SelectionListener {
		void onSelectionChanged (boolean isChecked, Pago pago);
	}

	public PendingPaymentsAdapter(Context context, List<Pago> pagosPendientes) {
		this.items = pagosPendientes;
		this.context = context;
		selectedItems = new ArrayList<>();
	}

	public void setSelectionListener (SelectionListener selectionListener){
		this.selectionListener = selectionListener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		Pago pago = items.get(i);
		PendingPaymentHolder mainHolder = (PendingPaymentHolder) viewHolder;
		mainHolder.date.setText(pago.getDate().replace("/", "-"));// display the content at right position
		mainHolder.cost.setText(pago.getAmount());// display the content at right position
		mainHolder.des.setText(pago.getDescription());
		updating = true;
		mainHolder.checkBox.setChecked(defaultChecked);
		// Every bind resets the box to defaultChecked and corrects selectedItems to match. With
		// defaultChecked false, a payment ticked by hand is removed again when its row scrolls
		// away and is rebound.
		if (mainHolder.checkBox.isChecked() && !selectedItems.contains(pago))
			selectedItems.add(pago);
		else if (!mainHolder.checkBox.isChecked())
			selectedItems.remove(pago);

		updating = false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_pagos_pendientes, viewGroup, false);
		return new PendingPaymentHolder(itemView);
	}

	/**
	 * Returns the field itself, so the caller sees later changes, and any edit the caller makes
	 * alters the adapter's selection.
	 */
	public List<Pago> getSelectedItems () {
		return selectedItems;
	}

	/**
	 * Selects or clears every payment at once; the boxes follow for rows bound afterwards, so
	 * visible rows keep their state until they are rebound.
	 */
	public void setCheckedByDefault (boolean defaultChecked) {
		this.defaultChecked = defaultChecked;
		// Clearing first means that two calls with true in a row still leave each payment in the
		// list only once.
		selectedItems.clear();
		if (defaultChecked) selectedItems.addAll(items);
	}

	public class PendingPaymentHolder extends RecyclerView.ViewHolder {

		protected TextView date;
		protected TextView cost;
		protected TextView des;
		protected CheckBox checkBox;

		public PendingPaymentHolder(View view) {

			super(view);
			view.findViewById(R.id.pagadapter).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
			checkBox = (CheckBox) view.findViewById(R.id.cb);
			date = (TextView) view.findViewById(R.id.fecha);
			cost = (TextView) view.findViewById(R.id.importe);
			des = (TextView) view.findViewById(R.id.descripcion);

			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.pagadapter);

			StateListDrawable selectorMarca;
			selectorMarca = new StateListDrawable();
			// The button drawable switches between what AppUtils.getBackground returns for 116 in
			// the checked state and 115 otherwise. The wildcard entry goes last because
			// StateListDrawable uses the first state that matches.
			selectorMarca.addState(new int[] { android.R.attr.state_checked }, AppUtils.getBackground(116, view.getResources(), context));
			selectorMarca.addState(StateSet.WILD_CARD, AppUtils.getBackground(115, view.getResources(), context));
			checkBox.setButtonDrawable(selectorMarca);
			checkBox.setTextColor(AppSession.ApiConfig.getTextColor());
			date.setTextColor(AppSession.ApiConfig.getTextColor());
			cost.setTextColor(AppSession.ApiConfig.getTextColor());
			des.setTextColor(AppSession.ApiConfig.getTextColor());

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

					// Skipping while binding keeps programmatic setChecked calls from reaching
					// SelectionListener or editing selectedItems a second time.
					if (!updating) {
						Pago pago = items.get(getAdapterPosition());

						if (checked && !selectedItems.contains(pago))
							selectedItems.add(pago);
						else if (!checked)
							selectedItems.remove(pago);

						if (selectionListener != null){
							// The first argument is true while at least one payment stays
							// selected. For example, unticking one of two ticked payments still
							// reports true, together with the payment just toggled.
							boolean isChecked = selectedItems.size() > 0;
							selectionListener.onSelectionChanged(isChecked, items.get(getAdapterPosition()) );
						}
					}
				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
					// Toggling the box here runs the checked-change listener above, so a row tap
					// and a box tap have the same effect.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		}
	}

}
