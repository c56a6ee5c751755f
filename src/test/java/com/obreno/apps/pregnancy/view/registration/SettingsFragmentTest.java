/*
 * Opens Settings from MainActivity's drawer and checks that each accepted dialog writes its
 * preference at once: due date, baby name and baby gender. The due date must also reach
 * PregnancyCalendar. Other tests check the weight unit switch against the stored unit, and the
 * conversion of WeightRecord values between units by 2.2, 70 to 154 and back. The conversion is
 * tested both through the switch's dialog and by calling convertUnits directly.
 */
package com.obreno.apps.pregnancy.view.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The application context and the store from getInstance are the ones the screens use, so
     * values written or read here are shared with them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = PreferenceStore.getInstance();

    /**
     * Tools is opened before Settings, so the check covers leaving a tabbed screen and the tab
     * count must drop to zero.
     */
    private ListView openSettings() {
        prefs.putString(context, "pref_due_date", "2027.03.01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        drawer.performItemClick(drawer.getChildAt(6), 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // Opened after Tools, Settings shows the plain bar without Tools' tabs.
        assertEquals(0, main.getActionBar().getTabCount());
        return main.findViewById(R.id.list_view);
    }

    /**
     * Clicks the row and returns the dialog it opened, after idling so the dialog has been shown.
     */
    private AlertDialog tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void accept(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedEditsAreSavedAtOnce() throws Exception {
        ListView list = openSettings();

        // DatePicker months are zero-based, so month 5 is June and the date is stored as
        // "2027.06.15".
        AlertDialog dateDialog = tapRow(list, 0);
        ((DatePicker) dateDialog.findViewById(R.id.date_picker)).updateDate(2027, 5, 15);
        accept(dateDialog);
        assertEquals("2027.06.15", prefs.getString(context, "pref_due_date"));
        // The calendar must pick up the new due date at once: 40 weeks on from its start is the
        // stored date.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").parse("2027.06.15"),
                PregnancyCalendar.getInstance().getDateAfterWeeks(40));

        AlertDialog nameDialog = tapRow(list, 1);
        ((EditText) nameDialog.findViewById(R.id.edit_text)).setText("Ava");
        accept(nameDialog);
        assertEquals("Ava", prefs.getString(context, "pref_baby_name"));

        AlertDialog genderDialog = tapRow(list, 2);
        genderDialog.findViewById(R.id.gender_female_radio_button).performClick();
        // The female radio button is stored as "1", and the row's description reads "Female".
        accept(genderDialog);
        assertEquals("1", prefs.getString(context, "pref_baby_gender"));
        assertEquals("Female", ((TextView) list.getChildAt(2).findViewById(R.id.desc_text_view)).getText().toString());
    }

    /**
     * Metric is stored before opening, so the switch starts checked, and no dialog is shown when
     * its first state is set. Tapping it offers a choice. Item 0 converts every record from 70 to
     * 154, stores the other unit and saves the records, which reloading pref_weight_records
     * proves. Item 1 only switches back to metric and leaves the 154 unchanged.
     */
    @Test
    public void unitSwitchStartsFromTheStoredUnitAndOffersToConvert() {
        prefs.putBoolean(context, "pref_weight_unit_metric", true);
        WeightRecord.clearAll();
        ListView list = openSettings();
        // The record is added after the screen opens, so the conversion must work on the current
        // static record list.
        WeightRecord record = new WeightRecord();
        record.setWeight(70.0);
        WeightRecord.addRecord(record);
        Switch unit = list.getChildAt(3).findViewById(R.id.switch_view);
        assertTrue(unit.isChecked());
        assertNull(ShadowDialog.getLatestDialog());

        unit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertFalse(prefs.getBoolean(context, "pref_weight_unit_metric", true));
        assertEquals(154.0, record.getWeight(), 0.001);
        WeightRecord.clearAll();
        WeightRecord.loadAll(prefs.getString(context, "pref_weight_records"));
        assertEquals(154.0, WeightRecord.getAll().get(0).getWeight(), 0.001);

        unit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(prefs.getBoolean(context, "pref_weight_unit_metric", false));
        assertEquals(154.0, record.getWeight(), 0.001);
    }

    /**
     * The record is put straight into the list from getAll, skipping addRecord. convertUnits(true)
     * divides 154 by 2.2 to give 70, and convertUnits(false) multiplies it back to 154, within
     * 0.001.
     */
    @Test
    public void weightConversionGoesBothWays() {
        WeightRecord.clearAll();
        WeightRecord record = new WeightRecord();
        record.setWeight(154.0);
        WeightRecord.getAll().add(record);

        WeightRecord.convertUnits(true);
        assertEquals(70.0, record.getWeight(), 0.001);
        WeightRecord.convertUnits(false);
        assertEquals(154.0, record.getWeight(), 0.001);
    }
}
