/*
 * Checks that InstalledPackageCache, running as the SVR process, writes each change through so
 * that a freshly built cache reads the same values back. The @Before method renames the process to
 * the package name plus ".SVR" and re-runs ProcessType.initProcessType, which makes the code take
 * its SVR role. The @After method undoes this and drops the singleton. One package goes through
 * three stages, each followed by restart(): it is added, then marked as dexed with a launch time
 * and a component state, and finally removed.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.b.MountedStorageShadow;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class InstalledPackageCacheTest {
    private static final String PKG = "com.fiveamp.pickcrafterapp";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void inSvr() {
        // Cleared so UserIdUtil does not keep an activity thread left over from an earlier test's
        // application.
        ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
        ShadowApplication.setProcessName(AppInfo.getPackageName() + ".SVR");
        ProcessType.initProcessType();
    }

    @After
    public void backToMain() {
        ReflectionHelpers.setStaticField(InstalledPackageCache.class, "sInstance", null);
        ShadowApplication.setProcessName(AppInfo.getPackageName());
        ProcessType.initProcessType();
    }

    // Waits for the provider writes already queued, then starts a new cache that loads the rows.
    private InstalledPackageCache restart() {
        // Without this wait the new cache could load before the queued writes land and miss the
        // latest change.
        Svr.awaitCache();
        ReflectionHelpers.setStaticField(InstalledPackageCache.class, "sInstance", null);
        // With sInstance cleared, getInstance builds a new cache, which loads its rows from
        // storage.
        return InstalledPackageCache.getInstance(context);
    }

    @Test
    public void svrAddsUpdatesAndRemovesRowsThatARestartedCacheReadsBack() throws Exception {
        File apk = PluginFiles.getBaseApkFile(PKG);
        // mkdirs returns false when the directory already exists, so the test needs storage that
        // holds no earlier copy of this package.
        assertTrue(apk.getParentFile().mkdirs() && apk.createNewFile());
        InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
        cache.addPackageInfo(PKG, false, false, apk.getPath(), true, false, 0L, "");

        cache = restart();
        InstalledPackageCache.PackageSetting ps = cache.getPackageSetting(PKG);
        assertEquals(apk.getPath(), ps.apkFile);
        assertTrue(ps.bits64Only);
        assertFalse(ps.dex2oat);
        // A package that has not been dexed yet is listed as unprocessed.
        assertTrue(cache.getUnprocessedPackages().contains(PKG));

        cache.onDexOat(PKG);
        cache.updateLastLaunchTime(PKG, 42L);
        // The state is stored under the class name alone, so the restarted row is looked up with
        // "a.B".
        cache.setComponentState(new ComponentName(PKG, "a.B"), 2);
        cache = restart();
        ps = cache.getPackageSetting(PKG);
        assertTrue(ps.dex2oat);
        assertEquals(42L, ps.lastLaunchTime);
        assertEquals(Integer.valueOf(2), ps.componentState.get("a.B"));
        assertTrue(cache.getPackageNames().contains(PKG));

        cache.removePackageInfo(PKG);
        cache = restart();
        assertNull(cache.getPackageSetting(PKG));
        // Removing the package deletes its base APK file as well as its row.
        assertFalse(apk.exists());
    }
}
