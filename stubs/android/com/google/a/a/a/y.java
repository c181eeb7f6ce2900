/*
 * Stand-in for the analytics SDK's logger, which no registry serves: it writes to android.util.Log
 * under the tag "Analytics" and has a level that x.a() reads.
 */
package com.google.a.a.a;

import android.util.Log;

public final class y {
    public enum a {
        VERBOSE, INFO, WARNING, ERROR
    }

    private static final String TAG = "Analytics";
    private a level = a.INFO;

    public a a() {
        return level;
    }

    public void a(a level) {
        this.level = level;
    }

    public void a(String msg) {
        Log.e(TAG, msg);
    }

    public void b(String msg) {
        Log.i(TAG, msg);
    }

    public void c(String msg) {
        Log.w(TAG, msg);
    }

    public void d(String msg) {
        Log.v(TAG, msg);
    }
}
