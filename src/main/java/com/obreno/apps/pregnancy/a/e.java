/*
 * Concrete AppHost that ConfigFactory creates by looking up this class name at runtime, so
 * renaming or moving it fails at startup rather than at compile time. It uses the shared analytics
 * tracker instance, a BaseRegistrationFragment start screen, a new ReminderJsonConverter per call
 * and SupportMoreFragment for the More screen. The configuration and the null extra service come
 * from BaseHost.
 */
package com.obreno.apps.pregnancy.a;

import android.support.v4.app.Fragment;

import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.service.AnalyticsTrackerImpl;
import com.obreno.apps.pregnancy.service.JsonStringConverter;
import com.obreno.apps.pregnancy.service.ReminderJsonConverter;
import com.obreno.apps.pregnancy.view.more.MoreFragment;
import com.obreno.apps.pregnancy.view.more.SupportMoreFragment;
import com.obreno.apps.pregnancy.view.registration.BaseRegistrationFragment;

/**
 * Must keep a public no-argument constructor, since ConfigFactory calls the first public
 * constructor with no arguments.
 */
public class e extends BaseHost {

    @Override
    public AnalyticsTracker getAnalyticsTracker() {
        return AnalyticsTrackerImpl.getInstance();
    }

    @Override
    public Fragment getStartFragment() {
        // Replaces BaseHost's RegistrationFragment with BaseRegistrationFragment.
        return BaseRegistrationFragment.newInstance();
    }

    @Override
    public JsonStringConverter getReminderService() {
        // Builds a new converter on each call; no instance is cached.
        return new ReminderJsonConverter();
    }

    @Override
    public MoreFragment getMoreScreen() {
        return SupportMoreFragment.newInstance();
    }
}
