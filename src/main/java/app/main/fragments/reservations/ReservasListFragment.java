/*
 * Lists the person's reservations in a RecyclerView through ReservationsAdapter, or shows a "no
 * reservations" text when the list is null or empty. The list comes from newInstance's arguments
 * or from setReservas, which redraws at once only while a view exists. Both callbacks come from
 * the host context, which must implement ReservaListener and Listener. Every tap is forwarded with
 * index 0, and every resume reports -1 through onListClosed.
 */
package app.main.fragments.reservations;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.adapters.ReservationsAdapter;
import app.core.AppSession;
import app.data.model.Reservation;

import java.util.ArrayList;

/**
 * The person's active reservations, one row each; tapping a row opens its detail through the
 * host.
 */
public class ReservasListFragment extends Fragment {

    /**
     * Key shared by newInstance and onCreate for the reservation list.
     */
    private static final String ARG_RESERVAS = "reservas";

    private ArrayList<Reservation> reservas;
    private ReservaListener reservaListener;
    private Listener listener;
    private RecyclerView recyclerView;
    private TextView noReservasText;

    /**
     * Told which reservation was tapped; index 0 asks for its detail.
     */
    public interface ReservaListener {
        void onReservaSelected(Reservation reserva, int index);
    }

    /**
     * Told when the list is in view again after a screen stacked over it (detail, new booking)
     * was closed. The id is -1, as no reservation is open any more.
     */
    public interface Listener {
        void onListClosed(int id);
    }

    public ReservasListFragment() {
    }

    public static ReservasListFragment newInstance(ArrayList<Reservation> reservas) {
        ReservasListFragment fragment = new ReservasListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_RESERVAS, reservas);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the shown reservations; the list is redrawn at once when the view exists.
     */
    public void setReservas(ArrayList<Reservation> reservas) {
        // If this is called before onCreate, the check in onCreate keeps this list instead of the
        // argument list.
        this.reservas = reservas;
        // Without a view the list is only stored, and the next onCreateView draws it.
        if (recyclerView != null) {
            showReservas();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            reservaListener = (ReservaListener) context;
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ReservaListener and Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills an empty field, so a list set earlier through setReservas wins. After the
        // framework recreates the fragment the field starts null again, so the list given to
        // newInstance is used.
        if (reservas == null && getArguments() != null) {
            reservas = getArguments().getParcelableArrayList(ARG_RESERVAS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservas_lista, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.listaReservas);
        noReservasText = (TextView) view.findViewById(R.id.textoSinReservas);
        // A LinearLayoutManager with no orientation given gives a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        noReservasText.setTextColor(AppSession.ApiConfig.getTextColor());

        // Runs on every view creation, so returning from the back stack redraws the latest stored
        // list.
        showReservas();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            // onResume also fires when the list comes back after a stacked screen is popped, so
            // the host hears -1 each time the list is visible again, including the first time it
            // is shown.
            listener.onListClosed(-1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views makes setReservas only store the list while no view exists, instead of
        // touching views that are gone.
        recyclerView = null;
        noReservasText = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        reservaListener = null;
        listener = null;
    }

    private void showReservas() {
        // A null list is drawn as empty, which shows the "no reservations" text.
        ArrayList<Reservation> items = reservas != null ? reservas : new ArrayList<Reservation>();
        // A new adapter is built on each call and replaces the one before it.
        ReservationsAdapter adapter = new ReservationsAdapter(getActivity(), items);
        adapter.setReservationListener(new ReservationsAdapter.ReservationListener() {
            @Override
            public void onReservationClick(Reservation reservation) {
                if (reservaListener != null) {
                    // The index is always 0 here, which the interface reads as a request for the
                    // detail.
                    reservaListener.onReservaSelected(reservation, 0);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Exactly one of the two views is visible: the text when there are no items, the list
        // otherwise.
        noReservasText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
