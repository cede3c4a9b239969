/*
 * Drives VirtualActivityManager through the calls a plugin's client and the host would make, with
 * Robolectric standing in for the device. Each test starts SVR on a fresh temporary folder,
 * installs a plugin whose manifest comes from APP, then checks the records, callbacks and return
 * values the manager gives back. Work the manager posts to the main thread runs only when a test
 * idles the main looper, so attach handling, attach timeouts, kills and state posts happen at
 * points the test chooses. Svr.stop in tearDown ends what setUp started, and the getInstance
 * manager is what every test works on.
 */
package tap.unclege.autoclick.autotap.core.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.pkg.VpidUtils;
import tap.unclege.autoclick.autotap.core.state.StateFlag;

/**
 * The activity manager as SVR runs it, on plugins (no code) installed through the package
 * manager. The slot's stub provider and client run in this one JVM process; every plugin process
 * has this process's pid unless a test gives it another. What the plugin's own code would do
 * (publish a service, report its activities) the tests do as that code would.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualActivityManagerTest {
    /**
     * %1$s is filled with the plugin's package by install, so .Other gets the affinity
     * "<pkg>.other" rather than the package default. .Alone is singleInstance and .Work is the
     * only service. INTERNET is the one requested permission, which is why checkPermission grants
     * it to the plugin while CAMERA is denied.
     */
    static final String APP = "<uses-permission android:name=\"android.permission.INTERNET\"/><application>"
            + "<activity android:name=\".Main\"/><activity android:name=\".Next\"/>"
            + "<activity android:name=\".Other\" android:taskAffinity=\"%1$s.other\"/>"
            + "<activity android:name=\".Alone\" android:launchMode=\"singleInstance\"/>"
            + "<service android:name=\".Work\"/></application>";
    /**
     * Installed with an empty application only in the slot test, where its persistent, main and ui
     * processes take vpids 0, 1 and 2 before any other plugin asks for a slot.
     */
    static final String GMS = "com.google.android.gms";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when JUnit builds the test object, before setUp runs, so it has to be the instance the
     * started SVR works with.
     */
    final VirtualActivityManager vam = VirtualActivityManager.getInstance();
    /**
     * Nothing posted to the main thread runs until a test calls idle or idleFor on this shadow.
     */
    final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * The one user id passed to every call that takes a user.
     */
    final int user = UserIdUtil.getUserId();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Svr.start(tmp);
    }

    @After
    public void tearDown() throws Exception {
        Svr.stop();
    }

    /**
     * Returns the installed package name, which the tests use as pkg from then on.
     */
    String install(String packageName) throws Exception {
        return Svr.install(tmp, packageName, String.format(APP, packageName));
    }

    /**
     * For ("com.x", ".Main") this targets com.x/com.x.Main, matching the relative names in APP.
     */
    static Intent intent(String packageName, String name) {
        return new Intent().setClassName(packageName, packageName + name);
    }

    /**
     * Records each lifecycle callback as "<event> <short class name>", e.g. "created .Main", so
     * the order can be asserted as one list. The userId argument is not recorded.
     */
    static class Events extends ActivityCallback.ActivityCallbackStub {
        final List<String> events = new ArrayList<>();

        @Override
        public void onActivityCreated(ComponentName who, int userId) {
            events.add("created " + who.getShortClassName());
        }

        @Override
        public void onActivityResumed(ComponentName who, int userId) {
            events.add("resumed " + who.getShortClassName());
        }

        @Override
        public void onActivityPaused(ComponentName who, int userId) {
            events.add("paused " + who.getShortClassName());
        }

        @Override
        public void onActivityDestroyed(ComponentName who, int userId) {
            events.add("destroyed " + who.getShortClassName());
        }
    }

    /**
     * Plays a client's service connection. After disableServiceComponent the test sees service go
     * from the published binder back to null, so the manager must call connected again with a null
     * binder.
     */
    static class Connection extends IServiceConnection.Stub {
        IBinder service;
        int calls;

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            this.service = service;
            calls++;
        }
    }

    public static class Flags {
        final List<Boolean> posted = new ArrayList<>();

        @Subscribe
        public void onState(StateFlag flag) {
            posted.add(flag.getEnabled());
        }
    }

    @Test
    public void processesTakeTheirSlotAreFoundAgainAndAreKilledWhenTheyNeverAttach() throws Exception {
        // The three GMS processes must take vpids 0, 1 and 2 in this order, so any plugin process
        // asked for later gets a vpid from 3 up to, but not including, VpidUtils.slotCount.
        Svr.install(tmp, GMS, "<application/>");
        assertEquals(0, vam.initProcess(GMS, GMS + ".persistent", user).vpid);
        assertEquals(1, vam.initProcess(GMS, GMS, user).vpid);
        assertEquals(2, vam.initProcess(GMS, GMS + ".ui", user).vpid);

        String pkg = install("com.example.am.slot");
        // The stub provider runs in this JVM, so the record takes whatever pid ShadowProcess
        // reports at this moment: 4001.
        ShadowProcess.setPid(4001);
        ProcessRecord record = vam.initProcess(pkg, pkg, user);
        assertTrue(record.vpid >= 3 && record.vpid < VpidUtils.slotCount);
        // Asking again for the same package, process and user returns the record already made, not
        // a new slot.
        assertSame(record, vam.initProcess(pkg, pkg, user));
        assertTrue(vam.getProcessRecords().contains(record));

        // the client's attached report comes from another pid: the process stays unattached
        ShadowProcess.setPid(4002);
        // Runs on its own thread because waitClientAttached blocks its caller until the process
        // attaches or its timeout ends the wait.
        Thread waiter = new Thread(() -> vam.waitClientAttached(4001));
        waiter.start();
        // Waiting for WAITING makes sure the waiter is inside its wait before the looper runs the
        // timeout. Otherwise the timeout could fire first, and the test would not show that a
        // waiter already waiting is released.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Sixty seconds of main-looper time are enough to reach the attach timeout. Firing it
        // kills pid 4001, since the attach came from 4002, and lets the waiter return.
        main.idleFor(Duration.ofSeconds(60));
        // The bounded join turns a waiter that is never woken into a failed isAlive assertion
        // instead of a hung test.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(ShadowProcess.wasKilled(4001));
    }

    @Test
    public void aClientAttachingJustBeforeItsWaiterWaitsEndsTheWait() throws Exception {
        String pkg = install("com.example.am.wait");
        ShadowProcess.setPid(4101);
        ProcessRecord record = vam.initProcess(pkg, pkg, user);
        boolean[] attached = new boolean[1];
        // The one-element array lets the lambda store waitClientAttached's result, since a lambda
        // can only capture effectively final locals.
        Thread waiter = new Thread(() -> attached[0] = vam.waitClientAttached(4101));
        // the waiter has seen the timeout and waits to enter its monitor while the client attaches
        synchronized (record.attachTimeout) {
            waiter.start();
            // BLOCKED means the waiter is stuck on the monitor this thread holds. onClientAttached
            // therefore runs before the waiter can start waiting, and the waiter must still return
            // true instead of waiting out the timeout.
            while (waiter.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            vam.onClientAttached();
        }
        waiter.join(5000);
        assertTrue(attached[0]);
    }

    static class Local extends BinderProxyFactory {
        int code;

        @Override
        public String getDescription() {
            return "local";
        }

        @ProxyMethod(code = 5)
        public boolean handle(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            return true;
        }
    }

    @Test
    public void aProxyRunsTheFactorysMethodForItsCodeAndForwardsTheOthers() throws Exception {
        Local local = new Local();
        // The proxy wraps a plain Binder. Code 5 runs Local.handle and returns true. Code 6 has no
        // proxy method, so it goes to the Binder, which returns false for a code it does not
        // handle.
        IBinder proxy = local.newProxy(getClass().getClassLoader(), new Binder(), null);
        assertTrue(proxy.transact(5, Parcel.obtain(), null, 0));
        assertEquals(5, local.code);
        assertFalse(proxy.transact(6, Parcel.obtain(), null, 0));
    }

    @Test
    public void startActivityStartsTheSlotsStubWithTheTargetAndListenersHearTheLifecycle() throws Exception {
        String pkg = install("com.example.am.activity");
        Events events = new Events();
        assertTrue(vam.addListener(events));
        Intent launch = intent(pkg, ".Main").setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        // Success here means the manager started the slot's stub activity in the host app rather
        // than the plugin's activity itself. The stub is what Robolectric records as the next
        // started activity.
        assertEquals(ActivityManager.START_SUCCESS, vam.startActivity(launch, null, null, null, -1, user));
        Intent stub = shadowOf(app).getNextStartedActivity();
        ProcessRecord record = vam.getProcessRecordByName(pkg, pkg);
        // Starting the activity also made the record for the package's main process, and the stub
        // component is the one VpidUtils gives for that record's vpid.
        assertEquals(VpidUtils.getActivityComponent(app, pkg, record.vpid), stub.getComponent());
        // filterEquals compares action, data, type, component and categories but not extras, which
        // is enough to show the stub carries the launch intent under targetIntentKey.
        assertTrue(launch.filterEquals(stub.getParcelableExtra(ExtraKeys.targetIntentKey)));
        assertTrue(InstalledPackageCache.getInstance(app).getPackageSetting(pkg).lastLaunchTime > 0);
        // An activity the manifest lacks gives -1 instead of a START_ constant.
        assertEquals(-1, vam.startActivity(intent(pkg, ".None"), null, null, null, -1, user));

        // what the plugin's instrumentation reports of the activity
        IBinder token = new Binder();
        ActivityInfo info = stub.getParcelableExtra(ExtraKeys.targetInfoKey);
        ComponentName component = new ComponentName(pkg, info.name);
        // A new Binder stands for the activity's token, and the id and flags read back from the
        // stub are passed in as the plugin side would pass them.
        vam.onActivityCreated(token, info, launch, stub.getIntExtra(ExtraKeys.idKey, -1), stub.getFlags(), null);
        vam.onActivityResumed(user, component, token);
        vam.onActivityPaused(user, component, token);
        // Destroying the same token twice returns true only the first time, because the first call
        // removes the token's record.
        assertTrue(vam.onActivityDestroyed(user, token));
        assertFalse(vam.onActivityDestroyed(user, token));
        // The listener is removed before the assertion so that no later callback can add to the
        // list.
        vam.removeListener(events);
        assertEquals(Arrays.asList("created .Main", "resumed .Main", "paused .Main", "destroyed .Main"), events.events);
    }

    @Test
    public void servicesStartBindGetThePublishedBinderUnbindAndStop() throws Exception {
        String pkg = install("com.example.am.service");
        Intent work = intent(pkg, ".Work");
        ComponentName component = work.getComponent();
        // On success startService returns the service's component; for an unknown class it returns
        // null, as the last assertion shows.
        assertEquals(component, vam.startService(null, work, null, user));
        // The ServiceRecord is read from the manager's private registry because publishService and
        // serviceDoneExecuting take it as the service's token.
        ProcessRegistry registry = ReflectionHelpers.getField(vam, "processRecords");
        ServiceRecord token = registry.getServicesByPackage(pkg).iterator().next();

        Connection first = new Connection();
        Connection second = new Connection();
        // Binding succeeds with 1 before any binder exists; first only receives the binder once
        // the service publishes it.
        assertEquals(1, vam.bindService(work, null, first, Context.BIND_AUTO_CREATE, user));
        // the plugin's service publishes its binder for the intent
        Binder binder = new Binder();
        vam.publishService(token, work, binder, user);
        assertSame(binder, first.service);
        assertSame(binder, vam.peekService(work, null, user));
        // After publishing, a second bind with no flags gets the cached binder right away.
        assertEquals(1, vam.bindService(work, null, second, 0, user));
        assertSame(binder, second.service);

        ActivityManager.RunningServiceInfo running = running(component);
        assertTrue(running.started);
        // Both connections count as clients, and the earlier startService marks the service as
        // started.
        assertEquals(2, running.clientCount);

        // Neither this token stop with start id 5 nor the plain stopService below ends the service
        // while a client is still bound.
        assertFalse(vam.stopServiceToken(component, token, 5, user));
        assertTrue(vam.unbindService(first, user));
        // The connection was already unbound, so nothing is found to remove.
        assertFalse(vam.unbindService(first, user));
        // still bound: it keeps running
        assertEquals(0, vam.stopService(null, work, null, user));
        assertFalse(token.stopping);
        // the package manager disables it: its client is told, and it goes once its stop is done
        vam.disableServiceComponent(component);
        assertNull(second.service);
        assertTrue(token.stopping);
        // With the stop done, getServices no longer lists the service, which running shows by
        // returning null.
        vam.serviceDoneExecuting(token, 2, 0, 0, user);
        assertNull(running(component));
        assertNull(vam.startService(null, intent(pkg, ".None"), null, user));
    }

    /**
     * Looks through up to 10 services from getServices and returns null when the component is not
     * among them. The tests take null to mean the service is gone.
     */
    ActivityManager.RunningServiceInfo running(ComponentName component) {
        for (ActivityManager.RunningServiceInfo info : vam.getServices(10, 0, user).getList()) {
            if (component.equals(info.service)) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void killFreezeAndInstalledPackagesReachTheClient() throws Exception {
        String pkg = install("com.example.am.kill");
        ProcessRecord record = vam.initProcess(pkg, pkg, user);
        // Runs the posted client attach so the record is live before the kill calls.
        main.idle();
        ClassLoader loader = PackageEnvironment.getClassLoader(pkg);
        // onPackageInstalled drops the package's cached class loader, so the next getClassLoader
        // builds a new one.
        vam.onPackageInstalled(pkg);
        assertNotSame(loader, PackageEnvironment.getClassLoader(pkg));

        assertFalse(vam.killApplication(app.getPackageName()));
        // No pid was set for this test, so earlier kills are cleared to let wasKilled show this
        // kill alone.
        ShadowProcess.clearKilledProcesses();
        assertTrue(vam.killApplication(pkg));
        // The kill runs on the main looper, so it must be idled before the check.
        main.idle();
        assertTrue(ShadowProcess.wasKilled(record.pid));
        // A package with no records gives false even when paired with a real plugin uid.
        assertFalse(vam.killApplicationProcess("com.example.none", record.uid));

        vam.freezePackage(pkg);
        // A frozen package may not start a new process: initProcess returns null until
        // unfreezePackage.
        assertNull(vam.initProcess(pkg, pkg + ":other", user));
        vam.unfreezePackage(pkg);
        assertNotNull(vam.initProcess(pkg, pkg + ":other", user));
    }

    @Test
    public void anActivePluginKeepsTheCoreAliveAndThePostedStateFollowsIt() throws Exception {
        String pkg = install("com.example.am.active");
        vam.initProcess(pkg, pkg, user);
        main.idle();
        Flags flags = new Flags();
        EventBus.getDefault().register(flags);
        try {
            vam.setActiveProcess(true);
            assertTrue(vam.isActive());
            // The StateFlag posts go out through the main looper. Idling after each change makes
            // them arrive as true then false.
            main.idleFor(Duration.ofSeconds(5));
            vam.setActiveProcess(false);
            main.idleFor(Duration.ofSeconds(5));
            assertEquals(Arrays.asList(true, false), flags.posted);
            // nothing in front in not-disturb mode: no new process starts
            assertTrue(vam.isNotDisturbMode());
            // With no plugin in front, not-disturb mode refuses a new process, and initProcess
            // returns null.
            assertNull(vam.initProcess(pkg, pkg + ":late", user));
        } finally {
            EventBus.getDefault().unregister(flags);
            // a plugin comes to front again: starting is allowed again
            vam.setActiveProcess(true);
            vam.setActiveProcess(false);
        }
    }

    @Test
    public void queriesAnswerForThePluginProcess() throws Exception {
        String pkg = install("com.example.am.query");
        int svr = Process.myPid();
        // The record takes pid 5001 from this setting. The attach posted to the looper then
        // reports from 5001 as well, before the SVR pid is put back.
        ShadowProcess.setPid(5001);
        ProcessRecord record = vam.initProcess(pkg, pkg, user);
        main.idle();
        ShadowProcess.setPid(svr);
        // The attach from pid 5001 cleared the record's attach timeout.
        assertNull(record.attachTimeout);

        // The SVR's own pid maps to SYSTEM_UID, a plugin pid maps to its record's uid, and an
        // unknown pid maps to -1.
        assertEquals(Process.SYSTEM_UID, vam.getUidForPid(svr));
        assertEquals(record.uid, vam.getUidForPid(5001));
        assertEquals(-1, vam.getUidForPid(5002));
        assertEquals(pkg, vam.getProcessPackage(5001));
        assertSame(record, vam.getProcessRecord(5001));
        assertNotNull(vam.getClientLogCache(0));
        assertNull(vam.getClientLogCache(5001));
        // A null permission is denied. The SVR pid is granted even CAMERA, which the plugin never
        // requested, while the plugin pid is granted only what its manifest asks for: INTERNET,
        // not CAMERA.
        assertEquals(PackageManager.PERMISSION_DENIED, vam.checkPermission(null, 5001, record.uid, null));
        assertEquals(PackageManager.PERMISSION_GRANTED, vam.checkPermission("android.permission.CAMERA", svr, record.uid, null));
        assertEquals(PackageManager.PERMISSION_GRANTED, vam.checkPermission("android.permission.INTERNET", 5001, record.uid, null));
        assertEquals(PackageManager.PERMISSION_DENIED, vam.checkPermission("android.permission.CAMERA", 5001, record.uid, null));
    }

    @Test
    public void pendingIntentsFollowTheCancelUpdateAndImmutableRules() {
        IBinder token = new Binder();
        Intent[] first = {new Intent("a").putExtra("k", 1)};
        // FLAG_NO_CREATE with no entry for the token stores nothing. The trailing 7 is the value
        // removePendingIntent later removes by.
        vam.addPendingIntent(token, "com.example.pi", first, PendingIntent.FLAG_NO_CREATE, 7);
        assertNull(vam.getPendingIntent(token));

        vam.addPendingIntent(token, "com.example.pi", first, 0, 7);
        // data is read only once. The later assertions on it show that each add updates this
        // stored object in place.
        PendingIntentData data = vam.getPendingIntent(token);
        assertEquals("com.example.pi", data.packageName);
        assertArrayEquals(first, data.intents);

        // another package cannot take the token; no flag changes nothing
        vam.addPendingIntent(token, "com.example.other", new Intent[] {new Intent("b")}, PendingIntent.FLAG_CANCEL_CURRENT, 7);
        vam.addPendingIntent(token, "com.example.pi", new Intent[] {new Intent("b")}, 0, 7);
        assertSame(first[0], data.intents[0]);

        // UPDATE_CURRENT merges the extras and appends the intents beyond the old ones
        vam.addPendingIntent(token, "com.example.pi", new Intent[] {new Intent("b").putExtra("k", 2).putExtra("n", 1),
                new Intent("c")}, PendingIntent.FLAG_UPDATE_CURRENT, 7);
        // The update keeps the old first intent with its action "a" and gives it k=2 from the new
        // extras. The new array has a second intent, "c", beyond the old length of one, so it is
        // appended.
        assertEquals("a", data.intents[0].getAction());
        assertEquals(2, data.intents[0].getIntExtra("k", 0));
        assertEquals("c", data.intents[1].getAction());

        // IMMUTABLE only takes values of the keys the intent already has
        vam.addPendingIntent(token, "com.example.pi", new Intent[] {new Intent().putExtra("k", 3).putExtra("x", 1)},
                PendingIntent.FLAG_IMMUTABLE, 7);
        // k was already present, so its value changes from 2 to 3; x was not, so it is dropped.
        assertEquals(3, data.intents[0].getIntExtra("k", 0));
        assertFalse(data.intents[0].hasExtra("x"));

        Intent[] replaced = {new Intent("d")};
        // A cancel from the owning package replaces the whole intent array.
        vam.addPendingIntent(token, "com.example.pi", replaced, PendingIntent.FLAG_CANCEL_CURRENT, 7);
        assertArrayEquals(replaced, data.intents);

        vam.removePendingIntent(7);
        assertNull(vam.getPendingIntent(token));
    }
}
