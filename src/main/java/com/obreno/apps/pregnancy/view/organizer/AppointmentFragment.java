/*
 * Shows a summary of the next pending appointment above a list of appointment questions, and lets
 * the user add, edit, delete and email those questions. Appointment types and saved appointments
 * are loaded into the static Appointment model in onCreate, before onResume asks that model for
 * the next appointment. Questions come from the APPOINTMENT_QUESTIONS ListStore, and showAll picks
 * whether the pending or the completed list is shown. The fragment passes itself to its edit
 * dialogs as a Serializable listener, so their save callbacks update the store or the appointments
 * and then refresh the screen. Appointments are saved as an XML property list under the same
 * preference key they are read from.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Appointment;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that displays the list of questions for a medical appointment along with a summary of the next pending
 * appointment.
 */
public class AppointmentFragment extends BaseFragment
        implements AppointmentEditDialogFragment.Listener, QuestionEditDialog.QuestionListener,
        OrganizerFragment.OnCategorySelectedListener, TodoListAdapter.OnTodoChangedListener, Serializable {
	/**
	 * Log tag used only when saving an appointment fails.
	 */
	private static final String TAG = "View";

    /**
     * Static, so every instance shares them; each uses the default locale in effect when the class
     * was loaded.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * The views are transient so that serializing this fragment, which happens when it is placed
     * in a dialog's arguments as a listener, leaves them out.
     */
    private transient TextView noAppointmentText;
    private transient TextView noQuestionsText;

    private transient TextView nextAppointmentTitle;
    private transient TextView nextAppointmentDate;
    private transient TextView nextAppointmentTime;
    private transient TextView nextAppointmentNotes;
    private transient Button editNextButton;

    /**
     * Set on every refreshNextAppointment and passed to the edit dialog by the edit button; null
     * when Appointment.getNext finds none.
     */
    private Appointment nextAppointment;
    private TodoListAdapter questionAdapter;
    /**
     * False shows the pending questions and true the completed ones; getQuestions, deleteQuestions
     * and the adapter must all agree on this flag.
     */
    private boolean showAll = false;

    public static AppointmentFragment newInstance() {
        return new AppointmentFragment();
    }

    public AppointmentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // Must run before onResume, because refreshNextAppointment reads the next appointment from
        // the static model that this fills.
        loadAppointmentTypes();

        // Created here rather than in onCreateView so that onCategorySelected, which only acts
        // once the adapter exists, can switch lists. Passing this as the change listener routes
        // onItemChanged back to updateEmptyState.
        this.questionAdapter = new TodoListAdapter(getHostActivity(), ListStore.ListType.APPOINTMENT_QUESTIONS,
                this.showAll, this);
    }

    /**
     * Reloads the type list from the raw resource and the appointments from the
     * "pref_appointments" preference. saveAppointments writes the same key.
     */
    protected void loadAppointmentTypes() {
        Resources res = getResources();
        InputStream inputStream = res.openRawResource(R.raw.appointment_types);
        Appointment.loadTypes(inputStream);
        PreferenceStore prefs = PreferenceStore.getInstance();
        String prefString = prefs.getString(getHostActivity(), "pref_appointments");
        Appointment.loadAppointments(prefString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment, container, false);

        // The summary views found here are used by onResume, which runs after this.
        setupViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so changes made while the fragment was hidden show up when the
        // user comes back.
        refreshNextAppointment();
        this.questionAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        // Clears any items already in the menu so that inflating menu_appointment does not add
        // duplicates.
        menu.clear();
        inflater.inflate(R.menu.menu_appointment, menu);
        setupUpgradeMenu(menu);

        MenuItem item = menu.findItem(R.id.add_item);
        assert item != null;
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                String[] items = new String[]{
                        getString(R.string.organizer_appointment_add_new_appointment_alert),
                        getString(R.string.organizer_appointment_add_new_question_alert)
                };
                // Index 0 is the new-appointment entry and any other index opens the question
                // dialog; both pass null so the dialog starts empty.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            final DialogFragment frag = AppointmentEditDialogFragment.newInstance(AppointmentFragment.this, null);
                            frag.show(getHostActivity().getFragmentManager(), "addAppointment");
                        } else {
                            final DialogFragment frag = QuestionEditDialog.newInstance(AppointmentFragment.this, null);
                            frag.show(getHostActivity().getFragmentManager(), "addAppointmentQuestion");
                        }
                    }
                });
                AlertDialog addDialog = builder.create();
                addDialog.show();

                // Returning false leaves the click unconsumed, so normal menu handling continues.
                return false;
            }
        });

        item = menu.findItem(R.id.question_ideas_item);
        assert item != null;
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The question ideas screen opens only when no upgrade prompt is due.
                if (shouldShowUpgrade()) {
                    showUpgradeDialog();
                } else {
                    Intent intent = new Intent(getHostActivity().getApplicationContext(), AppointmentQuestionIdeasActivity.class);
                    startActivity(intent);
                }

                return false;
            }
        });

        item = menu.findItem(R.id.view_as_list_item);
        assert item != null;
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getHostActivity(), AppointmentListActivity.class);
                startActivity(intent);
                return false;
            }
        });

        item = menu.findItem(R.id.email_item);
        assert item != null;
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(Intent.ACTION_SEND);

                // The message/rfc822 type narrows the chooser to apps that handle email.
                intent.setType("message/rfc822");
                String subject = getString(R.string.organizer_email_mdvisit_questions_subject);

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                startActivity(Intent.createChooser(intent, subject));

                return false;
            }
        });
    }

    private List<TodoItem> getQuestions() {
        // The same flag decides which list the adapter shows, so positions from the list view
        // index into the right list.
        return (this.showAll ? getQuestionStore().getCompleted() : getQuestionStore().getPending());
    }

    private ListStore getQuestionStore() {
        return ListStore.forType(ListStore.ListType.APPOINTMENT_QUESTIONS);
    }

    private void setupViews(View view) {
        final ListView listView = (ListView) view.findViewById(R.id.questions_list_view);
        listView.setAdapter(this.questionAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used as an index into getQuestions, which assumes the
                // adapter shows that list in the same order.
                TodoItem question = getQuestions().get(position);
                final DialogFragment frag = QuestionEditDialog.newInstance(AppointmentFragment.this, question);
                frag.show(getHostActivity().getFragmentManager(), "editAppointmentQuestion");
            }
        });

        // In this mode a long press starts an action mode in which rows can be checked, handled by
        // the listener below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The action bar title is the number of checked rows; checking three rows shows
                // "3".
                mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                assert inflater != null;
                inflater.inflate(R.menu.menu_delete_row, menu);

                // The adapter stays locked for as long as the action mode is open and is unlocked
                // in onDestroyActionMode.
                AppointmentFragment.this.questionAdapter.setLocked(true);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.delete_row_item) {
                    return false;
                }

                // The ids come from the adapter and deleteQuestions uses them as positions.
                // Finishing the mode afterwards unlocks the adapter.
                deleteQuestions(listView.getCheckedItemIds());
                mode.finish();

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                AppointmentFragment.this.questionAdapter.setLocked(false);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the action menu does not need updating.
                return false;
            }
        });

        this.noAppointmentText = (TextView) view.findViewById(R.id.no_appointment_text_view);
        this.noQuestionsText = (TextView) view.findViewById(R.id.no_questions_text_view);

        this.nextAppointmentTitle = (TextView) view.findViewById(R.id.next_appointment_title_text_view);
        this.nextAppointmentDate = (TextView) view.findViewById(R.id.next_appointment_date_text_view);
        this.nextAppointmentTime = (TextView) view.findViewById(R.id.next_appointment_time_text_view);
        this.nextAppointmentNotes = (TextView) view.findViewById(R.id.next_appointment_notes_text_view);

        this.editNextButton = (Button) view.findViewById(R.id.edit_next_appointment_button);
        this.editNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden when there is no next appointment, so it normally passes
                // the one set by refreshNextAppointment.
                final DialogFragment frag = AppointmentEditDialogFragment.newInstance(AppointmentFragment.this, nextAppointment);
                frag.show(getHostActivity().getFragmentManager(), "addAppointment");
            }
        });

        applyTypeface(this.nextAppointmentTitle);
    }

    /**
     * Builds one block per question in getQuestions order. For example "- Ask about iron" is
     * followed by two line breaks, then two spaces plus the notes and two more line breaks when
     * StringUtils.isEmpty(notes) is false. An empty list gives "".
     */
    private String buildEmailBody() {
        StringBuilder builder = new StringBuilder();
        List<TodoItem> items = getQuestions();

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

        return builder.toString();
    }

    /**
     * Takes the checked ids as positions in the list currently shown, removes those items from the
     * matching pending or completed list, then saves through the adapter.
     */
    private void deleteQuestions(long[] checkedItemIds) {
        ListStore store = getQuestionStore();
        List<TodoItem> questions = getQuestions();

        // With nothing checked the method returns before changing or saving anything.
        if (checkedItemIds.length == 0) {
            return;
        }

        // Need to first convert the items to references in this list; otherwise they'd get removed before they can
        // be used to return the next question when checkedItemIds is large (eg. "select all")
        List<TodoItem> questionsToRemove = new ArrayList<TodoItem>(checkedItemIds.length);
        for (long checkedItemId : checkedItemIds) {
            // Each id is cast to int and used as a position in the list that getQuestions returns.
            TodoItem removeItem = questions.get((int) checkedItemId);
            questionsToRemove.add(removeItem);
        }

        // Now actually remove the store items
        for (TodoItem item : questionsToRemove) {
            // Removes from the same list that getQuestions read from, because showAll has not
            // changed in between.
            if (this.showAll) {
                store.removeCompleted(item);
            } else {
                store.removePending(item);
            }
        }

        // Persists the store after all removals are done, so it saves once instead of once per
        // item.
        this.questionAdapter.saveChanges();
    }

    private void updateEmptyState() {
        // INVISIBLE rather than GONE keeps the layout space, so the list does not shift when the
        // text appears.
        if (this.getQuestions().size() == 0) {
            noQuestionsText.setVisibility(View.VISIBLE);
        } else {
            noQuestionsText.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshNextAppointment() {
        // Returns null when there is no next appointment; that case hides the date, time, notes
        // and edit button.
        Appointment next = Appointment.getNext();
        this.nextAppointment = next;

        if (next == null) {
            this.noAppointmentText.setVisibility(View.VISIBLE);
            this.nextAppointmentDate.setVisibility(View.INVISIBLE);
            this.nextAppointmentTime.setVisibility(View.INVISIBLE);
            this.nextAppointmentNotes.setVisibility(View.INVISIBLE);
            this.editNextButton.setVisibility(View.INVISIBLE);

            // With no appointment the title is just the localized label, which is uppercased at
            // the end like the other branch.
            this.nextAppointmentTitle.setText(getStringByName("organizer_appointment_next_appointment"));
        } else {
            this.noAppointmentText.setVisibility(View.INVISIBLE);
            this.nextAppointmentDate.setVisibility(View.VISIBLE);
            this.nextAppointmentTime.setVisibility(View.VISIBLE);
            this.nextAppointmentNotes.setVisibility(View.VISIBLE);
            this.editNextButton.setVisibility(View.VISIBLE);

            // The type is added after a space; a label "Next appointment" and type "Ultrasound"
            // give "Next appointment Ultrasound", which uppercaseNextTitle later makes "NEXT
            // APPOINTMENT ULTRASOUND".
            this.nextAppointmentTitle.setText(getStringByName("organizer_appointment_next_appointment") + " "
                    + next.getType());
            // The date and time fields both format the same Date, one with the medium date style
            // and the other with the short time style.
            this.nextAppointmentDate.setText(dateFormat.format(next.getDate()));
            this.nextAppointmentTime.setText(timeFormat.format(next.getDate()));

            // Notes that are null or empty override the VISIBLE set above and stay hidden, so an
            // empty notes field takes no visible space.
            if ((next.getNotes() == null) || (next.getNotes().length() == 0)) {
                this.nextAppointmentNotes.setVisibility(View.INVISIBLE);
            } else {
                this.nextAppointmentNotes.setVisibility(View.VISIBLE);
                this.nextAppointmentNotes.setText(next.getNotes());
            }
        }

        // Runs after both branches, so the title is uppercase whether or not an appointment
        // exists.
        uppercaseNextTitle();
    }

    private void uppercaseNextTitle() {
        CharSequence nextTitle = this.nextAppointmentTitle.getText();

        if (nextTitle != null) {
            // toUpperCase with no argument uses the default locale.
            String uppercase = nextTitle.toString().toUpperCase();
            this.nextAppointmentTitle.setText(uppercase);
        }
    }

    /**
     * Serializes the static appointment list to an XML property list and stores it under
     * "pref_appointments", the key loadAppointmentTypes reads. When toPlistArray returns null
     * nothing is written and the stored value stays as it was.
     */
    private void saveAppointments() {
        NSArray arr = Appointment.toPlistArray();

        if (arr != null) {
            String serialized = arr.toXMLPropertyList();
            PreferenceStore prefs = PreferenceStore.getInstance();
            prefs.putString(getHostActivity(), "pref_appointments", serialized);
        }
    }

    @Override
    public void onAppointmentSaved(Appointment appointment) {
        // A failure is only logged, and the summary is refreshed either way.
        try {
            // addAppointment runs before saveAppointments, so the saved list includes this
            // appointment.
            Appointment.addAppointment(appointment);
            saveAppointments();
        } catch (Exception e) {
            Log.e(TAG, "Unable to save appointment", e);
        }

        refreshNextAppointment();
    }

    @Override
    public void onQuestionSaved(TodoItem question) {
        ListStore questionStore = getQuestionStore();
        // A question that is already in the store is one that was edited in place, so only new
        // ones are added, and they always go to the pending list.
        if (!questionStore.containsItem(question)) {
            questionStore.addPending(question);
        }
        // Saves the store for both new and edited questions.
        this.questionAdapter.saveChanges();

        updateEmptyState();
    }

    @Override
    public void onItemChanged(TodoItem item) {
        updateEmptyState();
    }

    @Override
    public void onCategorySelected(int position) {
        // Before onCreate has built the adapter, a category change does nothing and showAll keeps
        // its old value.
        if (this.questionAdapter != null) {
            // Position 0 selects the pending list, and any other position selects the completed
            // list.
            this.showAll = (position != 0);
            this.questionAdapter.setShowCompleted(this.showAll);
            updateEmptyState();
        }
    }
}
