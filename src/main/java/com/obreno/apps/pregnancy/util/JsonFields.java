package com.obreno.apps.pregnancy.util;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNull;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Typed getters over an NSDictionary. Each returns null when the key is absent or its value is an
 * NSNull.
 */
public class JsonFields {
    private NSDictionary json;
    public JsonFields(NSDictionary json) {
        this.json = json;
    }

    public Set<String> keys() {
        return new HashSet<>(Arrays.asList(json.allKeys()));
    }

    public String getString(String key) {
        NSObject e = json.objectForKey(key);
        if (e == null || e instanceof NSNull) {
            return null;
        }
        return e.toString();
    }
    public Integer getInt(String key) {
        NSObject e = json.objectForKey(key);
        if (e == null || e instanceof NSNull) {
            return null;
        }
        // Any other value is cast without a type check, so a value of the wrong type throws
        // ClassCastException.
        return ((NSNumber)e).intValue();
    }
    public Date getDate(String key) {
        NSObject e = json.objectForKey(key);
        if (e == null || e instanceof NSNull) {
            return null;
        }
        return ((NSDate)e).getDate();
    }
    public Boolean getBoolean(String key) {
        NSObject e = json.objectForKey(key);
        if (e == null || e instanceof NSNull) {
            return null;
        }
        // Booleans are read through the same numeric NSNumber form as integers.
        int value = ((NSNumber)e).intValue();
        return BooleanUtils.toBoolean(value);
    }
    public NSObject getValue(String key) {
        NSObject e = json.objectForKey(key);
        if (e == null || e instanceof NSNull) {
            return null;
        }
        return e;
    }
    public Double getDouble(String key) {
        NSObject e = json.objectForKey(key);
        if (e == null || e instanceof NSNull) {
            return null;
        }
        return ((NSNumber)e).doubleValue();
    }
}
