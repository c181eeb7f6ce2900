/*
 * Collects string pairs through chained calls, reporting each set to t first. a() returns a copy,
 * so later puts leave it unchanged.
 */
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

public final class z {
    private Map<String, String> a_3 = new HashMap<>();

    public final z a(String key, String value) {
        t.a().a(t.a.MAP_BUILDER_SET);
        this.a_3.put(key, value);
        return this;
    }

    public final Map<String, String> a() {
        return new HashMap<>(this.a_3);
    }
}
