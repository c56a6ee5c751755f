/*
 * Gives the user a one-tap wipe of their pregnancy data. The screen shows reset instructions read
 * from a raw resource and a button. The button clears registration, the due date, appointments,
 * the lists, weight, kick and contraction records, and the stored key of every checklist type. The
 * button is disabled after a reset and enabled again each time the fragment resumes.
 */
package com.obreno.apps.pregnancy.view.more;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.Appointment;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.model.Contraction;
import com.obreno.apps.pregnancy.model.KickCounter;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.Registration;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.view.BaseFragment;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class ResetFragment extends BaseFragment {

    /**
     * This is a field so that onResume and resetData can toggle it. It is assigned in initViews,
     * which onCreateView calls before onResume runs.
     */
    private Button resetButton;

    public static ResetFragment newInstance() {
        return new ResetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // allow options menu
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_reset, container, false);

        ActionBar actionBar = getActionBarSafe();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.removeAllTabs();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setCustomView(null);

        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enabling here lets the user reset again after leaving the screen and coming back.
        resetButton.setEnabled(true);
    }

    private void initViews(View view) {
        TextView instructionTextView = (TextView) view.findViewById(R.id.reset_text_view);
        instructionTextView.setText(readResetInstructions());

        resetButton = (Button) view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetData();
            }
        });
    }

    private void resetData() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();

        Registration.clearPrefs(
                getHostActivity(), preferenceStore);
        // A null due date leaves the calendar with no pregnancy date set.
        PregnancyCalendar.getInstance().setDueDate(null);

        Activity activity = getHostActivity();
        // Each stored preference key is removed next to a reset or clear call on the model class
        // that holds the same data in memory. This way neither the saved copy nor the loaded copy
        // is left behind.
        preferenceStore.remove(activity, "pref_appointments");
        Appointment.reset();
        preferenceStore.remove(activity, "pref_appointment_questions");
        preferenceStore.remove(activity, "pref_todo_list");
        ListStore.reset();
        preferenceStore.remove(activity,
                "pref_weight_records");
        WeightRecord.clearAll();
        preferenceStore.remove(activity,
                "pref_kick_counter_records");
        KickCounter.clearAll();
        preferenceStore.remove(activity,
                "pref_contraction_records");
        Contraction.clearAll();

        // Looping over the enum values clears the stored key of every checklist type, so a newly
        // added type is covered without changing this method.
        for (Checklist.ChecklistType checklistType : Checklist.ChecklistType.values()) {
            preferenceStore.remove(activity,
                    checklistType.getKey());
        }
        Checklist.resetAll();

        // Disabling the button marks the reset as done until the next onResume.
        resetButton.setEnabled(false);
    }

    /**
     * Reads the whole resource as text, and try-with-resources closes the stream. On IOException
     * it logs and returns null, and the TextView then shows no text.
     */
    private String readResetInstructions() {
        InputStream resourceStream = getResources().openRawResource(
                R.raw.reset_instructions);
        try (resourceStream) {
            return IOUtils.toString(resourceStream);
        } catch (IOException e) {
            Log.e("View", "Unable to parse reset instructions file", e);
        }
        return null;
    }

}
