/*
 * Checks which screen LaunchActivity opens. With no stored due date it starts DisclaimerActivity;
 * with one it starts MainActivity, whose drawer then lists eight rows in a fixed order. Each test
 * reads the intent LaunchActivity started instead of running that activity further.
 */
package com.obreno.apps.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.more.DisclaimerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstStartOpensTheDisclaimer() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // Nothing is stored first, so this relies on a preference store that is empty when the
        // test begins.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedDueDateOpensTheMainScreenWithEveryTab() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance().putString(context, "pref_due_date", "2027.03.01");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reuses the intent from LaunchActivity, so MainActivity starts with the same intent it
        // would get in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView drawer = main.findViewById(com.obreno.apps.lvhn.pregnancy.R.id.left_drawer);
        String[] expected = {"My Baby", "Doctor Says", "Organizer", "Tools", "Book a hospital appointment", "More", "Settings", "Reset"};
        assertEquals(expected.length, drawer.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // getView with a null convertView inflates a fresh row for each position, so rows that
            // would be off screen are checked too.
            TextView row = drawer.getAdapter().getView(i, null, drawer).findViewById(com.obreno.apps.lvhn.pregnancy.R.id.title_text_view);
            assertEquals(expected[i], row.getText().toString());
        }
    }
}
