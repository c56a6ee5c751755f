/*
 * Dialog that lets the user pick a date and, optionally, a time, then hands the result to a
 * serializable listener carried in the fragment arguments. newInstance stores the listener, the
 * start date as epoch millis and the time flag, onCreate reads them back, and onCreateDialog
 * inflates the pickers, fills them from the start date and builds an OK/Cancel alert. Only OK
 * calls the listener, passing a Date cut to whole minutes.
 */
package com.obreno.apps.pregnancy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obreno.apps.lvhn.pregnancy.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class DateTimePickerDialog extends BaseDialogFragment {

  public interface DateListener extends Serializable {
    public void onDateSet(Date date);
  }

  public static DateTimePickerDialog newInstance(DateListener listener,
                                                 Date date, boolean includeTime) {
    DateTimePickerDialog fragment = new DateTimePickerDialog();
    Bundle args = new Bundle();
    args.putSerializable("listener", listener);
    // A null date is left out of the bundle, and onCreate reads a missing value as 0.
    if (date != null) {
      args.putLong("date", date.getTime());
    }
    args.putBoolean("includeTime", includeTime);
    fragment.setArguments(args);
    return fragment;
  }

  private DateListener listener;
  private Date date;
  private boolean includeTime;
  private DatePicker datePicker;
  private TimePicker timePicker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      listener = (DateListener) getArguments().getSerializable("listener");
      long time = getArguments().getLong("date", 0);
      // A time of 0 means no date, so the epoch instant itself opens the same way as a null date,
      // with the pickers left on their own defaults.
      if (time != 0) {
        date = new Date(time);
      }
      includeTime = getArguments().getBoolean("includeTime");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    Activity activity = getHostActivity();
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_date_time_picker, null);
    assert view != null;

    bindViews(view);
    updatePickers();

    return new AlertDialog.Builder(activity)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // getInstance starts at the current moment; set() replaces year through minute but
            // keeps the current seconds and milliseconds, which is why the truncate below is
            // needed. For example, 14:30 picked at 09:12:42.517 becomes 14:30:42.517 before the
            // cut and 14:30:00.000 after it.
            Calendar calendar = Calendar.getInstance();

            //noinspection deprecation
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());

            // drop seconds and milliseconds
            listener.onDateSet(DateUtils.truncate(calendar, Calendar.MINUTE).getTime());
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        })
        .setView(view)
        .create();
  }

  /**
   * Hiding the time picker only removes it from view; the OK handler still reads its hour and
   * minute.
   */
  private void updatePickers() {
    if (!includeTime) {
      timePicker.setVisibility(View.GONE);
    }

    if (date != null) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      datePicker.updateDate(
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH)
      );

      if (includeTime) {
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
      }
    }
  }

  private void bindViews(View view) {
    datePicker = (DatePicker) view.findViewById(R.id.date_picker);
    timePicker = (TimePicker) view.findViewById(R.id.time_picker);
  }

  /**
   * Clears the listener when the fragment leaves its activity, so the dialog stops holding a
   * reference to it.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

}
