/*
 * Lets the user pick an activity, a day and a first hour, then builds a query URL for possible
 * reservations and hands it to the host activity. The activity list arrives through the arguments
 * bundle in onCreate, and the views are bound in onCreateView. onResume fills the spinner, wires
 * the click handlers and resets the date and hour. The pickers write back through showDate and
 * showFirstHour, which keep the text views and the date field in step. search reads those views
 * and the date field when the button is pressed.
 */
package app.reservations;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.SecretKeyGenerator;

import app.core.AppSession;
import app.model.Actividad;
import app.picker.DatePickerFragment;
import app.picker.TimePickerFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReservationNewFragment extends Fragment {

    /**
     * Bundle key for the activity list; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_PARAM1 = "param1";

    private List<Actividad> activities;
    /**
     * Set in onAttach and cleared in onDetach; search hands the built URL to it.
     */
    private SearchListener listener;
    private Spinner activitySpinner;
    private TextView dateText;
    private TextView firstHourText;
    private TextView weekdayText;
    private Button searchButton;
    /**
     * Last string passed to showDate, as day, month and year joined by dashes; search puts it in
     * front of the hour text.
     */
    private String date;
    /**
     * Filled in onResume with the month kept one-based; showDatePicker seeds the picker from
     * these.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    public ReservationNewFragment() {

    }

    /**
     * onCreate loads the activity list only from this bundle, so instances should come from here.
     */
    public static ReservationNewFragment newInstance(ArrayList<Actividad> activities) {
        ReservationNewFragment fragment = new ReservationNewFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, activities);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the string, then takes the weekday and month names in the default locale and
     * upper-cases their first letter.
     */
    private void showDate(String date) {
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy");
        Date dateObj = null;
        try {
            dateObj = parser.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String weekday = new SimpleDateFormat("EEEE").format(dateObj);
        String month = new SimpleDateFormat("MMMM").format(dateObj);
        weekdayText.setText(weekday.substring(0, 1).toUpperCase() + weekday.substring(1));
        // For a one-digit day the first two characters are the digit and a dash, so the dash is
        // dropped; a two-digit day stays whole. The text reads as the day, the R.string.de word
        // and the month name.
        dateText.setText(date.substring(0, 2).replace("-", "") + " " + getString(R.string.de) + " " + month.substring(0, 1).toUpperCase() + month.substring(1));
        this.date = date;
    }

    private void showFirstHour(String hour) {
        firstHourText.setText(hour);
    }

    public void search() {
        String friendlyName = activitySpinner.getSelectedItem().toString();
        // While the prompt entry is selected, only a toast is shown and no request is made. With a
        // single activity the spinner has no prompt, so this check passes.
        if (!friendlyName.equalsIgnoreCase(getString(R.string.EligeActividad))) {
            int activityId = 0;
            // Matches the spinner text against activity names, ignoring case; if several names
            // match, the last one's id is kept.
            for (Actividad actividad : activities) {
                if (actividad.getName().equalsIgnoreCase(friendlyName)) {
                    activityId = actividad.getId();
                }
            }
            // The date, a space and the hour text, such as a date followed by 6:00. URLEncoder
            // turns the space into a plus sign and escapes the colon.
            String fechaHoraDeseada = date + " " + firstHourText.getText();
            // The key is generated for the installation id and sent as the secretKey query
            // parameter.
            SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, getContext());
            String resource = null;
            try {
                resource = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetReservasPosiblesXIDActividadYIDPersona?idInstalacion=" +
                        AppSession.idInstalacion + "&idActividad=" + activityId + "&idPersona=" + AppSession.Sesion.getIdPersona() + "&fechaHoraDeseada=" +
                        URLEncoder.encode(fechaHoraDeseada, "UTF-8") + "&idTipoCliente=" + AppSession.Sesion.getTipoCliente().getId() + "&secretKey=" + secretKeyGenerator.generate(AppSession.idInstalacion);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The URL, the chosen name and its id go to the host with a fixed type value of 2.
            listener.loadAvailableSlots(resource, friendlyName, activityId, 2);
        } else {
            Toast.makeText(getContext(), R.string.ElegirActiviadAntesBuscar, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Room for the prompt plus one name per activity, so three activities give four entries.
        String[] activityNames = new String[activities.size() + 1];
        // With one activity the array is replaced by a one-element array holding that name, so it
        // is preselected.
        if (activities.size() == 1) {
            activityNames = new String[1];
            activityNames[0] = activities.get(0).getName();
        } else {
            // first entry is the "choose an activity" prompt
            activityNames[0] = getString(R.string.EligeActividad);
            int count = 1;
            for (Actividad activity : activities) {
                activityNames[count++] = activity.getName();
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), R.layout.spinner, activityNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);
        activitySpinner.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Both the date text and the weekday text open the same date picker.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        weekdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        firstHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFirstHourPicker();
            }
        });
        // Each resume resets the date to today and the first hour to 6:00, replacing any earlier
        // picker choice.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so one is added to keep the month field and the shown date
        // one-based.
        month += 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = 6;
        minute = 0;
        showDate(day + "-" + month + "-" + year);
        // minutes are shown with a trailing zero
        showFirstHour(hour + ":" + minute + "0");
    }

    public void showDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        // the picker takes a zero-based month
        datePicker.setDate(year, month - 1, day);
        // Days before today cannot be chosen.
        datePicker.setMinDate(System.currentTimeMillis());
        datePicker.setOnDateSetListener(new DatePickerFragment.DateSetListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                // Joins the picked values with dashes in the same order showDate parses.
                String fecha = day + "-" + month + "-" + year;
                showDate(fecha);
            }
        });
        datePicker.show(getChildFragmentManager(), "datePicker");
    }

    public void showFirstHourPicker() {
        TimePickerFragment primeraHora = new TimePickerFragment();
        // Seeds the picker from the hour and minute fields set in onResume.
        primeraHora.setTime(hour, minute);
        primeraHora.setOnTimeSetListener(new TimePickerFragment.TimeSetListener() {
            @Override
            public void onTimeSelected(String firstHour) {
                // The picker returns the hour already formatted as text, which is shown unchanged
                // and later read by search.
                showFirstHour(firstHour);
            }
        });
        primeraHora.show(getChildFragmentManager(), "primeraHoraPicker");
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement SearchListener, or attaching fails with a
            // ClassCastException.
            listener = (SearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, activities stays null and onResume would fail when it reads its size, so
        // instances should come from newInstance.
        if (getArguments() != null) {
            activities = getArguments().getParcelableArrayList(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The views bound here are used by onResume, which runs after onCreateView.
        View view = inflater.inflate(R.layout.fragment_reservas_nueva, container, false);

        activitySpinner = (Spinner) view.findViewById(R.id.actividadesSp);
        dateText = (TextView) view.findViewById(R.id.fechaTv);
        firstHourText = (TextView) view.findViewById(R.id.primeraHora);
        weekdayText = (TextView) view.findViewById(R.id.diaSemana);
        searchButton = (Button) view.findViewById(R.id.botonBuscarReservas);

        TextView headerText = (TextView) view.findViewById(R.id.titulo);
        // Title and button colours come from the session's API configuration, as does the spinner
        // background.
        headerText.setTextColor(AppSession.ApiConfig.getTitleColor());
        searchButton.setTextColor(AppSession.ApiConfig.getButtonTextColor());
        searchButton.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // search would have no host to report to once the fragment is detached.
        listener = null;
    }

    public interface SearchListener {
        /**
         * resource is the built request URL, friendlyName the spinner text, id the matched
         * activity id and type the value search passes.
         */
        void loadAvailableSlots(String resource, String friendlyName, int id, int type);
    }
}
