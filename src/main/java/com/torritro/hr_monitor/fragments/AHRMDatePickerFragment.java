/*
 * Shows a date picker dialog preset to today's date, with this fragment registered as the dialog's
 * date-set listener.
 */
package com.torritro.hr_monitor.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.DatePicker;

import java.util.Calendar;

public class AHRMDatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, and DatePickerDialog expects the same range, so the value
        // is passed on unchanged.
        int yearNow = c.get(Calendar.YEAR);
        int monthNow = c.get(Calendar.MONTH);
        int dayNow = c.get(Calendar.DAY_OF_MONTH);

        // Passing this makes onDateSet the callback that receives the date the user confirms.
        return new DatePickerDialog(getActivity(), this, yearNow, monthNow, dayNow);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
    }

}
