/*
 * Checks how many tips Tip gives for a week in daily mode, using a due date set on the shared
 * PregnancyCalendar singleton and tips read from a raw resource; the After hook clears that date.
 */
package com.obreno.apps.pregnancy.model;

import static org.junit.Assert.assertEquals;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipTest {

    /**
     * Joins the first tip's id and the list size, e.g. "w10-4 of 4", so one assertion checks both
     * order and count.
     */
    private static String firstAndCount(int week) {
        List<Tip> tips = Tip.getTipsForWeek(week);
        return tips.get(0).getTipId() + " of " + tips.size();
    }

    @After
    public void clearStartDate() {
        // The calendar is a process-wide singleton, so a due date left here would shift every
        // later test's current week.
        PregnancyCalendar.getInstance().setDueDate(null);
    }

    /** Daily mode: the current week shows its days up to today, latest first; other weeks all 7. */
    @Test
    public void theCurrentWeekHidesTheDaysNotYetReached() {
        Tip.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.midwife_says));
        int[][] daysIntoWeekAndShown = {{0, 1}, {3, 4}, {6, 7}};
        for (int[] c : daysIntoWeekAndShown) {
            Calendar due = Calendar.getInstance();
            // The due date is 30 weeks ahead less c[0] days, so today is c[0] days into week 10;
            // with c[0] = 3, week 10 is expected to show 4 tips, starting at day 4.
            due.add(Calendar.DATE, (40 - 10) * 7 - c[0]);
            PregnancyCalendar.getInstance().setDueDate(DateUtils.truncate(due.getTime(), Calendar.DATE));
            assertEquals("w10-" + c[1] + " of " + c[1], firstAndCount(10));
            assertEquals("w9-7 of 7", firstAndCount(9));
        }
    }
}
