package com.obreno.apps.pregnancy.view.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.view.BaseDialogFragment;

import java.io.Serializable;

public class ToDoEditDialog extends BaseDialogFragment {

    /**
     * Null until populateFields runs when no item was passed in; after that it always holds the
     * item being edited.
     */
    private TodoItem todo;
    private ToDoEditListener listener;
    private String title;

    /**
     * Set by bindEditText on each onCreateDialog; read by the OK handler.
     */
    private transient EditText questionEditText;

    public static DialogFragment newInstance(ToDoEditListener listener,
                                             TodoItem todo,
                                             String title) {
        DialogFragment fragment = new ToDoEditDialog();

        Bundle arguments = new Bundle();
        arguments.putSerializable("listener", listener);
        arguments.putSerializable("todo", todo);
        arguments.putSerializable("title", title);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null) {
            listener = (ToDoEditListener) this.getArguments().getSerializable("listener");
            todo = (TodoItem) this.getArguments().getSerializable("todo");
            // The title was stored with putSerializable, but it is a String, so getString reads it
            // back.
            title = this.getArguments().getString("title");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getHostActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_todo_edit, null);
        assert contentView != null;
        bindEditText(contentView);

        // The default title is used only when both the item and the title are null. An existing
        // item with a null title gets no title.
        String actualTitle = (todo == null && title == null)
                ? getString(R.string.organizer_todo_nav_title_new_todo) : title;
        populateFields();

        return new AlertDialog.Builder(activity)
                .setTitle(actualTitle)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable userTodoText = questionEditText.getText();
                                // A null Editable clears the item's text to null instead of
                                // leaving the old text.
                                if (userTodoText != null) {
                                    todo.setTodo(userTodoText.toString());
                                } else {
                                    todo.setTodo(null);
                                }

                                // Passes the edited instance, whether new or supplied, to the
                                // listener, which decides whether to add it to a store.
                                listener.onToDoEdited(todo);
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        }
                )
                .setView(contentView)
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void bindEditText(View contentView) {
        questionEditText = (EditText) contentView.findViewById(R.id.question_edit_text);
        // Once the field gains focus, the dialog window keeps the soft keyboard visible.
        questionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    final Window window = getDialog().getWindow();
                    assert window != null;
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    private void populateFields() {
        if (todo == null) {
            todo = new TodoItem();
        }

        questionEditText.setText(todo.getTodo());
    }

    /**
     * Serializable so that newInstance can store the listener in the fragment's arguments.
     */
    public interface ToDoEditListener extends Serializable {

        void onToDoEdited(TodoItem updatedTodo);
    }
}
