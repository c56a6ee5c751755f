/*
 * Wraps a plist dictionary with typed getters that return null for absent or NSNull values and
 * otherwise cast the stored object to the expected plist type. WeightRecord's constructor reads
 * its fields through it.
 */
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
    private NSDictionary dict;
    public JsonFields(NSDictionary dict) {
        this.dict = dict;
    }

    public Set<String> keys() {
        // Returns a new set, so changing it leaves the dictionary untouched.
        return new HashSet<>(Arrays.asList(dict.allKeys()));
    }

    public String getString(String key) {
        NSObject value = dict.objectForKey(key);
        if (value == null || value instanceof NSNull) {
            return null;
        }
        // Uses the plist object's own toString, so non-string values also come back as text.
        return value.toString();
    }
    public Integer getInt(String key) {
        NSObject value = dict.objectForKey(key);
        if (value == null || value instanceof NSNull) {
            return null;
        }
        // A value of another plist type throws ClassCastException; getDate, getBoolean and
        // getDouble cast the same way.
        return ((NSNumber)value).intValue();
    }
    public Date getDate(String key) {
        NSObject value = dict.objectForKey(key);
        if (value == null || value instanceof NSNull) {
            return null;
        }
        return ((NSDate)value).getDate();
    }
    public Boolean getBoolean(String key) {
        NSObject value = dict.objectForKey(key);
        if (value == null || value instanceof NSNull) {
            return null;
        }
        // Booleans are read through the same numeric NSNumber form as integers.
        int number = ((NSNumber)value).intValue();
        // Zero gives false and any other number gives true, so 2 reads as true.
        return BooleanUtils.toBoolean(number);
    }
    public NSObject getValue(String key) {
        NSObject value = dict.objectForKey(key);
        if (value == null || value instanceof NSNull) {
            return null;
        }
        return value;
    }
    public Double getDouble(String key) {
        NSObject value = dict.objectForKey(key);
        if (value == null || value instanceof NSNull) {
            return null;
        }
        return ((NSNumber)value).doubleValue();
    }
}
