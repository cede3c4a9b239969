/*
 * Tests PackageAddedReceiver as the manifest registers it. send builds a package broadcast,
 * requires that the package manager resolves exactly this receiver for it, calls onReceive
 * directly and then advances the main looper by a given number of milliseconds. Delayed work the
 * receiver posts therefore runs only as far as each test lets time move.
 */
package tap.unclege.autoclick.autotap.core.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.gms.GmsServiceProvider64;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class PackageAddedReceiverTest {
    /**
     * The Robolectric application, whose package manager knows the receivers this app's manifest
     * declares.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // Delivers the broadcast the way the system does, to the receivers the manifest declares for it.
    private void send(String action, String pkg, long thenIdleMs) {
        // The "package:" data URI is the form package broadcasts carry, and the receiver's
        // declared filter must match it to be resolved.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        assertEquals(PackageAddedReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new PackageAddedReceiver().onReceive(context, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenIdleMs));
    }

    /**
     * A kept APK check survives until one second after the last package broadcast of a burst,
     * when ApkVerifier.onPackageChanged drops it.
     */
    @Test
    public void burstOfPackageBroadcastsReachesApkVerifierOnceASecondAfterTheLast() {
        ApkVerifier verifier = ApkVerifier.getInstance();
        verifier.setInstallState("com.example.kept", true);
        // Timing traced: REMOVED at 0 ms and idle to 600 ms, ADDED at 600 ms and idle to 1200 ms,
        // which is only 600 ms after the last broadcast, so the kept check still holds. A further
        // 500 ms reaches 1100 ms after the last broadcast, past one second, and the check is gone.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.a", 600);
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.b", 600);
        assertTrue(verifier.isValidApk("com.example.kept", "/nonexistent.apk"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(verifier.isValidApk("com.example.kept", "/nonexistent.apk"));
    }

    /**
     * Only the 64-bit host's PACKAGE_ADDED reaches onHost64Installed, which disables this host's
     * 64-bit GMS components.
     */
    @Test
    public void host64PackageAddedDisablesTheHosts64BitComponents() {
        ComponentName provider64 = new ComponentName(context, GmsServiceProvider64.class);
        PackageManager pm = context.getPackageManager();
        // Each send idles 1100 ms, past the one-second delay, so any handling the broadcast
        // triggers has run before the component state is read. Neither another package's ADDED nor
        // the 64-bit host's REMOVED changes it from default.
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.other", 1100);
        send(Intent.ACTION_PACKAGE_REMOVED, AppInfo.getHost64PackageName(), 1100);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(provider64));
        send(Intent.ACTION_PACKAGE_ADDED, AppInfo.getHost64PackageName(), 1100);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(provider64));
    }
}
