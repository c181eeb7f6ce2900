/*
 * Stand-in for the play-services helper that zzc asks for package and application info; no
 * registry serves play-services. It hands on to the context's own PackageManager.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public final class zzbhf {
    public static PackageManager zzdb(Context context) {
        return context.getPackageManager();
    }
}
