/*
 * Shared AppHost defaults: the PartnerConfig singleton as configuration, RegistrationFragment as
 * start screen, null extra and reminder services, and permission results ignored. Subclasses must
 * supply the analytics tracker and the More screen. attachActivity hands the activity to whichever
 * tracker the subclass returns.
 */
package com.obreno.apps.pregnancy.a;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.service.ExtraService;
import com.obreno.apps.pregnancy.service.JsonStringConverter;
import com.obreno.apps.pregnancy.view.registration.RegistrationFragment;

abstract class BaseHost implements AppHost {

    @Override
    public Config getConfig() {
        return PartnerConfig.getInstance();
    }

    @Override
    public Fragment getStartFragment() {
        return RegistrationFragment.newInstance();
    }

    @Override
    public abstract AnalyticsTracker getAnalyticsTracker();

    @Override
    public void attachActivity(Activity activity) {
        // getAnalyticsTracker must not return null here. The passed activity becomes the tracker's
        // context.
        AnalyticsTracker tracker = getAnalyticsTracker();
        tracker.setContext(activity);
    }

    @Override
    public ExtraService getExtraService() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ignore by default
    }

    public JsonStringConverter getReminderService() {
        // Null by default; class e overrides this with a real converter.
        return null;
    }

}
