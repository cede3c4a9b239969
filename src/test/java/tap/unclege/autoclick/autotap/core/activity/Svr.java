/*
 * Boots the core's activity and package managers inside the Robolectric JVM and installs test apks
 * for tests that need plugin processes. start() clears cached thread state and takes the app's
 * .SVR process name. It then points PluginFiles' directories at fresh temporary folders, inits
 * both managers, and waits for the package manager's threads and the main looper. install()
 * registers each apk with both Robolectric's package manager and PluginPackageManager, while
 * stop() restores the name and the Instrumentation that start saved.
 */
package tap.unclege.autoclick.autotap.core.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.client.PluginClient;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.install.TestApks;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;

/**
 * SVR as the plugin-process tests run it: the activity and package managers booted in this one
 * JVM process, which also plays the plugin processes, and plugins installed through the package
 * manager from apks aapt builds (no code).
 */
public final class Svr {
    /**
     * Null once restored, so a second stop leaves the field alone.
     */
    private static Object instrumentation;

    private Svr() {
    }

    public static Application start(TemporaryFolder tmp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the core keeps the ActivityThread of the first test; each test has its own
        ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
        // Saved before anything in this JVM acts as a plugin process, so that stop can put it
        // back.
        instrumentation = ReflectionHelpers.getField(activityThread(), "mInstrumentation");
        // Set before ProcessType.initProcessType, so the type is taken under the .SVR name.
        setProcessName(app.getPackageName() + ".SVR");
        ProcessType.initProcessType();
        // Every test gets its own folders under tmp, so files installed by one test never reach
        // the next.
        for (String dir : new String[] {"pluginDir", "hostDir", "userDir", "androidDir"}) {
            ReflectionHelpers.setStaticField(PluginFiles.class, dir, tmp.newFolder(dir));
        }
        VirtualActivityManager.getInstance().init(app);
        PluginPackageManager.getInstance().init(app);
        // Threads whose class is nested in PluginPackageManager are joined for up to 20 s each, so
        // its init work is done before any install. A thread still running after that is left
        // alone.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == PluginPackageManager.class) {
                t.join(20_000);
            }
        }
        // Then runs whatever those threads and the two inits posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /**
     * This JVM plays no plugin process any more: its name and Instrumentation are the app's again.
     * Every test that starts plugin processes calls it when done.
     */
    public static void stop() throws Exception {
        setProcessName(RuntimeEnvironment.getApplication().getPackageName());
        if (instrumentation != null) {
            ReflectionHelpers.setField(activityThread(), "mInstrumentation", instrumentation);
            instrumentation = null;
        }
        // Leaves none of this test's objects in these static fields for the next test.
        ReflectionHelpers.setStaticField(PluginClient.class, "current", null);
        ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
    }

    public static void setProcessName(String name) throws Exception {
        // Writes the private processName of the ActivityThread's private mBoundApplication object,
        // both by reflection.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activityThread(), "mBoundApplication"), "processName", name);
    }

    public static Object activityThread() throws Exception {
        // ActivityThread is hidden from the SDK, so its static currentActivityThread is called by
        // reflection.
        return ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
    }

    /**
     * The device has the apk too, with the resources of its apk, as on a device; it carries no
     * signature, so it is marked verified.
     */
    public static String install(TemporaryFolder tmp, String packageName, String manifestBody) throws Exception {
        return install(TestApks.build(tmp.getRoot(), packageName, manifestBody), packageName);
    }

    public static String install(File apk, String packageName) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // These flags ask the archive parser for every component kind and the permissions, so the
        // shadow package manager knows all of them after installPackage.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        // Archive info carries no source paths, so both are pointed at the apk file.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // The resources are stored under the package name before installPackage, so the shadow
        // package manager returns the apk's own resources for it.
        ShadowApplicationPackageManager.resources.put(packageName, pm.getResourcesForApplication(info.applicationInfo));
        shadowOf(pm).installPackage(info);
        // Any result other than 1 fails the test right here.
        assertEquals(1, PluginPackageManager.getInstance().installPackageWithResult(apk.getPath(), 0));
        ApkVerifier.getInstance().setInstallState(packageName, true);
        // Runs last, after the verified flag, so the caller sees a settled cache.
        awaitCache();
        return packageName;
    }

    /**
     * Waits until the package cache has stored the rows an install queued and reloaded after
     * them, so no reload of the install's can drop a change the test makes next.
     */
    public static void awaitCache() {
        Handler handler = ReflectionHelpers.getField(InstalledPackageCache.getInstance(RuntimeEnvironment.getApplication()), "handler");
        // Idling this handler's looper, not the main one, is what drains the cache's queued work.
        shadowOf(handler.getLooper()).idle();
    }
}
