// Stand-in for Google Analytics' Product (not served).
package com.google.android.gms.analytics.a;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private String id;
    private String name;
    private int position;

    public a_2 a(String id) {
        this.id = id;
        return this;
    }

    public a_2 b(String name) {
        this.name = name;
        return this;
    }

    public a_2 a(int position) {
        this.position = position;
        return this;
    }

    public Map<String, String> fields(String prefix) {
        Map<String, String> fields = new HashMap<>();
        fields.put(prefix + "id", id);
        fields.put(prefix + "nm", name);
        fields.put(prefix + "ps", String.valueOf(position));
        return fields;
    }
}
