/*
 * Derives pregnancy dates, week counts and localized age text from one stored due date. setDueDate
 * stores the due date and a conception date forty weeks earlier. The week and day queries use
 * Joda-Time to measure from that conception date to today or to a given date. The text methods
 * look up Android string resources by name and add an ICU plural category where a count varies.
 * formatTemplate and getWeekResourceKey pick gender-specific wording or keys.
 */
package com.obreno.apps.pregnancy.util;

import android.content.Context;
import android.os.Build;

import com.ibm.icu.text.PluralRules;
import com.ibm.icu.util.ULocale;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Gender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Weeks;

/**
 * One shared instance. Call setContext before the text methods and setDueDate before date
 * queries; without a due date most week queries return null.
 */
public class PregnancyCalendar {
    private static PregnancyCalendar instance = new PregnancyCalendar();
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());


    public static PregnancyCalendar getInstance() {
        return instance;
    }

    public static String formatTemplate(String template, Gender gender) {
        // Each {a|b} placeholder is replaced by the option at the gender's sort order. For
        // example, "{his|her} baby" with sort order 1 becomes "her baby"; an index past the
        // options throws ArrayIndexOutOfBoundsException.
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(template);

        while(matcher.find()) {
            String placeholder = matcher.group(1);
            String[] options = placeholder.split("\\|");
            String term = options[gender.getSortOrder()];

            // replace swaps every identical copy of the placeholder at once.
            template = template.replace("{" + placeholder + "}", term);
        }

        return template;
    }

    public String getWeekResourceKey(int week, Gender gender) {
        // Checked before clamping, so only the real weeks 11 and 20 get the female variant.
        boolean special = week == 11 || week == 20;
        int maxWeeks = ConfigFactory.getInstance().getConfig().getMaxWeeks();
        // Weeks past 40 but within maxWeeks map to 40, and anything outside 1 to maxWeeks maps to
        // 1. For example, week 41 gives "week40" and week 0 gives "week1".
        if (week > 40 && week <= maxWeeks) { week = 40; }
        else if (week < 1 || week > maxWeeks) { week = 1; }

        if (special && gender == Gender.FEMALE)
            return "week" + week + "_f";
        else
            return "week" + week;
    }

    public boolean isInPregnancy() {
        Integer week = getCurrentWeek();
        // True only for weeks 1 through maxWeeks minus one.
        return (week != null
                && week > 0
                && week < ConfigFactory.getInstance().getConfig().getMaxWeeks());
    }


    public Date getConceptionDateFor(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.WEEK_OF_YEAR, -40);
        return calendar.getTime();
    }

    public Date getDueDateFor(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.WEEK_OF_YEAR, 40);
        return calendar.getTime();
    }

    public Integer getCurrentTrimester() {
        Integer week = getCurrentWeek();
        if (week == null) { return null; }

        return getTrimester(week);
    }
    public Integer getCurrentWeek() {
        if (dueDate == null) { return null; }
        return weeksSince(getToday());
    }

    public Integer weeksSince(Date date) {
        // conceptionDate is set and cleared together with dueDate, so this check also covers it.
        if (dueDate == null) { return null; }
        // Whole weeks between conceptionDate (due date minus 40 weeks) and the given date.
        return Weeks.weeksBetween(new DateTime(conceptionDate), new DateTime(date)).getWeeks();
    }

    public Integer getDaysSinceConception() {
        if (dueDate == null) {
            // With no due date, the full term is assumed. For example, maxWeeks 42 gives 294
            // days.
            return ConfigFactory.getInstance().getConfig().getMaxWeeks() * 7;
        }
        // Counts days from the conception date to the start of today.
        return getDaysUntil(DateUtils.truncate(new Date(), Calendar.DATE));
    }

    public Integer getDaysUntil(Date date) {
        return Days.daysBetween(new DateTime(conceptionDate), new DateTime(date)).getDays();
    }

    private Integer getDaysIntoCurrentWeek() {
        return getDaysIntoWeek(getToday());
    }

    public Integer getDaysToGo() {
        if (dueDate == null) { return 0; }
        // Negative once the due date has passed.
        return Days.daysBetween(new DateTime(getToday()), new DateTime(dueDate)).getDays();
    }

    public Date getMaxDate() {
        // Start of today plus 35 weeks and 6 days.
        Date date = DateUtils.truncate(new Date(), Calendar.DATE);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.WEEK_OF_YEAR, 35);
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        return calendar.getTime();
    }

    public Date getEarliestBirthDate() {
        // Only year, month and day are set, so the time of day stays at the current time.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, 1990);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public Date getDateAfterWeeks(int weeks) {
        // Null until a due date is set.
        if (conceptionDate == null) { return null; }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(conceptionDate);
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        return calendar.getTime();
    }


    public String getGreeting(String babyName, Gender gender) {
        return getBabyName(babyName, gender) + " " + getAgeText();
    }

    private String getBabyName(String babyName, Gender gender) {
        if (babyName == null || babyName.length() == 0) {
            return formatTemplate(getString("baby_cal_your_baby_is"), gender);
        }
        else {
            return String.format(getString("baby_cal_baby_name_is"), babyName);
        }
    }

    public String getAgeText() {
        Integer weeks = getCurrentWeek();
        if (weeks == null) { return null; }

        Integer days = getDaysIntoCurrentWeek();

        // There are three cases. Zero extra days shows weeks only, week zero shows days only, and
        // any other case shows both; the two day cases pick a plural-specific string for the day
        // count.
        if (days == 0) {
            return String.format(getString("baby_cal_age_zero_days"), weeks);
        }
        else if (weeks == 0) {
            String key = "baby_cal_age_zero_weeks";
            return String.format(getPluralString(key, days), days);
        }
        else {
            // For example, 10 weeks and 3 days in an English locale reads the key
            // "baby_cal_age_other".
            return String.format(getPluralString("baby_cal_age", days), weeks, days);
        }
    }


    private Date dueDate;
    private Date conceptionDate;

    private Integer getDaysIntoWeek(Date day) {
        if (dueDate == null) { return null; }

        // Days since conception minus the days in whole weeks gives 0 to 6 for dates after
        // conception. For example, 73 days is week 10 plus 3 days.
        int days = Days.daysBetween(new DateTime(conceptionDate), new DateTime(day)).getDays();
        Integer week = weeksSince(day);
        if (week == null) { return null; }

        return days - (week * 7);
    }

    private Context context;

    private String getString(String key) {
        // A name with no matching resource gives id 0, and the lookup failure is rethrown with the
        // key in its message.
        int resourceId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        try {
            return context.getString(resourceId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to find a string for key: " + key, e);
        }
    }

    // Appends the ICU plural category of the user's locale for the given number to the key.
    private String getPluralString(String key, int number) {
        // API 24 and later read the first configured locale, and older versions use the single
        // locale field. For example, 1 in English selects "one", giving the key plus "_one".
        return getString(key + "_" + PluralRules.forLocale(ULocale.forLocale(Build.VERSION.SDK_INT >= 24
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale)).select(number));
    }

    // Today, truncated to the start of the day.
    private Date getToday() {
        return DateUtils.truncate(new Date(), Calendar.DATE);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * dueDate is cut to the start of the day, but conceptionDate is derived from the date as
     * passed, time included. A null date clears both.
     */
    public void setDueDate(Date date) {
        if (date != null) {
            dueDate = DateUtils.truncate(date, Calendar.DATE);
            conceptionDate = getConceptionDateFor(date);
        }
        else {
            dueDate = null;
            conceptionDate = null;
        }
    }


    private int getTrimester(int week) {
        // Weeks below 13 are the first trimester, 13 to 26 the second, and 27 onward the third;
        // negative weeks count as the first.
        if (week < 13) return 1;
        if (week < 27) return 2;
        return 3;
    }
}
