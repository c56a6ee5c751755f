package com.obreno.apps.pregnancy.view.organizer;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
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

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that displays a simple checklist.
 */
public class ChecklistFragment extends BaseFragment implements ChecklistAdapter.ChecklistItemListener, ToDoEditDialog.ToDoEditListener {
    /**
     * Argument key holding the checklist type's key string, which onCreate turns back into the
     * enum with fromKey.
     */
    private static final String CHECKLIST_TYPE_KEY = "checklistType";

    private ChecklistAdapter todoAdapter;
    private Checklist.ChecklistType checklist;

    public static ChecklistFragment newInstance(Checklist.ChecklistType checklist) {
        ChecklistFragment frag = new ChecklistFragment();
        Bundle args = new Bundle();
        // Stores the key string rather than the enum, and Checklist.ChecklistType.fromKey reverses
        // it in onCreate.
        args.putString(CHECKLIST_TYPE_KEY, checklist.getKey());

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Without arguments the type stays null, and the adapter below is created with that
            // null type.
            this.checklist = Checklist.ChecklistType.fromKey(getArguments().getString(CHECKLIST_TYPE_KEY));
        }

        // Passing this as the ChecklistItemListener routes row check events to onTodoChecked.
        this.todoAdapter = new ChecklistAdapter(getHostActivity(), this.checklist, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checklist, container, false);

        setupList(view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears earlier items so that inflating menu_todo_list does not duplicate them.
        menu.clear();
        inflater.inflate(R.menu.menu_todo_list, menu);
        setupUpgradeMenu(menu);

        MenuItem item = menu.findItem(R.id.add_todo_item);
        assert item != null;

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null item tells the dialog to start a new entry; onToDoEdited then asks which
                // section it goes into.
                final DialogFragment frag = ToDoEditDialog.newInstance(ChecklistFragment.this, null,
                        getString(R.string.organizer_todo_nav_title_new_checklist_todo));
                frag.show(getHostActivity().getFragmentManager(), "addToDo");
                return false;
            }
        });

        item = menu.findItem(R.id.email_item);
        assert item != null;
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("message/rfc822");
                String subject = getString(R.string.organizer_email_todo_list_subject);

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                startActivity(Intent.createChooser(intent, subject));

                return false;
            }
        });
    }

    private void setupList(View view) {
        final ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(this.todoAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TodoItem todo = (TodoItem) getTodoItems().get(position);
                final DialogFragment frag = ToDoEditDialog.newInstance(ChecklistFragment.this, todo,
                        getString(R.string.organizer_todo_nav_title_checklist_todo));
                frag.show(getHostActivity().getFragmentManager(), "editToDo");
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                assert inflater != null;
                inflater.inflate(R.menu.menu_delete_row, menu);

                // Selection mode stays on until onDestroyActionMode turns it off.
                ChecklistFragment.this.todoAdapter.setSelectionMode(true);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.delete_row_item) {
                    return false;
                }

                // Checked ids are used as positions into getTodoItems; finishing the mode
                // afterwards ends selection mode.
                deleteTodos(listView.getCheckedItemIds());
                mode.finish();

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ChecklistFragment.this.todoAdapter.setSelectionMode(false);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    private void deleteTodos(long[] checkedItemIds) {
        // With nothing checked, the method returns without changing or saving anything.
        if (checkedItemIds.length == 0) {
            return;
        }

        List<Object> items = getTodoItems();

        // Need to first convert the items to references in this list; otherwise they'd get removed before they can
        // be used to return the next item when checkedItemIds is large (eg. "select all")
        List<TodoItem> todosToRemove = new ArrayList<>(checkedItemIds.length);
        for (long checkedItemId : checkedItemIds) {
            // Ids at or past the list size are skipped, as are null entries, so out-of-range ids
            // delete nothing.
            if (checkedItemId < items.size()) {
                TodoItem removeItem = (TodoItem) items.get((int) checkedItemId);

                if (removeItem != null) {
                    todosToRemove.add(removeItem);
                }
            }
        }

        // Removes each item from the checklist model itself, and saveChecklist then saves once
        // after all removals.
        for (TodoItem item : todosToRemove) {
            getChecklist().removeItem(item);
        }

        this.todoAdapter.saveChecklist();
    }

    private Checklist getChecklist() {
        return Checklist.getChecklist(this.checklist);
    }

    /**
     * Looks up the checklist on each call rather than caching it, so it reflects the current
     * model.
     */
    private List<Object> getTodoItems() {
        return Checklist.getChecklist(this.checklist).getItems();
    }

    /**
     * A null checklist gives "". Each section adds its title and one line break, then each item as
     * "- " plus its text and two line breaks. Indented notes and two more line breaks follow when
     * StringUtils.isEmpty(notes) is false.
     */
    private String buildEmailBody() {
        StringBuilder builder = new StringBuilder();
        Checklist list = Checklist.getChecklist(this.checklist);

        if (list == null) {
            return "";
        }

        // Sections are written in index order; a section "Bag" with one item "Socks" and no notes
        // adds the title, one line break, then "- Socks" and two line breaks.
        for (int i = 0; i < list.getSectionCount(); i++) {
            builder.append(list.getSectionTitle(i));
            builder.append(System.getProperty("line.separator"));

            List<TodoItem> items = list.getSectionItems(i);

            for (TodoItem item : items) {
                builder.append("- ");
                builder.append(item.getTodo());
                builder.append(System.getProperty("line.separator"));
                builder.append(System.getProperty("line.separator"));

                String notes = item.getNotes();

                if (!StringUtils.isEmpty(notes)) {
                    builder.append("  ");
                    builder.append(notes);
                    builder.append(System.getProperty("line.separator"));
                    builder.append(System.getProperty("line.separator"));
                }
            }
        }

        return builder.toString();
    }

    @Override
    public void onToDoEdited(final TodoItem todo) {
        // Only items not yet in the list are placed. The picked row index is the section index
        // passed to addItemToSection, and dismissing the picker leaves the item unadded. Items
        // already present are saved as edited.
        if (!getTodoItems().contains(todo)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            // The section titles are the choices, so which is the index of the section that
            // receives the new item.
            builder.setItems(Checklist.getChecklist(this.checklist).getSectionTitles(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ChecklistFragment.this.getChecklist().addItemToSection(todo, which);
                            // Saves only after a section is picked, since the item is not in the
                            // checklist before then.
                            todoAdapter.saveChecklist();
                        }
                    });
            AlertDialog addDialog = builder.create();
            addDialog.show();
        } else {
            // An existing item was changed in place by the dialog, so saving is all that is left
            // to do.
            todoAdapter.saveChecklist();
        }
    }

    @Override
    public void onTodoChecked(TodoItem todo) {
        // Flip the value
        todo.setCompleted(!todo.isCompleted());
        // Saves the new completed state before it is passed to Checklist.syncItemAll.
        this.todoAdapter.saveChecklist();

        Checklist.syncItemAll(todo);
    }
}
