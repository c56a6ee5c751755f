/*
 * Drives the Organizer section of MainActivity through its UI: tabs and pager, the next
 * appointment, questions, question ideas, the appointment list, the to-do list and the checklists.
 * Each step clicks views, dialog buttons or menu items and then idles the main looper so posted
 * work runs. Nearly every test ends with rebuild, which destroys all started screens, clears the
 * static stores and reopens the Organizer, so the assertions after it prove what was written to
 * preferences. The helpers keep the order the screens need: menu and row idle before acting,
 * dialogs are found as the latest one shown, and start records each controller so rebuild can
 * close it.
 */
package com.obreno.apps.pregnancy.view.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.model.Appointment;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.WebViewFragment;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each Organizer job run from the drawer of the main screen, then checked again after a rebuild from the preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone's height, so the questions under the next appointment show several rows
public class OrganizerFragmentTest {

    /**
     * Controllers of every activity started in the current build, newest first, so rebuild closes
     * later screens such as the ideas or list screen before MainActivity.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The main activity of the current build; openOrganizer replaces it on every rebuild.
     */
    private MainActivity main;

    /** The stores are statics: each test, and each rebuild, starts from the preferences alone. */
    @Before
    public void forgetMemory() {
        Appointment.reset();
        ListStore.reset();
        Checklist.resetAll();
    }

