/*
 * Reads package data through the object zzbhf.zzdb returns. zzx gives the int stored under
 * "com.google.android.gms.version" in a package's manifest metadata, and zzz tells whether the
 * package is in the stopped state. An unknown package yields -1 and false respectively.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.internal.zzbhf;

public final class zzc {
    public static int zzx(Context context, String str) {
        // -1 covers every missing case: no package, no application info, no metadata, or no such
        // key.
        int i = -1;
        PackageInfo packageInfo = zzy(context, str);
        if (!(packageInfo == null || packageInfo.applicationInfo == null)) {
            Bundle bundle = packageInfo.applicationInfo.metaData;
            if (bundle != null) {
                i = bundle.getInt("com.google.android.gms.version", -1);
            }
        }
        return i;
    }

    private static PackageInfo zzy(Context context, String str) {
        try {
            // Without GET_META_DATA, metaData stays null.
            return zzbhf.zzdb(context).getPackageInfo(str, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean zzz(Context context, String str) {
        boolean z = false;
        try {
            // FLAG_STOPPED is set while a package is stopped, for example before its first launch
            // or after a force stop.
            if ((zzbhf.zzdb(context).getApplicationInfo(str, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                z = true;
            }
            return z;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
