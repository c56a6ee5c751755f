// Stand-in for Google Analytics' Product (not served).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private String id;
    private String name;
    private int position;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setPosition(int position) {
        this.position = position;
        return this;
    }

    public Map<String, String> fields(String prefix) {
        Map<String, String> fields = new HashMap<>();
        fields.put(prefix + "id", id);
        fields.put(prefix + "nm", name);
        // Unlike the real Product, unset fields still appear here: a null id or name, and position
        // "0".
        fields.put(prefix + "ps", String.valueOf(position));
        return fields;
    }
}