    /**
     * Starts at index 1 because page 0 is shown on opening; each pager move must move the selected
     * tab with it. Selecting tabs must then move the pager the other way.
     */
    @Test
    public void tabsFollowThePagerBothWaysAndTheFifthPageShowsMedications() {
        openOrganizer();
        ActionBar bar = main.getActionBar();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(5, bar.getTabCount());
        // The category spinner sits in the action bar's custom view, which selectCategory relies
        // on.
        assertNotNull(bar.getCustomView().findViewById(R.id.spinner));
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i);
            idle();
            assertEquals(i, bar.getSelectedNavigationIndex());
        }
        bar.getTabAt(2).select();
        idle();
        assertEquals(2, pager.getCurrentItem());
        // On page 2 the custom view, and with it the spinner, is hidden because
        // DISPLAY_SHOW_CUSTOM is cleared.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.getTabAt(4).select();
        idle();
        // page finds the visible WebViewFragment, and the WebView shadow holds the HTML last
        // passed to loadDataWithBaseURL.
        WebView web = page(WebViewFragment.class).getView().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Medicines and treatments"));
    }

    /**
     * Checks that one appointment added with a note becomes the next appointment. After the note
     * is changed through the edit button, the same date, time and title must still show, both in
     * this build and after a rebuild.
     */
    @Test
    public void appointmentIsAddedShownAsNextEditedAndKept() {
        openOrganizer();
        // Three days ahead at 10:30 keeps the appointment in the future on any day the test runs,
        // so it is the next one.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 3);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        // Type item 1 is the one the next-appointment title shows as ULTRASOUND.
        addAppointment(when, 1, "Bring the letter");
        // The expected strings use the same DateFormat styles as the page, medium date and short
        // time in the default locale, so the check does not depend on the locale.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(when.getTime());
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(when.getTime());
        assertNext("NEXT APPOINTMENT ULTRASOUND", date, time, "Bring the letter");

        // Only the note is changed in the edit dialog, so the title, date and time must not move.
        main.findViewById(R.id.edit_next_appointment_button).performClick();
        idle();
        type(latest(), R.id.note_edit_text, "Drink water first");
        assertNext("NEXT APPOINTMENT ULTRASOUND", date, time, "Drink water first");

        // Only preferences survive rebuild, so the same values here prove the edit was saved.
        rebuild();
        assertNext("NEXT APPOINTMENT ULTRASOUND", date, time, "Drink water first");
    }

    /**
     * Four questions are added, then the first is answered, the second ticked off, and rows 1 and
     * 2 of the remaining three deleted. That leaves only the first question, which is emailed. The
     * ticked question must appear in category 1, and the whole state must come back after a
     * rebuild.
     */
    @Test
    public void questionsAreAddedEditedTickedDeletedAndEmailed() {
        openOrganizer();
        for (String question : new String[]{"Is my iron fine?", "Can I fly?", "Can I swim?", "When do I stop work?"}) {
            menu(R.id.add_item);
            // After the add menu, chooser item 1 adds a question; item 0 adds an appointment, as
            // in addAppointment.
            pickItem(1);
            type(latest(), R.id.question_edit_text, question);
        }
        ListView list = main.findViewById(R.id.questions_list_view);
        // Tapping a row opens its edit dialog filled with the question; the answer is shown as the
        // row's description.
        list.performItemClick(row(list, 0), 0, 0);
        idle();
        AlertDialog edit = latest();
        assertEquals("Is my iron fine?", ((EditText) edit.findViewById(R.id.question_edit_text)).getText().toString());
        type(edit, R.id.answer_edit_text, "Yes, take one tablet");
        assertEquals("Yes, take one tablet", text(row(list, 0), R.id.desc_text_view));

        tick(list, 1);
        longPressAndDelete(list, 1, 2);
        assertEquals(1, list.getCount());
        menu(R.id.email_item);
        // Each shown question is written as "- " with its text and a blank line, followed by the
        // answer indented two spaces and another blank line.
        assertEquals("- Is my iron fine?\n\n  Yes, take one tablet\n\n", emailBody());
        selectCategory(1);
        assertEquals(1, list.getCount());
        assertEquals("Can I fly?", text(row(list, 0), R.id.title_text_view));

        rebuild();
        list = main.findViewById(R.id.questions_list_view);
        assertEquals(1, list.getCount());
        assertEquals("Yes, take one tablet", text(row(list, 0), R.id.desc_text_view));
        selectCategory(1);
        assertEquals("Can I fly?", text(row(list, 0), R.id.title_text_view));
    }

    /**
     * Ticking an idea on each of the two idea lists adds both as questions, in the order they were
     * ticked. A third idea is ticked and then unticked, so it must be removed again. After a
     * rebuild exactly two questions are left.
     */
    @Test
    public void questionIdeasTickedAreAddedToTheQuestionsAndUntickedRemoved() {
        openOrganizer();
        menu(R.id.question_ideas_item);
        // start records the ideas screen so rebuild closes it; it is built from the intent the
        // menu item started.
        AppointmentQuestionIdeasActivity ideas =
                start(AppointmentQuestionIdeasActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = ideas.findViewById(R.id.list_view);
        String question = text(row(list, 1), R.id.title_text_view);
        row(list, 1).findViewById(R.id.toggle_button).performClick();

        // Navigation item 1 switches to a second list of ideas, whose row 1 must differ from the
        // first list's row 1.
        ideas.getActionBar().setSelectedNavigationItem(1);
        idle();
        String symptom = text(row(list, 1), R.id.title_text_view);
        assertNotEquals(question, symptom);
        row(list, 1).findViewById(R.id.toggle_button).performClick();
        row(list, 2).findViewById(R.id.toggle_button).performClick();
        row(list, 2).findViewById(R.id.toggle_button).performClick();

        rebuild();
        ListView questions = main.findViewById(R.id.questions_list_view);
        assertEquals(2, questions.getCount());
        assertEquals(question, text(row(questions, 0), R.id.title_text_view));
        assertEquals(symptom, text(row(questions, 1), R.id.title_text_view));
    }

    /**
     * One appointment is added in two days and one five days ago. The list screen must split them
     * into upcoming and past, delete the upcoming one from its action mode, and save a note edited
     * on the past one.
     */
    @Test
    public void appointmentListShowsUpcomingAndPastEditsAndDeletes() {
        openOrganizer();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_YEAR, 2);
        Calendar gone = Calendar.getInstance();
        gone.add(Calendar.DAY_OF_YEAR, -5);
        // Types 2 and 3 are shown below as "Blood test" and "Glucose test".
        addAppointment(soon, 2, "");
        addAppointment(gone, 3, "");
        menu(R.id.view_as_list_item);
        AppointmentListActivity screen = start(AppointmentListActivity.class, shadowOf(main).getNextStartedActivity());
        // The list screen hides its title; its navigation chooses the upcoming list (0) or the
        // past list (1).
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(1, list.getCount());
        assertEquals("Blood test", text(row(list, 0), R.id.type_text_view));
        longPressAndDelete(list, 0);
        assertEquals(0, list.getCount());

        screen.getActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals(1, list.getCount());
        assertEquals("Glucose test", text(row(list, 0), R.id.type_text_view));
        list.performItemClick(row(list, 0), 0, 0);
        idle();
        type(latest(), R.id.note_edit_text, "Results normal");

        rebuild();
        // After rebuild the static Appointment store is read back from preferences: no future
        // appointments and one past one with the new note.
        assertTrue(Appointment.getFutureAppointments().isEmpty());
        List<Appointment> past = Appointment.getPastAppointments();
        assertEquals(1, past.size());
        assertEquals("Results normal", past.get(0).getNotes());
    }

    /**
     * Four to-dos are added, the first renamed, the third ticked off, and rows 1 and 2 of the
     * remaining three deleted. That leaves one to-do, which is emailed without a description line.
     * The ticked one must show in category 1, and both must be there again after a rebuild.
     */
    @Test
    public void todoListAddsEditsTicksDeletesAndEmails() {
        openOrganizer();
        // Tab 1 is the to-do list; its add dialog reuses the question_edit_text field id.
        main.getActionBar().getTabAt(1).select();
        idle();
        for (String todo : new String[]{"Pack the bag", "Paint the room", "Buy a car seat", "Wash clothes"}) {
            menu(R.id.add_todo_item);
            type(latest(), R.id.question_edit_text, todo);
        }
        ListView list = page(ToDoListFragment.class).getView().findViewById(R.id.list_view);
        list.performItemClick(row(list, 0), 0, 0);
        idle();
        type(latest(), R.id.question_edit_text, "Pack the hospital bag");
        assertEquals("Pack the hospital bag", text(row(list, 0), R.id.title_text_view));
        tick(list, 2);
        longPressAndDelete(list, 1, 2);
        assertEquals(1, list.getCount());
        menu(R.id.email_item);
        assertEquals("- Pack the hospital bag\n\n", emailBody());
        selectCategory(1);
        assertEquals("Buy a car seat", text(row(list, 0), R.id.title_text_view));

        rebuild();
        main.getActionBar().getTabAt(1).select();
        idle();
        list = page(ToDoListFragment.class).getView().findViewById(R.id.list_view);
        assertEquals(1, list.getCount());
        assertEquals("Pack the hospital bag", text(row(list, 0), R.id.title_text_view));
        selectCategory(1);
        assertEquals("Buy a car seat", text(row(list, 0), R.id.title_text_view));
    }

    /**
     * The second toggle is tapped 250 ms after the first, while the first row is still listed.
     * After 500 more ms both tapped rows must be gone and only the untouched third row left, so
     * overlapping delays must not drop or misplace a tick.
     */
    @Test
    public void twoQuickTicksTickTheTwoTappedToDos() {
        openOrganizer();
        main.getActionBar().getTabAt(1).select();
        idle();
        for (String todo : new String[]{"Pack the bag", "Paint the room", "Buy a car seat"}) {
            menu(R.id.add_todo_item);
            type(latest(), R.id.question_edit_text, todo);
        }
        ListView list = page(ToDoListFragment.class).getView().findViewById(R.id.list_view);
        row(list, 0).findViewById(R.id.toggle_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        row(list, 1).findViewById(R.id.toggle_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, list.getCount());
        assertEquals("Buy a car seat", text(row(list, 0), R.id.title_text_view));
    }

    /**
     * Tab 2 is a checklist whose row 0 is the "Sleeping" heading, counting ticked items out of all
     * items. Ticked items stay in the list, so the count rises while the rows stay put.
     */
    @Test
    public void checklistTicksAddsEditsDeletesAndEmails() {
        openOrganizer();
        main.getActionBar().getTabAt(2).select();
        idle();
        ListView list = page(ChecklistFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("Sleeping (0 of 4)", text(row(list, 0), R.id.title_text_view));
        row(list, 1).findViewById(R.id.toggle_button).performClick();
        idle();
        assertEquals("Sleeping (1 of 4)", text(row(list, 0), R.id.title_text_view));

        menu(R.id.add_todo_item);
        type(latest(), R.id.question_edit_text, "Night light");
        // The add dialog comes first; chooser item 0 then files "Night light" under Sleeping, at
        // row 5 after the four existing items.
        pickItem(0);
        assertEquals("Sleeping (1 of 5)", text(row(list, 0), R.id.title_text_view));
        assertEquals("Night light", text(row(list, 5), R.id.title_text_view));
        list.performItemClick(row(list, 2), 2, 2);
        idle();
        type(latest(), R.id.question_edit_text, "Mattress");
        assertEquals("Mattress", text(row(list, 2), R.id.title_text_view));
        // Deleting rows 3 and 4 leaves three items: the ticked first item, Mattress, and Night
        // light, which moves up to row 3.
        longPressAndDelete(list, 3, 4);
        assertEquals("Sleeping (1 of 3)", text(row(list, 0), R.id.title_text_view));
        menu(R.id.email_item);
        // The email starts with the heading line, then one "- " line per item. Mattress keeps the
        // indented description of the item it renamed, since only the title was edited.
        assertTrue(emailBody().startsWith("Sleeping\n- Crib or bassinet\n\n- Mattress\n\n  It should fit"));

        rebuild();
        main.getActionBar().getTabAt(2).select();
        idle();
        list = page(ChecklistFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("Sleeping (1 of 3)", text(row(list, 0), R.id.title_text_view));
        assertEquals("Mattress", text(row(list, 2), R.id.title_text_view));
        assertEquals("Night light", text(row(list, 3), R.id.title_text_view));
        // Tab 3 is a separate checklist that none of the edits touched, still with nine unticked
        // items.
        main.getActionBar().getTabAt(3).select();
        idle();
        list = page(ChecklistFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("For you (0 of 9)", text(row(list, 0), R.id.title_text_view));
    }

    /**
     * Stores the same due date before every build, then opens drawer position 2, the Organizer,
     * and idles so its fragment and pager exist.
     */
    private void openOrganizer() {
        PreferenceStore.getInstance().putString(RuntimeEnvironment.getApplication(), "pref_due_date", "2027.03.01");
        main = start(MainActivity.class, null);
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(row(drawer, 2), 2, 2);
        idle();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Insertion at the front keeps the list newest first, so rebuild closes screens in the
        // reverse order of opening.
        screens.add(0, screen);
        return screen.get();
    }

    /** Closes every screen, forgets what is in memory and opens the Organizer again, from the stored preferences. */
    private void rebuild() {
        for (ActivityController<?> screen : screens) {
            // Each activity is taken through pause, stop and destroy before the stores are cleared
            // and MainActivity is built again.
            screen.pause().stop().destroy();
        }
        screens.clear();
        forgetMemory();
        openOrganizer();
    }

    /**
     * The pager keeps neighbouring pages alive as child fragments, and two checklists share one
     * class, so only the page whose user-visible hint is set is returned. The result is null when
     * no page of that type is visible.
     */
    private <T> T page(Class<T> type) {
        OrganizerFragment organizer =
                (OrganizerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        T found = null;
        for (Object fragment : organizer.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((android.support.v4.app.Fragment) fragment).getUserVisibleHint()) {
                found = type.cast(fragment);
            }
        }
        return found;
    }

    /**
     * Chooser item 0 after the add menu opens the appointment dialog. Its date and time button
     * opens a second dialog on top, which must be confirmed before the type list is opened and an
     * item picked. OK on the first dialog then saves the appointment.
     */
    private void addAppointment(Calendar when, int type, String notes) {
        menu(R.id.add_item);
        pickItem(0);
        AlertDialog edit = latest();
        ((EditText) edit.findViewById(R.id.note_edit_text)).setText(notes);
        edit.findViewById(R.id.date_time_button).performClick();
        idle();
        AlertDialog picker = latest();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setHour(when.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(when.get(Calendar.MINUTE));
        ok(picker);
        edit.findViewById(R.id.type_button).performClick();
        idle();
        pickItem(type);
        ok(edit);
    }

    /**
     * The texts are looked up inside the pager, on the next-appointment card of the first page;
     * the edit button must also be visible.
     */
    private void assertNext(String title, String date, String time, String notes) {
        View page = main.findViewById(R.id.pager);
        assertEquals(title, text(page, R.id.next_appointment_title_text_view));
        assertEquals(date, text(page, R.id.next_appointment_date_text_view));
        assertEquals(time, text(page, R.id.next_appointment_time_text_view));
        assertEquals(notes, text(page, R.id.next_appointment_notes_text_view));
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_next_appointment_button).getVisibility());
    }

    /**
     * Idles first so pending fragment or menu changes are done before the action runs, then again
     * so the dialogs or intents it starts are ready.
     */
    private void menu(int id) {
        idle();
        shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Idling lets the spinner's selection listener refresh the list before rows are read.
     */
    private void selectCategory(int position) {
        ((Spinner) main.getActionBar().getCustomView().findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    /**
     * Email actions start a chooser; the body is the EXTRA_TEXT of the send intent it wraps.
     * Popping the chooser means each call reads a new email.
     */
    private String emailBody() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * ShadowDialog gives the last dialog shown, so callers must idle after the click that opens
     * it.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into a field of the dialog and taps OK. */
    private static void type(AlertDialog dialog, int field, String value) {
        ((EditText) dialog.findViewById(field)).setText(value);
        ok(dialog);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks an item in the latest dialog's list, for example in the add chooser or the
     * appointment type list.
     */
    private static void pickItem(int which) {
        shadowOf(latest()).clickOnItem(which);
        idle();
    }

    /**
     * A ListView has child views only for visible rows, so the adapter position is shifted by the
     * first visible position. The idle first lets the list lay out after a data change. A row that
     * is off screen gives null.
     */
    private static View row(ListView list, int position) {
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Ticks a row off: it leaves the list only after the short delay. */
    private static void tick(ListView list, int position) {
        // The count must stay the same right after the tap and drop by one only after 500 ms.
        int count = list.getCount();
        row(list, position).findViewById(R.id.toggle_button).performClick();
        idle();
        assertEquals(count, list.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(count - 1, list.getCount());
    }

    /** Long-presses the first row, taps the others, then taps Delete in the action mode. */
    private static void longPressAndDelete(ListView list, int... positions) {
        View first = row(list, positions[0]);
        // The touch lands 4 px inside the right edge of the list, at the vertical middle of the
        // first row.
        float x = list.getWidth() - 4;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the tap timeout plus the long-press timeout, with 50 ms to spare, lets the
        // list's queued long-press run. That starts the multiple-choice action mode with the first
        // row checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 1; i < positions.length; i++) {
            list.performItemClick(row(list, positions[i]), positions[i], positions[i]);
        }
        // Every requested row must be checked before Delete, or the count of deleted rows would
        // differ.
        assertEquals(positions.length, list.getCheckedItemCount());
        // The list offers no getter for its action mode, so it is read from the private
        // mChoiceActionMode field; Delete in that menu removes all checked rows.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete_row_item, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
