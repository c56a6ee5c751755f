/*
 * Keeps upgrade, trial and rate-prompt state in PreferenceStore keys: launch count, first-launch
 * date, version and week, rate status and the count at the last prompt. One shared instance is
 * used, and apart from upgradeSku the state lives in preferences reached through the Context
 * passed in, so it persists across runs. getUpgradeStatus and shouldPromptRateUs exempt the
 * SANITAS brand first; the rate prompt relies on incrementLaunchCount being called and on
 * recordFirstLaunch having stored a date.
 */
package com.obreno.apps.pregnancy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.a.AppHost;
import com.obreno.apps.pregnancy.a.Config;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.service.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

public class UpgradeManager {

    public enum RateStatus {
        /**
         * RATED and DECLINED share stored value 1, and fromValue returns the first match, so a
         * stored 1 reads back as RATED; isRated treats both the same.
         */
        NONE(0), RATED(1), DECLINED(1);
        private final int value;

        RateStatus(int value) {
            this.value = value;
        }

        boolean isRated() {
            return this != NONE;
        }

        static UpgradeManager.RateStatus fromValue(int ordinal) {
            for (UpgradeManager.RateStatus status : values()) {
                if (status.value == ordinal) {
                    return status;
                }
            }
            // Any stored value other than 0 or 1 throws here, including when read by
            // shouldPromptRateUs.
            throw new RuntimeException("Unable to find RateStatus. Invalid status: " + ordinal);
        }
    }

    public enum UpgradeStatus {
        NONE(0), TRIAL(1), FREE(2), PAID(3);
        private final int value;

        UpgradeStatus(int value) {
            this.value = value;
        }

        static UpgradeStatus fromValue(int ordinal) {
            for (UpgradeStatus status : values()) {
                if (status.value == ordinal) {
                    return status;
                }
            }
            throw new RuntimeException("Unable to find UpgradeStatus. Invalid status: " + ordinal);
        }
    }

    private static UpgradeManager instance = new UpgradeManager();

    private String upgradeSku = null;

    /**
     * Singleton getter
     */
    public static UpgradeManager getInstance() {
        return instance;
    }

    private int getLaunchCount(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        return preferenceStore.getInt(context, "pref_launch_count", 0);
    }

    void incrementLaunchCount(Context context) {
        // A null context leaves the count untouched; otherwise the stored value, 0 if absent, goes
        // up by one.
        if (context != null) {
            int count = getLaunchCount(context);
            count++;
            PreferenceStore preferenceStore = PreferenceStore.getInstance();
            preferenceStore.putInt(context, "pref_launch_count", count);
        }
    }

