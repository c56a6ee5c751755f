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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.view.BaseDialogFragment;

import java.io.Serializable;

/**
 * Dialog fragment that allows entry of a question or to-do item and answer.
 */
public class QuestionEditDialog extends BaseDialogFragment {
    private static final String LISTENER_KEY = "listener";
    private static final String QUESTION_KEY = "question";

    /**
     * Both are read from the arguments in onCreate; question may be null until populateFields
     * replaces it.
     */
    private QuestionListener listener;
    private TodoItem question;

    /**
     * Transient so they are left out if this fragment is serialized.
     */
    private transient TextView answerText;
    private transient EditText questionEdit;
    private transient EditText answerEdit;

    public static DialogFragment newInstance(QuestionListener listener, TodoItem questionToLoad) {
        DialogFragment frag = new QuestionEditDialog();
        Bundle args = new Bundle();
        args.putSerializable(LISTENER_KEY, listener);
        // questionToLoad may be null, which opens the dialog for a new question.
        args.putSerializable(QUESTION_KEY, questionToLoad);
        frag.setArguments(args);

        return frag;
    }

    public QuestionEditDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.listener = (QuestionListener) getArguments().getSerializable(LISTENER_KEY);
            this.question = (TodoItem) getArguments().getSerializable(QUESTION_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getHostActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because AlertDialog supplies the container through setView.
        View dialogFrame = inflater.inflate(R.layout.dialog_appointment_question_edit, null);
        assert dialogFrame != null;

        // Must come before populateFields, which writes into these views and hides two of them.
        bindViews(dialogFrame);

        // Prepare title label
        int titleId = (this.question == null ?
                R.string.organizer_todo_nav_title_new_mdvisit_question :
                R.string.organizer_todo_nav_title_edit_mdvisit_question);

        populateFields();

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null Editable sets the text to null instead of an empty string; the
                        // notes below follow the same rule.
                        Editable text = questionEdit.getText();
                        if (text != null) {
                            question.setTodo(text.toString());
                        } else {
                            question.setTodo(null);
                        }

                        Editable answerValue = answerEdit.getText();
                        if (answerValue != null) {
                            question.setNotes(answerValue.toString());
                        } else {
                            question.setNotes(null);
                        }

                        // Passes the same instance that was loaded, so an edited question is one
                        // the listener already holds, and AppointmentFragment's containsItem check
                        // keeps it from being added again.
                        listener.onQuestionSaved(question);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(dialogFrame)
                .create();

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onCreate reads it from the arguments again when the dialog is
        // recreated.
        this.listener = null;
    }

    private void bindViews(View dialogFrame) {
        this.answerText = (TextView) dialogFrame.findViewById(R.id.answer_text_view);
        this.questionEdit = (EditText) dialogFrame.findViewById(R.id.question_edit_text);
        this.answerEdit = (EditText) dialogFrame.findViewById(R.id.answer_edit_text);

        this.questionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks for the soft keyboard to stay shown whenever the question field gains
                    // focus.
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }

        });
    }

    private void populateFields() {
        if (this.question == null) {
            // Answers only apply to existing questions, so a new one shows only the question
            // field.
            this.question = new TodoItem();

            // Hide question answering UI
            this.answerEdit.setVisibility(View.INVISIBLE);
            this.answerText.setVisibility(View.INVISIBLE);
        }

        this.questionEdit.setText(this.question.getTodo());
        this.answerEdit.setText(this.question.getNotes());
    }

    /**
     * Interface that listens for question save events.
     */
    public interface QuestionListener extends Serializable {
        /**
         * Called when the question has been saved/updated.
         *
         * @param question The saved question
         */
        void onQuestionSaved(TodoItem question);
    }
}
