/*
 * Shows a DatePickerDialog preset to selectedDate, or to today when none is set, with weeks
 * starting on Monday, and passes the user's choice on to an optional listener. setSelectedDate
 * must be called before the dialog is created, because onCreateDialog reads the date only then;
 * the listener is read at the moment a date is set.
 */
package com.garratro.billet.commonlib.control;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private DatePickerDialog.OnDateSetListener dateSetListener = null;
    private Date selectedDate = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if (selectedDate != null) {
            c.setTime(selectedDate);
        }

        // Use the selected date, or the current date, as the default date in the picker
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, e.g. March is 2, which is what the dialog expects and
        // what the listener receives back.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), this, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();
        datePicker.setFirstDayOfWeek(Calendar.MONDAY);
        return dialog;
    }

    /**
     * Forwards the pick unchanged; with no listener set, the choice is dropped.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (dateSetListener != null) {
            dateSetListener.onDateSet(view, year, month, day);
        }
    }

    public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }
}
