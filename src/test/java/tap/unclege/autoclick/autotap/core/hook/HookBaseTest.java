/*
 * Tests the hook proxies that sit in front of a plugin process's service objects. Each test starts
 * SVR, installs a uniquely named plugin and initialises its process so it has a fake uid. A
 * java.lang.reflect.Proxy over Service then plays the real service: it records the arguments it
 * receives in calls and echoes them back as text. Each assertion therefore compares what the
 * plugin passed with what reached the real object. createProxy of a hook set wraps that real
 * proxy, and methodHooks keys each hook by the Service method name.
 */
package tap.unclege.autoclick.autotap.core.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.hook.identity.ArgValueMatchHook;
import tap.unclege.autoclick.autotap.core.hook.identity.CallerPackageArgsHook;
import tap.unclege.autoclick.autotap.core.hook.identity.CallingUidHook;
import tap.unclege.autoclick.autotap.core.hook.identity.FakeUserIdHook;
import tap.unclege.autoclick.autotap.core.hook.provider.InsertProviderHook;
import tap.unclege.autoclick.autotap.core.hook.provider.ProviderHookBase;
import tap.unclege.autoclick.autotap.core.hook.service.UsageStatsHook;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.install.TestApks;

/**
 * Service objects of a plugin process wrapped by the hooks: calls carrying the plugin's identity
 * reach the real object with the host's.
 */
