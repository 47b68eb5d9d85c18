package com.telrarix.telrarix.setting;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Birthdate picker; the "birthdate" argument and the result are seconds since epoch (0 = unset).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerListener {
        void onBirthdateChanged(long timestamp);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // Arguments must be set before the dialog shows. Zero or a negative value leaves the
        // calendar at the current time, so the picker opens on today.
        long birthdate = getArguments().getLong("birthdate", 0);
        if (birthdate > 0) {
            // Seconds to milliseconds, e.g. 86400 becomes 86,400,000 ms, one day after the epoch.
            calendar.setTimeInMillis(birthdate * 1000l);
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Future dates cannot be picked. The limit is the moment the dialog is built.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // local midnight of the picked day, as SettingActivity shows it in the local time zone
        Calendar calendar = Calendar.getInstance();
        // Clears the time of day that getInstance filled in from the current time.
        calendar.clear();
        // The month is zero-based in both the picker and Calendar, so it passes through unchanged.
        // The host activity must implement DatePickerListener, or the cast below throws.
        calendar.set(year, month, dayOfMonth);
        ((DatePickerListener) getActivity()).onBirthdateChanged(calendar.getTimeInMillis() / 1000);
    }
}
