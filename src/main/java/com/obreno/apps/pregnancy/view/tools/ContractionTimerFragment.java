/*
 * Times contractions on top of TimerFragment. Starting the toggle creates or reuses an active
 * Contraction, and stopping ends it, moves it into the completed list shown by ContractionAdapter
 * and saves every record as an XML property list in PreferenceStore. Records are loaded in
 * onCreate before the adapter is built, and onResume reattaches to any contraction still marked
 * active so its timer keeps counting. The options menu emails the completed records as text or
 * opens an info page, and the list's delete action removes checked rows by their position in the
 * completed list. While idle, the timer shows the latest contraction's duration, because
 * zeroWhenIdle stays false here.
 */
package com.obreno.apps.pregnancy.view.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.ibm.icu.impl.duration.impl.DataRecord.EUnitVariant;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Contraction;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.DurationFormatter;
import com.obreno.apps.pregnancy.view.ViewCache;
import com.obreno.apps.pregnancy.view.WebViewActivity;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Contraction timer fragment
 *
 */
public class ContractionTimerFragment extends TimerFragment implements Serializable {

    /**
     * The contraction being timed, or null when idle; getActiveDuration reads it, so a null here
     * is what tells TimerFragment that no timer runs.
     */
    private Contraction activeRecord;
    private ContractionAdapter adapter;

    /**
     * Constructs this fragment
     *
     * @return fragment
     */
    public static ContractionTimerFragment newInstance() {
        return new ContractionTimerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Loading must come first so that getCompleted below already holds the stored records.
        loadRecords();
        adapter = new ContractionAdapter(getHostActivity(), Contraction.getCompleted());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_contraction_timer, menu);
        setupUpgradeMenu(menu);