@RunWith(RobolectricTestRunner.class)
public class HookBaseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String plugin;
    private String host;
    /**
     * Static, so it keeps counting across tests in the JVM, and each test gets a new package name.
     */
    private static int installs;

    /** A system service as the hooks see it. */
    public interface Service {
        String call(String a, String b, Integer c, Integer d);

        String other(String a, String b, Integer c, Integer d);

        String third(String a, String b, Integer c, Integer d);

        Object match(String a, String b, Integer c, Integer d);

        boolean isAppInactive(String packageName, int userId);

        String query(String callingPkg, Object uri, String arg);

        String insert(String callingPkg, Uri uri, ContentValues values);
    }

    /**
     * The real service: records the arguments that arrive and answers them. Only the host may
     * query; any other caller is refused.
     */
    private final List<String> calls = new ArrayList<>();

    private Service real() {
        // Every method answers with its argument list as text, or true when it returns boolean, so
        // the return value shows exactly which arguments the hooks let through.
        return (Service) Proxy.newProxyInstance(Service.class.getClassLoader(), new Class[] {Service.class}, (proxy, method, args) -> {
            // Only query checks its caller: a first argument other than the host package raises
            // SecurityException. This shows whether the provider hook passed the call on as the
            // host.
            if (method.getName().equals("query") && !host.equals(args[0])) {
                throw new SecurityException("not allowed: " + args[0]);
            }
            // insert carries ContentValues last. Flattening destination, notificationpackage and
            // hint into the recorded arguments makes the hook's rewrite of those values visible in
            // the answer.
            if (args[args.length - 1] instanceof ContentValues) {
                ContentValues values = (ContentValues) args[2];
                args = new Object[] {args[0], values.get("destination"), values.get("notificationpackage"), values.get("hint")};
            }
            calls.add(Arrays.toString(args));
            return method.getReturnType() == boolean.class ? (Object) true : Arrays.toString(args);
        });
    }

    private static class IdentityHooks extends HookBase {
        IdentityHooks(Application context) {
            super(context);
        }

        @Override
        protected void installHooks() {
            // In the test below, the Integer at index 2 becomes the fake uid, and the first
            // plugin-package argument becomes the host.
            methodHooks.put("call", new FakeUserIdHook(context, 2));
            methodHooks.put("other", new CallerPackageArgsHook(context));
            methodHooks.put("third", new CallingUidHook(context));
            // An argument at index 3 equal to 42 is answered by the hook itself, and the real
            // object is never called.
            methodHooks.put("match", new ArgValueMatchHook(context, 3, 42));
        }
    }

    @After
    public void stopSvr() throws Exception {
        // Stopping SVR after each test lets the next test's Svr.start begin a fresh service
        // process.
        Svr.stop();
    }

    @Before
    public void pluginProcess() throws Exception {
        app = Svr.start(tmp);
        host = app.getPackageName();
        // The core's singletons outlive a test, so each test installs a package of its own.
        plugin = "com.example.hooked" + (++installs);
        // A minimal apk is built and moved to the plugin's base apk path. mkdirs must succeed,
        // which holds because the package name is new.
        File apk = PluginFiles.getBaseApkFile(plugin);
        assertTrue(apk.getParentFile().mkdirs() && TestApks.build(tmp.getRoot(), plugin, "<application/>").renameTo(apk));
        ApkVerifier.getInstance().setInstallState(plugin, true);
        // 1 is the success result; the install state is set beforehand.
        assertEquals(1, PluginPackageManager.getInstance().installPackageWithResult(apk.getPath(), 0));
        // The plugin process gets its record (and so its fake uid); its attach is left pending.
        VirtualActivityManager.getInstance().initProcess(plugin, plugin, UserIdUtil.getUserId());
    }

    @Test
    public void identityHooksPutTheHostIdentityInPluginCalls() {
        Service service = (Service) new IdentityHooks(app).createProxy(real());
        // The uid assigned at install is the one the launcher reports and the one the hooks
        // substitute.
        int fake = PluginPackageManager.getInstance().getPluginUid(plugin);
        assertEquals(fake, ActivityLauncher.INSTANCE.getFakeUid());
        int me = Process.myUid();

        // The Integer at the index becomes the fake uid, and only the first plugin package the host.
        assertEquals(Arrays.toString(new Object[] {host, plugin, fake, 5}), service.call(plugin, plugin, 1, 5));
        // other(plugin, plugin, 1, 5) arrives as (host, host, 1, 5): every plugin-package argument
        // becomes the host, and the Integers are untouched.
        assertEquals(Arrays.toString(new Object[] {host, host, 1, 5}), service.other(plugin, plugin, 1, 5));
        // Only the last Integer counts, and only when it is this process's uid.
        assertEquals(Arrays.toString(new Object[] {"x", "y", me, fake}), service.third("x", "y", me, me));
        assertEquals(Arrays.toString(new Object[] {"x", "y", me, 7}), service.third("x", "y", me, 7));
        // The match is answered without the real call, unless the argument is unusable.
        assertEquals(true, service.match("x", "y", 1, 42));
        // The match call added no record: the four entries come from call, other and the two third
        // calls.
        assertEquals(4, calls.size());
        // A null at index 3 cannot be compared with 42, so the call goes through to the real
        // object.
        assertEquals(Arrays.toString(new Object[] {"x", "y", 1, null}), service.match("x", "y", 1, null));
    }

    @Test
    public void providerHooksRetryWithTheHostAndRewriteDownloads() {
        Service provider = (Service) new ProviderHookBase(app, null, false).createProxy(real());
        Uri nowhere = Uri.parse("content://nowhere/x");
        // The plugin's query reaches the real object with the host as calling package, so it is
        // accepted.
        assertEquals(Arrays.toString(new Object[] {host, nowhere, "a"}), provider.query(plugin, nowhere, "a"));
        try {
            // "com.other" is neither host nor plugin, so the real object refuses it, and the
            // refusal reaches the caller.
            provider.query("com.other", nowhere, "b");
            fail();
        } catch (SecurityException expected) {
            // the real object's own exception, not a wrapped one
        }

        Service downloads = (Service) new InsertProviderHook(app, null).createProxy(real());
        ContentValues values = new ContentValues();
        values.put("destination", 5);
        values.put("notificationpackage", plugin);
        values.put("hint", "file:///sdcard/Android/data/" + plugin + "/files/a.apk");
        Uri uri = Uri.parse("content://downloads/my_downloads");
        String mapped = PluginFiles.getExternalAppDir(plugin, "data").getPath();
        // Traced: destination 5 arrives as 2, notificationpackage becomes the host, and the hint's
        // plugin path under /sdcard/Android/data is rewritten to the plugin's mapped external data
        // dir, keeping the /files/a.apk tail. The calling package becomes the host too.
        assertEquals(Arrays.toString(new Object[] {host, 2, host, "file://" + mapped + "/files/a.apk"}),
                downloads.insert(plugin, uri, values));
    }

    @Test
    public void usageStatsHookAnswersWithoutTheRealService() {
        Service service = (Service) new UsageStatsHook(app).createProxy(real());
        // The hook answers false itself; the real object would have answered true and recorded the
        // call, and calls stays empty. Methods without a hook, such as call, pass through
        // unchanged.
        assertFalse(service.isAppInactive(plugin, 0));
        assertTrue(calls.isEmpty());
        assertEquals(Arrays.toString(new Object[] {"a", "b", 1, 2}), service.call("a", "b", 1, 2));
    }
}
