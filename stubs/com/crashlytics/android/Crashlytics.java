// Stand-in for Crashlytics (not served): its log goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        // Only writes to logcat; Crashlytics also keeps the message for crash reports.
        Log.println(priority, tag, msg);
    }
}
