/*
 * Turns a millisecond duration into display text. formatDuration splits the value into days,
 * hours, minutes and seconds, builds an ICU period that starts at the largest non-zero unit, and
 * formats it with the requested unit variant. If that path throws, the failure is logged to
 * Crashlytics. One of three fallbacks, picked by FormatStyle, then produces the text instead.
 */
package com.obreno.apps.pregnancy.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ibm.icu.impl.duration.BasicPeriodFormatterFactory;
import com.ibm.icu.impl.duration.Period;
import com.ibm.icu.impl.duration.impl.DataRecord.ESeparatorVariant;
import com.obreno.apps.lvhn.pregnancy.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.ibm.icu.impl.duration.TimeUnit.DAY;
import static com.ibm.icu.impl.duration.TimeUnit.HOUR;
import static com.ibm.icu.impl.duration.TimeUnit.MINUTE;
import static com.ibm.icu.impl.duration.TimeUnit.SECOND;

import org.joda.time.format.PeriodFormatterBuilder;

public class DurationFormatter {
    public enum FormatStyle {
        TIMER,
        CONTRACTION_FREQUENCY,
        CONTRACTION_DURATION
    }

    public static String formatDuration(Context context, long duration, int style, FormatStyle fallbackFormat) {
        // Zero shows as a dash pair rather than as a zero-length period.
        if (duration == 0) return "--";

        try {
            // Negative durations throw here and so end in the fallback branch.
            DurationParts parts = splitDuration(duration);
            Period measure;

            // Leading units that are zero are left out. For example, 3,723,000 ms splits into 0
            // days, 1 hour, 2 minutes and 3 seconds, so the hours branch builds 1h 2m 3s.
            if (parts.days != 0) {
                measure = Period.at(parts.days, DAY)
                        .and(parts.hours, HOUR)
                        .and(parts.minutes, MINUTE)
                        .and(parts.seconds, SECOND);
            }
            else if (parts.hours != 0) {
                measure = Period.at(parts.hours, HOUR)
                        .and(parts.minutes, MINUTE)
                        .and(parts.seconds, SECOND);
            }
            else if (parts.minutes != 0) {
                measure = Period.at(parts.minutes, MINUTE)
                        .and(parts.seconds, SECOND);
            }
            else {
                measure = Period.at(parts.seconds, SECOND);
            }

            // style goes to setUnitVariant. Past and future wording is off, and the short
            // separator variant is used.
            return BasicPeriodFormatterFactory.getDefault()
                    .setDisplayPastFuture(false)
                    .setSeparatorVariant(ESeparatorVariant.SHORT)
                    .setUnitVariant(style)
                    .getFormatter()
                    .format(measure);
        } catch (Throwable e) {
            // Catches Throwable, so any failure in the ICU path, errors included, falls back to a
            // plain format.
            Crashlytics.log(Log.ERROR, "ICU", "Locale: " + Locale.getDefault().getDisplayName()
                    + "Duration: " + duration
                    + " variant: " + style);
            if (fallbackFormat == FormatStyle.TIMER) {
                return formatTimer(duration);
            }
            else if (fallbackFormat == FormatStyle.CONTRACTION_FREQUENCY) {
                return formatFrequency(context, duration);
            }
            else {
                return formatClock(duration);
            }
        }
    }

    /**
     * Uses the TIMER fallback.
     */
    public static String formatDuration(Context context, long duration, int style) {
        return formatDuration(context, duration, style, FormatStyle.TIMER);
    }


    public static String formatTimer(long duration) {
        // Prints hours, minutes and seconds with at least two digits each. For example, 3,723,000
        // ms prints as 01:02:03.
        org.joda.time.Period period = new org.joda.time.Period(duration);
        return new PeriodFormatterBuilder()
                .minimumPrintedDigits(2).appendHours().appendSeparator(":")
                .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSeparator(":")
                .appendSeconds().toFormatter()
                .print(period);
    }

    private static String formatClock(long duration) {
        // Like formatTimer, but the hours field has no minimum width, so 3,723,000 ms prints as
        // 1:02:03.
        org.joda.time.Period period = new org.joda.time.Period(duration);

        return new PeriodFormatterBuilder()
                .appendHours().appendSeparator(":")
                .minimumPrintedDigits(2).printZeroAlways().appendMinutes().appendSeparator(":")
                .appendSeconds().toFormatter()
                .print(period);
    }
    private static String formatFrequency(Context context, long duration) {
        // Hours are dropped; only the minutes and seconds within the hour are shown. For example,
        // 150,000 ms gives mins 2 and secs 30.
        long secs = (duration / 1000) % 60;
        long mins = (duration / (1000 * 60)) % 60;

        String minutesFormat = context.getString(R.string.tools_contraction_timer_minutes_format);
        // The trailing space is added even when mins is 0, so the minutes part is then a single
        // space.
        String minutesPart = (mins == 0 ? "" : String.format(minutesFormat, mins)) + " ";

        String format = context.getString(R.string.tools_contraction_timer_frequency_format);
        return String.format(format, minutesPart, secs);
    }

    private static DurationParts splitDuration(long duration) {
        // Zero passes this check; only values below zero are rejected.
        if (duration < 0) throw new IllegalArgumentException("Duration must be greater than zero!");

        DurationParts parts = new DurationParts();

        // Each step removes the whole units already counted, so the next unit sees only the
        // remainder, and leftover milliseconds are dropped. For example, 90,061,500 ms gives 1
        // day, 1 hour, 1 minute and 1 second.
        parts.days = TimeUnit.MILLISECONDS.toDays(duration);
        duration -= TimeUnit.DAYS.toMillis(parts.days);

        parts.hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(parts.hours);

        parts.minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(parts.minutes);

        parts.seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        return parts;
    }

    /**
     * Plain holder for the split values, filled only by splitDuration.
     */
    public static class DurationParts {
        public long days;
        public long hours;
        public long minutes;
        public long seconds;
    }
}
