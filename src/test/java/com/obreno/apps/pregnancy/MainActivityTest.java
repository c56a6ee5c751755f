/*
 * Drives MainActivity through its drawer and its rate prompt. startMain seeds a due date, a first
 * launch eight days back and a launch count of eight. It then starts LaunchActivity and starts
 * MainActivity from its intent, so the prompt is already due on the first screen. settle,
 * clickHome and resume advance the main looper and frames so that drawer slides, fragment changes
 * and dialogs finish before the assertions. Each action in the tests is followed by one of them
 * for that reason.
 */
package com.obreno.apps.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.view.WebViewFragment;
import com.obreno.apps.pregnancy.view.baby.MyBabyFragment;
import com.obreno.apps.pregnancy.view.doctorsays.DoctorSaysFragment;
import com.obreno.apps.pregnancy.view.more.ResetFragment;
import com.obreno.apps.pregnancy.view.more.SupportMoreFragment;
import com.obreno.apps.pregnancy.view.organizer.OrganizerFragment;
import com.obreno.apps.pregnancy.view.registration.SettingsFragment;
import com.obreno.apps.pregnancy.view.tools.ToolsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawerRowsShowTheirScreensAndHomeTogglesTheDrawer() {
        MainActivity main = startMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView list = main.findViewById(R.id.left_drawer);
        // The class at index i is the fragment the drawer row at position i must show.
        Class<?>[] screens = {MyBabyFragment.class, DoctorSaysFragment.class, OrganizerFragment.class, ToolsFragment.class,
                WebViewFragment.class, SupportMoreFragment.class, SettingsFragment.class, ResetFragment.class};
        for (int i = 0; i < screens.length; i++) {
            clickHome(main);
            assertTrue(drawer.isDrawerOpen(list));
            TextView row = (TextView) list.getChildAt(i);
            // Only the first four rows carry a left icon; rows 4 to 7 have none.
            assertEquals(i < 4, row.getCompoundDrawables()[0] != null);
            shadowOf(list).performItemClick(i);
            settle(main);
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertFalse(drawer.isDrawerOpen(list));
            // From row 3 on, the action bar title equals the row's text; the titles of earlier
            // rows are not checked.
            if (i >= 3) {
                assertEquals(row.getText(), main.getActionBar().getTitle());
            }
        }
        // The last row click closed the drawer, so the first home click opens it and the second
        // closes it again.
        clickHome(main);
        clickHome(main);
        assertFalse(drawer.isDrawerOpen(list));

        // An upgrade broadcast brings the content back to MyBabyFragment, even from the Reset
        // screen where the loop left it.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("upgrade"));
        settle(main);
        assertEquals(MyBabyFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void drawerRowsScrolledIntoViewKeepTheirOwnLayout() {
        MainActivity main = startMain().get();
        clickHome(main);
        ListView list = main.findViewById(R.id.left_drawer);
        // At 300dp high not all eight rows fit. Scrolling twice by the list height brings rows 4
        // to 7 into view, possibly as recycled row views.
        list.scrollListBy(list.getHeight());
        list.scrollListBy(list.getHeight());
        settle(main);
        for (int position = 4; position < 8; position++) {
            TextView row = (TextView) list.getChildAt(position - list.getFirstVisiblePosition());
            // 14sp in pixels is 14 times scaledDensity, for example 28 at a scaledDensity of 2,
            // compared with zero tolerance.
            assertEquals(14 * main.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0f);
        }
    }

    @Test
    public void ratePromptAfterAWeekAndTenLaunchesUntilDeclined() {
        ActivityController<MainActivity> controller = startMain();
        // The prompt is showing right after startMain; Later dismisses it without storing any
        // status.
        clickRateButton(controller.get(), R.id.later_button);
        assertNull(rateDialog(controller.get()));
        assertFalse(PreferenceStore.getInstance().contains(context, "pref_rate_us_status"));

        // After Later, nine more resumes show no prompt and the tenth brings it back, so Later
        // needs ten further launches.
        resume(controller, 9);
        assertNull(rateDialog(controller.get()));
        resume(controller, 1);
        clickRateButton(controller.get(), R.id.no_button);
        // DECLINED is stored as 1, the value it shares with RATED.
        assertEquals(1, PreferenceStore.getInstance().getInt(context, "pref_rate_us_status", 0));

        // Once declined, twenty more resumes never show the prompt again.
        resume(controller, 20);
        assertNull(rateDialog(controller.get()));
    }

    @Test
    public void rateStoresRatedAndOpensTheStorePage() {
        MainActivity main = startMain().get();
        // Rate stores status 1 and starts a view intent on the market details URI for this
        // package.
        clickRateButton(main, R.id.rate_us_button);

        assertEquals(1, PreferenceStore.getInstance().getInt(context, "pref_rate_us_status", 0));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
    }

    /**
     * Starts the app with a due date, a first launch eight days ago and eight launches behind it:
     * LaunchActivity and MainActivity's resume make ten.
     */
    private ActivityController<MainActivity> startMain() {
        PreferenceStore store = PreferenceStore.getInstance();
        // A due date 100 days ahead, written in the app's calendar format, makes LaunchActivity
        // open MainActivity.
        store.putString(context, "pref_due_date", PregnancyCalendar.dateFormat.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100))));
        // Eight days back is past the week-long wait that UpgradeManagerTest checks.
        store.putDate(context, "pref_first_launch_date", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
        store.putInt(context, "pref_launch_count", 8);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        // visible attaches the window, so the action bar and dialog views can be found and
        // clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        settle(controller.get());
        return controller;
    }

    private static void resume(ActivityController<MainActivity> controller, int times) {
        for (int i = 0; i < times; i++) {
            // Each pause and resume counts as one more launch for the prompt.
            controller.pause().resume();
        }
        // Idling afterwards lets a due prompt dialog be shown before rateDialog looks for it.
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment rateDialog(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("rateUs ");
    }

    private static void clickRateButton(Activity activity, int buttonId) {
        DialogFragment dialog = rateDialog(activity);
        assertNotNull(dialog);
        // Clicks the button inside the shown dialog's own view, then idles so the work posted by
        // its handler finishes.
        dialog.getDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the action bar's home button, as a user would. */
    private static void clickHome(Activity activity) {
        // The framework's action_bar id is looked up by name because it is not in the app's R.
        // Every ImageButton child is clicked, and the home button is one of them.
        ViewGroup bar = activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        settle(activity);
    }

    /** Runs frames so slides, fades and pager scrolls, which advance as they are drawn, end. */
    public static void settle(Activity activity) {
        // 40 rounds of 20 ms give about 800 ms of looper time, with computeScroll called on every
        // view each round so that scrollers advance as if drawn.
        for (int i = 0; i < 40; i++) {
            computeScroll(activity.getWindow().getDecorView());
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        // Walks the tree depth-first; for a view that is not a ViewGroup the loop condition fails
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }
}
