/*
 * Lists the user's weight records under a summary of starting weight, current weight and total
 * change, and lets the user add, edit, delete and email them. The records are held by WeightRecord
 * and reached through its static methods: onCreate loads them from a preference string and gives
 * the resulting list to the adapter. Each change updates that list, saveRecords writes it back as
 * an XML property list, and then the summary and the adapter are refreshed. Adding and editing
 * open WeightEditDialog with this fragment as the listener, so a confirmed dialog ends in
 * onWeightSaved. Row ids equal list positions and are used as indexes into the record list when
 * editing and deleting.
 */
package com.obreno.apps.pregnancy.view.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.ViewCache;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Show a list of weight records. */
public class WeightTrackerFragment extends BaseFragment implements WeightEditDialog.WeightEditListener {

    /** The formatter for weights. */
    private static final DecimalFormat weightFormat = new DecimalFormat();
    /** The formatter for weight changes. */
    private static final DecimalFormat changeFormat = new DecimalFormat();
    /**
     * Medium date style for the default locale, used both in list rows and in the email body.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    static {
        // Up to one decimal and no forced trailing zero, so 150 prints as 150 and 150.25 as 150.2.
        weightFormat.setMaximumFractionDigits(1);

        changeFormat.setMaximumFractionDigits(1);
        // Gains get a plus sign while losses keep the normal minus, so 2.5 prints as +2.5 and -1
        // as -1.
        changeFormat.setPositivePrefix("+");
    }

    private transient TextView startingWeightText;
    private transient TextView currentWeightText;
    private transient TextView changeText;
    private transient Button addButton;
    private WeightRecordAdapter adapter;

    /** Create a new instance of the fragment. */
    public static WeightTrackerFragment newInstance() {
        return new WeightTrackerFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Must run before the adapter is built, because the adapter takes the list that getAll
        // returns after loading.
        loadRecords();

        this.adapter = new WeightRecordAdapter(getHostActivity(), WeightRecord.getAll());
    }

    /** Load the records from storage. */
    protected void loadRecords() {
        // The value is null when nothing has been saved yet, and loadAll receives it as is.
        String records = PreferenceStore.getInstance().getStringOrDefault(
                getHostActivity(), "pref_weight_records", null);
        WeightRecord.loadAll(records);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weight_tracker, container, false);

        setupViews(view);
        // The summary is filled only after setupViews, since it writes to the text views and
        // button assigned there.
        updateSummary();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only this fragment's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_weight_tracker, menu);
        setupUpgradeMenu(menu);

        MenuItem emailMenuItem = menu.findItem(R.id.email);
        assert (emailMenuItem != null);
        emailMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The email message MIME type, so the chooser offers mail apps.
                emailIntent.setType("message/rfc822");

