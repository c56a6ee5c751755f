// Stand-in for Google Analytics' screen-view hit builder (not served).
package com.google.android.gms.analytics.d;

import com.google.android.gms.analytics.a.a_2;
import com.google.android.gms.analytics.a.b;

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    private final Map<String, String> hit = new HashMap<>();
    private int products;

    public d_2() {
        hit.put("&t", "screenview");
    }

    /** Custom dimension. */
    public d_2 a(int index, String value) {
        hit.put("&cd" + index, value);
        return this;
    }

    /** Product impression in a named list. */
    public d_2 a(a_2 product, String listName) {
        products++;
        hit.putAll(product.fields("&il1pi" + products));
        hit.put("&il1nm", listName);
        return this;
    }

    public d_2 a(a_2 product) {
        products++;
        hit.putAll(product.fields("&pr" + products));
        return this;
    }

    public d_2 a(b action) {
        hit.putAll(action.fields());
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
