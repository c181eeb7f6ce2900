/*
 * Gives static access to a y object that is looked up lazily: b() asks u.a(), caches a non-null
 * result and returns its c field, or null. Each String method forwards the message to one y method
 * and does nothing when there is none. a() reports whether y's a() value equals y.a.VERBOSE.
 */
package com.google.a.a.a;

public final class x {
    private static u a_3;

    public static void a(String msg) {
        y logger = b();
        if (logger != null) {
            logger.d(msg);
        }
    }

    public static boolean a() {
        if (b() != null) {
            return y.a.VERBOSE.equals(b().a());
        } else {
            return false;
        }
    }

    private static y b() {
        // A null result from u.a() is not cached, so later calls ask again.
        if (a_3 == null) {
            a_3 = u.a();
        }
        return a_3 != null ? a_3.c : null;
    }

    public static void b(String msg) {
        y logger = b();
        if (logger != null) {
            logger.b(msg);
        }
    }

    public static void c(String msg) {
        y logger = b();
        if (logger != null) {
            logger.a(msg);
        }
    }

    public static void d(String msg) {
        y logger = b();
        if (logger != null) {
            logger.c(msg);
        }
    }
}
