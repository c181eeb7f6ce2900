/*
 * Stand-in for the analytics SDK's activity tracker, which no registry serves. It creates the
 * analytics instance (com.google.a.a.a.u) on first use; it tracks and sends nothing.
 */
package com.google.logging;

import android.app.Activity;
import android.content.Context;

import com.google.a.a.a.u;

public final class l {
    private static l instance;

    public static l a(Context context) {
        if (instance == null) {
            instance = new l();
            u.a(context);
        }
        return instance;
    }

    /** An activity has come on screen. */
    public void a(Activity activity) {
    }

    /** An activity has left the screen. */
    public void a() {
    }
}
