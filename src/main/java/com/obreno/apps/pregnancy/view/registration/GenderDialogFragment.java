/*
 * Shows a dialog with three radio buttons for choosing the baby's gender, and writes the choice
 * into record as soon as a button is clicked. onCreateDialog inflates the layout and then calls
 * bindRadioButtons, which wires the buttons and checks the one that matches the stored value. The
 * OK button only tells the listener to save, because record already holds the choice by then.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Gender;
import com.obreno.apps.pregnancy.model.Registration;

public class GenderDialogFragment extends AttributeDialogFragment {
	private RadioButton maleButton;
	private RadioButton femaleButton;
	private RadioButton unknownButton;

	@SuppressWarnings("hiding")
	public static DialogFragment newInstance(OnDateSavedListener listener, AttributeType attribute, Registration registration) {
		final GenderDialogFragment fragment = new GenderDialogFragment();
		putArguments(listener, attribute, registration, fragment);
		return fragment;
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getHostActivity();
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_gender_edit, null);
		assert view != null;

		bindRadioButtons(view);

		Integer titleRes = attribute.getTitleRes();
		assert titleRes != null;

		return new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// OK writes nothing itself: the click listeners below have already set the
					// gender on record, so this only signals the listener.
					@Override public void onClick(DialogInterface dialog, int which) { listener.onDateSaved(); }
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel just closes the dialog and does not undo a gender that a click has
					// already set.
					@Override public void onClick(DialogInterface dialogInterface, int i) { }
				})
				.setView(view)
				.create();
	}

	private void bindRadioButtons(View v) {
		maleButton = (RadioButton) v.findViewById(R.id.gender_male_radio_button);
		// Click listeners fire only on user taps, not on the setChecked calls at the end of this
		// method, so preselecting a button never writes to record.
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (maleButton.isChecked()) {
					record.setBabyGender(Gender.MALE);
				}
			}
		});

		femaleButton = (RadioButton) v.findViewById(R.id.gender_female_radio_button);
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (femaleButton.isChecked()) {
					record.setBabyGender(Gender.FEMALE);
				}
			}
		});

		unknownButton = (RadioButton) v.findViewById(R.id.gender_unknown_radio_button);
		unknownButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (unknownButton.isChecked()) {
					record.setBabyGender(Gender.UNKNOWN);
				}
			}
		});

		final Gender babyGender = record.getBabyGender();
		// A record with no gender yet shows Unknown checked. For example, if getBabyGender()
		// returns null, unknownButton is checked, but record itself stays null until the user
		// clicks a button.
		final Gender gender = babyGender == null ? Gender.UNKNOWN : babyGender;
		switch (gender) {
			case MALE:
				maleButton.setChecked(true);
				break;
			case FEMALE:
				femaleButton.setChecked(true);
				break;
			case UNKNOWN:
				unknownButton.setChecked(true);
				break;
			default:
				break;
		}
	}
}
