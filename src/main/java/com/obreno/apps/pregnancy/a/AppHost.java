/*
 * Declares what the app gets from its host: configuration, the analytics tracker, optional extra
 * and reminder services, the start and More screens, and callbacks for an attached activity and
 * permission results. ConfigFactory creates and caches the single instance the app uses.
 */
package com.obreno.apps.pregnancy.a;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.service.ExtraService;
import com.obreno.apps.pregnancy.service.JsonStringConverter;
import com.obreno.apps.pregnancy.view.more.MoreFragment;

public interface AppHost {

    Config getConfig();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void attachActivity(Activity activity);

    AnalyticsTracker getAnalyticsTracker();

    ExtraService getExtraService();

    Fragment getStartFragment();

    JsonStringConverter getReminderService();

    MoreFragment getMoreScreen();
}
