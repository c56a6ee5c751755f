/*
 * Checks the rate prompt's wait. With thirty launches, a first launch six days back gives no
 * prompt and seven days back gives one. An immediate second check gives none, so a prompt is
 * granted once rather than on every call.
 */
package com.obreno.apps.pregnancy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obreno.apps.pregnancy.service.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    @Test
    public void ratePromptWaitsAWeekFromTheFirstLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = PreferenceStore.getInstance();
        UpgradeManager manager = UpgradeManager.getInstance();
        // Thirty launches leaves the launch count out of the question, so only the day count
        // decides.
        store.putInt(context, "pref_launch_count", 30);
        store.putDate(context, "pref_first_launch_date", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)));
        assertFalse(manager.shouldPromptRateUs(context));

        store.putDate(context, "pref_first_launch_date", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)));
        assertTrue(manager.shouldPromptRateUs(context));
        assertFalse(manager.shouldPromptRateUs(context));
    }
}
