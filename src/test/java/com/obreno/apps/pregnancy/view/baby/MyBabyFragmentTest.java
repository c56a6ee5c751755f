/*
 * Starts the app through LaunchActivity with a stored due date, a baby name and a gender, then
 * checks the My Baby pager. The checks cover the title, the info bar, the per-week image, the
 * bubble buttons and how they are placed, and the week picker. They also call PregnancyCalendar
 * directly for week numbers, image keys, gender templates and age text. Taps go through tap(),
 * which settles the activity so posted work and animations finish before the next assertion.
 * MyBabyFragment.week is static, so it is cleared before each test to stop one test's last viewed
 * week carrying into the next.
 */
package com.obreno.apps.pregnancy.view.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.LaunchActivity;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.MainActivityTest;
import com.obreno.apps.pregnancy.model.Gender;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyBabyFragmentTest {

    /**
     * The Robolectric application, which PreferenceStore and PregnancyCalendar use for preferences
     * and strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheLastViewedWeek() {
        // Static, so it would otherwise keep the week a previous test left the pager on.
        MyBabyFragment.week = null;
    }

    @Test
    public void pageShowsTheWeekImageBubblesAndInfoBar() {
        // One day to go is 279 days pregnant, 39 weeks and 6 days, so the title names week 39.
        MainActivity main = startMain(1);
        assertEquals("Emma in week 39", main.getActionBar().getTitle());
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(40, pager.getAdapter().getCount());
        // Pages are zero-based, one per week, so week 39 is item 38.
        assertEquals(38, pager.getCurrentItem());
        TextView greeting = main.findViewById(R.id.infobar_text_view1);
        TextView daysToGo = main.findViewById(R.id.infobar_text_view2);
        assertEquals("Emma is 39 weeks and 6 days", greeting.getText().toString());
        assertEquals("Trimester 3 \u2022 1 day to go", daysToGo.getText().toString());

        View page = page(main, 39).getView();
        assertImage(page, R.drawable.week39);
        List<Button> buttons = buttons(page);
        // The bubbles' x, y scale from a 320 x 367 space by the screen's own factors, fractions kept.
        assertEquals(2, buttons.size());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) buttons.get(1).getLayoutParams();
        // The scale factors live in private static fields, read by reflection so the expected
        // margins follow the same screen size the fragment used.
        float width = ReflectionHelpers.getStaticField(BabyWeekFragment.class, "screenWidth");
        float height = ReflectionHelpers.getStaticField(BabyWeekFragment.class, "screenHeight");
        // Bubble x 130 in the 320-wide design space is scaled by screenWidth / 320 and truncated
        // to int, matching the margin the fragment sets.
        assertEquals((int) (130 * (width / 320)), place.leftMargin);
        assertEquals((int) (230 * (height / 367)), place.topMargin);
        TextView bubble = page.findViewById(R.id.bubble_text_view);
        // A bubble button toggles the shared bubble: the first tap shows its text and a second tap
        // on the same button hides it.
        tap(main, buttons.get(1));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Your daughter is full term.", bubble.getText().toString());
        tap(main, buttons.get(1));
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        tap(main, buttons.get(0));
        assertTrue(bubble.getText().toString().startsWith("Your daughter is about 50 cm"));
        // Tapping the bubble itself also hides it.
        tap(main, bubble);
        assertEquals(View.INVISIBLE, bubble.getVisibility());

        // Tapping the page hides the buttons and fades the info bar to alpha 0; a second tap
        // brings both back.
        tap(main, page);
        assertEquals(View.INVISIBLE, buttons.get(0).getVisibility());
        assertEquals(0f, daysToGo.getAlpha(), 0f);
        tap(main, page);
        assertEquals(View.VISIBLE, buttons.get(0).getVisibility());
        assertEquals(1f, daysToGo.getAlpha(), 0f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weekPickerJumpsToAWeekAndTodayReturns() {
        // 143 days to go is 137 days pregnant, 19 weeks and 4 days, so the current week is 19 and
        // the pager opens on item 18.
        MainActivity main = startMain(7 * 20 + 3);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(18, pager.getCurrentItem());

        tap(main, main.getWindow().getDecorView().findViewById(R.id.coverflow));
        // The week picker dialog is registered under the "addAppointment" tag.
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("addAppointment");
        GridView grid = (GridView) ((ViewGroup) picker.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // Grid cells are zero-based, so cell 18 is week 19, marked as selected.
        assertTrue(grid.getChildAt(18).findViewById(R.id.action_button).isSelected());
        // Cell 19 is week 20, so the pager moves to item 19.
        tap(main, grid.getChildAt(19).findViewById(R.id.action_button));
        assertEquals(19, pager.getCurrentItem());
        assertEquals("Emma in week 20", main.getActionBar().getTitle());
        // The bar's items are icons, so a 360 dp phone shows the whole title.
        ViewGroup bar = main.getWindow().getDecorView().findViewById(main.getResources().getIdentifier("action_bar", "id", "android"));
        int wholeTitles = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Counts TextView children of the action bar whose first line has no ellipsis, meaning
            // the title is shown whole.
            if (bar.getChildAt(i) instanceof TextView && ((TextView) bar.getChildAt(i)).getLayout().getEllipsisCount(0) == 0) {
                wholeTitles++;
            }
        }
        assertEquals(1, wholeTitles);
        // Week 20 with a female baby uses the "_f" image.
        assertImage(page(main, 20).getView(), R.drawable.week20_f);

        // Home returns the pager to today's week, 19.
        tap(main, main.getWindow().getDecorView().findViewById(R.id.home));
        assertEquals(18, pager.getCurrentItem());
        assertEquals("Emma in week 19", main.getActionBar().getTitle());
    }

    @Test
    public void pageImageFollowsTheWeekAndGender() {
        PregnancyCalendar calendar = PregnancyCalendar.getInstance();
        calendar.setDueDate(daysFromToday(7 * 20 + 3));
        assertEquals(Integer.valueOf(19), calendar.getCurrentWeek());
        // Week 19 gives the plain key even for a girl, while week 11 has a female variant, so the
        // "_f" suffix depends on the week.
        assertEquals("week19", calendar.getWeekResourceKey(19, Gender.FEMALE));
        assertEquals("week11_f", calendar.getWeekResourceKey(11, Gender.FEMALE));
        assertEquals("week11", calendar.getWeekResourceKey(11, Gender.MALE));
        assertEquals("week20", calendar.getWeekResourceKey(20, Gender.UNKNOWN));
        // Past the last week, 42 maps to week40 and 43 to week1.
        assertEquals("week40", calendar.getWeekResourceKey(42, Gender.FEMALE));
        assertEquals("week1", calendar.getWeekResourceKey(43, Gender.MALE));
    }

    @Test
    public void genderTemplatesPickUnknownMaleFemale() {
        // Each {a|b|c} group is chosen by gender, in the order unknown, male, female.
        String template = "{Your baby|Your son|Your daughter} kicks; hold {your baby|him|her}.";
        assertEquals("Your baby kicks; hold your baby.", PregnancyCalendar.formatTemplate(template, Gender.UNKNOWN));
        assertEquals("Your son kicks; hold him.", PregnancyCalendar.formatTemplate(template, Gender.MALE));
        assertEquals("Your daughter kicks; hold her.", PregnancyCalendar.formatTemplate(template, Gender.FEMALE));
    }

    @Test
    public void ageTextTakesThePluralFormOfItsDays() {
        PregnancyCalendar calendar = PregnancyCalendar.getInstance();
        calendar.setContext(context);
        String[] expected = {"20 weeks", "20 weeks and 1 day", "20 weeks and 3 days", "1 day", "2 days"};
        int[] daysPregnant = {140, 141, 143, 1, 2};
        for (int i = 0; i < expected.length; i++) {
            // Days to go are 280 minus days pregnant, e.g. 141 days pregnant gives "20 weeks and 1
            // day" in the singular; under a week, only the days are shown.
            calendar.setDueDate(daysFromToday(280 - daysPregnant[i]));
            assertEquals(expected[i], calendar.getAgeText());
        }
    }

    /** A date as the app stores it: a day, with no time. */
    private static Date daysFromToday(int days) {
        // Truncating to midnight matches the date-only values the app stores and compares against.
        return DateUtils.truncate(DateUtils.addDays(new Date(), days), Calendar.DATE);
    }

    /** Starts the app as a user with a girl named Emma, due the given number of days from today. */
    private MainActivity startMain(int daysToGo) {
        PreferenceStore store = PreferenceStore.getInstance();
        // The due date is stored as text in PregnancyCalendar.dateFormat, as the app reads it, and
        // gender "1" is the one these tests expect as a daughter.
        store.putString(context, "pref_due_date", PregnancyCalendar.dateFormat.format(daysFromToday(daysToGo)));
        store.putString(context, "pref_baby_name", "Emma");
        store.putString(context, "pref_baby_gender", "1");
        // LaunchActivity forwards to MainActivity, and its started intent is reused so
        // MainActivity gets the same extras a real launch would.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        MainActivityTest.settle(main);
        return main;
    }

    /**
     * Searches only the child fragments the pager has created; if none holds the week, it fails
     * with an AssertionError.
     */
    private static BabyWeekFragment page(MainActivity main, int week) {
        Fragment myBaby = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment fragment : myBaby.getChildFragmentManager().getFragments()) {
            if (((BabyWeekFragment) fragment).week == week) {
                return (BabyWeekFragment) fragment;
            }
        }
        throw new AssertionError("no page for week " + week);
    }

    private static void assertImage(View page, int drawable) {
        ImageView image = page.findViewById(R.id.baby_image_view);
        // Compares pixels with sameAs, since the drawable set on the view is a separate instance
        // from a freshly decoded one.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(page.getResources(), drawable)));
    }

    /**
     * Collects only direct Button children of the page layout, in layout order.
     */
    private static List<Button> buttons(View page) {
        List<Button> buttons = new ArrayList<>();
        ViewGroup layout = page.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                buttons.add((Button) layout.getChildAt(i));
            }
        }
        return buttons;
    }

    private static void tap(Activity activity, View view) {
        // The click runs synchronously, but settle is needed for anything it posts or animates.
        view.performClick();
        MainActivityTest.settle(activity);
    }
}
