/*
 * Edits a date attribute of a Registration in an alert dialog. The picker starts at the record's
 * due date or date of birth, with PregnancyCalendar defaults when the record has none. OK
 * truncates the picked day to midnight, stores it in the record and, for DUE_DATE, also sets the
 * PregnancyCalendar due date before calling the listener. Cancel leaves everything unchanged.
 * Instances should come from newInstance so that onCreate finds the arguments.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Registration;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class DatePickerDialogFragment extends AttributeDialogFragment {
    private DatePicker datePicker;

    public static DatePickerDialogFragment newInstance(OnDateSavedListener listener, AttributeType attribute, Registration record) {
        final DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        // Fills the arguments that AttributeDialogFragment.onCreate reads back.
        putArguments(listener, attribute, record, fragment);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getHostActivity();
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
        assert view != null;

        // This must come before updateDatePicker, which writes into the datePicker field.
        findDatePicker(view);
        updateDatePicker();

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Set date without any time component.

                    final Calendar calendarTime = Calendar.getInstance();
                    // set(year, month, day) keeps the current time of day, which is why the next
                    // step truncates to midnight.
                    calendarTime.set(
                            datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());

                    final Date date = DateUtils.truncate(calendarTime.getTime(), Calendar.DAY_OF_MONTH);
                    record.setValue(date, attribute);

                    // A due date also becomes the PregnancyCalendar due date, as it does in
                    // DueDatePreference.
                    if (attribute == AttributeType.DUE_DATE) {
                        PregnancyCalendar.getInstance().setDueDate(date);
                    }
                    listener.onDateSaved();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // no update
                }
            })
            .setView(view)
            .create();

        return dialog;
    }

    private void updateDatePicker() {
        Date date;

        final PregnancyCalendar pcal = PregnancyCalendar.getInstance();

        // Attributes other than the due date and date of birth leave the picker at its layout
        // default.
        if (attribute == AttributeType.DUE_DATE) {
            date = record.getDueDate();
            if (date == null) {
                date = pcal.getMaxDate();
            }
        } else if (attribute == AttributeType.DATE_OF_BIRTH) {
            date = record.getDateOfBirth();
            if (date == null) {
                date = pcal.getEarliestBirthDate();
            }
        } else {
            date = null;
        }

        if (date != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void findDatePicker(View view) {
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
    }
}
