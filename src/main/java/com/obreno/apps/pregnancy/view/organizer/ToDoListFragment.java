package com.obreno.apps.pregnancy.view.organizer;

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
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ToDoListFragment extends BaseFragment
        implements OrganizerFragment.OnCategorySelectedListener,
        TodoListAdapter.OnTodoChangedListener,
        ToDoEditDialog.ToDoEditListener {

    /**
     * Shown only while the current list has no items; set in setupListView.
     */
    private transient TextView emptyView;

    private TodoListAdapter adapter;
    /**
     * False shows pending items and true shows completed ones; it decides the adapter mode and
     * which list every handler indexes.
     */
    private boolean showCompleted = false;

    public static ToDoListFragment newInstance() {
        return new ToDoListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter starts in the pending view because showCompleted is still false.
        adapter = new TodoListAdapter(getHostActivity(),
                ListStore.ListType.TO_DO_LIST,
                showCompleted,
                this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo_list, parent, false);
        setupListView(view);
        updateEmptyView();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu so this fragment's items are not added beside them.
        menu.clear();
        inflater.inflate(R.menu.menu_todo_list, menu);
        setupUpgradeMenu(menu);

        MenuItem addTodoItem = menu.findItem(R.id.add_todo_item);
        assert addTodoItem != null;
        addTodoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null item and a null title make the dialog create a new item under its default
                // title.
                ToDoEditDialog.newInstance(ToDoListFragment.this, null, null)
                        .show(getHostActivity().getFragmentManager(), "addToDo");
                return false;
            }
        });

        MenuItem emailTodoItem = menu.findItem(R.id.email_item);
        assert emailTodoItem != null;
        emailTodoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The message/rfc822 type narrows the chooser to apps that handle email.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");

                String subject = getString(R.string.organizer_email_todo_list_subject);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                startActivity(Intent.createChooser(emailIntent, subject));
                return false;
            }
        });
    }

    private List<TodoItem> getTodoItems() {
        return showCompleted ? getTodoRepository().getCompleted() : getTodoRepository().getPending();
    }

    private ListStore getTodoRepository() {
        return ListStore.forType(ListStore.ListType.TO_DO_LIST);
    }

    private void setupListView(View parent) {
        emptyView = (TextView) parent.findViewById(R.id.no_records_text_view);

        final ListView listView = (ListView) parent.findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes the same pending or completed list the adapter is
                // showing.
                TodoItem todo = getTodoItems().get(position);
                ToDoEditDialog.newInstance(ToDoListFragment.this, todo, getString(R.string.organizer_todo_nav_title_todo))
                        .show(getHostActivity().getFragmentManager(), "editToDo");
            }
        });

        // A long press starts an action mode in which rows can be checked for deletion.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                assert inflater != null;
                inflater.inflate(R.menu.menu_delete_row, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode,
                                                  int position,
                                                  long id,
                                                  boolean selected) {
                // The action mode title shows how many rows are currently checked, for example
                // "3".
                int selectedCount = listView.getCheckedItemCount();
                String title = String.valueOf(selectedCount);
                actionMode.setTitle(title);
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.delete_row_item:
                        deleteRows(listView.getCheckedItemIds());
                        actionMode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // The menu inflated in onCreateActionMode never needs to change, so false reports
                // no update.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Do nothing
            }
        });
    }

    /**
     * Every item is collected before any is removed, so a removal cannot shift the index of a
     * later one. For example, with ids {1, 3} among 5 items, both are fetched first; removing
     * index 1 first would make index 3 point to the old fifth item. Ids past the end and null
     * entries are skipped.
     */
    private void deleteRows(long[] checkedItemIds) {
        ListStore todoList = getTodoRepository();

        if (checkedItemIds.length == 0) {
            return;
        }

        List<TodoItem> realItems = getTodoItems();
        List<TodoItem> filteredItems = new ArrayList<TodoItem>(checkedItemIds.length);
        for (long i : checkedItemIds) {
            if (i < realItems.size()) {
                TodoItem item = realItems.get((int) i);
                if (item != null) {
                    filteredItems.add(item);
                }
            }
        }

        for (TodoItem item : filteredItems) {
            if (showCompleted) {
                todoList.removeCompleted(item);
            } else {
                todoList.removePending(item);
            }
        }

        // Persists the removals and lets the adapter refresh before the empty view is checked.
        adapter.saveChanges();
        updateEmptyView();
    }

    /**
     * INVISIBLE, not GONE, so the empty text keeps its space in the layout.
     */
    private void updateEmptyView() {
        if (getTodoItems().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each item becomes "- " plus its text and a blank line. Non-empty notes follow, indented two
     * spaces, also followed by a blank line. Only the list currently shown is included.
     */
    private String buildEmailBody() {
        StringBuilder builder = new StringBuilder();
        for (TodoItem item : getTodoItems()) {
            builder.append("- ").append(item.getTodo())
                    .append(System.getProperty("line.separator"))
                    .append(System.getProperty("line.separator"));
            if (!StringUtils.isEmpty(item.getNotes())) {
                builder.append("  ").append(item.getNotes())
                        .append(System.getProperty("line.separator"))
                        .append(System.getProperty("line.separator"));
            }
        }

        return builder.toString();
    }

    /**
     * An item the store does not contain is added as pending. One it already has is not added
     * again, so an edit is only saved.
     */
    public void onToDoEdited(TodoItem updatedTodo) {
        ListStore todoList = getTodoRepository();
        if (!todoList.containsItem(updatedTodo)) {
            todoList.addPending(updatedTodo);
        }
        adapter.saveChanges();
        updateEmptyView();
    }

    @Override
    public void onItemChanged(TodoItem todo) {
        updateEmptyView();
    }

    @Override
    public void onCategorySelected(int position) {
        if (adapter != null) {
            showCompleted = (position != 0);
            adapter.setShowCompleted(showCompleted);
            updateEmptyView();
        }
    }
}
