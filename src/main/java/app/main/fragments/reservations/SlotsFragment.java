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

import app.adapters.TimeSlotsAdapter;
import app.adapters.ZonesAdapter;
import app.core.AppSession;
import app.main.booking.detail.BookingDetail;
import app.model.detail.ServiceGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The free start times found for an activity, and the free zones of the chosen time. Choosing a
 * zone hands the slot to the host, which loads its booking options.
 */
public class SlotsFragment extends Fragment {

    private static final String ARG_GRUPOS = "grupos";
    private static final String ARG_NOMBRE = "nombreActividad";
    private static final String ARG_ID = "idActividad";
    private static final String STATE_SELECTED = "horaElegida";

    private ArrayList<ServiceGroup> grupos;
    private String nombreActividad;
    private int idActividad;
    /** Index of the chosen start time in grupos, -1 while none is chosen. */
    private int selected = -1;

    private SlotsListener slotsListener;
    private Listener listener;

    private RecyclerView zonasList;
    private TextView zonasTitle;

    /**
     * Told which slot (activity, zone and start) was chosen; index is the start time's position.
     */
    public interface SlotsListener {
        void onSlotSelected(BookingDetail detalle, int index);
    }

    /**
     * Asked before a start time is opened, so the choice cannot change while a request runs.
     */
    public interface Listener {
        boolean isLoading();
    }

    public SlotsFragment() {
    }

    /**
     * @param grupos          one group per free start time, its items the free zones
     * @param nombreActividad name of the searched activity, shown as title
     * @param idActividad     id of the searched activity
     */
    public static SlotsFragment newInstance(ArrayList<ServiceGroup> grupos, String nombreActividad, int idActividad) {
        SlotsFragment fragment = new SlotsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_GRUPOS, grupos);
        args.putString(ARG_NOMBRE, nombreActividad);
        args.putInt(ARG_ID, idActividad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            slotsListener = (SlotsListener) context;
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SlotsListener and Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            grupos = getArguments().getParcelableArrayList(ARG_GRUPOS);
            nombreActividad = getArguments().getString(ARG_NOMBRE);
            idActividad = getArguments().getInt(ARG_ID);
        }
        if (grupos == null) {
            grupos = new ArrayList<>();
        }
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt(STATE_SELECTED, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slots, container, false);

        TextView titulo = (TextView) view.findViewById(R.id.tituloSlots);
        TextView fecha = (TextView) view.findViewById(R.id.fechaSlots);
        TextView sinHoras = (TextView) view.findViewById(R.id.sinHoras);
        RecyclerView horasList = (RecyclerView) view.findViewById(R.id.listaHoras);
        zonasTitle = (TextView) view.findViewById(R.id.tituloZonas);
        zonasList = (RecyclerView) view.findViewById(R.id.listaZonas);

        view.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        titulo.setTextColor(AppSession.ApiConfig.getTitleColor());
        fecha.setTextColor(AppSession.ApiConfig.getTextColor());
        sinHoras.setTextColor(AppSession.ApiConfig.getTextColor());
        zonasTitle.setTextColor(AppSession.ApiConfig.getTitleColor());

        titulo.setText(nombreActividad);
        fecha.setText(grupos.isEmpty() ? "" : formatDay(grupos.get(0).name));
        sinHoras.setVisibility(grupos.isEmpty() ? View.VISIBLE : View.GONE);

        horasList.setLayoutManager(new LinearLayoutManager(getActivity()));
        zonasList.setLayoutManager(new LinearLayoutManager(getActivity()));

        TimeSlotsAdapter horasAdapter = new TimeSlotsAdapter(getActivity(), grupos);
        horasAdapter.setTimeSlotListener(new TimeSlotsAdapter.TimeSlotListener() {
            @Override
            public void onTimeSlotClick(ServiceGroup timeSlot) {
                if (listener != null && listener.isLoading()) {
                    return;
                }
                showZones(grupos.indexOf(timeSlot));
            }
        });
        horasList.setAdapter(horasAdapter);

        showZones(selected);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED, selected);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        zonasList = null;
        zonasTitle = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        slotsListener = null;
        listener = null;
    }

    /**
     * Lists the free zones of the start time at index; a negative index hides the zone list.
     */
    private void showZones(final int index) {
        selected = index;
        if (index < 0 || index >= grupos.size()) {
            selected = -1;
            zonasTitle.setVisibility(View.GONE);
            zonasList.setVisibility(View.GONE);
            return;
        }
        final ServiceGroup grupo = grupos.get(index);
        zonasTitle.setText(getString(R.string.reservas_zonas_libres_a_las) + " " + formatHour(grupo.name));
        zonasTitle.setVisibility(View.VISIBLE);
        zonasList.setVisibility(View.VISIBLE);

        ZonesAdapter zonasAdapter = new ZonesAdapter(getActivity(), grupo);
        zonasAdapter.setZoneListener(new ZonesAdapter.ZoneListener() {
            @Override
            public void onZoneClick(ServiceGroup.GroupSlot groupSlot) {
                selectSlot(index, grupo, groupSlot);
            }
        });
        zonasList.setAdapter(zonasAdapter);
    }

    /**
     * Builds the slot to book (activity, zone and start) and hands it to the host.
     */
    private void selectSlot(int index, ServiceGroup grupo, ServiceGroup.GroupSlot zona) {
        BookingDetail detalle = new BookingDetail();
        detalle.idActividad = idActividad;
        detalle.nombreActividad = nombreActividad;
        detalle.idZona = zona.id;
        detalle.nombreZona = zona.label;
        detalle.hora = grupo.name;
        try {
            // The host puts this value in the query string as it is, so it goes encoded.
            detalle.fechaHoraDeseada = URLEncoder.encode(grupo.name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            detalle.fechaHoraDeseada = grupo.name;
        }
        if (slotsListener != null) {
            slotsListener.onSlotSelected(detalle, index);
        }
    }

    private static Date parse(String hora) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(hora.replace("T", " "));
        } catch (Exception ex) {
            return null;
        }
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" → "HH:mm"; text that does not parse is shown as it is. */
    private static String formatHour(String hora) {
        Date fecha = parse(hora);
        return fecha != null ? new SimpleDateFormat("HH:mm").format(fecha) : hora;
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" → e.g. "Martes, 5 de Marzo". */
    private String formatDay(String hora) {
        Date fecha = parse(hora);
        if (fecha == null) {
            return "";
        }
        String dia = new SimpleDateFormat("EEEE, d").format(fecha);
        String mes = new SimpleDateFormat("MMMM").format(fecha);
        return dia.substring(0, 1).toUpperCase() + dia.substring(1) + " " + getString(R.string.de) + " "
                + mes.substring(0, 1).toUpperCase() + mes.substring(1);
    }
}
