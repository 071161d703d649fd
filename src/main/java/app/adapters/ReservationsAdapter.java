/*
 * Lists reservations, showing a written-out start date, the zone, and the activity with its start
 * time, and passes row taps to ReservationListener. The start date string has its "T" separator
 * replaced by a space and is parsed by formatInicial. The other formats then rebuild it with day
 * and month names in the device's default locale.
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

import app.data.model.Reservation;
import app.core.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReservationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final List<Reservation> items;
	private final Context context;
	private ReservationListener reservationListener;
	/**
	 * These formatters are shared by every bind rather than created per row.
	 */
	SimpleDateFormat formatInicial = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat formatDia = new SimpleDateFormat("EEEE, dd");
	SimpleDateFormat formatMes = new SimpleDateFormat("MMMM");
	SimpleDateFormat formatDiaSinFormato = new SimpleDateFormat("dd");
	SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");

	public interface ReservationListener {
		void onReservationClick (Reservation reservation);
	}

	public ReservationsAdapter(Context context, List<Reservation> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		Reservation reservation = items.get(i);
		ReservationHolder mainHolder = (ReservationHolder) viewHolder;

		Date fecha = null;
		try {
			fecha = formatInicial.parse(reservation.getDateStart().replace("T", " "));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The weekday and the month each get a capital first letter and are joined with " de ",
		// giving "<Weekday>, 05 de <Month>" for the 5th. Day 5 is below 10, so the step below
		// turns "05" into "5"; days 10, 20 and 30 skip it and keep their zero.
		String dato = formatDia.format(fecha).substring(0, 1).toUpperCase() + formatDia.format(fecha).substring(1) + " de "
				+ formatMes.format(fecha).substring(0, 1).toUpperCase() + formatMes.format(fecha).substring(1);
		// drop the leading zero of single-digit days
		if (Integer.parseInt(formatDiaSinFormato.format(fecha)) < 10)
			dato = dato.replace("0", "");

		// Fecha is still null if parsing failed, and each format call here depends on it being
		// set.
		mainHolder.fechaInicio.setText(dato);
		mainHolder.zona.setText(reservation.getZone());
		// The activity line joins the name, " - ", the localized R.string.Hora label, ": " and the
		// start time as HH:mm.
		mainHolder.actividad.setText(reservation.getActivityName() + " - " + context.getString(R.string.Hora) + ": " + formatHora.format(fecha));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_reservas, viewGroup, false);

		((ImageView) itemView.findViewById(R.id.flecha)).setImageDrawable(AppUtils.getBackground(118, viewGroup.getResources(), context));

		return new ReservationHolder(itemView);
	}

	public void setReservationListener(ReservationListener reservationListener) {
		this.reservationListener = reservationListener;
	}

	public class ReservationHolder extends RecyclerView.ViewHolder {

		protected TextView fechaInicio;
		protected TextView actividad;
		protected TextView zona;

		public ReservationHolder(View view) {

			super(view);
			fechaInicio = (TextView) view.findViewById(R.id.fechaInicio);
			actividad = (TextView) view.findViewById(R.id.actividad);
			zona = (TextView) view.findViewById(R.id.zona);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The reservation is looked up by the holder's current adapter position, so
					// the tap follows whatever the recycled row shows now.
					reservationListener.onReservationClick(items.get(getAdapterPosition()));
				}
			});
		}
	}

}
