/*
 * Drives the Doctor Says tab end to end. openDoctorSays stores a due date that puts today in week
 * 21, day 4, starts MainActivity through LaunchActivity and opens the tab from the drawer. Helpers
 * read state back from the views: the title from the list-navigation Spinner, tip ids from the
 * pager page currently in view, and rows after scrolling to them. Swipes, menu actions, the week
 * picker and mode changes each end in settle(), which advances time and draws frames so pager
 * scrolls finish before anything is read. DoctorSaysFragment and ListStore keep static state,
 * which is reset before and after every test.
 */
package com.obreno.apps.pregnancy.view.doctorsays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.LaunchActivity;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.model.Frequency;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.Tip;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.service.AnalyticsTrackerImpl;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.view.WebViewActivity;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The Doctor Says tab of MainActivity, opened from the drawer with the user in week 21, day 4. */
@RunWith(RobolectricTestRunner.class)
public class DoctorSaysFragmentTest {

    /**
     * Set by openDoctorSays, which each test must call before using any helper.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    @After
    public void resetStaticState() {
        // These statics outlive the activity, so without a reset the week or mode picked in one
        // test would decide which page the next test opens on.
        DoctorSaysFragment.currentWeek = null;
        DoctorSaysFragment.viewMode = Frequency.WEEKLY;
        ListStore.reset();
    }

    private void openDoctorSays() {
        Calendar due = Calendar.getInstance();
        // (40 - 21) * 7 - 3 = 130 days to go is 150 days pregnant, 21 full weeks plus 3 days,
        // which puts today on week 21, day 4.
        due.add(Calendar.DATE, (40 - 21) * 7 - 3);
        PreferenceStore.getInstance().putString(RuntimeEnvironment.getApplication(), "pref_due_date",
                PregnancyCalendar.dateFormat.format(due.getTime()));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().visible();
        main = controller.get();
        // Drawer item 1 is the Doctor Says tab.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        settle();
        pager = main.findViewById(R.id.pager);
    }

    /** Lets time pass and draws frames, so the pager's scroll animation runs to its end. */
    private void settle() {
        View root = main.getWindow().getDecorView();
        // The pager advances its scroll while it is drawn, so each second of idle time is followed
        // by a draw into an off-screen bitmap the size of the window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            root.draw(canvas);
        }
        // Runs whatever the last draw posted.
        ShadowLooper.idleMainLooper();
    }

    private void swipeToNextPage() {
        long t = SystemClock.uptimeMillis();
        // Drags left from x 300 to x 20 in 20-pixel steps over 300 ms; a leftward drag moves to
        // the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 100, 0));
        settle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Searches depth first and returns the first view of the type in child order, or null if
        // there is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private Spinner navigationList() {
        return find(main.getWindow().getDecorView(), Spinner.class);
    }

    /** The action bar's title, as its list navigation shows it: title and mode. */
    private String title() {
        // The Spinner's selected view holds the title and the mode as separate TextViews, joined
        // here with " / ".
        View shown = navigationList().getSelectedView();
        return ((TextView) shown.findViewById(R.id.title_text_view)).getText() + " / "
                + ((TextView) shown.findViewById(R.id.subtitle_text_view)).getText();
    }

    private ListView shownList() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset;
            // others are neighbours kept off screen. This returns null if no child matches.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i).findViewById(R.id.list_view);
            }
        }
        return null;
    }

    private List<String> shownTipIds() {
        ListView list = shownList();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Tip) list.getAdapter().getItem(i)).getTipId());
        }
        return ids;
    }

    private View shownRow(int position) {
        ListView list = shownList();
        // Scrolling the row into view first makes sure it has a child view, found by its position
        // minus the first visible position.
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void pickWeek(int week) {
        // The picker opens from the coverflow menu item as a dialog tagged "addAppointment".
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.coverflow, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("addAppointment");
        GridView grid = find(picker.getDialog().getWindow().getDecorView(), GridView.class);
        // Weeks are numbered from 1 and cells from 0, and the grid is scrolled first so the wanted
        // cell exists as a child.
        grid.setSelection(week - 1);
        ShadowLooper.idleMainLooper();
        grid.getChildAt(week - 1 - grid.getFirstVisiblePosition()).findViewById(R.id.action_button).performClick();
        settle();
    }

    private void chooseMode(int position) {
        // Position 0 is weekly mode and 1 is daily mode.
        navigationList().setSelection(position);
        settle();
    }

    /**
     * ids(21, 1, 2) gives ["w21-1", "w21-2"].
     */
    private static List<String> ids(int week, int... days) {
        List<String> ids = new ArrayList<>();
        for (int day : days) ids.add("w" + week + "-" + day);
        return ids;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weeklyTipsFollowSwipesTodayThePickerAndEmail() {
        openDoctorSays();
        assertEquals(40, pager.getAdapter().getCount());
        assertEquals("Doctor Says • Week 21 / WEEKLY", title());
        // On a 360 dp phone the week stays in view, light on the dark bar.
        TextView shownTitle = navigationList().getSelectedView().findViewById(R.id.title_text_view);
        Layout line = shownTitle.getLayout();
        // Takes the text after any ellipsis and checks that it still ends with "Week 21"; if there
        // is no ellipsis, the whole title is checked.
        assertTrue(shownTitle.getText().toString().substring(line.getEllipsisStart(0) + line.getEllipsisCount(0)).endsWith("Week 21"));
        assertEquals(Color.WHITE, shownTitle.getCurrentTextColor());
        // Weekly mode lists all seven days of the week in day order.
        assertEquals(ids(21, 1, 2, 3, 4, 5, 6, 7), shownTipIds());
        assertEquals("Sleep and wake", ((TextView) shownRow(0).findViewById(R.id.title_text_view)).getText().toString());

        swipeToNextPage();
        assertEquals("Doctor Says • Week 22 / WEEKLY", title());
        assertEquals("w22-1", shownTipIds().get(0));

        Menu menu = shadowOf(main).getOptionsMenu();
        // Home returns from week 22 to today's week, 21.
        menu.performIdentifierAction(R.id.home, 0);
        settle();
        assertEquals("Doctor Says • Week 21 / WEEKLY", title());
        assertEquals("w21-1", shownTipIds().get(0));

        pickWeek(5);
        assertEquals("Doctor Says • Week 5 / WEEKLY", title());
        assertEquals("w5-1", shownTipIds().get(0));

        menu.performIdentifierAction(R.id.email, 0);
        // The started activity wraps the email intent in EXTRA_INTENT.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tips for week 5", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body has each week 5 tip as a "- " line ending in a newline, and none of the current
        // week's tips.
        for (Tip tip : Tip.getCachedTips(5)) {
            assertTrue(body.contains("- " + tip.getContent() + "\n"));
        }
        assertFalse(body.contains(Tip.getCachedTips(21).get(0).getContent()));
    }

    @Test
    public void dailyModeShowsWeeksThreeToNowWithTodaysDaysOnly() {
        openDoctorSays();
        assertEquals(2, navigationList().getAdapter().getCount());
        chooseMode(1);
        assertEquals("Doctor Says • Week 21 / DAILY", title());
        // Daily mode has 19 pages, weeks 3 through 21, and today's week lists only days 4 down to
        // 1, without action buttons.
        assertEquals(19, pager.getAdapter().getCount());
        assertEquals(ids(21, 4, 3, 2, 1), shownTipIds());
        assertNull(shownRow(0).findViewById(R.id.action_button));

        pickWeek(3);
        // Week 3 is the first daily page.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Doctor Says • Week 3 / DAILY", title());
        assertEquals(ids(3, 7, 6, 5, 4, 3, 2, 1), shownTipIds());
    }

    @Test
    public void weeksMapToPagesInBothModesAndKeepTheirPlaceAcrossModes() {
        openDoctorSays();
        pickWeek(40);
        // In weekly mode the page is week minus 1, so week 40 is item 39.
        assertEquals(39, pager.getCurrentItem());
        assertEquals("w40-1", shownTipIds().get(0));
        // a week past today leaves daily mode on today's week, its last page
        chooseMode(1);
        // Week 40 is past today, so daily mode falls back to its last page, 18, which is week 21.
        assertEquals(18, pager.getCurrentItem());
        assertEquals("Doctor Says • Week 21 / DAILY", title());

        pickWeek(12);
        // In daily mode the page is week minus 3, so week 12 is item 9 there and item 11 in weekly
        // mode, and switching modes keeps the week.
        assertEquals(9, pager.getCurrentItem());
        chooseMode(0);
        assertEquals(11, pager.getCurrentItem());
        assertEquals("Doctor Says • Week 12 / WEEKLY", title());
        assertEquals("w12-1", shownTipIds().get(0));
        chooseMode(1);
        assertEquals(9, pager.getCurrentItem());
        assertEquals("Doctor Says • Week 12 / DAILY", title());
        // A past week in daily mode lists all seven days, latest first.
        assertEquals("w12-7", shownTipIds().get(0));
    }

    @Test
    public void aNewDueDateInDailyModeShowsItsWeek() {
        openDoctorSays();
        chooseMode(1);
        Calendar due = Calendar.getInstance();
        // (40 - 25) * 7 - 3 = 102 days to go puts today in week 25, daily page 22.
        due.add(Calendar.DATE, (40 - 25) * 7 - 3);
        // stored and given to the calendar, as the settings' date editor does
        PreferenceStore.getInstance().putString(main, "pref_due_date", PregnancyCalendar.dateFormat.format(due.getTime()));
        PregnancyCalendar.getInstance().setDueDate(due.getTime());
        // The fragment rereads the due date only when it resumes, so pausing and resuming stands
        // in for returning from settings.
        controller.pause().resume();
        settle();
        assertEquals(22, pager.getCurrentItem());
        assertEquals("Doctor Says • Week 25 / DAILY", title());
    }

    @Test
    public void addingTipsPutsThemOnTheirListsAndInTheOrganizer() {
        openDoctorSays();
        // Row 3 carries a to-do and row 5 a question; each button is disabled once clicked.
        TextView todo = shownRow(3).findViewById(R.id.action_button);
        assertEquals("Add to-do: Make a list of baby items", todo.getText().toString());
        todo.performClick();
        assertFalse(todo.isEnabled());
        TextView question = shownRow(5).findViewById(R.id.action_button);
        assertEquals("Add question: How much weight should I gain?", question.getText().toString());
        question.performClick();
        assertFalse(question.isEnabled());
        assertTrue(PreferenceStore.getInstance().getStringOrDefault(main, "pref_todo_list", "").contains("Make a list of baby items"));

        // Drawer item 2 opens the organizer, where the question list and the second page of its
        // pager should now show the added items.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
        settle();
        ListView questions = main.findViewById(R.id.questions_list_view);
        assertEquals("How much weight should I gain?",
                ((TextView) questions.getChildAt(0).findViewById(R.id.title_text_view)).getText().toString());
        ViewPager organizer = main.findViewById(R.id.pager);
        ListView todos = organizer.getChildAt(1).findViewById(R.id.list_view);
        assertEquals("Make a list of baby items",
                ((TextView) todos.getChildAt(0).findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void outsideEnglishAnAddedTipIsReportedByItsOwnEnglishText() throws Exception {
        Locale locale = Locale.getDefault();
        // The tracker is a cached static; clearing it makes a new one be built under the German
        // locale, and clearing it again stops that one leaking into other tests.
        Field tracker = AnalyticsTrackerImpl.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        Locale.setDefault(Locale.GERMAN);
        tracker.set(null, null);
        try {
            openDoctorSays();
            shownRow(5).findViewById(R.id.action_button).performClick();
            // The last recorded hit's "&ea" value must be the tip's English text, even though the
            // app runs in German.
            assertEquals("How much weight should I gain?", Tracker.HITS.get(Tracker.HITS.size() - 1).get("&ea"));
        } finally {
            Locale.setDefault(locale);
            tracker.set(null, null);
        }
    }

    @Test
    public void aTipAlreadyOnItsListKeepsItsButtonDisabled() {
        // Stores a to-do whose id, w21-4, matches row 3's tip, so that row's button opens disabled
        // while the question in row 5 stays enabled.
        TodoItem stored = new TodoItem("w21-4", "Make a list of baby items", "DoctorSaysToDo", "w21-4");
        PreferenceStore.getInstance().putString(RuntimeEnvironment.getApplication(), "pref_todo_list",
                ListStore.toPlistArray(Collections.singletonList(stored)).toXMLPropertyList());
        openDoctorSays();
        assertFalse(shownRow(3).findViewById(R.id.action_button).isEnabled());
        assertTrue(shownRow(5).findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void learnMoreOpensTheDetailPage() throws Exception {
        openDoctorSays();
        TextView content = shownRow(0).findViewById(R.id.content_text_view);
        Spanned text = (Spanned) content.getText();
        // The first row's content has a clickable "Learn more" span; row 1 has no such link.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Learn more", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        assertFalse(((TextView) shownRow(1).findViewById(R.id.content_text_view)).getText().toString().contains("Learn more"));

        // Clicking the link starts WebViewActivity, whose WebView is expected to load the
        // tip_detail raw resource as its data.
        link.onClick(content);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(IOUtils.toString(main.getResources().openRawResource(R.raw.tip_detail), "UTF-8"),
                shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void timelineMarksTheCurrentWeekAndScrollsToIt() {
        openDoctorSays();
        main.findViewById(R.id.timeline_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimelineActivity.class.getName(), intent.getComponent().getClassName());
        Activity timeline = Robolectric.buildActivity(TimelineActivity.class, intent).setup().visible().get();
        assertEquals("Timeline", timeline.getActionBar().getTitle());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ViewGroup weeks = timeline.findViewById(R.id.weeks_layout);
        assertEquals(40, weeks.getChildCount());
        Calendar weekStart = Calendar.getInstance();
        // Today is day 4 of week 21, so that week began 3 days ago, which is the date its timeline
        // cell should show.
        weekStart.add(Calendar.DATE, -3);
        for (int i = 0; i < 40; i++) {
            View week = weeks.getChildAt(i);
            assertEquals("Week " + (i + 1), ((TextView) week.findViewById(R.id.week_text_view)).getText().toString());
            // Only child 20, week 21, shows the current-week marker.
            assertEquals(i == 20, week.findViewById(R.id.current_week_view).getVisibility() == View.VISIBLE);
        }
        View current = weeks.getChildAt(20);
        assertEquals(new SimpleDateFormat("MMM d", Locale.getDefault()).format(weekStart.getTime()),
                ((TextView) current.findViewById(R.id.date_text_view)).getText().toString());
        HorizontalScrollView strip = timeline.findViewById(R.id.scroll_view);
        // The current week's cell must lie inside the strip's visible scroll range, showing it was
        // scrolled into view.
        assertTrue(current.getLeft() >= strip.getScrollX());
        assertTrue(current.getRight() <= strip.getScrollX() + strip.getWidth());
    }
}
