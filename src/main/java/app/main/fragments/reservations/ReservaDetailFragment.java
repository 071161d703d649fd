/*
 * Shows one reservation that the host passes to newInstance, and fills the day, hour, zone and
 * activity texts from it using colours from AppSession.ApiConfig. The reservation travels in the
 * argument bundle and is read back in onCreate, before onCreateView formats it. The host context
 * must implement Listener, or onAttach throws. Each time the view is destroyed, the host is told
 * the reservation's id, or -1 when no reservation was given, and the listener is dropped again in
 * onDetach.
 */
package app.main.fragments.reservations;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.psapp_ReebokClub.R;

import app.core.AppSession;
import app.data.model.Reservation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One reservation: day, hour, zone and activity, with the button that cancels it. The button's
 * android:onClick ("anular") is handled by the host activity, which knows the open reservation.
 */
public class ReservaDetailFragment extends Fragment {

    /**
     * Key that newInstance writes and onCreate reads; the two must match or reserva stays null.
     */
    private static final String ARG_RESERVA = "reserva";

    private Reservation reserva;
    private Listener listener;

    /**
     * Told when the detail closes, with the id of the reservation it showed.
     */
    public interface Listener {
        void onListClosed(int id);
    }

    public ReservaDetailFragment() {
    }

    /**
     * The reservation goes into the argument bundle rather than a constructor, because the
     * framework keeps arguments when it recreates the fragment and calls only the empty
     * constructor.
     */
    public static ReservaDetailFragment newInstance(Reservation reserva) {
        ReservaDetailFragment fragment = new ReservaDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RESERVA, reserva);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement Listener fails here, at attach time, with a message
            // naming the context instead of a bare cast error.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments reserva stays null, so onCreateView leaves the texts as inflated
            // and onDestroyView reports -1.
            reserva = getArguments().getParcelable(ARG_RESERVA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reserva_detalle, container, false);

        TextView fechaText = (TextView) view.findViewById(R.id.detalleFecha);
        TextView horaText = (TextView) view.findViewById(R.id.detalleHora);
        TextView zonaText = (TextView) view.findViewById(R.id.detalleZona);
        TextView actividadText = (TextView) view.findViewById(R.id.detalleActividad);
        Button anularButton = (Button) view.findViewById(R.id.botonAnular);

        // The date gets the title colour and the other three texts the plain text colour.
        view.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        fechaText.setTextColor(AppSession.ApiConfig.getTitleColor());
        horaText.setTextColor(AppSession.ApiConfig.getTextColor());
        zonaText.setTextColor(AppSession.ApiConfig.getTextColor());
        actividadText.setTextColor(AppSession.ApiConfig.getTextColor());
        anularButton.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        anularButton.setTextColor(AppSession.ApiConfig.getButtonTextColor());

        if (reserva != null) {
            Date fecha = null;
            try {
                // The start is expected like "2024-03-05T10:30:00"; replacing the T gives
                // "2024-03-05 10:30:00", which matches the pattern. Any parse failure leaves fecha
                // null and takes the raw-text branch below.
                fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(reserva.getDateStart().replace("T", " "));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (fecha != null) {
                // e.g. "Lunes, 5 de Marzo de 2024"
                String dia = new SimpleDateFormat("EEEE, d").format(fecha);
                String mes = new SimpleDateFormat("MMMM").format(fecha);
                // Day and month names are formatted in the default locale and may come lower-case,
                // so only their first letter is raised and R.string.de joins the pieces.
                fechaText.setText(dia.substring(0, 1).toUpperCase() + dia.substring(1) + " " + getString(R.string.de) + " "
                        + mes.substring(0, 1).toUpperCase() + mes.substring(1) + " " + getString(R.string.de) + " "
                        + new SimpleDateFormat("yyyy").format(fecha));
                // For the example start this shows the hour label followed by ": 10:30".
                horaText.setText(getString(R.string.Hora) + ": " + new SimpleDateFormat("HH:mm").format(fecha));
            } else {
                // An unparsable start is shown exactly as received, and the hour line is emptied
                // so it does not claim a time.
                fechaText.setText(reserva.getDateStart());
                horaText.setText("");
            }
            zonaText.setText(getString(R.string.reservas_zona) + ": " + reserva.getZone());
            actividadText.setText(reserva.getActivityName());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listener != null) {
            // This runs whenever the view goes away, for example when the detail is popped, so the
            // host learns which reservation was just closed.
            listener.onListClosed(reserva != null ? reserva.getId() : -1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity once detached.
        listener = null;
    }
}
