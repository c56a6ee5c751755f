/*
 * Saves the application Context statically in onCreate so code lacking a Context can read it
 * through getAppContext.
 */
package com.obreno.apps.pregnancy;

import android.app.Application;
import android.content.Context;

public abstract class BaseApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
