/*
 * Dialog fragment showing a 24-hour time picker at a preset hour and minute. It reports the chosen
 * time to a TimeSetListener as text in H:mm form.
 */
package app.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private int hour = 0;
    private int minute = 0;
    private TimeSetListener listener;

    public interface TimeSetListener {
        void onTimeSelected(String time);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    /**
     * Both values stay 0 unless this is called before the dialog is created.
     */
    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setOnTimeSetListener(TimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

        String h = Integer.toString(hour);
        String m = Integer.toString(minute);

        // Only minutes are padded: 9:05 gives "9:05" and 14:30 gives "14:30", so hours below 10
        // keep one digit.
        if (m.length() == 1) {
            m = "0" + m;
        }

        String time = h + ":" + m;

        // A listener must be set before a time is chosen, since it is called without a check.
        listener.onTimeSelected(time);
    }
}
