/*
 * Shows the settings list: one row each for the due date, the baby name and the baby gender, plus
 * a final row with a switch for weight units. onCreate loads the shared Registration from
 * preferences and builds the adapter, and onCreateView later attaches that adapter to the list.
 * Tapping a field row opens the matching edit dialog with this fragment as its listener. When a
 * dialog reports a save, onDateSaved writes the whole profile back to preferences and refreshes
 * the rows. The switch row bypasses the profile and writes its own preferences once the user picks
 * whether to convert stored weights.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Registration;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.service.ProfilePrefsWriter;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.ViewCache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseFragment implements AttributeDialogFragment.OnDateSavedListener {
	private Registration profileStore;
	private SettingsAdapter adapter;
	private List<AttributeType> settingsFields;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	public SettingsFragment() {
		/* Required empty public constructor */
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		profileStore = Registration.getInstance();
		// The singleton is reloaded from preferences each time the fragment is created, so the
		// rows show what was last saved.
		profileStore.loadFromPrefs(getHostActivity());

		// Row order follows this list: position 0 is the due date, 1 the name and 2 the gender,
		// and position 3 is the extra switch row that the adapter adds.
		settingsFields = Arrays.asList(AttributeType.DUE_DATE, AttributeType.BABY_NAME, AttributeType.BABY_GENDER);

		adapter = new SettingsAdapter(getHostActivity(), settingsFields, profileStore);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		// The action bar belongs to the host activity, so tabs, list mode or a custom view left by
		// another screen are cleared and the plain title is shown.
		ActionBar actionBar = getActionBarSafe();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.removeAllTabs();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setCustomView(null);

		setupListView(rootView);
		return rootView;
	}

	private void setupListView(View rootView) {
		ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 3, the switch row, has no dialog; its switch handles its own changes.
				if (position >= settingsFields.size()) {
					return;
				}

				AttributeType type = settingsFields.get(position);

				switch (type) {
					case DUE_DATE:
						DialogFragment dateDialog = DatePickerDialogFragment.newInstance(SettingsFragment.this,
																					  type,
																					  profileStore);
						dateDialog.show(getHostActivity().getFragmentManager(), "editDueDate");
						break;
					case BABY_NAME:
						DialogFragment textDialog = TextDialogFragment.newInstance(SettingsFragment.this,
																			   type,
																			   profileStore);
						textDialog.show(getHostActivity().getFragmentManager(), "editText");
						break;
					case BABY_GENDER:
						DialogFragment genderDialog = GenderDialogFragment.newInstance(SettingsFragment.this,
																				  type,
																				  profileStore);
						genderDialog.show(getHostActivity().getFragmentManager(), "editGender");
						break;
				}
			}
		});
	}

	/**
	 * Each edit dialog calls this after putting a new value in profileStore. Saving the profile
	 * and then calling notifyDataSetChanged makes getView re-read the display values.
	 */
	@Override public void onDateSaved() {
		new ProfilePrefsWriter().saveProfile(profileStore, getHostActivity());
		adapter.notifyDataSetChanged();
	}

	private class SettingsAdapter extends BaseAdapter implements Serializable {

		private final transient Context context;
		private List<AttributeType> fields;
		private Registration profileStore;

		private SettingsAdapter(Context context, List<AttributeType> fields, Registration profileStore) {
			this.context = context;
			this.fields = fields;
			this.profileStore = profileStore;
		}

		// One extra row at the end for the weight units switch.
		@Override
		public int getCount() {
			return fields.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, which matches hasStableIds because the set of rows
			// is fixed.
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// With three fields the switch row sits at position 3, which equals fields.size().
			boolean isSwitchRow = position == fields.size();

			// The switch row is set up only when its view is first inflated, while field rows are
			// refilled below on every call.
			if (convertView == null) {
				if (isSwitchRow) {
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_switch, viewGroup, false);
					TextView textView = ViewCache.findCachedView(convertView, R.id.title_text_view);
					textView.setText(R.string.settings_weight_units_title);
					Switch switchView = ViewCache.findCachedView(convertView, R.id.switch_view);
					final PreferenceStore prefs = PreferenceStore.getInstance();
					// A stored unit flag wins; the international setting from the config is only
					// the default when nothing is stored yet.
					final boolean isMetricDefault = ConfigFactory.getInstance().getConfig().isInternational();
					switchView.setChecked(prefs.getBoolean(getHostActivity(), "pref_weight_unit_metric", isMetricDefault));
					switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, final boolean value) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

							String[] unitsOptions = {
									getString(R.string.tools_weight_tracker_alert_message_convert_and_toggle),
									getString(R.string.tools_weight_tracker_alert_message_toggle)
							};

							builder.setItems(unitsOptions, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										// Option 0 rewrites every stored weight record in the new
										// unit, then falls through to option 1 so the unit flag is
										// saved as well.
										case 0: //  "Convert existing weights and toggle"
											WeightRecord.loadAll(prefs.getStringOrDefault(getHostActivity(), "pref_weight_records", null));
											WeightRecord.convertUnits(value);
											prefs.putString(getHostActivity(), "pref_weight_records", WeightRecord.toPlistArray().toXMLPropertyList());
										// Option 1 saves only the flag and leaves the stored
										// weight records unconverted.
										case 1:  //  "Toggle only, do not convert"
											prefs.putBoolean(getHostActivity(), "pref_weight_unit_metric", value);
									}
								}
							});
							builder.create().show();
						}
					});
				} else {
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_registration, viewGroup, false);
				}
			}

			// Field rows are filled on every call, whether recycled or new, so a refresh after a
			// save shows the new value.
			if (!isSwitchRow) {
				AttributeType type = fields.get(position);
				TextView textView = ViewCache.findCachedView(convertView, R.id.title_text_view);
				TextView descView = ViewCache.findCachedView(convertView, R.id.desc_text_view);

				Integer titleRes = type.getTitleRes();
				assert titleRes != null;
				textView.setText(getText(titleRes));

				String descStr = profileStore.getDisplayValue(type);
				// A field with no value shows its placeholder hint if it has one; descView is
				// null-checked before either text is set.
				if (descStr == null) {
					Integer hintRes = type.getPlaceholderRes();
					if (descView != null && hintRes != null) {
						descView.setText(getText(hintRes));
					}
				} else if (descView != null) {
					descView.setText(descStr);
				}
			}

			return convertView;
		}
	}
}
