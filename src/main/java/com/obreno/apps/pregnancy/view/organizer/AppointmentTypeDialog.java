/*
 * Shows the appointment types from the raw appointment_types resource as a list and reports the
 * tapped type to a listener. The listener travels in the fragment arguments as a Serializable, is
 * read back in onCreate, and is cleared on detach.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Appointment;
import com.obreno.apps.pregnancy.view.BaseDialogFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Dialog popup that allows selection of the type of medical appointment.
 */
public class AppointmentTypeDialog extends BaseDialogFragment {
    private static final String LISTENER_KEY = "listener";

    private AppointmentTypeListener listener;

    public static AppointmentTypeDialog newInstance(AppointmentTypeListener listener) {
        AppointmentTypeDialog frag = new AppointmentTypeDialog();
        Bundle args = new Bundle();
        args.putSerializable(LISTENER_KEY, listener);
        frag.setArguments(args);

        return frag;
    }

    public AppointmentTypeDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the types here so that Appointment.getTypes already has them when onCreateDialog
        // runs.
        Appointment.loadTypes(getResources().openRawResource(R.raw.appointment_types));

        if (getArguments() != null) {
            // Reading the listener from the arguments lets it be restored when the dialog is
            // recreated, since the field is set to null on detach.
            this.listener = (AppointmentTypeListener) getArguments().getSerializable(LISTENER_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Initialize the types list
        final List<String> types = Appointment.getTypes();
        // setItems takes an array; it keeps the list order, so which in the click handler indexes
        // types directly.
        CharSequence[] typesArray = types.toArray(new CharSequence[types.size()]);

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(getHostActivity())
                .setTitle(R.string.organizer_edit_appointment_type_nav_title)
                .setItems(typesArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row, for example 2 maps to types.get(2), the
                                // third type loaded.
                                listener.onTypeSelected(types.get(which));
                            }
                        })
                .create();

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Interface that listens for type selected events.
     */
    public interface AppointmentTypeListener extends Serializable {
        /**
         * Called when the type has been selected.
         *
         * @param type The selected type
         */
        void onTypeSelected(String type);
    }
}
