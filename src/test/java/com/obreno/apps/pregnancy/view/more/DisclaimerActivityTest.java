/*
 * Follows the first-run path from LaunchActivity to WelcomeActivity. The intent LaunchActivity
 * starts is used to build DisclaimerActivity. The test then checks the disclaimer's title and page
 * text, and checks that its Continue menu item starts registration.
 */
package com.obreno.apps.pregnancy.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.LaunchActivity;
import com.obreno.apps.pregnancy.view.registration.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

    @Test
    public void showsTheDisclaimerAndContinueOpensRegistration() {
        // The launcher's own next intent is reused so the disclaimer is built with whatever extras
        // LaunchActivity puts on it, not with a blank intent.
        Intent intent = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, intent).setup().visible().get();

        assertEquals("Disclaimer", disclaimer.getActionBar().getTitle().toString());
        WebView web = disclaimer.findViewById(R.id.web_view);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the page text
        // is checked without rendering anything.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Please read before you continue"));

        shadowOf(disclaimer).clickMenuItem(R.id.continue_item);
        // getNextStartedActivity removes the intent it returns, so only the intent started by the
        // Continue tap is read here.
        Intent next = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
