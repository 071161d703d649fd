/*
 * Lists time slots, one ServiceGroup per row, showing the slot's start time and how many zones it
 * offers, and passes taps to TimeSlotListener. Each group's name holds its start timestamp, which
 * formatInicial parses after the "T" is replaced by a space. The holder applies the ApiConfig
 * colors and the arrow image once per created row, and onBindViewHolder sets only the text.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.model.detail.ServiceGroup;
import app.core.AppSession;
import app.core.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeSlotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final List<ServiceGroup> items;
	private final Context context;
	private TimeSlotListener timeSlotListener;
	SimpleDateFormat formatInicial = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat formatDia = new SimpleDateFormat("EEEE, dd");
	SimpleDateFormat formatMes = new SimpleDateFormat("MMMM");
	SimpleDateFormat formatDiaSinFormato = new SimpleDateFormat("dd");
	SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");

	public interface TimeSlotListener {
		void onTimeSlotClick (ServiceGroup timeSlot);
	}

	public TimeSlotsAdapter(Context context, List<ServiceGroup> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		ServiceGroup timeSlot = items.get(i);
		TimeSlotHolder mainHolder = (TimeSlotHolder) viewHolder;

		Date fecha = null;
		try {
			// Name must be a timestamp in yyyy-MM-dd HH:mm:ss form apart from the "T"; any other
			// text leaves fecha null.
			fecha = formatInicial.parse(timeSlot.name.replace("T", " "));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String dato = formatDia.format(fecha).substring(0, 1).toUpperCase() + formatDia.format(fecha).substring(1) + " " + context.getString(R.string.de) + " "
				+ formatMes.format(fecha).substring(0, 1).toUpperCase() + formatMes.format(fecha).substring(1);
		if (Integer.parseInt(formatDiaSinFormato.format(fecha)) < 10)
			dato = dato.replace("0", "");

		// The row shows only the clock time: a name ending in "T09:05:00" displays "09:05".
		String hora = formatHora.format(fecha);
		mainHolder.fechaInicio.setText(hora);
		// The count is the size of the group's items list, the same list ZonesAdapter turns into
		// rows when given this group; an empty list shows 0.
		mainHolder.zonasLibres.setText(context.getString(R.string.ZonasLibres) + ": " + timeSlot.items.size());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_tiempo_reservas, viewGroup, false);
		return new TimeSlotHolder(itemView);
	}

	public void setTimeSlotListener(TimeSlotListener timeSlotListener) {
		this.timeSlotListener = timeSlotListener;
	}

	public class TimeSlotHolder extends RecyclerView.ViewHolder {

		protected TextView fechaInicio;
		protected TextView zonasLibres;

		public TimeSlotHolder(View view) {

			super(view);
			fechaInicio = (TextView) view.findViewById(R.id.fechaInicio);
			zonasLibres = (TextView) view.findViewById(R.id.zonasLibres);

			// The background color is set on the row itself, so the whole row takes the configured
			// color.
			view.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
			fechaInicio.setTextColor(AppSession.ApiConfig.getTextColor());
			zonasLibres.setTextColor(AppSession.ApiConfig.getTextColor());
			((ImageView) view.findViewById(R.id.flecha)).setImageDrawable(AppUtils.getBackground(118, view.getResources(), view.getContext()));

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The slot is looked up by the holder's current adapter position, not the
					// position it had when created.
					timeSlotListener.onTimeSlotClick(items.get(getAdapterPosition()));
				}
			});
		}
	}

}
