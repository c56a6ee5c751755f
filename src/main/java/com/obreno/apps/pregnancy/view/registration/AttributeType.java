/*
 * Lists the registration attributes and maps each one to string resources for its title, hint and
 * placeholder, and to a field-name string.
 */
package com.obreno.apps.pregnancy.view.registration;

import com.obreno.apps.lvhn.pregnancy.R;

public enum AttributeType {
    GUID, GIVEN_NAME, FAMILY_NAME, EMAIL, DATE_OF_BIRTH, POSTAL_CODE, DUE_DATE, BABY_GENDER, BABY_NAME;

    Integer getTitleRes() {
        switch(this) {
            case GIVEN_NAME: return R.string.given_name;
            case FAMILY_NAME: return R.string.family_name;
            case EMAIL: return R.string.common_email;
            case DATE_OF_BIRTH: return R.string.date_of_birth;
            case DUE_DATE: return R.string.settings_index_due_date;
            case BABY_GENDER: return R.string.settings_index_baby_gender;
            case POSTAL_CODE: return R.string.postal_code;
            case BABY_NAME: return R.string.baby_name;
        }
        // GUID has no title case and gets null, so callers receive a nullable Integer.
        return null;
    }

    Integer getHintRes() {
        switch(this) {
            case BABY_GENDER: return R.string.optional;
            case BABY_NAME: return R.string.optional;
            // Every attribute except the two optional baby fields uses the enter hint.
            default: return R.string.enter;
        }
    }

    Integer getPlaceholderRes() {
        switch(this) {
            case BABY_NAME: return R.string.unknown;
            // Only BABY_NAME has a placeholder. All others get null.
            default: return null;
        }
    }

    public String getFieldName() {
        switch(this) {
            case GIVEN_NAME: return "FirstName";
            case FAMILY_NAME: return "LastName";
            case EMAIL: return "Email";
            case DATE_OF_BIRTH: return "HC4__Birthdate__c";
            case DUE_DATE: return "Due_Date__c";
            case GUID: return "Baby_App_Id__c";
            case BABY_GENDER: return "BabyGender";
            case POSTAL_CODE: return "PostalCode";
            // BABY_NAME falls through to null because it has no field name.
            default: return null;
        }
    }
}
