/*
 * Turns a BookingDetail into a booking request. onCreateView draws one radio choice per tariff;
 * the chosen tariff fills the supplement list, and every change of tariff, supplement or article
 * rebuilds the ways of paying through refreshPagos, which also refreshes the total. tarifaElegida
 * and pagoElegido are the shared state: the first is an index into detalle.tarifas, the second a
 * PAGO_ value or -1, and both survive recreation through onSaveInstanceState. Pressing the button
 * runs reservar, which builds the query string from that state and passes it to the host activity,
 * which must implement SlotListener.
 */
package app.main.fragments.reservations;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.ArticleAdapter;
import app.booking.PurchaseUrls;
import app.core.AppSession;
import app.main.booking.detail.BookingDetail;
import app.model.detail.SelectableOption;
import app.model.detail.Supplement;
import app.model.detail.Tariff;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Options of the chosen slot: the duration (tariff), its supplements, the articles, and the ways
 * of paying the server allows for it. Booking builds the request and hands it to the host.
 */
public class BookingOptionsFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the BookingDetail.
     */
    private static final String ARG_DETALLE = "detalle";
    private static final String STATE_TARIFA = "tarifa";
    private static final String STATE_PAGO = "pago";
    /** Ids of the generated choices: tariffs from ID_TARIFA, ways of paying from ID_PAGO. */
    private static final int ID_TARIFA = 1000;
    private static final int ID_PAGO = 2000;

    /** tipoDePago values sent with the booking; ReservasActivity opens the payment screen for 0 and 1. */
    public static final int PAGO_TARJETA = 0;
    public static final int PAGO_PAYPAL = 1;
    public static final int PAGO_CREDITO = 2;
    public static final int PAGO_BONOS = 3;
    /** Nothing is charged now: paid at the centre later, or a booking that costs nothing. */
    public static final int PAGO_EN_CENTRO = 4;
    public static final int PAGO_BONOS_CUOTA = 5;

    /**
     * Never null after onCreate, and its lists are never null either.
     */
    private BookingDetail detalle;
    private SlotListener slotListener;

    /**
     * Index into detalle.tarifas; onCreateView resets it to 0 when a restored value is out of
     * range.
     */
    private int tarifaElegida = 0;
    /**
     * A PAGO_ value, not a position; -1 when no way of paying is available.
     */
    private int pagoElegido = -1;
    /**
     * Parallel to the buttons of pagosGroup: position i holds the PAGO_ value of button ID_PAGO +
     * i.
     */
    private final List<Integer> pagosPosibles = new ArrayList<>();

    /**
     * Rebuilt for each tariff by showSuplementos, together with suplementosAdapter.
     */
    private List<SelectableOption> suplementos = new ArrayList<>();
    private ArticleAdapter suplementosAdapter;
    private ArticleAdapter articulosAdapter;

    private RadioGroup tarifasGroup;
    private RadioGroup pagosGroup;
    private RecyclerView suplementosList;
    private TextView suplementosTitle;
    private TextView importeText;
    private TextView sinPagosText;
    private Button reservarButton;

    /**
     * Told to send the booking: apiCall is the full request, paymentType its tipoDePago.
     */
    public interface SlotListener {
        void onSubmitBooking(String apiCall, int paymentType, int activityId);
    }

    public BookingOptionsFragment() {
    }

    public static BookingOptionsFragment newInstance(BookingDetail detalle) {
        BookingOptionsFragment fragment = new BookingOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DETALLE, detalle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement SlotListener; otherwise attaching fails at once with a
            // message naming the host.
            slotListener = (SlotListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SlotListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            detalle = getArguments().getParcelable(ARG_DETALLE);
        }
        // Replacing null values here lets all later code iterate the lists without null checks.
        if (detalle == null) {
            detalle = new BookingDetail();
        }
        if (detalle.tarifas == null) {
            detalle.tarifas = new ArrayList<>();
        }
        if (detalle.articulos == null) {
            detalle.articulos = new ArrayList<>();
        }
        if (savedInstanceState != null) {
            tarifaElegida = savedInstanceState.getInt(STATE_TARIFA, 0);
            pagoElegido = savedInstanceState.getInt(STATE_PAGO, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TARIFA, tarifaElegida);
        outState.putInt(STATE_PAGO, pagoElegido);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_opciones_reserva, container, false);

        TextView resumenText = (TextView) view.findViewById(R.id.resumenReserva);
        TextView saldosText = (TextView) view.findViewById(R.id.saldos);
        TextView tarifasTitle = (TextView) view.findViewById(R.id.tituloDuracion);
        TextView articulosTitle = (TextView) view.findViewById(R.id.tituloArticulos);
        TextView pagosTitle = (TextView) view.findViewById(R.id.tituloFormasPago);
        RecyclerView articulosList = (RecyclerView) view.findViewById(R.id.listaArticulos);
        tarifasGroup = (RadioGroup) view.findViewById(R.id.grupoTarifas);
        pagosGroup = (RadioGroup) view.findViewById(R.id.grupoFormasPago);
        suplementosList = (RecyclerView) view.findViewById(R.id.listaSuplementos);
        suplementosTitle = (TextView) view.findViewById(R.id.tituloSuplementos);
        importeText = (TextView) view.findViewById(R.id.importeTotal);
        sinPagosText = (TextView) view.findViewById(R.id.sinFormasPago);
        reservarButton = (Button) view.findViewById(R.id.botonReservar);

        int textColor = AppSession.ApiConfig.getTextColor();
        int titleColor = AppSession.ApiConfig.getTitleColor();
        view.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        resumenText.setTextColor(titleColor);
        saldosText.setTextColor(textColor);
        tarifasTitle.setTextColor(titleColor);
        suplementosTitle.setTextColor(titleColor);
        articulosTitle.setTextColor(titleColor);
        pagosTitle.setTextColor(titleColor);
        importeText.setTextColor(titleColor);
        sinPagosText.setTextColor(textColor);
        reservarButton.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        reservarButton.setTextColor(AppSession.ApiConfig.getButtonTextColor());

        resumenText.setText(buildResumen());
        // The vouchers-by-fee balance shows only when that way of paying is allowed.
        saldosText.setText(getString(R.string.credito_disponible) + formatImporte(detalle.cantidadCredito)
                + "\n" + getString(R.string.reservas_bonos_disponibles) + ": " + formatCantidad(detalle.cantidadBonos)
                + (detalle.permitirPagarBonosCuota ? "\n" + getString(R.string.reservas_bonos_cuota_disponibles) + ": " + formatCantidad(detalle.cantidadBonosCuota) : ""));

        // Durations, one choice per tariff.
        for (int i = 0; i < detalle.tarifas.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setId(ID_TARIFA + i);
            rb.setText(describeTarifa(detalle.tarifas.get(i)));
            rb.setTextColor(textColor);
            tarifasGroup.addView(rb);
        }
        // A saved index may not fit the current tariffs, for example 2 when only two remain; it
        // then falls back to the first one.
        if (tarifaElegida >= detalle.tarifas.size()) {
            tarifaElegida = 0;
        }
        if (!detalle.tarifas.isEmpty()) {
            // Checked before the listener is set, so this first check does not trigger
            // showSuplementos and refreshPagos; both run explicitly below.
            tarifasGroup.check(ID_TARIFA + tarifaElegida);
        }
        tarifasGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = checkedId - ID_TARIFA;
                // Reselecting the same tariff changes nothing, so it keeps the supplement choices
                // already made.
                if (index >= 0 && index < detalle.tarifas.size() && index != tarifaElegida) {
                    tarifaElegida = index;
                    showSuplementos();
                    refreshPagos();
                }
            }
        });

        // The layout manager must be set before showSuplementos gives the list its adapter.
        suplementosList.setLayoutManager(new LinearLayoutManager(getActivity()));
        suplementosList.setNestedScrollingEnabled(false);
        showSuplementos();

        articulosList.setLayoutManager(new LinearLayoutManager(getActivity()));
        articulosList.setNestedScrollingEnabled(false);
        // Articles keep one adapter for the whole view, so their selections persist across tariff
        // changes.
        articulosAdapter = new ArticleAdapter(getActivity(), detalle.articulos);
        articulosAdapter.setSelectionListener(new ArticleAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(List<SelectableOption> items) {
                refreshPagos();
            }
        });
        articulosList.setAdapter(articulosAdapter);
        int articulosVisibility = detalle.articulos.isEmpty() ? View.GONE : View.VISIBLE;
        articulosTitle.setVisibility(articulosVisibility);
        articulosList.setVisibility(articulosVisibility);

        // Runs after both adapters exist, because the payment options depend on the extras they
        // hold selected.
        refreshPagos();

        reservarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reservar();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped here; refreshPagos and showImporte check for null because adapter
        // callbacks may still arrive.
        tarifasGroup = null;
        pagosGroup = null;
        suplementosList = null;
        suplementosTitle = null;
        importeText = null;
        sinPagosText = null;
        reservarButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // reservar checks for null, so a click after detaching sends nothing.
        slotListener = null;
    }

    /**
     * Null when the slot has no tariffs; otherwise tarifaElegida is within range by the clamp in
     * onCreateView and the bounds check in the tariff listener.
     */
    private Tariff getTarifa() {
        if (detalle.tarifas.isEmpty()) {
            return null;
        }
        return detalle.tarifas.get(tarifaElegida);
    }

    /**
     * Lists the supplements of the chosen tariff; entries the server sent malformed are left
     * out.
     */
    private void showSuplementos() {
        // A new list and adapter per tariff, so supplement selections of the previous tariff are
        // dropped. Supplements are copied into SelectableOption so ArticleAdapter can show them.
        suplementos = new ArrayList<>();
        Tariff tarifa = getTarifa();
        if (tarifa != null) {
            for (Supplement s : tarifa.supplements) {
                if (s == null) {
                    continue;
                }
                SelectableOption option = new SelectableOption();
                option.id = s.id;
                option.name = s.name;
                option.price = s.price;
                option.mandatory = s.mandatory;
                suplementos.add(option);
            }
        }
        suplementosAdapter = new ArticleAdapter(getActivity(), suplementos);
        suplementosAdapter.setSelectionListener(new ArticleAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(List<SelectableOption> items) {
                refreshPagos();
            }
        });
        suplementosList.setAdapter(suplementosAdapter);
        int visibility = suplementos.isEmpty() ? View.GONE : View.VISIBLE;
        suplementosTitle.setVisibility(visibility);
        suplementosList.setVisibility(visibility);
    }

    /**
     * Checked items plus the mandatory ones (these count even before their row was drawn).
     */
    private static List<SelectableOption> elegidos(List<SelectableOption> all, ArticleAdapter adapter) {
        // With a null adapter only the mandatory items are returned.
        List<SelectableOption> result = new ArrayList<>();
        for (SelectableOption option : all) {
            if (option.mandatory || (adapter != null && adapter.getSelectedItems().contains(option))) {
                result.add(option);
            }
        }
        return result;
    }

    /** Price of the chosen supplements and articles. */
    private float importeExtras() {
        // Example: a chosen supplement at 2.50 and a mandatory article at 1.00 give 3.50.
        float total = 0;
        for (SelectableOption option : elegidos(suplementos, suplementosAdapter)) {
            total += option.price;
        }
        for (SelectableOption option : elegidos(detalle.articulos, articulosAdapter)) {
            total += option.price;
        }
        return total;
    }

    /**
     * Amount charged in money for a way of paying: the extras alone when vouchers pay the
     * booking itself, otherwise the tariff's price plus the extras.
     */
    private float importe(int tipoDePago) {
        Tariff tarifa = getTarifa();
        float extras = importeExtras();
        // A negative tariff price means the tariff has no money price, so only the extras are
        // charged. Example: price 12, extras 3 gives 15 by card but 3 with vouchers.
        if (tipoDePago == PAGO_BONOS || tipoDePago == PAGO_BONOS_CUOTA || tarifa == null || tarifa.importe < 0) {
            return extras;
        }
        return tarifa.importe + extras;
    }

    /**
     * Rebuilds the ways of paying allowed for the chosen tariff and extras, keeping the chosen
     * one when it is still allowed.
     */
    private void refreshPagos() {
        if (pagosGroup == null) {
            return;
        }
        pagosPosibles.clear();
        List<String> labels = new ArrayList<>();
        Tariff tarifa = getTarifa();
        if (tarifa != null) {
            // Money ways are offered only when the tariff has a price. A total of zero or less
            // offers only PAGO_EN_CENTRO, labelled as a free booking.
            if (tarifa.importe >= 0) {
                float total = tarifa.importe + importeExtras();
                if (total <= 0) {
                    pagosPosibles.add(PAGO_EN_CENTRO);
                    labels.add(getString(R.string.reservas_reserva_gratuita));
                } else {
                    if (detalle.permitirPagarTPV) {
                        pagosPosibles.add(PAGO_TARJETA);
                        labels.add(getString(R.string.PagarTarjeta));
                    }
                    if (detalle.permitirPagarPaypal) {
                        pagosPosibles.add(PAGO_PAYPAL);
                        labels.add(getString(R.string.PagarPaypal));
                    }
                    // Credit must cover the whole total. Example: a total of 10 with 8 of credit
                    // leaves credit out.
                    if (detalle.cantidadCredito >= total) {
                        pagosPosibles.add(PAGO_CREDITO);
                        labels.add(getString(R.string.PagarCredito));
                    }
                    if (detalle.permitirPagosPendientes) {
                        pagosPosibles.add(PAGO_EN_CENTRO);
                        labels.add(getString(R.string.reservas_pagar_en_centro));
                    }
                }
            }
            // A negative session count means the tariff cannot be paid with vouchers; otherwise
            // the balance must cover it. Vouchers are offered even when the tariff has no money
            // price.
            if (detalle.permitirPagarBonos && tarifa.sesiones >= 0 && detalle.cantidadBonos >= tarifa.sesiones) {
                pagosPosibles.add(PAGO_BONOS);
                labels.add(getString(R.string.reservas_pagar_bonos) + " (" + formatCantidad(tarifa.sesiones) + ")");
            }
            if (detalle.permitirPagarBonosCuota && tarifa.sesionesCuota >= 0 && detalle.cantidadBonosCuota >= tarifa.sesionesCuota) {
                pagosPosibles.add(PAGO_BONOS_CUOTA);
                labels.add(getString(R.string.reservas_pagar_bonos_cuota) + " (" + formatCantidad(tarifa.sesionesCuota) + ")");
            }
        }

        int previo = pagoElegido;
        // The listener is detached first so clearing and rebuilding the buttons cannot overwrite
        // pagoElegido.
        pagosGroup.setOnCheckedChangeListener(null);
        pagosGroup.clearCheck();
        pagosGroup.removeAllViews();
        final RadioGroup group = pagosGroup;
        for (int i = 0; i < labels.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setId(ID_PAGO + i);
            rb.setText(labels.get(i));
            rb.setTextColor(AppSession.ApiConfig.getTextColor());
            group.addView(rb);
        }
        // The previous choice is looked up by its PAGO_ value. If it is no longer offered, for
        // example credit after a supplement raised the total above the balance, the first choice
        // is taken instead.
        int index = pagosPosibles.indexOf(previo);
        if (index < 0 && !pagosPosibles.isEmpty()) {
            index = 0;
        }
        pagoElegido = index >= 0 ? pagosPosibles.get(index) : -1;
        if (index >= 0) {
            group.check(ID_PAGO + index);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int i = checkedId - ID_PAGO;
                if (i >= 0 && i < pagosPosibles.size()) {
                    pagoElegido = pagosPosibles.get(i);
                    showImporte();
                }
            }
        });

        // With no way of paying, a notice shows and booking is disabled.
        sinPagosText.setVisibility(pagosPosibles.isEmpty() ? View.VISIBLE : View.GONE);
        reservarButton.setEnabled(!pagosPosibles.isEmpty());
        showImporte();
    }

    private void showImporte() {
        if (importeText == null) {
            return;
        }
        // With no choice, the amount shown is the money total: the tariff price plus the extras.
        String text = getString(R.string.ImporteTotalAPagar) + ": " + formatImporte(pagoElegido >= 0 ? importe(pagoElegido) : importe(PAGO_TARJETA));
        Tariff tarifa = getTarifa();
        // Vouchers pay for the booking itself, so their count is appended to the money total of
        // the extras.
        if (tarifa != null && pagoElegido == PAGO_BONOS) {
            text += " + " + formatCantidad(tarifa.sesiones) + " " + getString(R.string.reservas_bonos);
        } else if (tarifa != null && pagoElegido == PAGO_BONOS_CUOTA) {
            text += " + " + formatCantidad(tarifa.sesionesCuota) + " " + getString(R.string.reservas_bonos_cuota);
        }
        importeText.setText(text);
    }

    /**
     * Builds the booking request for the chosen tariff, extras and way of paying, and hands it
     * to the host.
     */
    private void reservar() {
        Tariff tarifa = getTarifa();
        // The button is disabled without ways of paying, but a slot without tariffs also lands
        // here.
        if (tarifa == null || pagoElegido < 0) {
            Toast.makeText(getActivity(), R.string.reservas_elija_forma_pago, Toast.LENGTH_LONG).show();
            return;
        }
        SecretKeyGenerator sKG = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, getActivity());
        PurchaseUrls purchaseUrls = new PurchaseUrls(getActivity().getApplicationContext());
        String url = purchaseUrls.buildReservasUrl();
        // Values go in unencoded; only fechaHoraDeseada arrives already encoded.
        url += "?idInstalacion=" + AppSession.idInstalacion;
        url += "&idPersona=" + AppSession.Sesion.getIdPersona();
        url += "&idTipoCliente=" + AppSession.Sesion.getTipoCliente().getId();
        url += "&idActividad=" + detalle.idActividad;
        url += "&idZona=" + detalle.idZona;
        // Already URL-encoded by the slots screen.
        url += "&fechaHoraDeseada=" + detalle.fechaHoraDeseada;
        url += "&duracion=" + tarifa.id;
        // Locale.US forces a dot and two decimals whatever the device locale, so 12.5 is sent as
        // "12.50".
        url += "&importe=" + String.format(Locale.US, "%.2f", importe(pagoElegido));
        url += "&tipoDePago=" + pagoElegido;
        // Mandatory items are sent even if the user never saw their row; an empty selection sends
        // an empty value.
        url += "&suplementos=" + joinIds(elegidos(suplementos, suplementosAdapter));
        url += "&articulos=" + joinIds(elegidos(detalle.articulos, articulosAdapter));
        url += "&secretKey=" + sKG.generate(AppSession.idInstalacion);

        if (slotListener != null) {
            slotListener.onSubmitBooking(url, pagoElegido, detalle.idActividad);
        }
    }

    private static String joinIds(List<SelectableOption> options) {
        // Example: ids 4 and 7 give "4,7"; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (SelectableOption option : options) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(option.id);
        }
        return sb.toString();
    }

    /** e.g. "60 min - 12,00 € / 1 bono" */
    private String describeTarifa(Tariff tarifa) {
        StringBuilder sb = new StringBuilder();
        // The tariff id is shown as the minutes. The first part present follows " - " and later
        // ones " / ". Example: a negative price with 2 sessions gives "60 min - 2 " followed by
        // the voucher label.
        sb.append(tarifa.id).append(" min");
        String separator = " - ";
        if (tarifa.importe >= 0) {
            sb.append(separator).append(formatImporte(tarifa.importe));
            separator = " / ";
        }
        if (tarifa.sesiones >= 0) {
            sb.append(separator).append(formatCantidad(tarifa.sesiones)).append(" ").append(getString(R.string.reservas_bonos));
            separator = " / ";
        }
        if (tarifa.sesionesCuota >= 0) {
            sb.append(separator).append(formatCantidad(tarifa.sesionesCuota)).append(" ").append(getString(R.string.reservas_bonos_cuota));
        }
        return sb.toString();
    }

    /** Activity, day and hour, and zone of the slot. */
    private String buildResumen() {
        StringBuilder sb = new StringBuilder();
        if (detalle.nombreActividad != null) {
            sb.append(detalle.nombreActividad);
        }
        if (detalle.hora != null) {
            Date fecha = null;
            try {
                // The 'T' is replaced so the plain pattern can parse the server's format; on
                // failure only the name and zone are shown.
                fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(detalle.hora.replace("T", " "));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (fecha != null) {
                // Day and month names use the device locale; their first letter is capitalised
                // because some languages write them in lower case.
                String dia = new SimpleDateFormat("EEEE, d").format(fecha);
                String mes = new SimpleDateFormat("MMMM").format(fecha);
                sb.append("\n").append(dia.substring(0, 1).toUpperCase()).append(dia.substring(1)).append(" ")
                        .append(getString(R.string.de)).append(" ").append(mes.substring(0, 1).toUpperCase()).append(mes.substring(1))
                        .append(" - ").append(getString(R.string.Hora)).append(": ").append(new SimpleDateFormat("HH:mm").format(fecha));
            }
        }
        if (detalle.nombreZona != null) {
            sb.append("\n").append(getString(R.string.reservas_zona)).append(": ").append(detalle.nombreZona);
        }
        return sb.toString();
    }

    private static String formatImporte(float value) {
        // Uses the device locale, so the decimal separator may be a comma, as in "12,00 €".
        return String.format("%.2f \u20ac", value);
    }

    /** Whole numbers without decimals ("2"), others with up to two ("1,5"). */
    private static String formatCantidad(float value) {
        if (value == Math.floor(value)) {
            return Integer.toString((int) value);
        }
        // Only trailing zeros are stripped. Example: 1.5 formats as "1.50" and becomes "1.5", or
        // "1,5" with a comma locale.
        return String.format("%.2f", value).replaceAll("0+$", "");
    }
}
