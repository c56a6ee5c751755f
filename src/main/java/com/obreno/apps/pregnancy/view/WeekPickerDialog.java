/*
 * Dialog showing a grid of numbered week buttons from 1 to the configured maximum, with the
 * current week marked as selected. The listener and current week arrive through the fragment
 * arguments; tapping a button passes that week to the listener and closes the dialog.
 */
package com.obreno.apps.pregnancy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.obreno.apps.lvhn.pregnancy.R;

import java.io.Serializable;

public class WeekPickerDialog extends BaseDialogFragment {

  public interface WeekListener extends Serializable {
    public void onWeekSelected(int week);
  }

  public static WeekPickerDialog newInstance(WeekListener listener, int week) {
    WeekPickerDialog fragment = new WeekPickerDialog();
    Bundle args = new Bundle();
    args.putSerializable("listener", listener);
    // Weeks are 1-based here; a 0 week matches no button, so none shows as selected.
    args.putInt("week", week);
    fragment.setArguments(args);
    return fragment;
  }

  private WeekListener listener;
  private int week;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      listener = (WeekListener) getArguments().getSerializable("listener");
      week = getArguments().getInt("week");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    Activity activity = getHostActivity();
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    GridView contentView = (GridView) layoutInflater.inflate(
        R.layout.dialog_coverflow, null);
    assert contentView != null;
    contentView.setAdapter(new WeekGridAdapter());

    return new AlertDialog.Builder(activity)
        .setView(contentView)
        .create();
  }

  /**
   * Inner class, so it reads the dialog's listener and week fields and calls dismiss on the
   * dialog.
   */
  private class WeekGridAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // The count is read from the app config on every call, so it follows that config's current
      // maximum.
      return getAppState().getConfig().getMaxWeek();
    }

    @Override
    public Object getItem(int i) {
      return null;
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
      // Cells are reused, so every field below is set again on each bind to drop the values left
      // from the previous week.
      if (view == null) {
        view = LayoutInflater.from(getHostActivity())
            .inflate(R.layout.list_item_grid_cell, viewGroup, false);
      }
      // Position 0 shows week 1, position 11 shows week 12.
      int week = i + 1;
      Button button = ViewCache.findCachedView(view, R.id.action_button);
      button.setText(String.valueOf(week));
      // The tag carries the week into the click handler, which reads it back from the clicked view
      // rather than from the loop variable.
      button.setTag(week);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onWeekSelected((Integer) view.getTag());
          dismiss();
        }
      });

      button.setSelected(week == WeekPickerDialog.this.week);

      return view;
    }

  }

}
