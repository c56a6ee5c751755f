/*
 * Opens the Reset screen from the drawer and fills every user preference key, a weight record and
 * the hospital checklist. It then taps reset. The test checks that those keys, the weight records
 * and the checklist are gone, that the weight unit preference is kept, and that the button is left
 * disabled. Finally, a fresh LaunchActivity must start DisclaimerActivity, as it does for a new
 * user.
 */
package com.obreno.apps.pregnancy.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.LaunchActivity;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetFragmentTest {

    @Test
    public void resetRemovesTheUsersDataSoTheAppStartsAsNew() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putString(context, "pref_due_date", "2027.03.01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 7 is the Reset row; the looper is idled so the fragment is shown before
        // its instruction text is read.
        drawer.performItemClick(drawer.getChildAt(7), 7, 7);
        shadowOf(Looper.getMainLooper()).idle();
        String instructions = ((TextView) main.findViewById(R.id.reset_text_view)).getText().toString();
        assertTrue(instructions.startsWith("Resetting deletes everything"));

        // Every key the reset is expected to delete; each is given the value "1" so that contains
        // would report any key left behind.
        String[] removed = {"pref_due_date", "pref_application_identifier", "pref_given_name",
                "pref_family_name", "pref_email", "pref_postal_code", "pref_date_of_birth",
                "pref_baby_gender", "pref_baby_name", "pref_appointments", "pref_appointment_questions",
                "pref_todo_list", "pref_weight_records", "pref_kick_counter_records",
                "pref_contraction_records", "babyShopping", "hospital", "mdVisitQuestions", "mdVisitSymptoms"};
        for (String key : removed) {
            prefs.putString(context, key, "1");
        }
        // The unit is set to true, not the default, so reading it back with default false proves
        // the preference survived the reset.
        prefs.putBoolean(context, "pref_weight_unit_metric", true);
        // The static in-memory stores are filled too, because the reset must clear the record list
        // and the checklist as well as the preferences.
        WeightRecord.addRecord(new WeightRecord());
        Checklist.initChecklist(Checklist.ChecklistType.HOSPITAL, null, "Hospital");

        Button reset = main.findViewById(R.id.reset_button);
        reset.performClick();

        for (String key : removed) {
            assertFalse(key, prefs.contains(context, key));
        }
        // Only the listed keys are removed; the weight unit setting stays as stored.
        assertTrue(prefs.getBoolean(context, "pref_weight_unit_metric", false));
        assertTrue(WeightRecord.getAll().isEmpty());
        assertNull(Checklist.getChecklist(Checklist.ChecklistType.HOSPITAL));
        // Once used, the reset button stays disabled on this screen.
        assertFalse(reset.isEnabled());

        // A new LaunchActivity reads the emptied preferences and must route to the disclaimer, the
        // first step for a new user.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
    }
}
