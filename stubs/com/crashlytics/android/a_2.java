// Stand-in for Crashlytics (not served): its log goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class a_2 {

    public static void a(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
