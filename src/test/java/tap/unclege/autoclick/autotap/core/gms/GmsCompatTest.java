/*
 * Tests, under Robolectric on a device without GMS, how the sandbox stands in for GMS. The content
 * provider hands out binders by component code. GmsCompatManager swaps the binders of known GMS
 * services for its own wrappers, reports shared-uid packages and config paths, and starts or stops
 * keep-alive services per GMS process index. The provider is set up fresh before each test. The
 * manager keeps static state, so the shared-uid test clears its cache both before and after it
 * runs.
 */
package tap.unclege.autoclick.autotap.core.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

import tap.unclege.autoclick.autotap.core.gms.auth.AuthBinder;
import tap.unclege.autoclick.autotap.core.gms.common.model.ComponentEntry;
import tap.unclege.autoclick.autotap.core.gms.location.MultiServiceBinder;

/**
 * GMS compatibility as the sandbox sees it on a device without GMS.
 */
@RunWith(RobolectricTestRunner.class)
public class GmsCompatTest {
    /**
     * The location service component; exchangeBinder answers it with a MultiServiceBinder that
     * forwards transactions to the binder it was handed.
     */
    private static final ComponentName LOCATION = new ComponentName("com.google.android.gms",
            "com.google.android.location.internal.GoogleLocationManagerService");
    /**
     * The auth component; exchangeBinder answers it with an AuthBinder even when no original
     * binder is passed.
     */
    private static final ComponentName AUTH = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken");

    private Application app;
    private GmsServiceProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so provider.call reaches the provider's call
        // method directly.
        provider = Robolectric.setupContentProvider(GmsServiceProvider.class, GmsServiceProvider.AUTHORITY);
    }

    @Test
    public void componentCodesRoundTripAndUnknownOnesGiveNoEntry() {
        for (ComponentEntry entry : ComponentEntry.values()) {
            // Each entry's index maps back to the same entry, so fromCode inverts index over every
            // value.
            assertSame(entry, ComponentEntry.fromCode(entry.index));
        }
        assertNull(ComponentEntry.fromCode(-1));
        // The code arrives as a string; "-1" matches no entry, so the provider returns null rather
        // than a Bundle.
        assertNull(provider.call("get_binder", "-1", null));
        // Entries the provider does not serve get no binder either.
        assertNull(provider.call("get_binder", Integer.toString(ComponentEntry.GEODATA.index), null));
    }

    @Test
    public void exchangeBinderGivesOneWrapperPerServiceThatForwardsToGms() throws Exception {
        Recorder origin = new Recorder();
        IBinder location = GmsCompatManager.exchangeBinder(LOCATION, origin);
        assertTrue(location instanceof MultiServiceBinder);
        // The second call passes a different original and still gets the first wrapper back: there
        // is one wrapper per service, and it keeps forwarding to the binder from the first
        // exchange.
        assertSame(location, GmsCompatManager.exchangeBinder(LOCATION, new Recorder()));

        // Code 7 is arbitrary. The first Recorder receives it, which shows that the second
        // Recorder was never wired in.
        location.transact(7, Parcel.obtain(), null, 0);
        assertEquals(7, origin.code);

        IBinder auth = GmsCompatManager.exchangeBinder(AUTH, null);
        assertTrue(auth instanceof AuthBinder);
        assertEquals("com.google.android.auth.IAuthManagerService", auth.getInterfaceDescriptor());
        // A GMS component that is neither location nor auth gets null, even with an original
        // binder at hand.
        assertNull(GmsCompatManager.exchangeBinder(new ComponentName("com.google.android.gms", "Other"), origin));

        IBinder authenticator = GmsCompatManager.getAccountAuthenticatorBinder();
        assertNotNull(authenticator);
        assertSame(authenticator, GmsCompatManager.getAccountAuthenticatorBinder());
    }

    @Test
    public void withoutGmsNoSharedPackagesAndSixConfigPaths() {
        assertTrue(GmsCompatManager.getGmsSharedUidPackages().isEmpty());
        assertTrue(GmsCompatManager.canRunGmsIn64Bit());
        String[] paths = GmsCompatManager.getGmsConfigPaths();
        // Six candidate paths are returned; the first is the chimera config under the GMS
        // package's data directory.
        assertEquals(6, paths.length);
        assertTrue(paths[0].endsWith("/com.google.android.gms/data/app_chimera/current_config.pb"));
    }

    @Test
    public void everySharedUidPackageRunningInAGmsProcessIsCollected() {
        // All three packages share uid 10100, and each declares an activity whose process is named
        // after the first package, the GMS package, so every one of them counts as running in a
        // GMS process.
        String[] names = {"com.google.android.gms", "com.google.a", "com.google.b"};
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.uid = 10100;
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = name;
            activity.name = name + ".Main";
            activity.processName = names[0];
            activity.applicationInfo = info.applicationInfo;
            info.activities = new ActivityInfo[] {activity};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // This uid-to-packages mapping is how the manager finds the packages that share the GMS
        // uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(10100, names);
        // sharedUidPackages caches the answer. Clearing it forces a fresh lookup over the packages
        // installed above. The finally block clears it again, so later tests see the no-GMS
        // result.
        ReflectionHelpers.setStaticField(GmsCompatManager.class, "sharedUidPackages", null);
        try {
            assertEquals(new HashSet<>(Arrays.asList(names)), GmsCompatManager.getGmsSharedUidPackages());
        } finally {
            ReflectionHelpers.setStaticField(GmsCompatManager.class, "sharedUidPackages", null);
        }
    }

    @Test
    public void keepAliveServicesFollowTheGmsProcesses() {
        // Index 0 starts GmsBackgroundServiceP00: the process index picks the service class.
        GmsCompatManager.startKeepAliveService(app, 0);
        assertEquals(GmsBackgroundServiceP00.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Stopping process 1 stops P01. Stopping process 5 leaves the stopped-service queue empty.
        GmsProcessHelper.onProcessStopped(app, 1);
        assertEquals(GmsBackgroundServiceP01.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        GmsProcessHelper.onProcessStopped(app, 5);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * Stands in for a GMS service binder: it keeps the last transaction code and reports every
     * transaction as handled.
     */
    private static class Recorder extends Binder {
        int code;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            return true;
        }
    }
}