    public void recordFirstLaunch(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        preferenceStore.putDate(context, "pref_first_launch_date", new Date());

        // The date is written before the try, so it survives a failed package lookup; the version
        // and week are stored only if the lookup succeeds, and the week only while
        // PregnancyCalendar reports a pregnancy in progress.
        try {
            preferenceStore.putInt(context, "pref_first_launch_app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            PregnancyCalendar pc = PregnancyCalendar.getInstance();
            if (pc.isInPregnancy()) {
                preferenceStore.putInt(context, "pref_first_launch_week", pc.getCurrentWeek());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ERROR", "Failed to record first version: ", e);
        }
    }

    private Date getFirstLaunchDate(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        Date retval = preferenceStore.getDate(context, "pref_first_launch_date", null);
        // The 1 January 1979 fallback is far more than 14 days back, so the trial reads as over
        // and the rate prompt's one-week wait is already met.
        if (retval == null) {
            Log.e("ERROR", "Failed to find first launch date in preferences");
            // This will make the trial expired
            retval = defaultFirstLaunchDate();
        }

        return retval;
    }

    public Integer getFirstLaunchWeek(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        return preferenceStore.getInt(context, "pref_first_launch_week", 0);
    }

    private Date defaultFirstLaunchDate() {
        Calendar firstLaunchCal = Calendar.getInstance();
        firstLaunchCal.set(Calendar.YEAR, 1979);
        firstLaunchCal.set(Calendar.MONTH, Calendar.JANUARY);
        firstLaunchCal.set(Calendar.DAY_OF_MONTH, 1);
        return firstLaunchCal.getTime();
    }

    public UpgradeStatus getUpgradeStatus(Context context) {
        AppHost configFactory = ConfigFactory.getInstance();
        Config config = configFactory.getConfig();
        if (config.getBrand() == Config.Brand.SANITAS) {
            return UpgradeStatus.PAID;
        }
        // getDefaultUpgradeStatus always yields NONE, so control goes to the else branch; there a
        // purchase flag returns PAID, and otherwise the free-premium flag is set if missing and
        // PAID is still returned, so every path yields PAID.
        UpgradeStatus defaultStatus = getDefaultUpgradeStatus();
        if (defaultStatus != UpgradeStatus.NONE) {
            return defaultStatus;
        } else {
            PreferenceStore preferenceStore = PreferenceStore.getInstance();
            if (preferenceStore.getBoolean(context, "pref_did_buy_upgrade", false)) {
                return UpgradeStatus.PAID;
            }
            if (!preferenceStore.getBoolean(context, "pref_free_premium", false)) {
                grantFreePremium(context);
            }
            return UpgradeStatus.PAID;
        }
    }

    private UpgradeStatus getDefaultUpgradeStatus() {
        return UpgradeStatus.fromValue(0);
    }

    public int getDaysRemainingInTrial(Context context) {
        Date firstLaunchDate = getFirstLaunchDate(context);
        org.joda.time.DateTime firstLaunch = new org.joda.time.DateTime(firstLaunchDate);
        org.joda.time.DateTime now = new org.joda.time.DateTime();

        org.joda.time.Days d = org.joda.time.Days.daysBetween(firstLaunch, now);
        Log.v("Test", "Days: " + d.getDays());
        // Counts whole days since first launch and subtracts them from a 14-day trial, floored at
        // 0: a first launch 3 days ago gives 11, 20 days ago gives 0.
        int daysRemaining = 14 - d.getDays();
        return daysRemaining < 0 ? 0 : daysRemaining;
    }

    private void grantFreePremium(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        preferenceStore.putBoolean(context, "pref_free_premium", true);
    }

    boolean shouldPromptRateUs(Context context) {
        AppHost configFactory = ConfigFactory.getInstance();
        Config config = configFactory.getConfig();
        if (config.getBrand() == Config.Brand.SANITAS) {
            return false;
        }

        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // A missing key defaults to NONE's value 0; a stored value outside 0 or 1 makes fromValue
        // throw.
        UpgradeManager.RateStatus status = UpgradeManager.RateStatus.fromValue(preferenceStore.getInt(context, "pref_rate_us_status", RateStatus.NONE.value));
        if (status.isRated()) {
            return false;
        }

        Date now = new Date();
        // Elapsed time is compared in seconds; one week is 604800 seconds.
        long elapsedSeconds = (now.getTime() - getFirstLaunchDate(context).getTime()) / 1000;

        if (elapsedSeconds < (DateUtils.WEEK_IN_MILLIS / 1000)) {
            return false;
        }

        // For example, a count of 25 with 12 at the last prompt gives 13, enough to prompt; a
        // count of 20 gives 8 and returns false.
        int launchesSinceLastPrompt = getLaunchCount(context) - getLaunchCountAtLastPrompt(context);
        if (launchesSinceLastPrompt < 10) {
            return false;
        }

        // Saved before returning true, so calling this method counts as prompting: the next true
        // needs ten more increments even if the dialog was never shown.
        saveLaunchCountAtLastPrompt(context);

        return true;
    }

    public void setRateStatus(Context context, RateStatus status) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // Setting RATED or DECLINED stops further prompts, since isRated is true for both.
        preferenceStore.putInt(context, "pref_rate_us_status", status.value);
    }

    private int getLaunchCountAtLastPrompt(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        return preferenceStore.getInt(context, "pref_rate_us_count_at_last_prompt", 0);
    }

    private void saveLaunchCountAtLastPrompt(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        preferenceStore.putInt(context, "pref_rate_us_count_at_last_prompt", getLaunchCount(context));
    }

    public String getUpgradeSku() {
        return upgradeSku;
    }
}
