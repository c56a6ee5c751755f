/*
 * Exercises the three tools of the main screen: the weight tracker, the kick counter and the
 * contraction timer. Each is reached by starting MainActivity, tapping the drawer's Tools row and
 * selecting a tab. Records are seeded as XML property lists written into the preference store
 * before the activity starts. They are read back through the history list's rows, the body of the
 * email intent, and the preference keys after deletes. Because the record classes keep static
 * lists, each test clears them first and pauses the controller afterwards to stop running timers.
 * Dialogs are reached by fragment tag, the weight scale by scrolling, and row deletion through a
 * long press followed by the delete item.
 */
package com.obreno.apps.pregnancy.view.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.model.Contraction;
import com.obreno.apps.pregnancy.model.KickCounter;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.DurationFormatter;
import com.obreno.apps.pregnancy.view.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {

    /**
     * One day in milliseconds, used to date seeded records a number of days back.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = PreferenceStore.getInstance();
    /**
     * Fixed once per test, so seeded dates are exact offsets from one instant and rows dated today
     * match the formatted expectations.
     */
    private final long now = System.currentTimeMillis();
    /**
     * The medium date and short time formats that the history rows use for their date and time
     * cells.
     */
    private final DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void clearStores() {
        // The stores keep static lists; each test starts as a fresh process would.
        WeightRecord.clearAll();
        KickCounter.clearAll();
        Contraction.clearAll();
        // Every test gets the same due date, in the yyyy.MM.dd form the registration screen saves.
        prefs.putString(context, "pref_due_date", "2027.03.01");
    }

    @After
    public void stopTimers() {
        // Pausing stops a running kick or contraction timer, so it cannot keep ticking after the
        // test.
        if (controller != null) controller.pause();
    }

    @Test
    public void weightTrackerAddsEditsEmailsAndDeletesWeights() {
        // The metric setting makes the scale and the labels use kilograms.
        prefs.putBoolean(context, "pref_weight_unit_metric", true);
        View page = openTool(0, WeightTrackerFragment.class);
        // With no records, the button asks for a starting weight. After the first record it reads
        // Add weight, as checked below.
        assertEquals("Add starting weight", text(page, R.id.add_weight_button));

        page.findViewById(R.id.add_weight_button).performClick();
        AlertDialog dialog = dialog("addWeight");
        assertEquals("kg", text(dialog.getWindow().getDecorView(), R.id.weight_unit_text_view));
        // The scale is dragged but not confirmed, so the date picker is used while the weight
        // dialog stays open. The check below shows the picked weight survived the picker.
        dragScale(dialog, 62.5);
        dialog.findViewById(R.id.date_time_button).performClick();
        AlertDialog picker = dialog("dateTime");
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, Calendar.OCTOBER, 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("62.5", text(dialog.getWindow().getDecorView(), R.id.weight_text_view));
        setScale(dialog, 62.5);
        assertEquals("Add weight", text(page, R.id.add_weight_button));
        page.findViewById(R.id.add_weight_button).performClick();
        setScale(dialog("addWeight"), 65);

        ListView list = page.findViewById(R.id.list_view);
        // Position 0 is the header, so position 1 is the newest record, the 65 kg added last.
        // Clicking it opens the edit dialog.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        dialog = dialog("editWeight");
        assertEquals("65.0", text(dialog.getWindow().getDecorView(), R.id.weight_text_view));
        setScale(dialog, 64);
        // Starting is the oldest record (62.5) and current is the newest (now 64), so the change
        // is 64 - 62.5 = +1.5. Whole values show without a decimal, while the edit dialog showed
        // 65.0.
        assertSummary(page, "62.5", "64", "+1.5");
        assertTrue(row(page, 2).startsWith("Oct 1, 2026|"));
        // The oldest row has no earlier record to compare with, so its change cell is --.
        assertTrue(row(page, 2).endsWith("|62.5|--"));

        String body = email();
        // The email lists records newest first, each with its change from the record before it, in
        // the chosen unit.
        assertTrue(body, body.startsWith("- " + date.format(new Date(now)) + ": 64 kg (change +1.5 kg)\n"));
        assertTrue(body, body.endsWith("- Oct 1, 2026: 62.5 kg (change -- kg)\n"));

        // The long press selects row 1, the tap on row 2 adds it, and delete removes both records.
        longPress(list, 1);
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        clickDelete();
        assertEquals(0, rows(page));
        assertSummary(page, "0", "0", "--");
        // Deleting the last record removes the preference key rather than storing an empty list.
        assertNull(prefs.getStringOrDefault(context, "pref_weight_records", null));
    }

    @Test
    public void kickCounterCountsKicksListsDeletesEmailsAndExplains() {
        // A session seeded one day back that lasted 125000 ms (2 min 5 sec) with 7 kicks.
        Date start = new Date(now - DAY);
        prefs.putString(context, "pref_kick_counter_records", plist(
                new Object[] {"startDate", start, "endDate", new Date(start.getTime() + 125000), "kicks", 7}));
        View page = openTool(1, KickCounterFragment.class);
        CompoundButton toggle = page.findViewById(R.id.timer_toggle_button);
        // Row cells are date, start time, duration and kick count.
        assertEquals(date.format(start) + "|" + time.format(start) + "|2 min 5 sec|7", row(page, 1));

        for (int i = 0; i < 9; i++) page.findViewById(R.id.kick_button).performClick();
        assertTrue(toggle.isChecked());
        assertEquals("9", text(page, R.id.kicks_text_view));
        // The tenth kick ends the session on its own: the toggle turns off, the counter resets to
        // 0, the phone vibrates for 500 ms, and the new row shows 10 kicks.
        page.findViewById(R.id.kick_button).performClick();
        idle();
        assertFalse(toggle.isChecked());
        assertEquals("0", text(page, R.id.kicks_text_view));
        assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(row(page, 1).endsWith("|10"));

        // Starting and stopping with no kicks still records a session, so there are now 3 rows,
        // with 0 kicks at the top.
        toggle.performClick();
        assertTrue(toggle.isChecked());
        toggle.performClick();
        idle();
        assertFalse(toggle.isChecked());
        assertEquals(3, rows(page));
        assertTrue(row(page, 1).endsWith("|0"));

        ListView list = page.findViewById(R.id.list_view);
        // Removes the two sessions recorded in this test, leaving only the seeded one in the list
        // and in the email.
        longPress(list, 1);
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        clickDelete();
        assertEquals(1, rows(page));
        assertEquals("- " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(start)
                + ": 7 kicks in 2 min 5 sec\n", email());
        assertInfoOpens(R.raw.kick_counter_info, "About the kick counter", "Counting your baby's kicks");
    }

    @Test
    public void contractionTimerTimesListsDeletesEmailsAndExplains() throws Exception {
        // A contraction seeded ten minutes back that lasted 45000 ms.
        Date start = new Date(now - 600000);
        prefs.putString(context, "pref_contraction_records", plist(
                new Object[] {"startDate", start, "endDate", new Date(start.getTime() + 45000)}));
        View page = openTool(2, ContractionTimerFragment.class);
        CompoundButton toggle = page.findViewById(R.id.timer_toggle_button);
        // While stopped, the timer shows the latest contraction's duration, so 45000 ms reads
        // 00:45.
        assertEquals("00:45", text(page, R.id.timer_text_view));
        // Row cells are start time, end time, duration and time since the previous start. A lone
        // record has no previous start, so the last cell is --.
        assertEquals(time.format(start) + "|" + time.format(new Date(start.getTime() + 45000)) + "|45 sec|--", row(page, 1));

        toggle.performClick();
        // A real sleep is used because the timer measures wall-clock time. About 1.2 s later the
        // display must read between 00:01 and 00:09.
        Thread.sleep(1200);
        idle();
        assertTrue(toggle.isChecked());
        assertTrue(text(page, R.id.timer_text_view).matches("00:0[1-9]"));
        toggle.performClick();
        idle();
        assertFalse(toggle.isChecked());
        assertEquals(2, rows(page));
        String[] cells = row(page, 1).split("\\|");
        long duration = Contraction.getLatest().getDuration();
        assertTrue(duration >= 1200);
        assertEquals(DurationFormatter.formatDuration(context, duration, 1), cells[2]);
        // The new contraction started about 10 min 1 sec after the seeded one began, so the
        // frequency reads 10 or 11 minutes, depending on timing.
        assertTrue(cells[3], cells[3].matches("1[01] min \\d+ sec"));
        String body = email();
        assertTrue(body, body.startsWith("- " + cells[0] + " to " + cells[1] + ", lasted " + cells[2] + ", " + cells[3] + " since the previous one\n"));

        ListView list = page.findViewById(R.id.list_view);
        longPress(list, 1);
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        clickDelete();
        assertEquals(0, rows(page));
        assertNull(prefs.getStringOrDefault(context, "pref_contraction_records", null));
        assertInfoOpens(R.raw.contraction_timer_info, "About the contraction timer", "Timing contractions");
    }

    @Test
    public void summaryShowsOldestAsStartingNewestAsCurrentAndTheirChange() {
        // Imperial units, so values are in pounds and the email says lbs.
        prefs.putBoolean(context, "pref_weight_unit_metric", false);
        // The records are seeded out of date order: 148 is 30 days old, 150.5 is 10 days old and
        // 151 is 1 day old. The summary must follow the dates, not the stored order.
        prefs.putString(context, "pref_weight_records", plist(
                new Object[] {"date", new Date(now - DAY), "weight", 151.0},
                new Object[] {"date", new Date(now - 30 * DAY), "weight", 148.0},
                new Object[] {"date", new Date(now - 10 * DAY), "weight", 150.5}));
        View page = openTool(0, WeightTrackerFragment.class);

        // Starting weight is the oldest (148) and current is the newest (151), so the change is
        // 151 - 148 = +3.
        assertSummary(page, "148", "151", "+3");
        // Each row's change is measured against the next older record: 151 - 150.5 = +0.5, then
        // 150.5 - 148 = +2.5, and the oldest shows --.
        assertTrue(row(page, 1).endsWith("|151|+0.5"));
        assertTrue(row(page, 2).endsWith("|150.5|+2.5"));
        assertTrue(row(page, 3).endsWith("|148|--"));
        assertTrue(email().contains(": 151 lbs (change +0.5 lbs)\n"));
    }

    @Test
    public void weightsThatFailToLoadLeaveNoHalfLoadedList() {
        // The second record has no date.
        prefs.putString(context, "pref_weight_records", plist(
                new Object[] {"date", new Date(now - DAY), "weight", 151.0},
                new Object[] {"weight", 148.0}));
        View page = openTool(0, WeightTrackerFragment.class);
        // One unreadable record leaves the whole list empty, not just that entry.
        assertEquals(0, rows(page));
        page.findViewById(R.id.add_weight_button).performClick();
        setScale(dialog("addWeight"), 70.5);
        // The new weight becomes both the starting and the current weight, with a change of +0.
        assertSummary(page, "70.5", "70.5", "+0");
    }

    @Test
    public void aKickSessionEndsByItselfTwoHoursAfterItsStart() throws Exception {
        // The session started 2 hr 1 min ago and has no endDate, so it loads as still running.
        prefs.putString(context, "pref_kick_counter_records", plist(
                new Object[] {"startDate", new Date(now - 2 * 3600000 - 60000), "kicks", 4}));
        View page = openTool(1, KickCounterFragment.class);
        // A real wait lets the running timer tick once, which is when it notices that the limit
        // has passed.
        Thread.sleep(500);
        idle();

        assertFalse(((CompoundButton) page.findViewById(R.id.timer_toggle_button)).isChecked());
        // The end is set to start plus two hours, not to the moment the timer noticed, so the
        // duration is exactly 2 hr 0 min 0 sec.
        assertTrue(row(page, 1).endsWith("|2 hr 0 min 0 sec|4"));
        assertTrue(prefs.getStringOrDefault(context, "pref_kick_counter_records", "").contains("endDate"));
    }

    @Test
    public void contractionFrequencyIsTheTimeSinceThePreviousStart() {
        // The starts are 600, 330 and 30 s ago, with durations of 45, 60 and 20 s.
        prefs.putString(context, "pref_contraction_records", plist(
                new Object[] {"startDate", new Date(now - 600000), "endDate", new Date(now - 555000)},
                new Object[] {"startDate", new Date(now - 330000), "endDate", new Date(now - 270000)},
                new Object[] {"startDate", new Date(now - 30000), "endDate", new Date(now - 10000)}));
        View page = openTool(2, ContractionTimerFragment.class);

        // The newest row's frequency is 330 - 30 = 300 s, shown as 5 min 0 sec. The next is 600 -
        // 330 = 270 s, shown as 4 min 30 sec. The oldest row has no previous start.
        assertTrue(row(page, 1).endsWith("|20 sec|5 min 0 sec"));
        assertTrue(row(page, 2).endsWith("|1 min 0 sec|4 min 30 sec"));
        assertTrue(row(page, 3).endsWith("|45 sec|--"));
    }

    @Test
    public void recordsAndRunningSessionsAreSavedAndLoadedBack() {
        View page = openTool(0, WeightTrackerFragment.class);
        page.findViewById(R.id.add_weight_button).performClick();
        // The weight uses the default unit setting, since this test sets none.
        setScale(dialog("addWeight"), 70.5);
        page = showTool(1, KickCounterFragment.class);
        for (int i = 0; i < 3; i++) page.findViewById(R.id.kick_button).performClick();
        showTool(2, ContractionTimerFragment.class).findViewById(R.id.timer_toggle_button).performClick();
        // After the pause, clearStores empties the static lists, so anything shown on reopening
        // must have been loaded back from the preference store.
        controller.pause();
        clearStores();

        page = openTool(0, WeightTrackerFragment.class);
        assertSummary(page, "70.5", "70.5", "+0");
        page = showTool(1, KickCounterFragment.class);
        assertEquals("3", text(page, R.id.kicks_text_view));
        // The kick session with its 3 kicks is still running after the reload, and so is the
        // contraction timer below.
        assertTrue(((CompoundButton) page.findViewById(R.id.timer_toggle_button)).isChecked());
        page = showTool(2, ContractionTimerFragment.class);
        assertTrue(((CompoundButton) page.findViewById(R.id.timer_toggle_button)).isChecked());
    }

    /** Starts the main screen, taps the Tools row of the drawer and shows the given tab. */
    private View openTool(int tab, Class<?> type) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 3 is the Tools row. The child view at that position is passed, so the
        // item listener receives a real row.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        idle();
        assertEquals("Tools", main.getActionBar().getTitle());
        return showTool(tab, type);
    }

    private View showTool(int tab, Class<?> type) {
        main.getActionBar().getTabAt(tab).select();
        idle();
        Fragment tools = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The tab pages are child fragments of the fragment in the content frame. The first one of
        // the requested class supplies the page, and an AssertionError is thrown if none is
        // attached.
        for (Fragment fragment : tools.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertSummary(View page, String starting, String current, String change) {
        assertEquals(starting + "|" + current + "|" + change, text(page, R.id.starting_weight_text_view) + "|"
                + text(page, R.id.current_weight_text_view) + "|" + text(page, R.id.change_text_view));
    }

    private static int rows(View page) {
        // One is subtracted for the header row, so an empty history gives 0.
        return ((ListView) page.findViewById(R.id.list_view)).getAdapter().getCount() - 1;
    }

    /** The cells of a history row (position 0 is the header), joined with "|". */
    private static String row(View page, int position) {
        ListView list = page.findViewById(R.id.list_view);
        // Rows are built from the adapter, so rows out of view can be read too. Every child of a
        // row is expected to be a TextView.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            cells.append(i > 0 ? "|" : "").append(((TextView) row.getChildAt(i)).getText());
        }
        return cells.toString();
    }

    private AlertDialog dialog(String tag) {
        idle();
        // The dialogs are tagged DialogFragments on the activity's framework fragment manager, not
        // the support one. idle() runs first so the show transaction has completed.
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Drags the scale to the weight and taps OK. */
    private void setScale(AlertDialog dialog, double weight) {
        dragScale(dialog, weight);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void dragScale(AlertDialog dialog, double weight) {
        // A tick is a tenth of the metric tickmark drawable's width, and the scroll offset is
        // weight times 10 ticks. For example, a 200 px drawable gives 20 px ticks, so 62.5 scrolls
        // to 625 × 20 = 12500 px.
        int tick = context.getResources().getDrawable(R.drawable.bg_tickmarks_metric).getIntrinsicWidth() / 10;
        dialog.findViewById(R.id.scroll_view).scrollTo((int) Math.round(weight * 10) * tick, 0);
    }

    private static void longPress(ListView list, int position) {
        // getChildAt counts from the first visible row, so the position is shifted by it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by twice the long-press timeout while the finger is down lets
        // the list's pending long-press fire before the up event.
        ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void clickDelete() {
        // The delete item is searched for in the whole window, not only in the tool's page.
        main.getWindow().getDecorView().findViewById(R.id.delete_row_item).performClick();
        idle();
    }

    private String email() {
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.email, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The email option starts a chooser. The intent it wraps carries the mail body in
        // EXTRA_TEXT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertInfoOpens(int raw, String title, String heading) {
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.info, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The raw resource id travels in the resource extra; 0 here means the extra is missing.
        assertEquals(raw, intent.getIntExtra("resource", 0));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, web.getActionBar().getTitle());
        WebView view = web.findViewById(R.id.web_view);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains(heading));
    }

    /**
     * Each Object[] is a flat key, value, key, value list that becomes one dictionary, and an odd
     * length throws. NSDictionary.put wraps the Dates and numbers, and the array is written as an
     * XML property list.
     */
    private static String plist(Object[]... records) {
        NSArray array = new NSArray(records.length);
        for (int i = 0; i < records.length; i++) {
            NSDictionary record = new NSDictionary();
            for (int k = 0; k < records[i].length; k += 2) record.put((String) records[i][k], records[i][k + 1]);
            array.setValue(i, record);
        }
        return array.toXMLPropertyList();
    }
}
