/*
 * Keeps two process-wide lists of to-do style items, one for appointment questions and one for a
 * to-do list, each split into pending and completed entries. forType picks the shared instance,
 * load fills it once from a plist string, and toggleItem moves an item between the two lists. The
 * questions list also reports newly completed items to analytics. toPlistArray writes pending
 * items before completed ones, and reset empties both instances.
 */
package com.obreno.apps.pregnancy.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;

public class ListStore implements Serializable {
    /**
     * Both instances live for the whole process, so every caller of forType sees and changes the
     * same lists.
     */
    private static final ListStore questionsInstance = new ListStore();
    private static ListStore todoInstance = new ListStore();
    private final List<TodoItem> pending = new ArrayList<>();
    private final List<TodoItem> completed = new ArrayList<>();

    public enum ListType implements Serializable {
        APPOINTMENT_QUESTIONS("pref_appointment_questions"),
        TO_DO_LIST("pref_todo_list");
        private String key;
        ListType(String key) { this.key = key; }

        public String getKey() {
            return key;
        }
    }

    /**
     * Any value other than TO_DO_LIST, null included, selects the appointment-questions instance.
     */
    public static ListStore forType(ListType listType) {
        return (listType == ListType.TO_DO_LIST ? todoInstance : questionsInstance);
    }

    /**
     * Pending items come first, then completed ones. This order sets the index reported to
     * analytics and the order toPlistArray writes.
     */
    private List<TodoItem> allItems(){
        List<TodoItem> all = new ArrayList<>(pending);
        all.addAll(completed);
        return all;
    }

    public NSArray toPlistArray() {
        return toPlistArray(allItems());
    }

    public boolean hasItem(String sourceId) {
        return findItem(sourceId) != null;
    }
    public boolean hasPending(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) return false;
        return (findPending(sourceId) != null);
    }
    public boolean containsItem(TodoItem item) {
        return (pending.contains(item) || completed.contains(item));
    }

    public void addPending(TodoItem item) {
        pending.add(item);
    }
    public void removePending(TodoItem item) {
        pending.remove(item);
    }
    public void removeCompleted(TodoItem item) {
        completed.remove(item);
    }
    /**
     * The flag is flipped first, so the branch follows the new state. The item is moved before
     * notifyCompleted runs, so its index reflects the new position. For example, with pending [A,
     * B] and completed [C], toggling A leaves pending [B] and completed [C, A], and A is reported
     * at index 2.
     */
    public void toggleItem(TodoItem item) {
        item.setCompleted(!item.isCompleted());
        if (item.isCompleted()) {
            completed.add(item);
            pending.remove(item);
        }
        else {
            pending.add(item);
            completed.remove(item);
        }

        notifyCompleted(item);
    }

    // Only the appointment-questions list reports completed items to analytics.
    private void notifyCompleted(TodoItem item) {
        if (questionsInstance != this) return;
        int index = allItems().indexOf(item);

        // An item found in neither list is not reported.
        if (index == -1) return;

        AnalyticsTracker tracker = ConfigFactory.getInstance().getAnalyticsTracker();
        if (item.isCompleted()) {
            tracker.trackAddItem(item, index);
        }
    }

    /**
     * Searches pending before completed and returns the first item whose source id equals the
     * argument; a null argument matches nothing.
     */
    private TodoItem findItem(String sourceId) {
        for (TodoItem item: allItems()) {
            // An item whose source id fails the StringUtils.isEmpty check is never matched.
            if (!StringUtils.isEmpty(item.getSourceId())
                && item.getSourceId().equals(sourceId))
                return item;
        }

        return null;
    }
    private TodoItem findPending(String sourceId) {
        for (TodoItem item: pending) {
            if (!StringUtils.isEmpty(item.getSourceId())
                    && item.getSourceId().equals(sourceId))
                return item;
        }

        return null;
    }
    private void clearAll() {
        pending.clear();
        completed.clear();
    }


    /**
     * Returns the live list, so changes made by the caller change the store; getCompleted works
     * the same way.
     */
    public List<TodoItem> getPending() {
        return pending;
    }
    public List<TodoItem> getCompleted() {
        return completed;
    }


    /**
     * This only fills an empty instance. A null plist, or an instance that already holds items,
     * leaves it unchanged, so a second load does not duplicate entries.
     */
    public static void load(ListType listType, String plist) {
        if (plist == null) return;
        ListStore instance = forType(listType);
        if (instance.pending.size() > 0 || instance.completed.size() > 0) { return; }

        try {
            NSArray list = (NSArray) PropertyListParser.parse(IOUtils.toByteArray(plist));
            for (int i=0; i<list.count(); i++) {
                NSDictionary dict = (NSDictionary) list.objectAtIndex(i);
                TodoItem item = new TodoItem(dict);
                if (item.isCompleted()) {
                    instance.completed.add(item);
                }
                else {
                    instance.pending.add(item);
                }
            }
        }
        catch(Exception e) {
            // Items added before a parse or cast failure stay in the lists.
            Log.e("Model", "Failed to load list", e);
        }
    }

    public static void reset() {
        todoInstance.clearAll();
        questionsInstance.clearAll();
    }

    /**
     * An empty list yields an empty array; otherwise each item's plist form is written in list
     * order.
     */
    public static NSArray toPlistArray(List<TodoItem> items) {
        if (items.isEmpty()) return new NSArray();
        NSObject[] list = new NSObject[items.size()];
        for (int i=0; i<items.size(); i++) {
            list[i] = items.get(i).toPlist();
        }

        return new NSArray(list);
    }
}
