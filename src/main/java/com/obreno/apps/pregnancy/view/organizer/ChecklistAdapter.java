package com.obreno.apps.pregnancy.view.organizer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.SproutApplication;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.model.Checklist.ChecklistType;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.Assertions;
import com.obreno.apps.pregnancy.view.ViewCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.io.IOUtils;

class ChecklistAdapter extends BaseAdapter implements Serializable {

    private final transient Context context;
    /**
     * Selects which in-memory Checklist, preference key and raw resource this adapter uses.
     */
    private ChecklistType checklist;
    /**
     * Read once from resources, then filled with a section's checked and total counts, for example
     * 3 and 10.
     */
    private String titleFormat;
    private ChecklistItemListener listener;
    /**
     * When true, a click on a row's toggle neither changes its checked state nor reaches the
     * listener.
     */
    private boolean selectionMode = false;

    /**
     * Loads the checklist right away, so the context must already be able to reach resources and
     * preferences.
     */
    ChecklistAdapter(Context context, ChecklistType checklist, ChecklistItemListener listener) {
        this.context = context;
        this.checklist = checklist;
        this.listener = listener;
        this.titleFormat = context.getString(R.string.organizer_checklist_x_of_y);
        loadChecklist();
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Swaps the type, reloads its data and invalidates the list so that every row is rebuilt from
     * the new checklist.
     */
    void setChecklist(ChecklistType checklist) {
        Assertions.MainThread.check();
        this.checklist = checklist;
        loadChecklist();
        this.notifyDataSetInvalidated();
    }

    /**
     * Stores the current in-memory state under the type's key, so a later loadChecklist reads it
     * instead of the bundled resource.
     */
    void saveChecklist() {
        Assertions.MainThread.check();
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        String plist = Checklist.getChecklist(checklist).toPlist().toXMLPropertyList();
        preferenceStore.putString(context, checklist.getKey(), plist);
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? 0 : 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public int getCount() {
        return getChecklistItems(checklist).size();
    }

    @Override
    public Object getItem(int position) {
        return getChecklistItems(checklist).get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Section header rows cannot be clicked or selected.
     */
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    /**
     * A view is inflated only when none is recycled, and the layout is chosen by row type.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            int resourceId = isSection(position) ? R.layout.list_item_section : R.layout.list_item_todo;
            convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);
        }

        List<Object> items = getChecklistItems(checklist);
        TextView titleTextView = ViewCache.findCachedView(convertView, R.id.title_text_view);

        if (!isSection(position)) {
            ToggleButton toggleButton = ViewCache.findCachedView(convertView, R.id.toggle_button);

            TodoItem item = (TodoItem) items.get(position);
            // The tag carries the item so that onCheckboxClicked can recover it from the clicked
            // view alone.
            toggleButton.setTag(item);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // ToggleButton flips its own state before calling this listener, so setting
                    // the opposite here undoes that flip and leaves the row's state unchanged.
                    if (selectionMode) {
                        toggleButton.setChecked(!toggleButton.isChecked());
                    } else {
                        onCheckboxClicked(clickedView);
                    }
                }
            });

            titleTextView.setText(item.getTodo());
            Checklist.removeItemAll(item);
            String itemId = item.getSourceId();
            // A row shows as checked when its item is completed, or when its source id is pending
            // in either the to-do list store or the appointment questions store.
            boolean isChecked = item.isCompleted()
                    || ListStore.forType(ListStore.ListType.TO_DO_LIST).hasPending(itemId)
                    || ListStore.forType(ListStore.ListType.APPOINTMENT_QUESTIONS).hasPending(itemId);
            toggleButton.setChecked(isChecked);
        } else {
            bindSection(position, titleTextView, items);
        }

        return convertView;
    }

    /**
     * Preferences are read first; on a miss, the raw resource is parsed as a plist array,
     * re-serialized as XML and stored so later loads skip the resource. If reading or parsing
     * fails, the error is logged and rawPlist stays null when passed to initChecklist.
     */
    private void loadChecklist() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        String rawPlist = preferenceStore.getStringOrDefault(context, checklist.getKey(), null);
        if (rawPlist == null) {
            try (InputStream stream = context.getResources().openRawResource(checklist.getResourceId())) {
                byte[] rawData = IOUtils.toByteArray(stream);
                // A resource whose root is not an array throws ClassCastException here, which the
                // generic Exception branch logs.
                NSArray plist = (NSArray) PropertyListParser.parse(rawData);
                rawPlist = plist.toXMLPropertyList();
                preferenceStore.putString(context, checklist.getKey(), rawPlist);
            } catch (IOException e) {
                Log.e("Load", "Failed to load checklist " + checklist, e);
            } catch (Exception e) {
                Log.e("Load", "Failed to parse checklist " + checklist, e);
            }
        }

        Checklist.initChecklist(checklist, rawPlist, null);
    }

    @SuppressWarnings("unchecked")
    private List<Object> getChecklistItems(ChecklistType checklist) {
        return Checklist.getChecklist(checklist).getItems();
    }

    private void onCheckboxClicked(View view) {
        Assertions.MainThread.check();

        TodoItem todo = (TodoItem) view.getTag();
        listener.onTodoChecked(todo);
        this.notifyDataSetChanged();
    }

    /**
     * A row is a section header exactly when its entry is a String.
     */
    private boolean isSection(int position) {
        return getChecklistItems(checklist).get(position) instanceof String;
    }

    /**
     * The bare title is set first and then replaced by the title plus counts. For example,
     * "Clothes" with 2 of 5 checked becomes "Clothes " followed by titleFormat filled with 2 and
     * 5.
     */
    private void bindSection(int position, TextView textView, List<Object> items) {
        String sectionTitle = (String) items.get(position);
        textView.setText(sectionTitle);

        Checklist list = Checklist.getChecklist(checklist);
        Checklist.Section section = list.getSection(sectionTitle);
        String todoStats = String.format(titleFormat, section.getCheckedCount(), section.getItemCount());
        String title = sectionTitle + " " + todoStats;
        textView.setText(title);

        applyFont(textView);
    }

    /**
     * Requires the application context to be a SproutApplication, or the cast fails.
     */
    protected void applyFont(TextView textView) {
        SproutApplication application = (SproutApplication) context.getApplicationContext();
        textView.setTypeface(application.getTypeface());
    }

    interface ChecklistItemListener {

        void onTodoChecked(TodoItem todo);
    }
}
