/*
 * Keeps one shared Registration profile, gives it an application identifier, and shows one list
 * row per configured registration field. Tapping a row opens a text, date or gender dialog that
 * edits the same profile and then calls onDateSaved, which redraws the rows and refreshes
 * Continue. Continue builds the profile JSON and hands it to a background task that posts it
 * through the configured converter. It then writes the profile to preferences, records the first
 * launch and restarts into MainActivity. onCreate must run before onCreateView, because the
 * adapter it builds is attached to the list there.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.UpgradeManager;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Registration;
import com.obreno.apps.pregnancy.service.JsonStringConverter;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.service.ProfilePrefsWriter;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.ViewCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the configured registration fields and opens an editor dialog for each tapped row.
 * Continue is enabled only while the required fields are filled in. Submitting posts the profile,
 * saves it locally and restarts into MainActivity.
 */
public class BaseRegistrationFragment extends BaseFragment implements AttributeDialogFragment.OnDateSavedListener {
	/**
	 * The Registration singleton. The adapter and every edit dialog get this same object, so a
	 * value stored by a dialog is what the rows and the Continue check read.
	 */
	private Registration profileStore;
	private RegistrationAdapter adapter;
	private List<AttributeType> registrationFields;
	/**
	 * Set in onCreateOptionsMenu and read by updateContinueButton, so that method relies on the
	 * menu having been created.
	 */
	private MenuItem continueItem;

	public static BaseRegistrationFragment newInstance() {
		return new BaseRegistrationFragment();
	}

