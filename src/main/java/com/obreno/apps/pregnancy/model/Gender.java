/*
 * Maps baby genders to a stored numeric code, a separate sort position and a display label.
 */
package com.obreno.apps.pregnancy.model;

import android.content.res.Resources;

import java.io.Serializable;

public enum Gender implements Serializable {
    /**
     * Code and sort order differ: UNKNOWN is stored as 2 but has sort order 0, so it sorts first.
     */
    MALE(0, 1, "Male"), FEMALE(1, 2, "Female"), UNKNOWN(2, 0, "Unknown");

    int code, sortOrder;
    String label;

    Gender(int code, int sortOrder, String label) {
        this.code = code;
        this.sortOrder = sortOrder;
        this.label = label;
    }

    public static Gender fromCode(int code) {
        for(Gender gender : values()) {
            if(gender.getCode() == code) {
                return gender;
            }
        }
        // Any code other than 0, 1 or 2 throws.
        throw new Resources.NotFoundException("Unable to find gender for id: " + code);
    }

    public int getCode() {
        return code;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getLabel() {
        return label;
    }

}
