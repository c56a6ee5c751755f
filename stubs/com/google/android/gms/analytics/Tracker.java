// Stand-in for Google Analytics' Tracker (not served): keeps every hit it is sent in HITS and
// logs it; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Every hit sent through any tracker, oldest first. */
    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> settings;
    private String screenName;

    Tracker(Map<String, String> settings) {
        this.settings = settings;
    }

    /** Sets the screen name that later hits carry. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(hit);
        // The tracker's id and screen name overwrite the hit's own values here, while Google
        // Analytics lets values set on the hit win.
        kept.put("&tid", settings.get("ga_trackingId"));
        if (screenName != null) {
            kept.put("&cd", screenName);
        }
        HITS.add(kept);
        Log.i("Analytics", "hit " + kept);
    }
}
