/*
 * Counts kicks in timed sessions on top of TimerFragment. The kick button starts a session when
 * none is active, adds a kick, saves and updates the count; the session stops at ten kicks with a
 * short vibration, or when onTimerTick finds that two hours have passed. Stopped sessions move
 * into the completed list shown by KickAdapter, and all sessions are stored as an XML property
 * list in PreferenceStore, loaded in onCreate and reattached in onResume. Because zeroWhenIdle is
 * set, the timer and the kick count read zero while idle. The menu emails completed sessions or
 * opens an info page, and checked rows can be deleted.
 */
package com.obreno.apps.pregnancy.view.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.ibm.icu.impl.duration.impl.DataRecord.EUnitVariant;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.KickCounter;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.DurationFormatter;
import com.obreno.apps.pregnancy.view.ViewCache;
import com.obreno.apps.pregnancy.view.WebViewActivity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Kick counter fragment
 *
 */
public class KickCounterFragment extends TimerFragment implements Serializable {

    /**
     * Shared formats: a medium date for each row's day, a medium date and time for email lines,
     * and locale number formatting for kick counts.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private static NumberFormat numberFormat = NumberFormat.getNumberInstance();

    private KickAdapter adapter;
    /**
     * The session being counted, or null when idle; getActiveDuration reads it to tell the base
     * class whether a timer runs.
     */
    private KickCounter activeRecord;
    /**
     * Shows the live count for activeRecord and is reset to 0 whenever a session stops.
     */
    private transient TextView kicksTextView;

