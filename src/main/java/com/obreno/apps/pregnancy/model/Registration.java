/*
 * Holds the single user registration: names, email, postal code, birth and due dates, and baby
 * gender and name. loadFromPrefs fills it from the preference store, and setValue changes one
 * field per AttributeType. The same fields are read back in three forms: getDisplayValue for
 * screens, getStorageValue for the JSON built by toJson, and toPlist for plist storage. clearPrefs
 * removes the stored preference keys but leaves the in-memory instance as it is.
 */
package com.obreno.apps.pregnancy.model;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.view.registration.AttributeType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends BaseModel {
    private static Registration instance;
    /**
     * Plist key names used by toPlist. KEY_GUID is the same key BaseModel writes, so a non-empty
     * application identifier replaces the base guid in the saved plist.
     */
    private static String KEY_GUID = "guid", KEY_GIVEN_NAME="givenName",
            KEY_FAMILY_NAME="familyName", KEY_EMAIL="email",
            KEY_POSTAL_CODE="postalCode", KEY_DATE_OF_BIRTH="dateOfBirth",
            KEY_DUE_DATE="dueDate", KEY_BABY_GENDER="babyGender",
            KEY_BABY_NAME="babyName";
    /**
     * Dates are shown in the device's medium style but sent in a fixed month/day/year pattern, so
     * screen text and stored values differ.
     */
    private static DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static DateFormat storageDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

    private String applicationIdentifier, givenName, familyName, email, postalCode;
    private Date dateOfBirth, dueDate;
    private Gender babyGender;
    private String babyName;

    /**
     * Created lazily on the first call. The private constructor makes this the only way to obtain
     * an instance.
     */
    public static Registration getInstance() {
        if (instance == null)
            instance = new Registration();
        return instance;
    }

    private Registration() {

    }

    public void loadFromPrefs(Context context)      {
        PreferenceStore prefStore = PreferenceStore.getInstance();
        // A missing identifier gets a new random UUID on each load, and this method does not write
        // it back.
        applicationIdentifier = prefStore.getStringOrDefault(context, "pref_application_identifier", UUID.randomUUID().toString());
        givenName = prefStore.getStringOrDefault(context, "pref_given_name", null);
        familyName = prefStore.getStringOrDefault(context, "pref_family_name", null);
        email = prefStore.getStringOrDefault(context, "pref_email", null);
        postalCode = prefStore.getStringOrDefault(context, "pref_postal_code", null);

        // Gender is stored as a numeric string. When absent it defaults to UNKNOWN's code 2, and a
        // non-numeric value throws NumberFormatException.
        int genderCode = Integer.valueOf(prefStore.getStringOrDefault(context, "pref_baby_gender", String.valueOf(Gender.UNKNOWN.getCode())));
        babyGender = Gender.fromCode(genderCode);
        babyName = prefStore.getStringOrDefault(context, "pref_baby_name", null);

        String dueDateString = prefStore.getStringOrDefault(context, "pref_due_date", null);
        // A missing due date clears any earlier value, so reloading reflects only the stored
        // state.
        if (dueDateString != null) {
            try {
                // Dates use PregnancyCalendar's format here, not storageDateFormat. An unparseable
                // value is logged and treated as absent.
                dueDate = PregnancyCalendar.dateFormat.parse(dueDateString);
            } catch (ParseException e) {
                Log.e("ERROR", "Error parsing date: " + dueDateString);
                dueDate = null;
            }
        } else {
            dueDate = null;
        }

        String dateOfBirthString = prefStore.getStringOrDefault(context, "pref_date_of_birth", null);
        if (dateOfBirthString != null) {
            try {
                this.dateOfBirth = PregnancyCalendar.dateFormat.parse(dateOfBirthString);
            } catch (ParseException e) {
                Log.e("ERROR", "Error parsing date: " + dateOfBirthString);
                dateOfBirth = null;
            }
        } else {
            dateOfBirth = null;
        }
    }


    /**
     * A field counts as filled when its display value is non-null, so a date counts only when set.
     * Gender is skipped even when it is listed.
     */
    public boolean hasRequiredFields(List<AttributeType> attributes) {
        for (AttributeType attribute : attributes) {
            if (attribute == AttributeType.BABY_GENDER)
                continue; // Baby gender is optional
            Object value = getDisplayValue(attribute);
            if (value == null)
                return false;
        }
        return true;
    }

    /**
     * Attributes with no case here, GUID among them, yield null. The date and gender cases also
     * yield null when unset.
     */
    public String getDisplayValue(AttributeType attribute) {
        switch (attribute) {
            case GIVEN_NAME:
                return givenName;
            case FAMILY_NAME:
                return familyName;
            case EMAIL:
                return email;
            case DATE_OF_BIRTH:
                if (dateOfBirth != null)
                    return displayDateFormat.format(dateOfBirth);
                break;
            case POSTAL_CODE:
                return postalCode;
            case DUE_DATE:
                if (dueDate != null)
                    return displayDateFormat.format(dueDate) + " • " + PregnancyCalendar.getInstance().getAgeText();
                break;
            case BABY_GENDER:
                if (babyGender != null)
                    return babyGender.getLabel();
                break;
            case BABY_NAME:
                return babyName;
        }
        return null;
    }

    /**
     * Removes every registration key, including the identifier, so the next loadFromPrefs creates
     * a new one.
     */
    public static void clearPrefs(Context context, PreferenceStore preferenceStore) {
        preferenceStore.remove(context, "pref_due_date");

        preferenceStore.remove(context, "pref_application_identifier");
        preferenceStore.remove(context, "pref_given_name");
        preferenceStore.remove(context, "pref_family_name");
        preferenceStore.remove(context, "pref_email");
        preferenceStore.remove(context, "pref_postal_code");
        preferenceStore.remove(context, "pref_due_date");
        preferenceStore.remove(context, "pref_date_of_birth");
        preferenceStore.remove(context, "pref_baby_gender");
        preferenceStore.remove(context, "pref_baby_name");
    }

    /**
     * Reads the same fields as getDisplayValue but formats them for sending: dates as
     * month/day/year, gender as its label, and GUID as the application identifier. BABY_NAME has
     * no case here and yields null.
     */
    private String getStorageValue(AttributeType attribute) {
        switch (attribute) {
            case GIVEN_NAME:
                return givenName;
            case FAMILY_NAME:
                return familyName;
            case EMAIL:
                return email;
            case DATE_OF_BIRTH:
                if (dateOfBirth != null)
                    return storageDateFormat.format(dateOfBirth);
                break;
            case POSTAL_CODE:
                return postalCode;
            case DUE_DATE:
                if (dueDate != null)
                    return storageDateFormat.format(dueDate);
                break;
            case BABY_GENDER:
                if (babyGender != null) {
                    return babyGender.getLabel();
                }
                break;
            case GUID:
                return applicationIdentifier;
        }
        return null;
    }

    /**
     * The value must match the field's type (String, Date or Gender), or the cast throws
     * ClassCastException. An attribute with no case is ignored.
     */
    public void setValue(Object value, AttributeType attributeType) {
        switch (attributeType) {
            case GIVEN_NAME:
                givenName = (String)value;
                break;
            case FAMILY_NAME:
                familyName= (String)value;
                break;
            case EMAIL:
                email= (String)value;
                break;
            case DATE_OF_BIRTH:
                dateOfBirth = (Date)value;
                break;
            case POSTAL_CODE:
                postalCode= (String)value;
                break;
            case DUE_DATE:
                dueDate = (Date)value;
                // Also sets the due date on the shared instance, which is this same object
                // whenever it came from getInstance.
                Registration.getInstance().setDueDate(dueDate);
                break;
            case BABY_GENDER:
                babyGender = (Gender)value;
                break;
            case GUID:
                applicationIdentifier = (String)value;
                break;
            case BABY_NAME:
                babyName = (String)value;
                break;
        }
    }

    /**
     * Only attributes with a non-null storage value become keys, each named by the attribute's
     * field name. The finished object is logged before it is returned.
     */
    public JSONObject toJson(List<AttributeType> attributes) throws JSONException {
        JSONObject result = new JSONObject();
        for (AttributeType attribute : attributes) {

            String key = attribute.getFieldName();
            String value = getStorageValue(attribute);
            if (value != null)
                result.put(key, value);
        }
        Log.i("Registration", "Posting JSON Object: " + result);
        return result;
    }

    /**
     * Empty strings and unset optional fields are left out. The due date is passed to put even
     * when it is null.
     */
    public NSDictionary toPlist() {
        NSDictionary dict = super.toPlist();

        if (!StringUtils.isEmpty(applicationIdentifier))
            dict.put(KEY_GUID, applicationIdentifier);
        if (!StringUtils.isEmpty(givenName))
            dict.put(KEY_GIVEN_NAME, givenName);
        if (!StringUtils.isEmpty(familyName))
            dict.put(KEY_FAMILY_NAME, familyName);
        if (!StringUtils.isEmpty(email))
            dict.put(KEY_EMAIL, email);
        if (!StringUtils.isEmpty(postalCode))
            dict.put(KEY_POSTAL_CODE, postalCode);
        if (dateOfBirth != null)
            dict.put(KEY_DATE_OF_BIRTH, dateOfBirth);
        dict.put(KEY_DUE_DATE, dueDate);

        if (babyGender != null)
            dict.put(KEY_BABY_GENDER, babyGender);
        if (!StringUtils.isEmpty(babyName))
            dict.put(KEY_BABY_NAME, babyName);

        return dict;
    }

    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }
    public void setApplicationIdentifier(String applicationIdentifer) {
        this.applicationIdentifier = applicationIdentifer;
    }
    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getPostalCode() {
        return postalCode;
    }
    public String getEmail() {
        return email;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }


    public Gender getBabyGender() {
        return babyGender;
    }

    public void setBabyGender(Gender babyGender) {
        this.babyGender = babyGender;
    }

    public String getBabyName() {
        return babyName;
    }
}
