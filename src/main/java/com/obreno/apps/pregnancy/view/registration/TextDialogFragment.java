/*
 * Shows a text edit dialog for a profile field, prefilled with the current value, and stores the
 * text on OK only if it passes a check chosen by the field type. onCreateDialog builds the dialog
 * without button listeners. Once the dialog is shown, it gives the positive button a
 * ValidatingClickListener or one of its email and postal code subclasses. Valid input is written
 * to record, the listener is told to save and the dialog closes; invalid input shows a toast and
 * leaves the dialog open.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Registration;

public class TextDialogFragment extends AttributeDialogFragment {
	private transient EditText editText;

	@SuppressWarnings("hiding")
	public static DialogFragment newInstance(OnDateSavedListener listener, AttributeType attribute, Registration registration) {
		final TextDialogFragment fragment = new TextDialogFragment();
		putArguments(listener, attribute, registration, fragment);
		return fragment;
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getHostActivity();
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_text_edit, null);
		assert view != null;

		bindEditText(view);

		Integer titleRes = attribute.getTitleRes();
		assert titleRes != null;

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setView(view)
				.create();

		// The positive button gets its own listener so that invalid input keeps the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				final AlertDialog alertDialog = (AlertDialog) dialog;
				// getButton only returns a button once the dialog is shown, which is why this
				// lookup waits for onShow.
				final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

				switch (attribute) {
					case EMAIL:
						positiveButton.setOnClickListener(new EmailValidatingListener(alertDialog));
						break;

					case POSTAL_CODE:
						positiveButton.setOnClickListener(new PostalCodeValidatingListener(alertDialog));
						break;

					default:
						positiveButton.setOnClickListener(new ValidatingClickListener(alertDialog));
						break;
				}
			}
		});

		return dialog;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Window window = getDialog().getWindow();
		assert window != null;
		// Asks for the soft keyboard to open with the dialog so the user can type at once.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void bindEditText(View v) {
		editText = (EditText) v.findViewById(R.id.edit_text);

		if (record.getDisplayValue(attribute) != null) {
			editText.setText(record.getDisplayValue(attribute));
		}

		// Email and postal code fields get matching keyboards; every other field keeps the input
		// type set in the layout.
		switch (attribute) {
			case EMAIL:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case POSTAL_CODE:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
		}
	}

	class EmailValidatingListener extends ValidatingClickListener {
		EmailValidatingListener(Dialog dialog) {
			super(dialog);
		}

		@Override boolean isValid(String value) {
			// Empty input fails before the email pattern is tried.
			return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
		}

		@Override String getErrorMessage() {
			return getString(R.string.android_invalid_email);
		}
	}

	class PostalCodeValidatingListener extends ValidatingClickListener {
		PostalCodeValidatingListener(Dialog dialog) {
			super(dialog);
		}

		@Override boolean isValid(String value) {
			// Exactly five characters pass; for example, 12345 passes, while 1234 or 123456 fails
			// and shows the postal code toast.
			return value.length() == 5;
		}

		@Override String getErrorMessage() {
			return getString(R.string.android_invalid_postal_code);
		}
	}

	class ValidatingClickListener implements View.OnClickListener {
		final Dialog dialog;

		ValidatingClickListener(Dialog dialog) {this.dialog = dialog;}

		@Override
		public void onClick(View view) {
			// The value is stored on record before the listener is notified, so the listener's
			// save sees the new text.
			if (isValid(editText.getText().toString())) {
				final Editable text = editText.getText();
				if (text != null) {
					record.setValue(text.toString(), attribute);
				} else {
					record.setValue(null, attribute);
				}
				listener.onDateSaved();
				dialog.dismiss();
			} else {
				Toast.makeText(getHostActivity(), getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		boolean isValid(String value) {
			// Other fields accept anything, including empty text, so the null message from
			// getErrorMessage is never shown.
			return true;
		}

		String getErrorMessage() {
			return null;
		}
	}
}
