/*
 * Lists either upcoming or past appointments, switched by an action-bar spinner, and lets the user
 * open one for editing or select several to delete. The list, the click handler, the delete logic
 * and the empty-state check all read currentAppointments(). It picks past or future by the
 * showPast flag, so they work on the same list the adapter shows. After an edit is saved or rows
 * are deleted, the adapter's reload writes every appointment to preferences as an XML property
 * list, refetches the current list and redraws. refresh then updates the empty message.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.ActionBar;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.dd.plist.NSArray;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Appointment;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.SpinnerTitleAdapter;
import com.obreno.apps.pregnancy.view.ViewCache;

/**
 * Provides a list of all past or future {@link com.obreno.apps.pregnancy.model.Appointment}s.
 */
public class AppointmentListFragment extends BaseFragment implements AppointmentEditDialogFragment.Listener {
	private static DateTimeFormatter dateFormatter = DateTimeFormat.mediumDateTime();
	private AppointmentListFragment.AppointmentAdapter adapter;
	private TextView emptyTextView;
	private ListView listView;
	/**
	 * False selects upcoming appointments; set only by the navigation spinner, where index 0 means
	 * upcoming.
	 */
	private boolean showPast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts on upcoming appointments, since showPast is still false here.
		adapter = new AppointmentAdapter(getHostActivity(), new ArrayList<>(currentAppointments()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appointment_list, container, false);
		setupList(view);
		setupNavigation();
		// Runs after setupList, which looks up the empty-state view this method uses.
		updateEmptyState();
		return view;
	}

	private void setupNavigation() {
		String[] titles = new String[]{getString(R.string.organizer_appointments_upcoming),
			getString(R.string.organizer_appointments_past)};
		SpinnerTitleAdapter titleAdapter = new SpinnerTitleAdapter(getHostActivity(),
			getString(R.string.organizer_appointments_nav_title), titles);
		ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				showPast = itemPosition != 0;
				adapter.setAppointments(currentAppointments());
				// The adapter now holds the other mode's list, so the list view is told its old
				// data is no longer valid.
				adapter.notifyDataSetInvalidated();
				return true;
			}
		};
		//noinspection ConstantConditions
		getActionBarSafe().setListNavigationCallbacks(titleAdapter, navigationListener);
	}

	private void setupList(View view) {
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same mode's list the adapter holds. This fragment is
				// passed as the listener, so onAppointmentSaved runs after OK.
				Appointment appointment = currentAppointments().get(position);

				AppointmentEditDialogFragment.newInstance(AppointmentListFragment.this, appointment)
					.show(getHostActivity().getFragmentManager(), "editAppointment");
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The action-mode title is the number of checked rows, for example "3" after three
				// rows are ticked.
				mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater menuInflater = mode.getMenuInflater();
				assert menuInflater != null;
				menuInflater.inflate(R.menu.menu_delete_row, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Nothing in the menu changes after creation, so false reports that no update was
				// made.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.delete_row_item:
						// Checked ids are list positions, because the adapter's getItemId returns
						// the position and hasStableIds is true.
						deleteAppointments(listView.getCheckedItemIds());
						mode.finish();
						return true;
					default:
						return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		});
		emptyTextView = (TextView) view.findViewById(R.id.no_appointments_text_view);
	}

	/**
	 * Ids past the end of the current list are skipped, as are null entries. For example, ids {0,
	 * 2, 5} against three appointments select the first and third and ignore 5. All ids are
	 * resolved to appointments before any is removed, so each id is read against the list as it
	 * was before any removal.
	 */
	private void deleteAppointments(long[] itemIds) {
		if (itemIds.length == 0) {
			return;
		}
		List<Appointment> currentAppts = currentAppointments();
		List<Appointment> targets = new ArrayList<>(itemIds.length);

		for (long itemId : itemIds) {
			if (itemId < currentAppts.size()) {
				Appointment appointment = currentAppts.get((int) itemId);
				if (appointment != null) {
					targets.add(appointment);
				}
			}
		}
		for (Appointment target : targets) {
			Appointment.removeAppointment(target);
		}
		// Persists the remaining appointments and refetches the list; refresh then updates the
		// empty message.
		adapter.reload();
		refresh();
	}

	void refresh() {
		adapter.notifyDataSetChanged();
		updateEmptyState();
	}

	private void updateEmptyState() {
		if (currentAppointments().size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the message's layout space, where GONE would remove it.
			emptyTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAppointmentSaved(Appointment appointment) {
		adapter.reload();
		refresh();
	}

	private List<Appointment> currentAppointments() {
		return showPast ? Appointment.getPastAppointments() : Appointment.getFutureAppointments();
	}

	/**
	 * Adapter over one appointment list, which setAppointments swaps in and reload refetches;
	 * positions double as item ids.
	 */
	private class AppointmentAdapter extends BaseAdapter {
		private transient final Context context;
		private List<Appointment> appointments;

		AppointmentAdapter(Context context, List<Appointment> appointments) {
			this.context = context;
			this.appointments = appointments;
		}

		@Override
		public int getCount() {
			return appointments.size();
		}

		@Override
		public Object getItem(int position) {
			return appointments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Stable position ids let deleteAppointments map the ListView's checked ids straight
			// back to list indexes.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row handed back by the list is reused; only when there is none is a fresh row
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context)
					.inflate(R.layout.list_item_appointment, parent, false);
				assert convertView != null;
			}
			TextView dateTextView = ViewCache.findCachedView(convertView, R.id.date_text_view);
			TextView typeTextView = ViewCache.findCachedView(convertView, R.id.type_text_view);
			Appointment appointment = appointments.get(position);
			dateTextView.setText(dateFormatter.print(new DateTime(appointment.getDate())));
			typeTextView.setText(appointment.getType());
			// Both branches set the drawable because a reused row may still carry the notes icon
			// from the appointment it showed before; non-empty notes put the icon at the end of
			// the date text.
			if (StringUtils.isEmpty(appointment.getNotes())) {
				dateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				dateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					loadDrawable(R.drawable.ic_organizer_notes), null);
			}
			return convertView;
		}

		public void setAppointments(List<Appointment> appointments) {
			this.appointments = appointments;
		}

		void reload() {
			// A null array leaves the saved preference unchanged, but the list is still refetched
			// below.
			NSArray array = Appointment.toPlistArray();
			if (array != null) {
				String plist = array.toXMLPropertyList();
				PreferenceStore.getInstance().putString(getHostActivity(), "pref_appointments", plist);
			}
			// Refetched from the model rather than kept, so the list reflects removals and edits.
			appointments = currentAppointments();
			notifyDataSetChanged();
		}
	}
}