                String subject = getString(R.string.tools_weight_tracker_email_subject);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                startActivity(Intent.createChooser(emailIntent, subject));
                // Returning false leaves the click unconsumed, so normal menu handling can still
                // run.
                return false;
            }
        });
    }

    private void setupViews(View parentView) {
        this.startingWeightText = (TextView) parentView.findViewById(R.id.starting_weight_text_view);
        this.currentWeightText = (TextView) parentView.findViewById(R.id.current_weight_text_view);
        this.changeText = (TextView) parentView.findViewById(R.id.change_text_view);

        this.addButton = (Button) parentView.findViewById(R.id.add_weight_button);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldShowUpgrade()) {
                    showUpgradeDialog();
                } else {
                    // The title depends on whether a starting weight exists yet, matching the text
                    // updateAddButton puts on this button.
                    int title = WeightRecord.getStartingWeight() == null
                            ? R.string.tools_edit_weight_add_starting_weight_nav_title
                            : R.string.tools_edit_weight_add_weight_nav_title;
                    // A null record makes the dialog create a fresh one, which onWeightSaved then
                    // adds to the list.
                    WeightEditDialog dialog = WeightEditDialog.newInstance(WeightTrackerFragment.this, null, title);
                    dialog.show(getHostActivity().getFragmentManager(), "addWeight");
                }
            }
        });

        final ListView listView = (ListView) parentView.findViewById(R.id.list_view);
        // The header is passed as not selectable, so it cannot be clicked or checked; row clicks
        // and checks then report adapter ids, which do not count the header.
        listView.addHeaderView(createHeaderView(), null, false);

        // Allow multiple-row selection.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The action mode title shows how many rows are checked.
                mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                assert (inflater != null);
                inflater.inflate(R.menu.menu_delete_row, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because nothing in the menu changes after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.delete_row_item) {
                    return false;
                }
                // Checked ids are adapter positions, which are also indexes into the record list.
                deleteRecords(listView.getCheckedItemIds());
                // Ends the selection mode once the rows are deleted.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Unused.
            }
        });
        listView.setAdapter(this.adapter);

        // Set up editing current values from list items.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<WeightRecord> records = WeightRecord.getAll();
                // The id is the row's adapter position (see getItemId), so it is checked against
                // the list size before being used as an index.
                if (records != null && records.size() > 0 && records.size() > id) {
                    WeightRecord record = records.get((int) id);
                    WeightEditDialog dialog = WeightEditDialog.newInstance(
                            WeightTrackerFragment.this, record, R.string.common_edit);
                    dialog.show(getHostActivity().getFragmentManager(), "editWeight");
                }
            }
        });

        // Apply custom typeface to the title views near top of page.
        TextView startingWeightLabel = (TextView) parentView.findViewById(R.id.starting_weight_title_text_view);
        TextView currentWeightLabel = (TextView) parentView.findViewById(R.id.current_weight_title_text_view);
        applyTypeface(startingWeightLabel);
        applyTypeface(currentWeightLabel);
    }

    protected void deleteRecords(long[] ids) {
        // If no rows selected, ignore.
        if (ids.length <= 0) {
            return;
        }

        // Remove the selected records.
        List<WeightRecord> records = WeightRecord.getAll();
        // Records are collected first and removed afterwards, because removing by index inside the
        // loop would shift the later indexes; e.g. ids 1 and 3 out of five remove the second and
        // fourth records.
        List<WeightRecord> toRemove = new ArrayList<>();
        for (long id : ids) {
            toRemove.add(records.get((int) id));
        }
        records.removeAll(toRemove);

        // Persisted before the adapter and summary are refreshed.
        saveRecords();

        // Update the UI.
        this.adapter.setRecords(WeightRecord.getAll());
        updateSummary();
    }

    @SuppressLint("InflateParams")  // OK to use a null view parent when inflating in this way.
    private View createHeaderView() {
        // A null parent is used because the list view adds the header itself.
        return getHostActivity().getLayoutInflater().inflate(R.layout.list_item_weight_header, null);
    }

    /** Repaint the summary data. */
    private void updateSummary() {
        // With no records these values can be null; setWeightText then shows 0 and setChangeText
        // shows --.
        setWeightText(this.startingWeightText, WeightRecord.getStartingWeight());
        setWeightText(this.currentWeightText, WeightRecord.getCurrentWeight());
        setChangeText(this.changeText, WeightRecord.getTotalChange());
        updateAddButton();
    }

    private void setWeightText(TextView textView, Number weight) {
        if (weight == null) {
            // A missing weight is shown as 0.
            weight = 0;
        }
        textView.setText(weightFormat.format(weight));
    }

    private void setChangeText(TextView textView, Number weightChange) {
        if (weightChange == null) {
            // A dash is shown when there is no change to report.
            textView.setText("--");
            return;
        }
        textView.setText(changeFormat.format(weightChange));
    }

    private void updateAddButton() {
        if (WeightRecord.getStartingWeight() == null) {
            // Until a starting weight exists, the button asks for that first.
            this.addButton.setText(R.string.tools_weight_tracker_add_starting_weight_button);
        } else {
            this.addButton.setText(R.string.tools_weight_tracker_add_button);
        }
    }

    /** Save the records in local storage so it is available the next session. */
    private void saveRecords() {
        NSArray records = WeightRecord.toPlistArray();
        PreferenceStore prefs = PreferenceStore.getInstance();
        // An empty list removes the key instead of storing an empty array, so loadRecords then
        // gets its null default.
        if (records.count() > 0) {
            String text = records.toXMLPropertyList();
            prefs.putString(getHostActivity(), "pref_weight_records", text);
        } else {
            prefs.remove(getHostActivity(), "pref_weight_records");
        }
    }

    /** Build the report body. */
    private String buildEmailBody() {
        boolean useMetric = PreferenceStore.getInstance().getBoolean(getHostActivity(),
                "pref_weight_unit_metric", getAppState().getConfig().isInternational());
        String units = getString(useMetric
                ? R.string.common_units_kg
                : R.string.common_units_LBS);

        StringBuilder body = new StringBuilder();
        for (WeightRecord record : WeightRecord.getAll()) {
            // The pattern receives date, weight, unit, change and unit again in that order, e.g. a
            // date, 150.2, the unit, +1.5 and the unit.
            String pattern = getString(R.string.tools_weight_tracker_email_item_format);
            String date = dateFormat.format(record.getDate());
            String weight = weightFormat.format(record.getWeight());
            Double weightChange = record.getChangeFromPrevious();
            String change = weightChange == null ? "--" : changeFormat.format(weightChange);
            String item = String.format(pattern, date, weight, units, change, units);

            body.append("- ");
            body.append(item);
            // Uses the running platform's line separator between items.
            body.append(System.getProperty("line.separator"));
        }
        return body.toString();
    }

    // ***** WeightEditDialog.WeightEditListener implementation ***** //

    @Override
    public double getDefaultWeight() {
        // The dialog's starting value is the current weight if one exists, otherwise the goal
        // weight.
        Double weight = WeightRecord.getCurrentWeight();
        if (weight == null) {
            // The goal weight is used when there is no record yet.
            return WeightRecord.getGoalWeight();
        }
        return weight;
    }

    @Override
    public void onWeightSaved(WeightRecord record) {
        // An edited record is already in the list, so it is only re-sorted, since its date may
        // have changed; a new record is added instead.
        if (!WeightRecord.getAll().contains(record)) {
            WeightRecord.addRecord(record);
        } else {
            WeightRecord.sortRecords();
        }

        saveRecords();

        updateSummary();
        // The adapter is given the list again, which also triggers a redraw.
        this.adapter.setRecords(WeightRecord.getAll());
    }

    /** Displays the weight records in a list view. */
    private class WeightRecordAdapter extends BaseAdapter implements Serializable {

        /**
         * Used only to get a layout inflater for new rows.
         */
        private final transient Context context;
        private List<WeightRecord> records;

        private WeightRecordAdapter(Context context, List<WeightRecord> records) {
            this.context = context;
            this.records = records;
        }

        void setRecords(List<WeightRecord> records) {
            this.records = records;
            // Tells the list view to rebuild its rows from the new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.records.size();
        }

        @Override
        public Object getItem(int position) {
            return this.records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which the fragment uses to index records when editing
            // or deleting.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // getCheckedItemIds on the list view only returns ids when the adapter reports stable
            // ids, so deletion depends on this; the ids are positions, so they follow the current
            // order of the list.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given, and a new row is inflated only when none
            // is available.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                convertView = inflater.inflate(R.layout.list_item_weight_record, parent, false);
            }

            WeightRecord record = this.records.get(position);

            // Weight date.
            TextView textView = ViewCache.findCachedView(convertView, R.id.date_text_view);
            textView.setText(dateFormat.format(record.getDate()));

            // Pregnancy week of this record.
            textView = ViewCache.findCachedView(convertView, R.id.week_text_view);
            Integer weekNum = record.getPregnancyWeek();
            // The week number is put into a pattern from resources, or -- is shown when the record
            // has no week.
            textView.setText(weekNum != null ? String.format(getString(R.string.common_W), weekNum) : "--");

            // Weight of this record.
            textView = ViewCache.findCachedView(convertView, R.id.weight_text_view);
            // Uses the same formatting as the summary, so a missing weight shows 0.
            setWeightText(textView, record.getWeight());

            // Change from previous record.
            textView = ViewCache.findCachedView(convertView, R.id.change_text_view);
            // A record with no previous change shows --.
            setChangeText(textView, record.getChangeFromPrevious());

            return convertView;
        }
    }
}
