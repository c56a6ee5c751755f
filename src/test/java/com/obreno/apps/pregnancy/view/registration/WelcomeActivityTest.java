/*
 * Walks through the first-run registration screen as a user would: each test starts from a fresh
 * launch, passes the disclaimer, and lands on WelcomeActivity's list of profile rows. Tapping a
 * row opens an editor dialog fragment, and the helpers chain row click, main-looper drain, value
 * entry and OK. After each step the row's description text is read back from the adapter. The
 * Continue menu item is checked against the required rows. A local RegistrationServer receives the
 * posted JSON, which is compared with the entered values and with what was written to the
 * preference store. The last test also confirms that a later launch skips registration and goes
 * straight to MainActivity.
 */
package com.obreno.apps.pregnancy.view.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.LaunchActivity;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.more.DisclaimerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import registration.RegistrationServer;

/**
 * Every step that posts work to the main looper is followed by idle(), so queued fragment
 * transactions, dialog shows and callbacks have run before anything is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private WelcomeActivity welcome;
    /**
     * The registration list has seven rows in a fixed order: first name, last name, birth date,
     * email, postal code, due date and gender. The helpers address rows by that index.
     */
    private ListView list;

    /** First start: LaunchActivity opens the disclaimer, whose Continue opens WelcomeActivity. */
    @Before
    public void openRegistration() {
        // Each hop builds the next activity from the intent the previous one started, so the test
        // follows the app's own route and carries whatever extras it passes.
        Intent intent = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, intent).setup().get();
        shadowOf(disclaimer).clickMenuItem(R.id.continue_item);
        // visible() attaches the window, so list rows can be built and clicked and dialogs can be
        // shown on it.
        welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(disclaimer).getNextStartedActivity()).setup().visible().get();
        idle();
        list = welcome.findViewById(R.id.list_view);
    }

    @Test
    public void rowsShowHintsAndEditorsStoreTheirValues() {
        // Each pair is a row's title and its starting description: text and date rows start at
        // Enter, and the gender row starts at Unknown.
        String[][] rows = {{"First name", "Enter"}, {"Last name", "Enter"}, {"Date of birth", "Enter"}, {"Email", "Enter"},
                {"Postal code", "Enter"}, {"Due date", "Enter"}, {"Baby's gender", "Unknown"}};
        // Matching the count exactly also proves there are no extra rows beyond these seven.
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(i, R.id.title_text_view));
            assertEquals(rows[i][1], text(i, R.id.desc_text_view));
        }

        enterText(0, "Anna");
        assertEquals("Anna", text(0, R.id.desc_text_view));

        // The birth-date row opens a date picker, and the row then shows the picked date in the
        // locale's medium form, for example May 17, 1990 in US English.
        AlertDialog dialog = open(2, DatePickerDialogFragment.class);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(1990, Calendar.MAY, 17);
        ok(dialog);
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date(1990, Calendar.MAY, 17)), text(2, R.id.desc_text_view));

        dialog = open(6, GenderDialogFragment.class);
        ((RadioButton) dialog.findViewById(R.id.gender_female_radio_button)).performClick();
        ok(dialog);
        assertEquals("Female", text(6, R.id.desc_text_view));
    }

    @Test
    public void emailAndPostalCodeMustBeValid() {
        // An address without an @ is rejected with a toast, and the same dialog then accepts a
        // valid one.
        AlertDialog email = rejectsThenStores(3, "anna.example.com", "Please enter a valid email address.", "anna@example.com");
        // The email editor's input type is set for email addresses, not for plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) email.findViewById(R.id.edit_text)).getInputType());
        // A four-digit postal code is rejected and a five-digit one is accepted.
        rejectsThenStores(4, "1810", "Please enter a valid postal code.", "18101");
    }

    @Test
    public void continueIsEnabledOnlyWhileRequiredFieldsHoldValues() {
        assertFalse(continueItemEnabled());
        fillAllButDueDate();
        // With every row except the due date filled, Continue is still disabled, so the due date
        // is required. Gender is not needed.
        assertFalse(continueItemEnabled());
        // Invoking the disabled item directly is not handled either: it returns false and no
        // activity is started.
        assertFalse(menu().performIdentifierAction(R.id.continue_item, 0));
        assertNull(shadowOf(welcome).getNextStartedActivity());

        pickDueDate();
        assertTrue(continueItemEnabled());
    }

    @Test
    public void continuePostsTheRegistrationSavesTheProfileAndOpensTheMainScreen() throws Exception {
        fillAllButDueDate();
        Calendar due = pickDueDate();
        // The server must be listening before Continue is tapped. It is stopped in finally so a
        // failed wait never leaves the port held.
        RegistrationServer server = new RegistrationServer(RegistrationServer.DEFAULT_PORT);
        server.start();
        List<ShadowLog.LogItem> reply;
        try {
            menu().performIdentifierAction(R.id.continue_item, 0);
            // The post runs in the background; its reply is logged on the main thread when it ends.
            long end = System.currentTimeMillis() + 10000;
            while ((reply = ShadowLog.getLogsForTag("HTTPAsyncTask")).isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                idle();
            }
        } finally {
            server.stop();
        }

        List<String> received = server.getRegistrations();
        // Exactly one registration proves that Continue posted once.
        assertEquals(1, received.size());
        // The text logged under the HTTPAsyncTask tag must equal the body the server received.
        assertEquals(received.get(0), reply.get(0).msg);
        PreferenceStore prefs = PreferenceStore.getInstance();
        JSONObject sent = new JSONObject(received.get(0));
        assertEquals(prefs.getString(welcome, "pref_application_identifier"), sent.getString("Baby_App_Id__c"));
        assertEquals("Anna", sent.getString("FirstName"));
        assertEquals("Smith", sent.getString("LastName"));
        // The birth date shown as the medium form on screen is sent month first with slashes, so
        // 17 May 1990 becomes 05/17/1990.
        assertEquals("05/17/1990", sent.getString("HC4__Birthdate__c"));
        assertEquals("anna@example.com", sent.getString("Email"));
        assertEquals("18101", sent.getString("PostalCode"));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(due.getTime()), sent.getString("Due_Date__c"));
        // A gender left at Unknown is left out of the post altogether rather than sent empty.
        assertFalse(sent.has("BabyGender"));

        // The due date is saved in yyyy.MM.dd form, the same form ToolsFragmentTest writes before
        // opening the tools.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(due.getTime()), prefs.getString(welcome, "pref_due_date"));
        assertEquals("anna@example.com", prefs.getString(welcome, "pref_email"));
        assertTrue(prefs.contains(welcome, "pref_first_launch_date"));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity must start from the intent Continue sent without failing.
        Robolectric.buildActivity(MainActivity.class, main).setup();

        // A new launch now goes straight to MainActivity, so the saved profile ends the first-run
        // route.
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Enters an invalid value and expects a toast, with the dialog still open and the row still at
     * Enter. It then types the valid value into that same dialog, confirms that OK closes it and
     * stores the value, and returns the dialog for further checks.
     */
    private AlertDialog rejectsThenStores(int row, String invalid, String toast, String valid) {
        AlertDialog dialog = enterText(row, invalid);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Enter", text(row, R.id.desc_text_view));

        ((EditText) dialog.findViewById(R.id.edit_text)).setText(valid);
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(valid, text(row, R.id.desc_text_view));
        return dialog;
    }

    /**
     * Fills every row that Continue needs except the due date, leaving gender at Unknown.
     */
    private void fillAllButDueDate() {
        enterText(0, "Anna");
        enterText(1, "Smith");
        AlertDialog dialog = open(2, DatePickerDialogFragment.class);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(1990, Calendar.MAY, 17);
        ok(dialog);
        enterText(3, "anna@example.com");
        enterText(4, "18101");
    }

    /**
     * The due date is 100 days after the current day. It is returned so callers can compare it in
     * the formats the app sends and stores.
     */
    private Calendar pickDueDate() {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 100);
        AlertDialog dialog = open(5, DatePickerDialogFragment.class);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        ok(dialog);
        return due;
    }

    /** Taps a row, checks that the text editor opened, types the value and taps OK. */
    private AlertDialog enterText(int row, String value) {
        // The dialog is returned even when OK left it open, which rejectsThenStores relies on.
        AlertDialog dialog = open(row, TextDialogFragment.class);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(value);
        ok(dialog);
        return dialog;
    }

    private AlertDialog open(int row, Class<? extends Fragment> editor) {
        // The row view comes from the adapter rather than from the list's children, so any row can
        // be clicked. Both position and id are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        List<Fragment> fragments = welcome.getFragmentManager().getFragments();
        // The newest fragment's class tells which editor the row opened: text, date or gender.
        assertEquals(editor, fragments.get(fragments.size() - 1).getClass());
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        // Validation happens on the positive button; an invalid value leaves the dialog showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Menu menu() {
        // The shadow keeps the menu the activity built, so items can be checked for enabled state
        // and invoked.
        return shadowOf(welcome).getOptionsMenu();
    }

    private boolean continueItemEnabled() {
        return menu().findItem(R.id.continue_item).isEnabled();
    }

    private String text(int row, int id) {
        // A fresh row view is built from the adapter each time, so the text reflects the adapter's
        // current data, not a view drawn earlier.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * clear() zeroes the time fields, so the result is midnight of the given day, matching a date
     * picked on the picker. The month is zero-based, as in Calendar.MAY.
     */
    private static java.util.Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
