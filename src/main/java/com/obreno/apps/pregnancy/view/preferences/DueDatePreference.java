/*
 * Edits the due date from a settings dialog that has an on/off switch, a date picker and two radio
 * buttons choosing whether the picker holds the due date or the last period date. Picker changes
 * are kept in pendingDate in "yyyy.MM.dd" form. A positive close passes that string to applyValue,
 * which stores it, persists it, updates the summary and sets the PregnancyCalendar due date. When
 * the last period button is chosen, the picked day is turned into a due date with getDueDateFor
 * before it is stored. Confirming with the switch off clears the value.
 */
package com.obreno.apps.pregnancy.view.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Switch;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Dialog preference holding a due date as a "yyyy.MM.dd" string. Applying a value also sets the
 * PregnancyCalendar due date.
 */
public class DueDatePreference extends DialogPreference implements DatePicker.OnDateChangedListener {
    private Context context;
    /**
     * This is the due date as a "yyyy.MM.dd" string, or null when none is set. getDueDateCalendar
     * parses this field.
     */
    private String persistedValue;
    private DatePicker datePicker;
    private   Switch dueDateSwitch;
    private View dueDateLayout;
    /**
     * Set by each onDateChanged call, then consumed and cleared in onDialogClosed.
     */
    private String pendingDate;
    private RadioButton dueDateRadioButton;
    private RadioButton lastPeriodRadioButton;

    public DueDatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public DueDatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected View onCreateDialogView() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        final View dialogView = inflater.inflate(R.layout.dialog_settings_due_date, null);
        assert dialogView != null;

        dueDateLayout = dialogView.findViewById(R.id.due_date_layout);
        dueDateSwitch = (Switch) dialogView.findViewById(R.id.due_date_switch);
        // This is null when no due date is held, which selects the fallback below.
        final Calendar calendar = getDueDateCalendar();

