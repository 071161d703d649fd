/*
 * Lists the zones of one ServiceGroup: one row per entry in its items list, showing that entry's
 * label, and the tapped GroupSlot goes to ZoneListener. Row colors come from AppSession.ApiConfig,
 * with the background set when a row is inflated and the label color set in the holder.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.model.detail.ServiceGroup;
import app.core.AppSession;

public class ZonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private ZoneListener zoneListener;
	private final ServiceGroup timeSlot;

	public interface ZoneListener {
		void onZoneClick(ServiceGroup.GroupSlot groupSlot);
	}

	/**
	 * Only the group is kept; getItemCount and each bind read timeSlot.items directly, so that
	 * list should change only with an adapter notification.
	 */
	public ZonesAdapter(Context context, ServiceGroup timeSlot) {
		this.timeSlot = timeSlot;
	}

	@Override
	public int getItemCount() {
		return timeSlot.items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		// Row i shows entry i of the group's items, in list order.
		ServiceGroup.GroupSlot groupSlot = timeSlot.items.get(i);
		ZoneHolder mainHolder = (ZoneHolder) viewHolder;
		
		mainHolder.zona.setText(groupSlot.label);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_zonas, viewGroup, false);

		itemView.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
		((TextView) itemView.findViewById(R.id.zona)).setTextColor(AppSession.ApiConfig.getTextColor());

		return new ZoneHolder(itemView);
	}

	public void setZoneListener(ZoneListener zoneListener) {
		this.zoneListener = zoneListener;
	}

	public class ZoneHolder extends RecyclerView.ViewHolder {

		protected TextView zona;

		public ZoneHolder(View view) {

			super(view);
			zona = (TextView) view.findViewById(R.id.zona);
			zona.setTextColor(AppSession.ApiConfig.getTextColor());

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The GroupSlot is taken from the same items list used for binding, at the
					// holder's current adapter position.
					zoneListener.onZoneClick(timeSlot.items.get(getAdapterPosition()));
				}
			});
		}
	}

}
