/*
 * Reads and writes typed settings across two SharedPreferences files: a private "user_preferences"
 * file and the app's default preferences. Every getter checks the user file first and falls back
 * to the default file only when the key is absent there, so a user value shadows a default one.
 * All writes go to the user file only, while remove clears the key from both files. Dates are kept
 * as text, and each call takes a Context and fetches both preference objects again.
 */
package com.obreno.apps.pregnancy.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preference store responsible for fetching settings from both user preferences and app preferences.
 */
public final class PreferenceStore {
    /**
     * Lazily created singleton that holds no state of its own; all data lives in
     * SharedPreferences.
     */
    private static PreferenceStore instance;

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    /**
     * Returns null when neither file has the key.
     */
    public String getString(Context context, String keyName) {
        return getStringOrDefault(context, keyName, null);
    }

    public String getStringOrDefault(Context context, String keyName, String defaultValue) {
        SharedPreferences userPreferences = getUserPreferences(context);
        SharedPreferences defaultPreferences = getDefaultPreferences(context);

        // Presence in the user file decides which file is read, so the default value applies only
        // when neither file holds the key; a key stored under another type makes SharedPreferences
        // throw ClassCastException.
        if (userPreferences.contains(keyName)) {
            return userPreferences.getString(keyName, defaultValue);
        }
        return defaultPreferences.getString(keyName, defaultValue);
    }

    public void putString(Context context, String key, String stringValue) {
        SharedPreferences preferences = getUserPreferences(context);
        // apply writes to disk asynchronously, but the new value is visible to reads straight
        // away.
        preferences.edit().putString(key, stringValue).apply();
    }

    public boolean getBoolean(Context context, String keyName, boolean defaultValue) {
        SharedPreferences userPreferences = getUserPreferences(context);
        SharedPreferences defaultPreferences = getDefaultPreferences(context);

        if (userPreferences.contains(keyName)) {
            return userPreferences.getBoolean(keyName, defaultValue);
        }
        return defaultPreferences.getBoolean(keyName, defaultValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = getUserPreferences(context);
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(Context context, String keyName, int defaultValue) {
        SharedPreferences userPreferences = getUserPreferences(context);
        SharedPreferences defaultPreferences = getDefaultPreferences(context);

        if (userPreferences.contains(keyName)) {
            return userPreferences.getInt(keyName, defaultValue);
        }
        return defaultPreferences.getInt(keyName, defaultValue);
    }

    public void putInt(Context context, String key, int value) {
        SharedPreferences preferences = getUserPreferences(context);
        preferences.edit().putInt(key, value).apply();
    }

    public Date getDate(Context context, String keyName, Date defaultValue) {
        SharedPreferences userPreferences = getUserPreferences(context);
        SharedPreferences defaultPreferences = getDefaultPreferences(context);

        String dateString;
        // Follows the same user-then-default lookup as the other getters, but reads the stored
        // text so it can be parsed.
        if (userPreferences.contains(keyName)) {
            dateString = userPreferences.getString(keyName, null);
        } else {
            dateString = defaultPreferences.getString(keyName, null);
        }

        // Returns null when no text is stored or the text fails to parse; a parse failure is also
        // logged.
        if (dateString != null) {
            try {
                return PregnancyCalendar.dateFormat.parse(dateString);
            } catch (ParseException e) {
                Log.e("ERROR", "Error parsing date: " + dateString);
            }
        }
        return null;
    }

    public void putDate(Context context, String key, Date value) {
        SharedPreferences preferences = getUserPreferences(context);
        // Writes the date as dot-separated year, month and day text in the default locale.
        preferences.edit().putString(key, createDateFormat().format(value)).apply();
    }

    public void remove(Context context, String key) {
        SharedPreferences userPreferences = getUserPreferences(context);
        SharedPreferences defaultPreferences = getDefaultPreferences(context);
        // The key is cleared from both files so that, after removal, a getter cannot fall back to
        // a value still in the default file.
        userPreferences.edit().remove(key).apply();
        defaultPreferences.edit().remove(key).apply();
    }

    private SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    private SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SimpleDateFormat createDateFormat() {
        // A new instance is made per call because SimpleDateFormat is not thread-safe to share.
        return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    }

    public boolean contains(Context context, String keyName) {
        SharedPreferences userPreferences = getUserPreferences(context);
        SharedPreferences defaultPreferences = getDefaultPreferences(context);

        // True if either file has the key, matching the fallback the getters use.
        return userPreferences.contains(keyName) ||
                defaultPreferences.contains(keyName);
    }
}
