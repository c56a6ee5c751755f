/*
 * Base for the timer screens: it binds a toggle, a timer label and a list of past records, and
 * runs a 100 ms ticker that refreshes the label on the UI thread. Subclasses supply the running
 * duration, an idle duration, the list header and adapter, and row deletion. Starting and stopping
 * go through the toggle: setChecked fires onToggleChanged, which calls startTimer or stopTimer, so
 * these methods are written to be entered a second time from inside themselves. The ticker is
 * cancelled in onPause and once the active duration becomes null, and subclasses restart it on
 * resume.
 */
package com.obreno.apps.pregnancy.view.tools;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.DurationFormatter;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer fragment
 *
 */
public abstract class TimerFragment extends BaseFragment {

    /**
     * Short localized time format shared with subclasses for rows and email lines.
     */
    @SuppressWarnings("CallToDateFormatterOutsideLocalizedMethod")
    protected static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Null whenever no refresh is scheduled; scheduleTicker is only called when this is null, so
     * at most one Timer runs.
     */
    private transient Timer ticker;
    private transient ToggleButton toggleButton;
    protected transient TextView timerText;

    /**
     * When true, the idle display shows zero. When false, it shows getStoredDuration, or zero if
     * that is null.
     */
    protected boolean zeroWhenIdle = false;

    /**
     * Elapsed time of the running record, or null when idle; a null here marks the timer as
     * stopped in every method below.
     */
    protected abstract Long getActiveDuration();

    /**
     * Shown while idle when zeroWhenIdle is false; a null here shows zero.
     */
    protected abstract Long getStoredDuration();

    protected abstract View createListHeader();

    protected abstract ListAdapter getListAdapter();

    /**
     * Receives ListView's checked item ids, which are the adapter's ids for the checked rows.
     */
    protected abstract void deleteRows(long[] checkedItemIds);

    @Override
    public void onPause() {
        super.onPause();
        if (ticker != null) {
            // Stops refreshes while the fragment is not in the foreground; subclasses restart them
            // in onResume for an active record.
            ticker.cancel();
            ticker = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void bindViews(final View rootView) {
        timerText = (TextView) rootView.findViewById(R.id.timer_text_view);
        toggleButton = (ToggleButton) rootView.findViewById(R.id.timer_toggle_button);
        // Every start and stop passes through here: setChecked from startTimer, stopTimer or
        // updateDisplay calls back into onToggleChanged.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onToggleChanged(isChecked);
            }
        });

        final ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        // Marked not selectable, so the header can never be checked for deletion.
        listView.addHeaderView(createListHeader(), null, false);
        listView.setAdapter(getListAdapter());

        // Modal multiple choice: a long press opens a contextual action bar that holds the delete
        // item.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // such as update the title in the CAB
                mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater menuInflater = mode.getMenuInflater();
                assert menuInflater != null;
                menuInflater.inflate(R.menu.menu_delete_row, menu);
                // Inflate the menu for the CAB
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.delete_row_item) {
                    // getCheckedItemIds returns ids only when the adapter has stable ids.
                    deleteRows(listView.getCheckedItemIds());
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
            }


        });
        timerText = (TextView) rootView.findViewById(R.id.timer_text_view);
        // Sets the first label; with an active duration it also checks the toggle, which starts
        // the ticker.
        updateDisplay();
    }

    private void onToggleChanged(boolean checked) {
        if (checked) {
            Long duration = getActiveDuration();

            // With no running record, startTimer lets the subclass create one. With a record
            // already running, for example after updateDisplay checked the toggle, only the
            // missing ticker is scheduled.
            if (duration == null) {
                startTimer();
            } else if (ticker == null) {
                scheduleTicker();
            }
        } else {
            stopTimer();
        }
    }

    protected void startTimer() {
        if (shouldShowUpgrade()) {
            showUpgradeDialog();
            // Unchecking the toggle re-enters onToggleChanged with false and so calls stopTimer.
            toggleButton.setChecked(false);
            return;
        }

        if (toggleButton.isChecked()) {
            if (ticker == null) {
                scheduleTicker();
            }
        } else {
            // This fires onToggleChanged(true), which calls startTimer again; that second pass
            // finds the toggle checked and schedules the ticker.
            toggleButton.setChecked(true);
        }
    }

    protected void stopTimer() {
        if (toggleButton.isChecked()) {
            // This fires onToggleChanged(false), which calls stopTimer again; the second pass
            // takes the else branch.
            toggleButton.setChecked(false);
        } else {
            cancelTicker();

            if (zeroWhenIdle) {
                timerText.setText(DurationFormatter.formatTimer(0));
            }
        }
    }

    private void scheduleTicker() {
        // refresh the display every 100 ms
        ticker = new Timer();
        // The first refresh runs with no delay, then one runs every 100 ms at a fixed rate.
        // TimerTask runs on the Timer's own thread, so each refresh is posted to the UI thread.
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        refreshDisplay();
                    }
                });
            }
        }, 0, 100);
    }

    private void refreshDisplay() {
        updateDisplay();

        Long duration = getActiveDuration();

        if (duration == null) {
            // Once the record has stopped, refreshes end; the label keeps what updateDisplay just
            // wrote.
            cancelTicker();
        }

        // The hook runs on every refresh, including the last one.
        onTimerTick();
    }

    protected void onTimerTick() {
    }

    private void updateDisplay() {
        Long duration = getActiveDuration();

        if (duration != null) {
            // If the toggle was unchecked this fires onToggleChanged(true); if it is already
            // checked, setChecked makes no callback.
            toggleButton.setChecked(true);
            timerText.setText(DurationFormatter.formatTimer(duration));
        } else if (!zeroWhenIdle) {
            // Idle path: the subclass's stored duration is shown, or zero when it has none.
            Long storedDuration = getStoredDuration();

            if (storedDuration != null) {
                timerText.setText(DurationFormatter.formatTimer(storedDuration));
            } else {
                timerText.setText(DurationFormatter.formatTimer(0));
            }
        } else {
            timerText.setText(DurationFormatter.formatTimer(0));
        }
    }

    private void cancelTicker() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }
}
