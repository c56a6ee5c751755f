// Stand-in for Google Analytics' ProductAction (not served).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    private final String action;
    private String list;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setProductActionList(String list) {
        this.list = list;
        return this;
    }

    public Map<String, String> fields() {
        Map<String, String> fields = new HashMap<>();
        fields.put("&pa", action);
        // Unlike the real ProductAction, "&pal" is put even when no list was set.
        fields.put("&pal", list);
        return fields;
    }
}
