/*
 * Edits one appointment in a dialog, or a new one when none is passed, and hands the result back
 * through a serializable listener. newInstance stores the listener and appointment as arguments,
 * and onCreate reads them back. onCreateDialog builds the form, whose buttons open the date-time
 * and type pickers. Those pickers call onDateSet and onTypeSelected, which update the shared
 * appointment field and redraw the form. OK copies the note text in and reports the appointment to
 * the listener; Cancel leaves the listener uncalled.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Appointment;
import com.obreno.apps.pregnancy.view.BaseDialogFragment;
import com.obreno.apps.pregnancy.view.DateTimePickerDialog;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class AppointmentEditDialogFragment extends BaseDialogFragment implements DateTimePickerDialog.DateListener,
	AppointmentTypeDialog.AppointmentTypeListener {
	/**
	 * Shared by all instances: medium style for both date and time, in the default locale, used to
	 * label the date button.
	 */
	private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	/**
	 * Null until the arguments supply one or updateViews creates a new Appointment; every callback
	 * below writes into this same object.
	 */
	private Appointment appointment;
	private transient Button dateTimeButton;
	private Listener listener;
	private transient EditText noteEditText;
	private transient Button typeButton;

	/**
	 * The listener can go into the Bundle because Listener extends Serializable; a null
	 * appointment means the dialog adds a new one instead of editing.
	 */
	public static AppointmentEditDialogFragment newInstance(Listener listener, Appointment appointment) {
		AppointmentEditDialogFragment fragment = new AppointmentEditDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("listener", listener);
		bundle.putSerializable("appointment", appointment);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadAppointmentTypes();
		if (getArguments() != null) {
			listener = (Listener) getArguments().getSerializable("listener");
			appointment = (Appointment) getArguments().getSerializable("appointment");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	protected void loadAppointmentTypes() {
		Appointment.loadTypes(getResources().openRawResource(R.raw.appointment_types));
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		assert imm != null;
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getHostActivity();
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_appointment_edit, null);
		bindViews(view);
		// Chosen before updateViews runs, because updateViews replaces a null appointment with a
		// new one; computed afterwards, a new appointment would always get the edit title.
		int titleRes = appointment == null ? R.string.organizer_edit_appointment_nav_title_add
			: R.string.organizer_edit_appointment_nav_title_edit;
		// Must follow bindViews, since it writes into the three views that bindViews looks up.
		updateViews();
		return new AlertDialog.Builder(activity).setTitle(titleRes)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The box is read directly here because the focus listener only saves notes
					// when focus leaves the box, and it may still have focus when OK is pressed.
					Editable text = noteEditText.getText();
					if (text != null) {
						appointment.setNotes(text.toString());
					} else {
						appointment.setNotes(null);
					}
					listener.onAppointmentSaved(appointment);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setView(view).create();
	}

	private void bindViews(View view) {
		dateTimeButton = (Button) view.findViewById(R.id.date_time_button);
		dateTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens at the appointment's current date and reports back to onDateSet
				// on this fragment.
				DateTimePickerDialog.newInstance(AppointmentEditDialogFragment.this, appointment.getDate(), true)
					.show(getHostActivity().getFragmentManager(), "dateTime");
			}
		});
		typeButton = (Button) view.findViewById(R.id.type_button);
		typeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppointmentTypeDialog.newInstance(AppointmentEditDialogFragment.this)
					.show(getHostActivity().getFragmentManager(), "appointmentTypes");
			}
		});
		noteEditText = (EditText) view.findViewById(R.id.note_edit_text);
		// Saving on focus loss keeps the appointment in step with the text box when the user moves
		// to another control, and closes the soft keyboard at the same time.
		noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					Editable text = noteEditText.getText();
					if (text != null) {
						appointment.setNotes(text.toString());
					} else {
						appointment.setNotes(null);
					}
					// Here view is the note box itself, since the listener's parameter shadows the
					// outer one.
					hideKeyboard(view);
				}
			}
		});
	}

	private void updateViews() {
		if (appointment == null) {
			appointment = new Appointment();
		}
		dateTimeButton.setText(dateTimeFormat.format(appointment.getDate()));
		typeButton.setText(appointment.getType());
		noteEditText.setText(appointment.getNotes());
	}

	@Override
	public void onDateSet(Date date) {
		appointment.setDate(date);
		// Notes are copied from the box first because updateViews resets the box from
		// appointment.getNotes(); without this, text typed since the last focus change would be
		// lost.
		appointment.setNotes(noteEditText.getText().toString());
		updateViews();
	}

	@Override
	public void onTypeSelected(String type) {
		// Same order as onDateSet, so typed notes survive the redraw.
		appointment.setType(type);
		appointment.setNotes(noteEditText.getText().toString());
		updateViews();
	}

	/**
	 * Must be Serializable so newInstance can put it into the argument Bundle.
	 */
	public static interface Listener extends Serializable {
		void onAppointmentSaved(Appointment appointment);
	}
}