    /**
     * Constructs a new instance
     *
     * @return fragment
     */
    public static KickCounterFragment newInstance() {
        return new KickCounterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Set before the views are bound, so the first updateDisplay already shows zero instead of
        // asking getStoredDuration.
        zeroWhenIdle = true;
        loadRecords();
        adapter = new KickAdapter(getHostActivity(), KickCounter.getCompleted());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Reuses the contraction timer's menu resource, which supplies the email and info item ids
        // looked up below.
        inflater.inflate(R.menu.menu_contraction_timer, menu);
        setupUpgradeMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.email);
        assert menuItem != null;
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // start a new email activity and include the data
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                String emailSubject = getString(R.string.tools_kick_counter_email_subject);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                startActivity(Intent.createChooser(emailIntent, emailSubject));
                // Returning false leaves the click unconsumed, so it still passes on to the normal
                // menu item handling.
                return false;
            }
        });

        MenuItem infoItem = menu.findItem(R.id.info);
        assert infoItem != null;
        infoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(getHostActivity(), WebViewActivity.class);
                intent.putExtra("title", getString(R.string.tools_info_kickcounter_title));
                intent.putExtra("resource", R.raw.kick_counter_info);
                startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_kick_counter, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreActiveRecord();
    }

    @Override
    protected void bindViews(final View rootView) {
        // The base class binds the toggle, the timer text and the list first; the kick label and
        // button are bound after it.
        super.bindViews(rootView);

        kicksTextView = (TextView) rootView.findViewById(R.id.kicks_text_view);
        // Starts at 0; restoreActiveRecord later shows the count of a resumed session.
        kicksTextView.setText(numberFormat.format(0L));

        Button kickButton = (Button) rootView.findViewById(R.id.kick_button);
        kickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blocked tap shows the dialog and records no kick.
                if (shouldShowUpgrade()) {
                    showUpgradeDialog();
                    return;
                }

                if (activeRecord == null) {
                    // startTimer finds the toggle unchecked and checks it, which calls startTimer
                    // again through onToggleChanged. That inner call sets activeRecord to a stored
                    // active session or a new saved one, so activeRecord is set by the next line.
                    startTimer();
                }
                activeRecord.addKick();
                // Each kick is saved as it happens, so a session restored in onResume shows its
                // latest count.
                saveRecords();
                kicksTextView.setText(numberFormat.format(activeRecord.getKicks()));
                // the session ends after ten kicks
                if (activeRecord.getKicks() == 10) {
                    stopTimer();
                    Vibrator vibrator = (Vibrator) getHostActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    assert vibrator != null;
                    // Vibrates for 500 ms to signal that the session ended at ten kicks.
                    vibrator.vibrate(500);
                }
            }
        });

    }

    @SuppressLint("InflateParams")
    @Override
    protected View createListHeader() {
        // Inflated without a parent because addHeaderView attaches it as a header that cannot be
        // selected.
        return getHostActivity().getLayoutInflater().inflate(R.layout.list_item_kick_counter_header, null);
    }

    @Override
    protected Long getActiveDuration() {
        return activeRecord != null ? activeRecord.getDuration() : null;
    }

    @Override
    protected void startTimer() {
        // The base call runs first so that an upgrade block shows its dialog and unchecks the
        // toggle before any session is created.
        super.startTimer();

        if (shouldShowUpgrade()) {
            return;
        }

        // Find an active record
        if (activeRecord == null) {
            // Reusing a stored active session keeps a second one from being added.
            activeRecord = KickCounter.getActive();

            // If none, create one
            if (activeRecord == null) {
                activeRecord = new KickCounter();
                // Saving at once stores the session as active, which restoreActiveRecord finds on
                // the next resume.
                KickCounter.add(activeRecord);
                // Save
                saveRecords();
            }
        }
    }

    @Override
    protected void stopTimer() {
        if (activeRecord != null) {
            // The session is stopped first, and only then does the adapter get a fresh completed
            // list.
            activeRecord.stop();
            adapter.setRecords(KickCounter.getCompleted());
            // Cleared before super.stopTimer because unchecking the toggle there calls this method
            // again; with the field null, the inner call skips this block and only cancels the
            // ticker and zeroes the timer text.
            activeRecord = null;
            saveRecords();
            kicksTextView.setText(numberFormat.format(0L));
        }

        super.stopTimer();
    }

    @Override
    protected void onTimerTick() {
        // Runs on each refresh, about every 100 ms while the ticker is scheduled.
        super.onTimerTick();

        if (activeRecord != null && activeRecord.isTwoHoursPassed()) {
            // A session that reaches two hours without ten kicks gets scheduleEnd and is then
            // stopped, which also ends the ticker.
            activeRecord.scheduleEnd();
            stopTimer();
        }
    }

    @Override
    protected ListAdapter getListAdapter() {
        return adapter;
    }

    private void saveRecords() {
        NSArray records = KickCounter.toPlistArray();
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // When count() is not positive, the key is removed, so loadRecords later reads the null
        // default.
        if (records.count() > 0) {
            String plist = records.toXMLPropertyList();
            preferenceStore.putString(getHostActivity(), "pref_kick_counter_records", plist);
        } else {
            preferenceStore.remove(getHostActivity(), "pref_kick_counter_records");
        }
    }

    private void loadRecords() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // When nothing is stored, null is what gets passed to loadRecords.
        String plist = preferenceStore.getStringOrDefault(getHostActivity(), "pref_kick_counter_records", null);
        KickCounter.loadRecords(plist);
    }

    private void restoreActiveRecord() {
        activeRecord = KickCounter.getActive();
        if (activeRecord != null) {
            // Calls the base startTimer directly, which rechecks the toggle or schedules the
            // ticker for the existing session without the create-and-save path.
            super.startTimer();
            // The count label is restored from the record, since bindViews set it to 0.
            kicksTextView.setText(numberFormat.format(activeRecord.getKicks()));
        }
    }

    @Override
    protected void deleteRows(long[] checkedItemIds) {
        // Nothing is checked, so no save or list refresh is needed.
        if (checkedItemIds.length == 0) {
            return;
        }

        List<KickCounter> records = KickCounter.getCompleted();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < checkedItemIds.length; i++) {
            // Checked ids are the adapter's ids, which are positions in the completed list; for
            // example, ids 1 and 3 remove the second and fourth completed sessions.
            KickCounter.remove(records.get((int) checkedItemIds[i]));
        }
        saveRecords();
        adapter.setRecords(KickCounter.getCompleted());
    }

    @SuppressWarnings("StringConcatenationInLoop")
    private String buildEmailBody() {
        // build up data as a string
        StringBuilder emailBody = new StringBuilder();
        // Each completed session adds one line made of "- ", the formatted item and the platform
        // line separator; with no completed sessions the body is empty.
        for (KickCounter record : KickCounter.getCompleted()) {
            // The format receives the start date and time, the session duration and the kick
            // count, in that order.
            String line = String.format(getString(R.string.tools_kick_counter_email_item_format),
                    dateTimeFormat.format(record.getStartDate()),
                    DurationFormatter.formatDuration(getHostActivity(), record.getDuration(), EUnitVariant.MEDIUM),
                    record.getKicks());
            emailBody
                    .append("- ")
                    .append(line)
                    .append(System.getProperty("line.separator"));
        }
        return emailBody.toString();
    }

    @Override
    protected Long getStoredDuration() {
        // Never used for display, because zeroWhenIdle makes updateDisplay show zero while idle
        // without calling this.
        return null;
    }

    /**
     * Lists completed sessions. Item ids equal positions and hasStableIds is true; ListView
     * returns checked ids only for adapters with stable ids, and deleteRows treats those ids as
     * positions.
     */
    private class KickAdapter extends BaseAdapter implements Serializable {
        private final transient Context context;
        private List<KickCounter> records;

        private KickAdapter(Context context, List<KickCounter> records) {
            super();
            this.context = context;
            this.records = records;
        }

        void setRecords(List<KickCounter> records) {
            this.records = records;
            // The adapter keeps the list it is given, so each change to the records is followed by
            // setRecords with a new getCompleted result.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A row is inflated only when no recycled view is supplied; the ViewCache lookups
                // below fill either kind.
                view = LayoutInflater.from(context).inflate(R.layout.list_item_kick_counter_record, parent, false);
            }

            KickCounter record = records.get(position);

            TextView startTimeTextView = ViewCache.findCachedView(view, R.id.start_date_text_view);
            startTimeTextView.setText(dateFormat.format(record.getStartDate()));

            // The same variable is reused for the second view in the row, which shows the start
            // time in the base class's short time format.
            startTimeTextView = ViewCache.findCachedView(view, R.id.start_time_text_view);
            startTimeTextView.setText(timeFormat.format(record.getStartDate()));

            TextView durationTextView = ViewCache.findCachedView(view, R.id.duration_text_view);
            durationTextView.setText(DurationFormatter.formatDuration(getHostActivity(), record.getDuration(), EUnitVariant.MEDIUM));

            TextView kicksTextView = ViewCache.findCachedView(view, R.id.kicks_text_view);
            kicksTextView.setText(numberFormat.format(record.getKicks()));
            return view;
        }
    }

}
