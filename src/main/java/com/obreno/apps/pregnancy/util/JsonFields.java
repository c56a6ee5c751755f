package com.obreno.apps.pregnancy.util;

import com.a.a.f;
import com.a.a.g;
import com.a.a.h;
import com.a.a.i;
import com.a.a.j;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Typed getters over a g dictionary. Each returns null when the key is absent or its value is an
 * h.
 */
public class JsonFields {
    private g json;
    public JsonFields(g json) {
        this.json = json;
    }

    public Set<String> keys() {
        return new HashSet<>(Arrays.asList(json.a()));
    }

    public String getString(String key) {
        j e = json.a(key);
        if (e == null || e instanceof h) {
            return null;
        }
        return e.toString();
    }
    public Integer getInt(String key) {
        j e = json.a(key);
        if (e == null || e instanceof h) {
            return null;
        }
        // Any other value is cast without a type check, so a value of the wrong type throws
        // ClassCastException.
        return ((i)e).c();
    }
    public Date getDate(String key) {
        j e = json.a(key);
        if (e == null || e instanceof h) {
            return null;
        }
        return ((f)e).a();
    }
    public Boolean getBoolean(String key) {
        j e = json.a(key);
        if (e == null || e instanceof h) {
            return null;
        }
        // Booleans are read through the same numeric i form as integers.
        int value = ((i)e).c();
        return org.a.a.b.a_2.a(value);
    }
    public j getValue(String key) {
        j e = json.a(key);
        if (e == null || e instanceof h) {
            return null;
        }
        return e;
    }
    public Double getDouble(String key) {
        j e = json.a(key);
        if (e == null || e instanceof h) {
            return null;
        }
        return ((i)e).d();
    }
}