        MenuItem emailItem = menu.findItem(R.id.email);
        assert emailItem != null;
        emailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // start a new email activity and include the data
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that send email.
                emailIntent.setType("message/rfc822");
                String emailSubject = getString(R.string.tools_contraction_timer_email_subject);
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
                intent.putExtra("title", getString(R.string.tools_info_contractiontimer_title));
                // WebViewActivity receives a title and the raw resource id of the page to show.
                intent.putExtra("resource", R.raw.contraction_timer_info);
                startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contraction_timer, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticker is cancelled in onPause, so resuming must reattach to a contraction still
        // marked active.
        restoreActiveRecord();
    }

    @Override
    protected Long getActiveDuration() {
        return activeRecord != null ? activeRecord.getDuration() : null;
    }

    @Override
    protected Long getStoredDuration() {
        Contraction latestContraction = Contraction.getLatest();
        // Shown while idle because zeroWhenIdle is false for this fragment; a null here makes the
        // display read zero.
        return null != latestContraction ? latestContraction.getDuration() : null;
    }

    @Override
    protected void startTimer() {
        // The base call runs first so that an upgrade block shows its dialog and unchecks the
        // toggle. The ticker it schedules posts its first refresh through runOnUiThread, which
        // runs after this method returns, so the record created below already exists and
        // refreshDisplay does not cancel the ticker for a null duration.
        super.startTimer();

        if (shouldShowUpgrade()) {
            return;
        }

        // Find an active record
        if (activeRecord == null) {
            // Reusing a stored active contraction keeps a second one from being added.
            activeRecord = Contraction.getActive();

            // If none, create one
            if (activeRecord == null) {
                activeRecord = new Contraction();
                // Saving at once stores the contraction as active, which restoreActiveRecord finds
                // again on the next resume.
                Contraction.add(activeRecord);
                // Save
                saveRecords();
            }
        }
    }

    @Override
    protected void stopTimer() {
        if (activeRecord != null) {
            // The record is ended first, and only then does the adapter get a fresh completed
            // list.
            activeRecord.end();
            adapter.setRecords(Contraction.getCompleted());
            // Cleared before super.stopTimer because unchecking the toggle there calls this method
            // again; with the field null, that inner call skips this block and only cancels the
            // ticker.
            activeRecord = null;
            saveRecords();
        }

        super.stopTimer();
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createListHeader() {
        // Inflated without a parent because addHeaderView attaches it; the base class adds it as a
        // header that cannot be selected.
        return getHostActivity().getLayoutInflater().inflate(R.layout.list_item_contraction_header, null);
    }

    @Override
    protected ListAdapter getListAdapter() {
        return adapter;
    }

    @Override
    protected void deleteRows(long[] checkedItemIds) {
        // Nothing is checked, so no save or list refresh is needed.
        if (checkedItemIds.length == 0) {
            return;
        }

        List<Contraction> records = Contraction.getCompleted();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < checkedItemIds.length; i++) {
            // The checked ids are the adapter's ids, which are positions in the completed list, so
            // each one indexes the list fetched above; for example, ids 0 and 2 remove the first
            // and third completed contractions.
            Contraction.remove(records.get((int) checkedItemIds[i]));
        }
        // One save after all removals writes the remaining records, or removes the key if none are
        // left.
        saveRecords();
        adapter.setRecords(Contraction.getCompleted());
    }

    private void loadRecords() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // When nothing is stored, null is what gets passed to loadRecords.
        String plist = preferenceStore.getStringOrDefault(getHostActivity(), "pref_contraction_records", null);
        Contraction.loadRecords(plist);
    }

    private void restoreActiveRecord() {
        // Re-read from the store so that the fragment follows a contraction left running before a
        // pause.
        activeRecord = Contraction.getActive();
        if (activeRecord != null) {
            // Calls the base startTimer directly, which rechecks the toggle or schedules the
            // ticker for the existing record without going through the create-and-save path.
            super.startTimer();
        }
    }

    private void saveRecords() {
        // Save
        NSArray records = Contraction.toPlistArray();
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // When count() is not positive, the key is removed instead of stored, so the next load reads
        // the null default.
        if (records.count() > 0) {
            String plist = records.toXMLPropertyList();
            preferenceStore.putString(getHostActivity(), "pref_contraction_records", plist);
        } else {
            preferenceStore.remove(getHostActivity(), "pref_contraction_records");
        }
    }

    @SuppressWarnings("StringConcatenationInLoop")
    private String buildEmailBody() {
        // build up data as a string
        StringBuilder emailBody = new StringBuilder();
        // Each completed contraction adds one line made of "- ", the formatted item and the
        // platform line separator; with no completed records the body is empty.
        for (Contraction record : Contraction.getCompleted()) {
            // A null interval turns into the string "null", which NumberUtils.toLong maps to 0, so
            // a record without an interval reports a zero interval.
            String line = String.format(getString(R.string.tools_contraction_timer_email_item_format),
                    timeFormat.format(record.getStartDate()),
                    timeFormat.format(record.getEndDate()),
                    DurationFormatter.formatDuration(getHostActivity(), record.getDuration(), EUnitVariant.MEDIUM),
                    DurationFormatter.formatDuration(getHostActivity(),
                            NumberUtils.toLong(String.valueOf(record.getIntervalFromPrevious())), EUnitVariant.MEDIUM));
            emailBody
                    .append("- ")
                    .append(line)
                    .append(System.getProperty("line.separator"));
        }
        return emailBody.toString();
    }

    /**
     * Lists completed contractions. Item ids equal positions and hasStableIds is true; ListView
     * returns checked ids only for adapters with stable ids, and deleteRows relies on those ids
     * being list positions.
     */
    private class ContractionAdapter extends BaseAdapter implements Serializable {
        private final transient Context context;
        private List<Contraction> records;

        private ContractionAdapter(Context context, List<Contraction> records) {
            super();
            this.context = context;
            this.records = records;
        }

        void setRecords(List<Contraction> records) {
            this.records = records;
            // The adapter keeps the list it is given, so every change to the records is followed
            // by setRecords with a new getCompleted result.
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
                view = LayoutInflater.from(context).inflate(R.layout.list_item_contraction_record, parent, false);
            }

            Contraction record = records.get(position);

            TextView startTimeTextView = ViewCache.findCachedView(view, R.id.start_time_text_view);
            startTimeTextView.setText(timeFormat.format(record.getStartDate()));

            TextView endTimeTextView = ViewCache.findCachedView(view, R.id.end_time_text_view);
            endTimeTextView.setText(timeFormat.format(record.getEndDate()));

            TextView durationTextView = ViewCache.findCachedView(view, R.id.duration_text_view);
            durationTextView.setText(DurationFormatter.formatDuration(getHostActivity(), record.getDuration(), EUnitVariant.MEDIUM,
                    DurationFormatter.FormatStyle.CONTRACTION_DURATION));
            TextView frequencyTextView = ViewCache.findCachedView(view, R.id.frequency_text_view);

            Long interval = record.getIntervalFromPrevious();
            // A missing interval is shown as zero in the frequency style.
            long frequency = null != interval ? interval : 0;
            frequencyTextView.setText(DurationFormatter.formatDuration(getHostActivity(), frequency, EUnitVariant.MEDIUM,
                    DurationFormatter.FormatStyle.CONTRACTION_FREQUENCY));

            return view;
        }
    }
}
