/*
 * Stand-in for the analytics SDK's usage recorder, which no registry serves: it counts how often
 * each recorded use has happened.
 */
package com.google.a.a.a;

import java.util.EnumMap;
import java.util.Map;

public final class t {
    public enum a {
        MAP_BUILDER_SET
    }

    private static final t instance = new t();
    private final Map<a, Integer> uses = new EnumMap<>(a.class);

    public static t a() {
        return instance;
    }

    public synchronized void a(a use) {
        uses.merge(use, 1, Integer::sum);
    }

    public synchronized int b(a use) {
        return uses.getOrDefault(use, 0);
    }
}
