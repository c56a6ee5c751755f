/*
 * Routes each app start: it sets up crash reporting and analytics, loads the stored registration,
 * and sends a user with no saved due date to the disclaimer screen, otherwise to MainActivity.
 * Both intents clear the task, so this activity does not stay on the back stack. After starting
 * the next screen it pushes the stored due date into PregnancyCalendar and seeds the weight-unit
 * preference.
 */
package com.obreno.apps.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.a.AppHost;
import com.obreno.apps.pregnancy.a.Config;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Registration;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.service.AnalyticsTrackerImpl;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.more.DisclaimerActivity;

import java.util.Date;

import io.fabric.sdk.android.Fabric;

public class LaunchActivity extends Activity {

    private Registration launchDateStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Context context = getApplicationContext();
        AnalyticsTracker tracker = AnalyticsTrackerImpl.getInstance();
        tracker.setContext(context);

        // loadFromPrefs must run before isFirstLaunch and syncDueDate, which both read the due
        // date from this store.
        launchDateStore = Registration.getInstance();
        launchDateStore.loadFromPrefs(this);

        if (isFirstLaunch()) {
            Intent intent = new Intent(this, DisclaimerActivity.class);
            intent.putExtra("title", getString(R.string.more_disclaimer_page_title));
            intent.putExtra("resource", R.raw.disclaimer);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Counted only on returning launches; MainActivity.onResume also increments the same
            // counter.
            UpgradeManager.getInstance().incrementLaunchCount(context);
            tracker.sendPregnancyInfo();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // startActivity returns before the target activity is created, so the due date and
        // weight unit are set before it runs.
        syncDueDate();
        saveWeightUnitPreference();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    private void syncDueDate() {
        Date dueDate = launchDateStore.getDueDate();
        if (dueDate != null) {
            PregnancyCalendar.getInstance().setDueDate(dueDate);
        }
    }

    private void saveWeightUnitPreference() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // Writes only when the key is absent, so a unit already stored is kept; the default is
        // metric when the config is international.
        if (!preferenceStore.contains(this, "pref_weight_unit_metric")) {
            AppHost configFactory = ConfigFactory.getInstance();
            Config config = configFactory.getConfig();
            preferenceStore.putBoolean(this, "pref_weight_unit_metric", config.isInternational());
        }
    }

    private boolean isFirstLaunch() {
        // A missing due date is the only first-launch test, so a registration saved without a due
        // date still leads to the disclaimer.
        return launchDateStore.getDueDate() == null;
    }
}
