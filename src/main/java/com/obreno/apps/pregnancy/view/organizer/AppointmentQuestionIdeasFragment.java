/*
 * Shows a checklist of visit question ideas or symptom ideas, switched by an action-bar spinner,
 * and records which items the user ticks. The ChecklistAdapter renders the chosen checklist type
 * and calls onTodoChecked, with this fragment as its listener. Each tick toggles the item in the
 * appointment-questions store and passes it to Checklist.addItemAll. It then writes the store to
 * preferences as an XML property list.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.SpinnerTitleAdapter;

public class AppointmentQuestionIdeasFragment extends BaseFragment implements ChecklistAdapter.ChecklistItemListener {
	private ChecklistAdapter adapter;
	/**
	 * Starts on questions; the spinner maps index 0 to questions and any other index to symptoms.
	 */
	private Checklist.ChecklistType checklistType = Checklist.ChecklistType.MDVISIT_QUESTIONS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter gets this fragment as its item listener, so ticks in either checklist arrive
		// at onTodoChecked.
		adapter = new ChecklistAdapter(getHostActivity(), checklistType, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appointment_question_ideas, container, false);
		setupList(view);
		setupNavigation();
		return view;
	}

	private void setupList(View view) {
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
	}

	private void setupNavigation() {
		String[] titles = new String[]{getString(R.string.organizer_build_mdvisit_questions),
			getString(R.string.organizer_build_mdvisit_symptoms)};
		SpinnerTitleAdapter titleAdapter = new SpinnerTitleAdapter(getHostActivity(),
			getString(R.string.organizer_build_mdvisit_nav_title), titles);
		ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				if (itemPosition == 0) {
					checklistType = Checklist.ChecklistType.MDVISIT_QUESTIONS;
				} else {
					checklistType = Checklist.ChecklistType.MDVISIT_SYMPTOMS;
				}
				// The same adapter is kept and only its checklist type changes.
				adapter.setChecklist(checklistType);
				return true;
			}
		};
		//noinspection ConstantConditions
		getActionBarSafe().setListNavigationCallbacks(titleAdapter, navigationListener);
	}

	@Override
	public void onTodoChecked(TodoItem item) {
		// The same appointment-questions store is toggled whichever checklist type is shown: an
		// item already in the store is removed as pending, and any other item is added as pending.
		ListStore store = questionStore();
		if (store.containsItem(item)) {
			store.removePending(item);
		} else {
			store.addPending(item);
		}
		Checklist.addItemAll(item);
		// Saved on every toggle rather than when leaving the screen.
		saveQuestions();
	}

	private void saveQuestions() {
		Activity activity = getHostActivity();
		PreferenceStore.getInstance().putString(activity, "pref_appointment_questions",
			questionStore().toPlistArray().toXMLPropertyList());
	}

	private ListStore questionStore() {
		// Looked up on each call, so onTodoChecked and saveQuestions both reach the store through
		// ListStore.forType.
		return ListStore.forType(ListStore.ListType.APPOINTMENT_QUESTIONS);
	}
}
