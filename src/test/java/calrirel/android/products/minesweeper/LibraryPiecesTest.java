/*
 * Exercises library classes that keep static state. Before each check the test clears their static
 * fields with ReflectionHelpers, so an instance left over from another test cannot change the
 * outcome. Results are read from the log under the "Analytics" tag, from a counter kept on t.a(),
 * and from Robolectric's package manager, where install() registers packages built for each case.
 */
package calrirel.android.products.minesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.a.a.a.t;
import com.google.a.a.a.u;
import com.google.a.a.a.x;
import com.google.a.a.a.y;
import com.google.a.a.a.z;
import com.google.android.gms.common.util.zzc;
import com.google.logging.l;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The analytics and play-services pieces, through the stand-ins they call. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void xLogsThroughTheAnalyticsLoggerOnceThereIsAnInstance() {
        // With both static fields cleared, the first call runs with no instance, and the test
        // expects it to log nothing and to report false.
        ReflectionHelpers.setStaticField(u.class, "instance", null);
        ReflectionHelpers.setStaticField(x.class, "a_3", null);
        x.a("before");
        assertFalse(x.a());
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
        // Clearing and then calling l.a(app) sets up the instance that the later four calls are
        // expected to log through.
        ReflectionHelpers.setStaticField(l.class, "instance", null);
        l.a(app);
        x.a("verbose");
        x.b("info");
        x.c("error");
        x.d("warning");
        // levels[i] pairs with messages[i] in call order, so the third entry must be "error" at
        // Log.ERROR.
        int[] levels = { Log.VERBOSE, Log.INFO, Log.ERROR, Log.WARN };
        String[] messages = { "verbose", "info", "error", "warning" };
        for (int i = 0; i < 4; i++) {
            assertEquals(messages[i], ShadowLog.getLogsForTag("Analytics").get(i).msg);
            assertEquals(levels[i], ShadowLog.getLogsForTag("Analytics").get(i).type);
        }
        assertFalse(x.a());
        // The check only turns true once the level on u.a().c is set to VERBOSE. Logging alone
        // does not turn it on.
        u.a().c.a(y.a.VERBOSE);
        assertTrue(x.a());
    }

    @Test
    public void zBuildsACopiedMapAndRecordsItsUse() {
        // The counter is read first because earlier code may already have raised it. Three setter
        // calls must add exactly 3.
        int before = t.a().b(t.a.MAP_BUILDER_SET);
        // Setting "k" twice keeps the last value, "w".
        z builder = new z().a("k", "v").a("k", "w").a("j", "1");
        Map<String, String> map = builder.a();
        assertEquals(Map.of("k", "w", "j", "1"), map);
        // Changing the returned map must leave the builder's next map unchanged.
        map.put("k", "changed");
        assertEquals("w", builder.a().get("k"));
        assertEquals(before + 3, t.a().b(t.a.MAP_BUILDER_SET));
    }

    /**
     * Registers a package with the given metadata and flags, so that lookups by this name through
     * the app's package manager find it.
     */
    private void install(String name, Bundle metaData, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.metaData = metaData;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void zzcReadsTheVersionMetaDataAndTheStoppedFlag() {
        Bundle withKey = new Bundle();
        withKey.putInt("com.google.android.gms.version", 12451000);
        Bundle otherKey = new Bundle();
        otherKey.putInt("other", 1);
        install("with.key", withKey, ApplicationInfo.FLAG_STOPPED);
        install("other.key", otherKey, 0);
        install("no.meta", null, 0);
        // A package without the key, one with null metadata, and one not installed all give -1.
        // Only with.key returns its stored value.
        assertEquals(12451000, zzc.zzx(app, "with.key"));
        assertEquals(-1, zzc.zzx(app, "other.key"));
        assertEquals(-1, zzc.zzx(app, "no.meta"));
        assertEquals(-1, zzc.zzx(app, "not.installed"));
        // Only with.key carries FLAG_STOPPED, and it is the only package expected to give true.
        assertTrue(zzc.zzz(app, "with.key"));
        assertFalse(zzc.zzz(app, "no.meta"));
        assertFalse(zzc.zzz(app, "not.installed"));
    }
}
