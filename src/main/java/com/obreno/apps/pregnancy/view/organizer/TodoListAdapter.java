package com.obreno.apps.pregnancy.view.organizer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.ViewCache;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class TodoListAdapter extends BaseAdapter implements Serializable {
    @Override
    public int getViewTypeCount() {
        // There are two row layouts, one for items without notes and one for items with notes,
        // matching the 0 and 1 returned by getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same StringUtils.isEmpty test on the notes as getView does when it inflates. If
        // the two disagree, a row could be reused with the wrong layout.
        TodoItem item = getVisibleItems().get(position);

        if (StringUtils.isEmpty(item.getNotes())) {
            return 0;
        } else {
            return 1;
        }
    }

    interface OnTodoChangedListener {
        void onItemChanged(TodoItem item);
    }

    /**
     * Marked transient, so it is left out when the adapter is serialized.
     */
    private final transient Context context;
    private final OnTodoChangedListener listener;
    /**
     * Selects both the ListStore list and the preference key used by loadTodos and saveChanges.
     */
    private ListStore.ListType profile;
    private ListStore todoManager;
    /**
     * When true, row taps only flip the button back and never reach onItemToggled.
     */
    private boolean locked = false;
    /**
     * Chooses between the manager's completed list and its pending list in getVisibleItems.
     */
    private boolean showCompleted;

    TodoListAdapter(Context context, ListStore.ListType profile, boolean showCompleted, OnTodoChangedListener listener) {
        this.context = context;
        this.profile = profile;
        this.listener = listener;
        this.showCompleted = showCompleted;
        loadTodos();
    }

    /**
     * Reads the stored plist under the profile's key, with null when nothing is stored yet, and
     * gives it to ListStore before fetching the manager for that profile.
     */
    private void loadTodos() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        String data = preferenceStore.getStringOrDefault(context, profile.getKey(), null);
        ListStore.load(profile, data);
        this.todoManager = ListStore.forType(profile);
    }

    @Override
    public int getCount() {
        return getVisibleItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id follows the row rather than the item.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final TodoItem item = getVisibleItems().get(position);

        // Only new rows are inflated. A recycled row already has the layout that getItemViewType
        // chose for this position.
        if (view == null) {
            if (StringUtils.isEmpty(item.getNotes())) {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_todo, viewGroup, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_todo_with_answer, viewGroup, false);
            }
        }

        // The delayed toggle applies to the item this row shows when tapped, even if the row is
        // rebound to another item before it runs.
        final ToggleButton toggleButton =
                ViewCache.findCachedView(view, R.id.toggle_button);
                    toggleButton.setTag(item);
        toggleButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                if (locked) {
                                                    // The click has already flipped the button, so
                                                    // flipping it back leaves it showing the item's
                                                    // stored state.
                                                    toggleButton.setChecked(!toggleButton.isChecked());
                                                } else {
                                                    // The Handler posts to the looper of the thread
                                                    // handling the click. After 500 ms onItemToggled
                                                    // runs, so the new check state stays visible until
                                                    // saveChanges redraws the list.
                                                    final Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onItemToggled(item);
                                                        }
                                                    }, 500);
                                                }
                                            }
                                        }
        );
        // This is set on every bind, because a recycled row still shows the previous item's state.
        toggleButton.setChecked(item.isCompleted());

        TextView title = ViewCache.findCachedView(view, R.id.title_text_view);
        title.setText(item.getTodo());
        // Only rows built from the notes layout have their description filled in.
        if (! StringUtils.isEmpty(item.getNotes())) {
            TextView note = ViewCache.findCachedView(view, R.id.desc_text_view);
            note.setText(item.getNotes());
        }
        return view;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
        // Invalidation is used rather than a change notice because the whole visible list switches
        // between the completed and pending lists.
        notifyDataSetInvalidated();
    }

    /**
     * Writes the whole list as plist under the same key that loadTodos reads, then redraws the
     * rows.
     */
    void saveChanges() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        String data = todoManager.toPlistArray().toXMLPropertyList();
        preferenceStore.putString(context, profile.getKey(), data);

        this.notifyDataSetChanged();
    }

    private void onItemToggled(final TodoItem item) {
        // The steps run in order: toggle, persist, then notify, so the listener is called after
        // the change has been stored.
        todoManager.toggleItem(item);
        saveChanges();
        listener.onItemChanged(item);
    }

    private List<TodoItem> getVisibleItems() {
        // The list is fetched again on every call, so counts and positions always follow the
        // manager's current lists.
        return showCompleted ? todoManager.getCompleted() : todoManager.getPending();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
