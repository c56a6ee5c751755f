/*
 * Checks that the fifth drawer row opens the hospital appointment web page. With a due date
 * stored, MainActivity starts, row 4 is clicked, and then the web view's last loaded URL and the
 * action bar title are compared.
 */
package com.obreno.apps.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.service.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HospitalAppointmentTest {

    @Test
    public void hospitalTabShowsTheAppointmentPage() {
        PreferenceStore.getInstance().putString(RuntimeEnvironment.getApplication(), "pref_due_date", "2027.03.01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        // Idling the main looper runs the work the click posted, such as the fragment transaction,
        // before the web view is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = main.findViewById(R.id.web_view);
        assertEquals("https://www.hospital.example/contact_us/make_an_appointment?utm_source=PregnancyApp&utm_medium=referral",
                shadowOf(page).getLastLoadedUrl());
        assertEquals("Book a hospital appointment", main.getActionBar().getTitle());
    }
}
