/*
 * Copies each non-null field of a Registration into the user preferences through PreferenceStore,
 * one string key per field. Null fields are skipped, so any value already stored under that key
 * stays untouched. Dates are written as yyyy.MM.dd text.
 */
package com.obreno.apps.pregnancy.service;

import android.content.Context;

import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.model.Gender;
import com.obreno.apps.pregnancy.model.Registration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfilePrefsWriter {
    public void saveProfile(Registration registration, Context context) {
        PreferenceStore prefs = PreferenceStore.getInstance();
        String identifier = registration.getApplicationIdentifier();
        if (identifier != null) {
            prefs.putString(context, "pref_application_identifier", identifier);
        }
        Date dueDate = registration.getDueDate();
        if (dueDate != null) {
            // Stored as yyyy.MM.dd text, the same form PreferenceStore.putDate writes. The
            // calendar's due date is updated as well.
            prefs.putString(context, "pref_due_date", createDateFormat().format(dueDate));
            PregnancyCalendar.getInstance().setDueDate(dueDate);
        }
        Gender gender = registration.getBabyGender();
        if (gender != null) {
            // The gender is stored as its numeric code in decimal text, which sendPregnancyInfo in
            // AnalyticsTrackerImpl reads back with parseInt and Gender.fromCode.
            prefs.putString(context, "pref_baby_gender", String.valueOf(gender.getCode()));
        }
        String babyName = registration.getBabyName();
        if (babyName != null) {
            prefs.putString(context, "pref_baby_name", babyName);
        }
        Date babyDob = registration.getDateOfBirth();
        if (babyDob != null) {
            // The date of birth uses the same text form as the due date, so
            // PreferenceStore.getDate can parse it if its date format matches.
            prefs.putString(context, "pref_date_of_birth", createDateFormat().format(babyDob));
        }
        String firstName = registration.getGivenName();
        if (firstName != null) {
            prefs.putString(context, "pref_given_name", firstName);
        }
        String lastName = registration.getFamilyName();
        if (lastName != null) {
            prefs.putString(context, "pref_family_name", lastName);
        }
        String email = registration.getEmail();
        if (email != null) {
            prefs.putString(context, "pref_email", email);
        }
        String postalCode = registration.getPostalCode();
        if (postalCode != null) {
            prefs.putString(context, "pref_postal_code", postalCode);
        }
    }

    /**
     * Same pattern as PreferenceStore.createDateFormat: a new, unshared instance on each call.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    }
}
