/*
 * Stand-in for the analytics SDK's instance, which no registry serves: it exists once the tracker
 * (com.google.logging.l) has created it and holds the logger that com.google.a.a.a.x writes to.
 */
package com.google.a.a.a;

import android.content.Context;

public final class u {
    private static u instance;
    public final y c = new y();

    private u() {
    }

    /** The instance, or null before the tracker has created it. */
    public static u a() {
        return instance;
    }

    public static u a(Context context) {
        if (instance == null) {
            instance = new u();
        }
        return instance;
    }
}
