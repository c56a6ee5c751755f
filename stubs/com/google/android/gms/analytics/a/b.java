// Stand-in for Google Analytics' ProductAction (not served).
package com.google.android.gms.analytics.a;

import java.util.HashMap;
import java.util.Map;

public class b {

    private final String action;
    private String list;

    public b(String action) {
        this.action = action;
    }

    public b a(String list) {
        this.list = list;
        return this;
    }

    public Map<String, String> fields() {
        Map<String, String> fields = new HashMap<>();
        fields.put("&pa", action);
        fields.put("&pal", list);
        return fields;
    }
}