	public BaseRegistrationFragment() {
		// The config list drives both the adapter rows and the click handling, so a row's position
		// is also its index in this list.
		registrationFields = ConfigFactory.getInstance().getConfig().getRegistrationFields();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final PreferenceStore prefs = PreferenceStore.getInstance();
		profileStore = Registration.getInstance();

		// The identifier is created once and stored, so every later launch reuses the same value.
		String appId = prefs.getStringOrDefault(getHostActivity(), "pref_application_identifier", null);

		if (appId == null) {
			appId = UUID.randomUUID().toString();
			prefs.putString(getHostActivity(), "pref_application_identifier", appId);
		}

		// The stored or newly made identifier is put on the shared profile each time the fragment
		// is created.
		profileStore.setApplicationIdentifier(appId);

		// Uses the host activity as context and the same field list and profile as the click
		// handler, so rows and clicks agree.
		adapter = new RegistrationAdapter(getHostActivity(), registrationFields, profileStore);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_registration, container, false);
		setupListView(rootView);
		// Asking for an options menu here leads to onCreateOptionsMenu, which wires up Continue.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from earlier calls or from the host out of this menu.
		menu.clear();
		inflater.inflate(R.menu.menu_disclaimer, menu);
		continueItem = menu.findItem(R.id.continue_item);
		assert continueItem != null;
		// Must run after continueItem is assigned, because updateContinueButton dereferences it.
		updateContinueButton();
		continueItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				submitRegistration();
				// Returning false does not consume the click, so normal menu dispatch still runs.
				return false;
			}
		});
	}

	private void setupListView(View rootView) {
		ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter renders, so the tapped row and
				// its field always match.
				AttributeType type = registrationFields.get(position);

				// Field types without a case here open no dialog.
				switch (type) {
					case GIVEN_NAME:
					case FAMILY_NAME:
					case EMAIL:
					case POSTAL_CODE:
						// Each dialog gets this fragment, so its save reaches onDateSaved, and it
						// also gets the shared profile it writes into.
						DialogFragment textDialog = TextDialogFragment.newInstance(BaseRegistrationFragment.this, type, profileStore);
						textDialog.show(getHostActivity().getFragmentManager(), "editText");
						break;
					case DUE_DATE:
					case DATE_OF_BIRTH:
						DialogFragment dateDialog = DatePickerDialogFragment.newInstance(BaseRegistrationFragment.this, type, profileStore);
						dateDialog.show(getHostActivity().getFragmentManager(), "editDueDate");
						break;
					case BABY_GENDER:
						DialogFragment genderDialog = GenderDialogFragment.newInstance(BaseRegistrationFragment.this, type, profileStore);
						genderDialog.show(getHostActivity().getFragmentManager(), "editGender");
						break;
				}
			}
		});
	}

	/**
	 * The enabled state comes from the profile: hasRequiredFields checks the registration field
	 * list. It is checked again when the menu is created and after each dialog save.
	 */
	void updateContinueButton() {
		continueItem.setEnabled(profileStore.hasRequiredFields(registrationFields));
	}

	/**
	 * The post runs on a background thread, and the save and navigation below do not wait for it.
	 * If building the JSON fails, nothing is posted, but the profile is still saved and the app
	 * still moves on.
	 */
	private void submitRegistration() {
		try {
			// The JSON is built from the profile field list, not the registration list. The raw
			// execute receives this JSONObject[] itself as its varargs array, which is why the
			// cast in doInBackground holds.
			new RegistrationSubmitTask().execute(new JSONObject[]{profileStore.toJson(ConfigFactory.getInstance().getConfig().getProfileFields())});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Saving and first-launch recording run right after the task starts, so they do not depend
		// on the post succeeding.
		new ProfilePrefsWriter().saveProfile(profileStore, getHostActivity());

		UpgradeManager.getInstance().recordFirstLaunch(getHostActivity());

		final Intent intent = new Intent(getHostActivity().getApplicationContext(), MainActivity.class);
		// Clearing the task means Back cannot return to registration.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}


	/**
	 * Called by the edit dialogs after a value is stored. It redraws the rows and rechecks the
	 * Continue state.
	 */
	@Override public void onDateSaved() {
		adapter.notifyDataSetChanged();
		updateContinueButton();
	}

	/**
	 * Static, so the task keeps no reference to the fragment, which may already be gone when it
	 * finishes.
	 */
	private static class RegistrationSubmitTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread; params is the JSONObject[] that was passed to execute.
			return postRegistration((JSONObject[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground; result is the String from
			// postRegistration, either the converter's reply or Error.
			logResult((String) result);
		}

		/**
		 * Only params[0] is sent. The result is "Error" when no converter is configured or
		 * conversion throws; otherwise it is the converter's string.
		 */
		protected String postRegistration(JSONObject... params) {
			// Stays Error when the converter throws IOException, because the assignment below then
			// never completes.
			String result = "Error";
			JsonStringConverter jsonConverter = ConfigFactory.getInstance().getReminderService();
			if (jsonConverter == null) {
				return result;
			}

			try {
				result = jsonConverter.convertToString(params[0]);
				Log.i("Registration", "JSON Result: " + result);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void logResult(String result) {
			Log.i("HTTPAsyncTask", result);
		}
	}

	/**
	 * Reads each row's field from the list by position, so the rows appear in config order.
	 */
	private class RegistrationAdapter extends BaseAdapter implements Serializable {

		private final transient Context context;
		private List<AttributeType> fields;
		private Registration profileStore;

		private RegistrationAdapter(Context context, List<AttributeType> fields, Registration profileStore) {
			this.context = context;
			this.fields = fields;
			this.profileStore = profileStore;
		}

		@Override
		public int getCount() {
			return fields.size();
		}

		@Override
		public Object getItem(int i) {
			// Rows are read from fields by position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int i) {
			// Ids are row positions. Nothing here changes the field list after construction, so
			// each id keeps naming the same field, which is what hasStableIds reports.
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// Only inflates when there is no view to recycle. Both texts are always reset below,
			// because a recycled view still shows another row.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_registration, viewGroup, false);
			}

			AttributeType type = fields.get(position);
			TextView textView = ViewCache.findCachedView(convertView, R.id.title_text_view);
			Integer titleRes = type.getTitleRes();
			assert titleRes != null;
			// getText here is the fragment's own and turns the field's title resource into text.
			textView.setText(getText(titleRes));

			TextView descView = ViewCache.findCachedView(convertView, R.id.desc_text_view);
			// Gives the shown text for a filled field and null for an empty one. For example, an
			// empty EMAIL row falls to the hint branch below.
			String descStr = profileStore.getDisplayValue(type);
			// A field with no value shows its hint instead.
			if (descStr == null) {
				Integer hintRes = type.getHintRes();
				assert hintRes != null;
				descView.setText(getText(hintRes));
			} else {
				descView.setText(descStr);
			}

			return convertView;
		}
	}
}
