/*
 * Tests PluginPackageManager as it runs in the SVR process, on apks built by TestApks. setUp makes
 * this process look like SVR, redirects PluginFiles' directories to temp folders, drops the cached
 * InstalledPackageCache, then calls init and waits for its thread and the main looper. Device
 * packages are faked by installing the parsed apk into Robolectric's package manager, and installs
 * copy from there. Installs run through an installer state machine. The tests drive it with
 * EventBus StateFlag events, a bound DexOptimizationService binder, and await polling. The manager
 * and registry are singletons, so each test uses its own package names.
 */
package tap.unclege.autoclick.autotap.core.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.service.DexOptimizationService;
import tap.unclege.autoclick.autotap.core.state.StateFlag;

/**
 * The package manager as SVR runs it, on apks built with aapt. Its singletons outlive a test, so
 * every test uses packages of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginPackageManagerTest {
    /**
     * %1$s is the package name. The template declares INTERNET, a signature permission named after
     * the package, and the launcher activity, boot receiver, service and provider that the query
     * tests look up.
     */
    private static final String APP = "<uses-permission android:name=\"android.permission.INTERNET\"/>"
            + "<permission android:name=\"%1$s.READ\" android:protectionLevel=\"signature\"/><application><activity android:name=\".Main\"><intent-filter>"
            + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
            + "</intent-filter></activity><receiver android:name=\".Boot\"><intent-filter>"
            + "<action android:name=\"android.intent.action.BOOT_COMPLETED\"/></intent-filter></receiver>"
            + "<service android:name=\".Work\"/><provider android:name=\".Data\" android:authorities=\"%1$s.data\"/></application>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A singleton: what earlier tests installed stays in it.
     */
    private final PluginPackageManager ppm = PluginPackageManager.getInstance();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first wait drains any init thread still running from an earlier test before this
        // test changes the process setup.
        awaitInit();
        // SVR, the process that serves the package manager
        Object thread = UserIdUtil.getActivityThread();
        // Setting the bound application's processName to the host name plus ".SVR" lets
        // initProcessType classify this process as SVR.
        ReflectionHelpers.setField(ReflectionHelpers.getField(thread, "mBoundApplication"), "processName", app.getPackageName() + ".SVR");
        ProcessType.initProcessType();
        for (String dir : new String[] {"pluginDir", "hostDir", "userDir", "androidDir"}) {
            ReflectionHelpers.setStaticField(PluginFiles.class, dir, tmp.newFolder(dir));
        }
        // a cache of an earlier test watches that test's provider
        ReflectionHelpers.setStaticField(InstalledPackageCache.class, "sInstance", null);
        // init starts a thread nested in PluginPackageManager; awaitInit joins it.
        ppm.init(app);
        awaitInit();
    }

    /**
     * Joins the init thread of the package manager, then runs what it posted to the main thread.
     */
    private static void awaitInit() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The init thread is found as any live thread whose class is nested in
            // PluginPackageManager. Each one is joined for at most 20 seconds.
            if (thread.getClass().getEnclosingClass() == PluginPackageManager.class) {
                thread.join(20_000);
            }
        }
        // Robolectric's main looper is paused, so what init posted runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
        // main-thread posts can move the condition. The final assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * An apk of the package, installed on the device with the apk as its source. Robolectric
     * answers getPackageArchiveInfo of that path with the installed PackageInfo, so it is the parse.
     */
    private File deviceApk(String packageName, int versionCode) throws Exception {
        // The versionCode goes in as a manifest attribute, and APP fills the application body.
        File apk = TestApks.build(tmp.getRoot(), packageName, "android:versionCode=\"" + versionCode + "\"",
                String.format(APP, packageName));
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                | PackageManager.GET_PERMISSIONS);
        // Both source paths point at the built apk, so an install reads this file as the device's
        // copy.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // as on a device, the package's resources are those of its apk
        ShadowApplicationPackageManager.resources.put(packageName,
                app.getPackageManager().getResourcesForApplication(info.applicationInfo));
        // Installing under an existing name replaces the earlier PackageInfo. updatePackages
        // relies on this to see version 2.
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    private String install(String packageName) throws Exception {
        // 1 means installed. Svr.awaitCache is awaited before the package name is handed back to
        // the caller.
        assertEquals(1, ppm.installPackageWithResult(deviceApk(packageName, 1).getPath(), 0));
        Svr.awaitCache();
        return packageName;
    }

    /**
     * As a binder call: off the main thread.
     */
    private static void offMain(Runnable call) throws InterruptedException {
        // Joining before returning guarantees the call, and any observer callback it made
        // synchronously, is done when the assertions run.
        Thread binder = new Thread(call);
        binder.start();
        binder.join();
    }

    /**
     * The package's plugin copy with a native library, and its cache row: where a post-install
     * starts.
     */
    private String basePlugin(String pkg) throws Exception {
        File base = PluginFiles.getBaseApkFile(pkg);
        assertTrue(base.getParentFile().mkdirs());
        assertTrue(TestApks.build(tmp.getRoot(), pkg, String.format(APP, pkg)).renameTo(base));
        // Opens the apk as a zip file system and adds a 3-byte lib/<first 32-bit ABI>/libgame.so.
        // Closing the file system writes the entry back into the apk.
        try (FileSystem zip = FileSystems.newFileSystem(base.toPath(), (ClassLoader) null)) {
            Path lib = zip.getPath("lib", Build.SUPPORTED_32_BIT_ABIS[0], "libgame.so");
            Files.createDirectories(lib.getParent());
            Files.write(lib, new byte[] {1, 2, 3});
        }
        // The row points at the base copy and is not registered yet, so the package is waiting for
        // its post-install.
        InstalledPackageCache.getInstance(app).addPackageInfo(pkg, false, false, base.getPath(), false, false, 0L, "");
        return pkg;
    }

    private IBinder dexService() {
        // The binder the real service returns from onBind.
        return Robolectric.setupService(DexOptimizationService.class).onBind(new Intent());
    }

    private void bindDexService(IBinder binder) {
        // A later bindService for DexOptimizationService receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DexOptimizationService.class), binder);
    }

    private static boolean frozen(String packageName) {
        // frozenPackages is read by reflection from VirtualActivityManager. Tests expect a package
        // to be out of it once its install or delete has finished.
        Collection<?> frozen = ReflectionHelpers.getField(VirtualActivityManager.getInstance(), "frozenPackages");
        return frozen.contains(packageName);
    }

    private static class Recorder extends InstallationCallback.Stub {
        /**
         * Callbacks arrive on other threads, hence the copy-on-write list, the volatile result and
         * the latch.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile int result;

        @Override
        public void onInstallProgress(String packageName, int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onInstallFinished(String packageName) {
            // Success is recorded as 1, the same value installPackage returns when it accepts a
            // request. A failure stores its error code instead.
            result = 1;
            done.countDown();
        }

        @Override
        public void onInstallFailed(String packageName, int errorCode) {
            result = errorCode;
            done.countDown();
        }
    }

    private static class DataObserver extends PackageDataObserver.Stub {
        /**
         * Stays null until the callback runs. assertTrue on null then throws when unboxing, so a
         * missing callback still fails the test.
         */
        Boolean succeeded;

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            this.succeeded = succeeded;
        }
    }

    @Test
    public void bootLoadsPluginsWithARowAndDeletesDirsWithout() throws Exception {
        String pkg = install("com.example.boot");
        int uid = ppm.getPluginUid(pkg);
        // A plugin dir with no cache row; init must delete it.
        File stray = PluginFiles.getHostPluginDir("com.example.stray");
        assertTrue(stray.mkdirs());
        // Registered only after the reboot below. getPluginCount must not count it, so the count
        // stays the same.
        File gsf = TestApks.build(tmp.getRoot(), "com.google.android.gsf", "<application/>");
        int count = ppm.getPluginCount();

        // a new SVR process: the registry is empty until init reads the disk
        PluginRegistry.getInstance().unregister(pkg);
        // The second init reloads the package from its cache row and keeps the same uid.
        ppm.init(app);
        awaitInit();

        assertTrue(ppm.hasPackage(pkg));
        assertEquals(uid, ppm.getPluginUid(pkg));
        assertFalse(stray.exists());
        PluginRegistry.getInstance().registerPackage("com.google.android.gsf",
                PluginRegistry.getInstance().parsePackage(app, gsf, true));
        assertEquals(count, ppm.getPluginCount());
        PluginRegistry.getInstance().unregister("com.google.android.gsf");
    }

    @Test
    public void installCopiesRegistersAndReportsProgressAndSuccess() throws Exception {
        String pkg = "com.example.install";
        File apk = deviceApk(pkg, 1);
        // An obb in the device's Android dir. The install copies it into the plugin's external obb
        // dir, where it is checked for its 3 bytes.
        File obb = new File(PluginFiles.getAndroidDir(), "obb/" + pkg + "/main.1." + pkg + ".obb");
        assertTrue(obb.getParentFile().mkdirs());
        Files.write(obb.toPath(), new byte[] {1, 2, 3});
        Recorder recorder = new Recorder();
        // 1: the request is accepted, and the outcome arrives through the Recorder.
        assertEquals(1, ppm.installPackage(apk.getPath(), 0, recorder));
        // queued or already there: either way without the replace flag
        assertEquals(-1, ppm.installPackage(apk.getPath(), 0, null));
        // Waits up to 20 s for either callback.
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));

        assertEquals(1, recorder.result);
        // Progress ends at 100.
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
        boolean announced = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The installing broadcast must carry this package and progress 100.
            announced |= BroadcastRedirect.actionPackageInstalling.equals(intent.getAction())
                    && pkg.equals(intent.getStringExtra(ExtraKeys.packageKey)) && intent.getIntExtra(ExtraKeys.progressKey, 0) == 100;
        }
        assertTrue(announced);
        // The base apk is a full copy of the source: same length.
        assertEquals(apk.length(), PluginFiles.getBaseApkFile(pkg).length());
        assertEquals(3, new File(PluginFiles.getExternalAppDir(pkg, "obb"), obb.getName()).length());
        assertTrue(ppm.hasPackage(pkg));
        // the entry leaves the install queue once the callbacks have run
        await(() -> !ppm.isInstallPending(pkg));
        assertEquals(100, ppm.getPackageState(pkg));
        // The cache row keeps the device apk's path while that apk exists. Compare the removed
        // package in updatePackages, which points at the plugin's own copy.
        assertEquals(apk.getPath(), InstalledPackageCache.getInstance(app).getPackageSetting(pkg).apkFile);
        await(() -> !frozen(pkg));
    }

    @Test
    public void aPackageFromTheDeviceRunsWithTheLibrariesTheDeviceUnpacked() throws Exception {
        String pkg = "com.example.nativelibs";
        File apk = deviceApk(pkg, 1);
        File libDir = tmp.newFolder("device-lib", "x86_64");
        Files.write(new File(libDir, "libgame.so").toPath(), new byte[] {0x7f, 'E', 'L', 'F'});
        PackageInfo device = app.getPackageManager().getPackageInfo(pkg, 0);
        // Reinstalling the device package with this nativeLibraryDir means the install must make
        // libgame.so reachable from the plugin's own nativeLibraryDir.
        device.applicationInfo.nativeLibraryDir = libDir.getPath();
        shadowOf(app.getPackageManager()).installPackage(device);

        Recorder recorder = new Recorder();
        // Installs from the sourceDir the device reports.
        assertEquals(1, ppm.installPackage(app.getPackageManager().getApplicationInfo(pkg, 0).sourceDir, 0, recorder));
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        assertEquals(1, recorder.result);
        assertTrue(new File(ppm.getApplicationInfo(pkg, 0).nativeLibraryDir, "libgame.so").isFile());
    }

    @Test
    public void installErrorPaths() throws Exception {
        File garbage = tmp.newFile("garbage.apk");
        Files.write(garbage.toPath(), "not an apk".getBytes("UTF-8"));
        // A file that does not parse as an apk gives -2 at once.
        assertEquals(-2, ppm.installPackage(garbage.getPath(), 0, null));

        // an apk the device does not have: only its package name reaches the copy step
        File apk = TestApks.build(tmp.getRoot(), "com.example.nodevice", String.format(APP, "com.example.nodevice"));
        // -110 when the apk is not installed on the device; nothing is registered.
        assertEquals(-110, ppm.installPackageWithResult(apk.getPath(), 0));
        assertFalse(ppm.hasPackage("com.example.nodevice"));
        // A failed install must not leave the package frozen.
        await(() -> !frozen("com.example.nodevice"));
    }

    @Test
    public void queriesAnswerFromInstalledPlugins() throws Exception {
        String pkg = install("com.example.query");
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ComponentName boot = new ComponentName(pkg, pkg + ".Boot");
        int uid = ppm.getPluginUid(pkg);

        assertEquals(pkg, ppm.getPackageInfo(pkg, 0).packageName);
        // The host's own package is not a plugin, so it gets null.
        assertNull(ppm.getPackageInfo(app.getPackageName(), 0));
        // dataDir and uid are the plugin's own, not the device's.
        assertEquals(PluginFiles.getPluginDataDir(pkg).getPath(), ppm.getApplicationInfo(pkg, 0).dataDir);
        assertEquals(uid, ppm.getApplicationInfo(pkg, 0).uid);
        assertNotNull(ppm.getActivityInfo(main, 0));
        assertNotNull(ppm.getServiceInfo(new ComponentName(pkg, pkg + ".Work"), 0));
        assertEquals(main, ppm.getLaunchIntent(pkg).getComponent());
        Intent bootCompleted = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(pkg);
        // setPackage restricts the query to the plugin, whose only BOOT_COMPLETED receiver is
        // .Boot.
        assertEquals(boot.getClassName(), ppm.queryIntentReceivers(bootCompleted, null, 0).get(0).activityInfo.name);
        ActivityInfo receiver = ppm.getReceivers(pkg, 0).get(0);
        assertTrue(ppm.getReceiverIntentFilters(receiver).get(0).hasAction(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(pkg + ".Data", ppm.resolveContentProvider(pkg + ".data", 0).name);
        assertEquals(pkg + ".Work", ppm.resolveServiceInfo(new Intent().setClassName(pkg, pkg + ".Work"), 0).name);
        assertEquals(pkg, ppm.getPackagesByUid(uid).get(0));
        // -1 is the uid answer for an unknown package.
        assertEquals(-1, ppm.getPluginUid("com.example.none"));
        boolean listed = false;
        // getInstalledApplications wraps its answer; getList gives ApplicationInfo elements.
        for (Object info : ppm.getInstalledApplications(0).getList()) {
            assertTrue(info instanceof ApplicationInfo);
            listed |= pkg.equals(((ApplicationInfo) info).packageName);
        }
        assertTrue(listed);
    }

    @Test
    public void deleteUnregistersDropsTheRowAndTheEnvironment() throws Exception {
        String pkg = install("com.example.delete");
        // 1 on success. The row goes at once, while the plugin dir is removed later, hence the
        // polling below.
        assertEquals(1, ppm.deletePackage(pkg, 0));
        assertFalse(ppm.hasPackage(pkg));
        assertNull(InstalledPackageCache.getInstance(app).getPackageSetting(pkg));
        await(() -> !PluginFiles.getHostPluginDir(pkg).exists());
        assertFalse(frozen(pkg));
        Intent removed = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last broadcast whose action ends in PACKAGE_REMOVED; its data is
            // package:<name>.
            removed = intent.getAction().endsWith("PACKAGE_REMOVED") ? intent : removed;
        }
        assertEquals(pkg, removed.getData().getSchemeSpecificPart());
        // Deleting a package that is already gone gives -1.
        assertEquals(-1, ppm.deletePackage(pkg, 0));
    }

    @Test
    public void clearingDataAndCachesDeletesThemAndTellsTheObserver() throws Exception {
        String pkg = install("com.example.data");
        File dataDir = new File(ppm.getApplicationInfo(pkg, 0).dataDir);
        File cached = new File(dataDir, "cache/c");
        File kept = new File(dataDir, "files/f");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        DataObserver caches = new DataObserver();
        // The observer is called before offMain returns, so its result can be checked directly.
        offMain(() -> ppm.deleteApplicationCaches(pkg, caches));
        assertTrue(caches.succeeded);
        // Clearing caches removes cache/c and keeps files/f.
        assertFalse(cached.exists());
        assertTrue(kept.exists());
        DataObserver data = new DataObserver();
        offMain(() -> ppm.clearApplicationUserData(pkg, data));
        assertTrue(data.succeeded);
        // Clearing user data removes files/f but keeps dataDir itself.
        assertFalse(kept.exists());
        assertTrue(dataDir.isDirectory());
    }

    @Test
    public void componentStateIsStoredAndReadBack() throws Exception {
        String pkg = install("com.example.component");
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // DEFAULT until a state is stored.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, ppm.getComponentEnabledSetting(main));
        ppm.setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ppm.getComponentEnabledSetting(main));
        // The stored state shows in ActivityInfo.enabled.
        assertFalse(ppm.getActivityInfo(main, 0).enabled);
        // A component of an unknown package reports DISABLED, not DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                ppm.getComponentEnabledSetting(new ComponentName("com.example.none", "A")));
    }

    @Test
    public void permissionAndSignatureChecksGiveTheFrameworkCodes() throws Exception {
        String pkg = install("com.example.check");
        int uid = ppm.getPluginUid(pkg);
        // Declared permissions are granted, including the package's own signature permission.
        // Undeclared permissions and unknown packages are denied, by package or by uid.
        assertEquals(PackageManager.PERMISSION_GRANTED, ppm.checkPermission(pkg, "android.permission.INTERNET"));
        assertEquals(PackageManager.PERMISSION_GRANTED, ppm.checkPermission(pkg, pkg + ".READ"));
        assertEquals(PackageManager.PERMISSION_DENIED, ppm.checkPermission(pkg, "android.permission.CAMERA"));
        assertEquals(PackageManager.PERMISSION_DENIED, ppm.checkPermission("com.example.none", "android.permission.INTERNET"));
        assertEquals(PackageManager.PERMISSION_GRANTED, ppm.checkUidPermission("android.permission.INTERNET", uid));
        assertEquals(PackageManager.PERMISSION_DENIED, ppm.checkUidPermission("android.permission.CAMERA", uid));
        assertEquals(pkg + ".READ", ppm.getPermissionInfo(pkg + ".READ", 0).name);
        // The test apks are unsigned, so a package compared with itself is NEITHER_SIGNED.
        assertEquals(PackageManager.SIGNATURE_NEITHER_SIGNED, ppm.checkSignatures(pkg, pkg));
        assertEquals(PackageManager.SIGNATURE_UNKNOWN_PACKAGE, ppm.checkSignatures(pkg, "com.example.none"));
        assertEquals(PackageManager.SIGNATURE_NEITHER_SIGNED, ppm.checkUidSignatures(uid, uid));
        // Once the registry's package has a signature, comparing the uid with itself gives MATCH.
        ReflectionHelpers.setField(PluginRegistry.getInstance().getPluginPackage(pkg), "signatures", new Signature[] {new Signature("0102")});
        assertEquals(PackageManager.SIGNATURE_MATCH, ppm.checkUidSignatures(uid, uid));
    }

    @Test
    public void updatePackagesReinstallsChangedAndMarksRemovedPlugins() throws Exception {
        String updated = install("com.example.updated");
        String removed = install("com.example.removed");
        // The device now has version 2 of one package and has lost the other.
        deviceApk(updated, 2);
        shadowOf(app.getPackageManager()).removePackage(removed);

        ppm.updatePackages();

        // The changed package is reinstalled in the background, so the test polls until version 2
        // appears.
        await(() -> ppm.getPackageInfo(updated, 0).versionCode == 2);
        InstalledPackageCache cache = InstalledPackageCache.getInstance(app);
        // The removed package stays installed. Its row's dex2oat flag is cleared, its apkFile
        // moves to the plugin's base copy, and it is listed as unprocessed.
        await(() -> !cache.getPackageSetting(removed).dex2oat);
        assertEquals(PluginFiles.getBaseApkFile(removed).getPath(), cache.getPackageSetting(removed).apkFile);
        assertTrue(cache.getUnprocessedPackages().contains(removed));
    }

    @Test
    public void postInstallRunsDexOptimizationInItsServiceAndUnbinds() throws Exception {
        String pkg = basePlugin("com.example.postinstall");
        bindDexService(dexService());

        // Asking with true starts the post-install of the row added by basePlugin. The answer is
        // false while the install is pending.
        assertFalse(ppm.isPackageAllowed(pkg, true));
        assertTrue(ppm.isInstallPending(pkg));

        await(() -> !ppm.isInstallPending(pkg));
        // the JVM lets the dex step through, so the success path runs
        assertTrue(ppm.hasPackage(pkg));
        assertTrue(ppm.isPackageAllowed(pkg, false));
        assertFalse(frozen(pkg));
        // The 3-byte library from the apk was copied into the plugin's lib dir.
        assertEquals(3, new File(PluginFiles.getLibDir(pkg), "libgame.so").length());
        // the service's callback thread moves the machine on, which unbinds
        await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    /**
     * The failure path, not a hang: the package is neither pending, frozen nor installed.
     */
    private void postInstallFails(String pkg) throws Exception {
        // Starts the post-install; the caller has set up the failure.
        assertFalse(ppm.isPackageAllowed(pkg, true));
        await(() -> !ppm.isInstallPending(pkg));
        assertFalse(ppm.hasPackage(pkg));
        assertFalse(frozen(pkg));
    }

    @Test
    public void aPostInstallWhoseLibrariesCannotBeCopiedFails() throws Exception {
        String pkg = basePlugin("com.example.nolibs");
        // a directory where the library goes
        assertTrue(new File(PluginFiles.getLibDir(pkg), "libgame.so").mkdirs());
        bindDexService(dexService());
        postInstallFails(pkg);
    }

    @Test
    public void aPostInstallTheDexServiceDoesNotTakeFails() throws Exception {
        String pkg = basePlugin("com.example.refused");
        // it refuses the request, and so never calls back
        bindDexService(new IDexOptimizationService.Stub() {
            @Override
            public int optimizeDex(String packageName, InstallationCallback callback) {
                return 0;
            }
        });
        postInstallFails(pkg);
    }

    @Test
    public void aPostInstallPausedAsItsStateIsEnteredGoesOnWhenResumed() throws Exception {
        String pkg = basePlugin("com.example.resumed");
        // The installer and its state machine are read by reflection to drive the states directly.
        Object installer = ReflectionHelpers.getField(ppm, "installer");
        StateMachine machine = ReflectionHelpers.getField(installer, "stateMachine");
        // bound already, as when the machine passed ConnectedState; a later bind gets the same service
        IBinder binder = dexService();
        bindDexService(binder);
        // Set directly, so the machine acts as if it had already connected to the dex service.
        ReflectionHelpers.setField(installer, "dexOptimizer", IDexOptimizationService.Stub.asInterface(binder));
        // A plugin in front pauses installs. Idling the main looper for 2 s delivers the event and
        // lets any delayed posts run.
        EventBus.getDefault().post(new StateFlag(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ppm.isPackageAllowed(pkg, true));
        // Entering postInstallState while paused. Idling the machine's own handler runs the entry,
        // and the package stays pending.
        machine.transitionTo(ReflectionHelpers.getField(machine, "postInstallState"));
        Handler handler = ReflectionHelpers.getField(machine, "handler");
        shadowOf(handler.getLooper()).idle();
        assertTrue(ppm.isInstallPending(pkg));

        // Resuming lets the paused post-install go on to a registered package.
        EventBus.getDefault().post(new StateFlag(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> !ppm.isInstallPending(pkg));
        assertTrue(ppm.hasPackage(pkg));
    }

    @Test
    public void aPluginInFrontPausesInstallsUntilItLeaves() throws Exception {
        String pkg = "com.example.paused";
        File apk = deviceApk(pkg, 1);
        // The pause comes before the install: the request is accepted but does not finish within
        // 500 ms and stays pending.
        EventBus.getDefault().post(new StateFlag(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Recorder recorder = new Recorder();
        assertEquals(1, ppm.installPackage(apk.getPath(), 0, recorder));
        assertFalse(recorder.done.await(500, TimeUnit.MILLISECONDS));
        assertTrue(ppm.isInstallPending(pkg));

        // Once resumed, the same request completes with success.
        EventBus.getDefault().post(new StateFlag(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        assertEquals(1, recorder.result);
        assertTrue(ppm.hasPackage(pkg));
    }
}
