/*
 * Checks two VpidUtils mappings: from a slot index and a package to a stub provider URI, and from
 * a process name back to a slot index. The test first waits for the SVR boot that the application
 * start began to finish. It then switches this JVM into the SVR role and adds a 64-bit-only
 * package. It adds that package because the choice of provider depends on the package's cache row.
 * The @After method restores the main process name and drops both singletons.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.MountedStorageShadow;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.stub.ContentProviderStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class VpidUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void backToMain() {
        // both singletons may still hold an earlier test's application
        ReflectionHelpers.setStaticField(InstalledPackageCache.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
        ShadowApplication.setProcessName(AppInfo.getPackageName());
        ProcessType.initProcessType();
    }

    /**
     * A 64-bit-only package gets the 64-bit provider of its slot; a stub process name gives its
     * slot, anything else -1.
     */
    @Test
    public void providerUriAndSlotOfAStubProcess() throws Exception {
        // SVR's boot, begun by the app start, drops cache rows of unregistered packages in the
        // background; its last step starts the IO hook on the main thread.
        for (int i = 0; i < 500 && !IOHook.startedForSVR; i++) {
            // Polls at most 500 times with 10 ms sleeps, about five seconds. Idling the main
            // looper lets the hook start that was posted there run. If the hook never starts, the
            // loop simply ends and the test goes on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // both singletons may still hold an earlier test's application
        ReflectionHelpers.setStaticField(InstalledPackageCache.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
        // Switched to the SVR role only after the boot has finished, so the background drop of
        // unregistered rows cannot remove the row added below.
        ShadowApplication.setProcessName(AppInfo.getPackageName() + ".SVR");
        ProcessType.initProcessType();
        File apk = PluginFiles.getBaseApkFile("com.example.b64");
        assertTrue(apk.getParentFile().mkdirs() && apk.createNewFile());
        // The same arguments as in InstalledPackageCacheTest, which there gave a row marked 64-bit
        // only.
        InstalledPackageCache.getInstance(context).addPackageInfo("com.example.b64", false, false, apk.getPath(), true, false, 0L, "");

        // That package gets no 64-bit-only row here, so its URI is under AUTHORITY. The suffix is
        // "_P" plus the slot in two digits, so slot 7 becomes "_P07".
        assertEquals(Uri.parse("content://" + ContentProviderStub.AUTHORITY + "_P07"),
                VpidUtils.getProviderUri(context, 7, "com.fiveamp.pickcrafterapp"));
        // Slot 12 gives "_P12", and the authority switches to AUTHORITY_64 because this package's
        // row is 64-bit only.
        assertEquals(Uri.parse("content://" + ContentProviderStub.AUTHORITY_64 + "_P12"),
                VpidUtils.getProviderUri(context, 12, "com.example.b64"));

        String prefix = AppInfo.getStubProcessPrefix();
        // Only the stub prefix followed by digits parses, and "07" gives 7. The main package with
        // ":P07", a suffix with a non-digit, and null all give -1.
        assertEquals(7, VpidUtils.parseSlotIndex(prefix + "07"));
        assertEquals(-1, VpidUtils.parseSlotIndex(AppInfo.getPackageName() + ":P07"));
        assertEquals(-1, VpidUtils.parseSlotIndex(prefix + "0x"));
        assertEquals(-1, VpidUtils.parseSlotIndex(null));
    }
}
