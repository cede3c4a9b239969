/*
 * Checks what MainApplication has set up once Robolectric starts it as the manifest's application
 * in the main process, with MountedStorageShadow added to the shadows. The core must point at the
 * application, the logs must show the main onCreate branch, and the tracker must report the
 * activity in front only while it is resumed.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import tap.unclege.autoclick.autotap.core.ActivityTracker;
import tap.unclege.autoclick.autotap.core.b.MountedStorageShadow;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class MainApplicationTest {
    /**
     * The manifest's MainApplication starts as the main process: the core is set up in
     * attachBaseContext, onCreate takes the main branch, and the tracker follows the activity in
     * front through the callbacks it registered.
     */
    @Test
    public void mainProcessStartsTheCoreAndTracksTheResumedActivity() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The application itself is the ActivityTracker instance, and ApkVerifier must already
        // hold it as its context.
        assertSame(app, ActivityTracker.getInstance());
        assertSame(app, ApkVerifier.getInstance().getContext());
        assertTrue(ProcessType.isMainProcess());
        // AppLog keeps recent lines; the onCreate (main) entry shows which branch onCreate took.
        assertTrue(Arrays.toString(AppLog.getRecentLogs()).contains("onCreate (main)"));

        // setup resumes the plain Activity, so it becomes current; after pause the tracker must
        // hold null.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), app.getCurrentActivity());
        controller.pause();
        assertNull(app.getCurrentActivity());
    }
}