        // INVISIBLE hides the date layout but keeps its space in the dialog.
        dueDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    dueDateLayout.setVisibility(View.VISIBLE);
                } else {
                    dueDateLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);

        final Calendar today;
        // With no stored date, the picker starts at PregnancyCalendar's max date. The listener is
        // already attached, so unchecking a checked switch here also hides the date layout.
        if (calendar == null) {
            today = Calendar.getInstance();
            today.setTime(PregnancyCalendar.getInstance().getMaxDate());
            dueDateSwitch.setChecked(false);
        } else {
            today = calendar;
        }
        // Passing this makes every picker change call onDateChanged and refresh pendingDate.
        datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);

        dueDateRadioButton = (RadioButton) dialogView.findViewById(R.id.due_date_radio_button);
        lastPeriodRadioButton = (RadioButton) dialogView.findViewById(R.id.last_period_radio_button);
        dueDateRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both radio buttons share this handler and pass whether the due-date button is
                // checked.
                updatePickerDate(dueDateRadioButton.isChecked());
            }
        });
        lastPeriodRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePickerDate(dueDateRadioButton.isChecked());
            }
        });
        return dialogView;
    }

    /**
     * True moves the picker to the due date, and false moves it to the conception date for it.
     * Both come from PregnancyCalendar's max date, not from the date currently in the picker.
     */
    private void updatePickerDate(boolean dateType) {

        PregnancyCalendar pregInst = PregnancyCalendar.getInstance();
        Date due = pregInst.getMaxDate();
        Date period = pregInst.getConceptionDateFor(due);
        Calendar newDate = Calendar.getInstance();

        if (dateType) {
            newDate.setTime(due);
        } else {
            newDate.setTime(period);
        }

        datePicker.clearFocus();
        // Sets pendingDate directly, without relying on the picker's own callback.
        onDateChanged(datePicker, newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
        datePicker.updateDate(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns null when no value is held, and throws a RuntimeException when the string does not
     * match "yyyy.MM.dd". A parsed value becomes local midnight of that day.
     */
    public Calendar getDueDateCalendar() {
        final String dateString = getPersistedValue();

        if (dateString == null) {
            return null;
        }
        Date dueDate;

        try {
            dueDate = getStorageFormat().parse(dateString);
        } catch (ParseException e) {
            throw new RuntimeException("Invalid date format: " + dateString);
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(dueDate);

        return calendar;
    }

    public void setValue(String value) {
        this.persistedValue = value;
    }

    private static SimpleDateFormat getStorageFormat() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared.
        return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    }

    private static SimpleDateFormat getDisplayFormat() {
        // The display form has the full month name, a two-digit day and a four-digit year.
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // The XML default value is read as a string in storage format.
        return typedArray.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
        if (restorePersistedValue) {
            // The current field serves as the fallback when nothing is persisted. applyValue then
            // persists the value again and updates the summary and the calendar.
            persistedValue = getPersistedString(getPersistedValue());
            applyValue(persistedValue);
        } else {
            // firstTime is read before setValue replaces persistedValue. When a value was already
            // held, the new default is persisted and summarised.
            final boolean firstTime = persistedValue == null;
            final String dateValue = (String) defaultValue;
            setValue(dateValue);
            if (! firstTime) {
                updateSummary(persistedValue);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference keeps its value in storage, so the superclass state is enough.
        if (isPersistent()) {
            return superState;
        }
        SavedState state = new SavedState(superState);
        state.dateValue = persistedValue;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Not our own state: only the superclass can restore it
            super.onRestoreInstanceState(state);
            return;
        } else {
            SavedState s = (SavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            persistedValue = s.dateValue;
        }
        // Re-persists the restored value and refreshes the summary and due date.
        applyValue(persistedValue);
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // The month is zero-based as in Calendar. For example, month 0 and day 5 are stored as
        // "…01.05".
        final Calendar c = new GregorianCalendar(year, month, day);
        final SimpleDateFormat format = getStorageFormat();
        pendingDate = format.format(c.getTime());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A null pendingDate means nothing was picked, so the held value is left unchanged.
        if (positiveResult && pendingDate != null) {
            applyValue(pendingDate);
            pendingDate = null;
        }
    }

    private void applyValue(String value) {
        setValue(value);
        updateSummary(value);
    }

    private void updateSummary(String value) {
        // Persisted before the summary changes. null clears both the summary and the calendar's
        // due date.
        persistString(value);
        if (value == null) {
            setSummary(null);
            PregnancyCalendar.getInstance().setDueDate(null);
        } else {
            // getDueDateCalendar parses the persistedValue that applyValue has just set, so
            // setValue must come before this. The time is truncated to midnight.
            final Date due = DateUtils.truncate(getDueDateCalendar().getTime(), Calendar.DAY_OF_MONTH);
            setSummary(getDisplayFormat().format(due));
            PregnancyCalendar.getInstance().setDueDate(due);
        }
    }

    private String getPersistedValue() {
        return persistedValue;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // onDialogClosed is called directly below. Once pendingDate is cleared, a later call from
        // DialogPreference when the dialog is dismissed finds it null and changes nothing.
        super.onClick(dialog, which);
        // skip further handling if the user turns off the feature
        if (! dueDateSwitch.isChecked()) {
            // Drops any date picked before the switch was turned off, so it cannot be applied.
            pendingDate = null;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                applyValue(null);
            }
            onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
            return;
        }

        datePicker.clearFocus();
        if (lastPeriodRadioButton.isChecked()) {
            // In last period mode the date comes from the picker's calendar view and is turned
            // into a due date before it becomes pendingDate.
            CalendarView calendarView = datePicker.getCalendarView();
            assert calendarView != null;
            long date = calendarView.getDate();
            Date period = new Date(date);
            Date due = PregnancyCalendar.getInstance().getDueDateFor(period);
            Calendar dueCal = Calendar.getInstance();
            dueCal.setTime(due);

            onDateChanged(datePicker, dueCal.get(Calendar.YEAR), dueCal.get(Calendar.MONTH), dueCal.get(Calendar.DAY_OF_MONTH));
        } else {
            // In due date mode pendingDate is refreshed from the picker's own fields, even if the
            // picker never fired a change.
            onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }

        onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);

    }

    /**
     * Carries dateValue across instance-state saves when the preference is not persistent.
     * writeToParcel and the Parcel constructor must read and write in the same order: the
     * superclass fields first, then the date string.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String dateValue;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

        SavedState(Parcel parcel) {
            super(parcel);
            dateValue = parcel.readString();
        }

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(dateValue);
        }
    }
}
