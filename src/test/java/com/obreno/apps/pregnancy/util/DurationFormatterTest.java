/*
 * Checks the text DurationFormatter gives for millisecond durations. Under the default locale the
 * expected text names units from largest to smallest. Under "af", which the test treats as having
 * no ICU duration data, the layout instead follows the FormatStyle passed in, or a clock layout
 * when none is given.
 */
package com.obreno.apps.pregnancy.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obreno.apps.pregnancy.util.DurationFormatter.FormatStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DurationFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void icuLeadsWithTheLargestUnitAndKeepsTheSmallerOnes() {
        // Zero milliseconds gives the placeholder "--", not "0 sec".
        assertEquals("--", DurationFormatter.formatDuration(context, 0, 1));
        // 5400 ms shows as "5 sec", so the leftover 400 ms is dropped rather than rounded up.
        assertEquals("5 sec", DurationFormatter.formatDuration(context, 5400, 1));
        assertEquals("2 min 5 sec", DurationFormatter.formatDuration(context, 125000, 1));
        // 3,630,000 ms is 1 h 0 min 30 s, and the zero minute is kept between the nonzero units.
        assertEquals("1 hr 0 min 30 sec", DurationFormatter.formatDuration(context, 3630000, 1));
        assertEquals("1 dy 1 hr 1 min 1 sec", DurationFormatter.formatDuration(context, 90061000, 1));
    }

    @Test
    public void aLocaleWithoutIcuDurationDataFallsBackToTheChosenLayout() {
        Locale locale = Locale.getDefault();
        // The default locale is global, so it is swapped here and always restored in finally, or
        // later tests would format in Afrikaans.
        Locale.setDefault(new Locale("af"));
        try {
            // With no style, 3,725,000 ms (1 h 2 min 5 s) becomes zero-padded hours, minutes and
            // seconds.
            assertEquals("01:02:05", DurationFormatter.formatDuration(context, 3725000, 1));
            assertEquals("00:45", DurationFormatter.formatDuration(context, 45000, 1, FormatStyle.TIMER));
            // The contraction-frequency style drops the hour of the same duration, and pads a lone
            // seconds value with a leading space.
            assertEquals("2 min 5 sec", DurationFormatter.formatDuration(context, 3725000, 1, FormatStyle.CONTRACTION_FREQUENCY));
            assertEquals(" 45 sec", DurationFormatter.formatDuration(context, 45000, 1, FormatStyle.CONTRACTION_FREQUENCY));
            assertEquals("1:02:05", DurationFormatter.formatDuration(context, 3725000, 1, FormatStyle.CONTRACTION_DURATION));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
