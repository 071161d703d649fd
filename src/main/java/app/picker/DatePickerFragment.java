/*
 * Dialog fragment that shows a date picker at a preset date, optionally limited by minimum and
 * maximum dates, and passes the chosen date to a DateSetListener. Callers set the date, bounds and
 * listener before the dialog is created, because onCreateDialog reads them only then.
 */
package app.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Month is zero-based here, as in Calendar, and all three stay 0 unless setDate or setToday is
     * called.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * Epoch milliseconds; a value of 0 or less leaves that side of the picker unbounded.
     */
    private long minDate = 0;
    private long maxDate = 0;

    private DateSetListener listener;

    public interface DateSetListener {
        void onDateSelected(int year, int month, int day) throws ParseException;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), this, year, month, day);

        if (minDate > 0) {
            dpDialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate > 0) {
            dpDialog.getDatePicker().setMaxDate(maxDate);
        }

        return dpDialog;
    }

    public void setToday() {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Expects a zero-based month, for example 11 for December, unlike the one-based month that the
     * listener receives.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    /**
     * A listener must be set before the user picks a date, since onDateSet calls it without
     * checking.
     */
    public void setOnDateSetListener(DateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            // The dialog reports a zero-based month, so one is added: picking March gives the
            // listener 3.
            listener.onDateSelected(year, month + 1, day);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }
}
