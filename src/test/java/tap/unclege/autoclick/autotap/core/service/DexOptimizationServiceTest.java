/*
 * Checks DexOptimizationService through its AIDL interface. optimizeDex returns at once, and the
 * outcome arrives later on a worker thread through the InstallationCallback. The callback puts one
 * line per event into a queue. The test keeps idling the main looper, where the IO hook the worker
 * waits for starts, and polls that queue until something arrives.
 */
package tap.unclege.autoclick.autotap.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tap.unclege.autoclick.autotap.core.install.IDexOptimizationService;
import tap.unclege.autoclick.autotap.core.install.InstallationCallback;

/**
 * The DEX process's service queues the request and reports through the install callback: the
 * success path is onInstallFinished, the failure path onInstallFailed with -110. On a JVM the
 * class loader never fails (dex loading is not run), so the success path is the one seen here.
 */
@RunWith(RobolectricTestRunner.class)
public class DexOptimizationServiceTest {

    @Test
    public void optimizeDexIsQueuedAndReportsItsOutcomeThroughTheCallback() throws Exception {
        DexOptimizationService service = Robolectric.setupService(DexOptimizationService.class);
        // onBind returns the local Stub, so asInterface gives back the service object itself
        // rather than a proxy.
        IDexOptimizationService binder = IDexOptimizationService.Stub.asInterface(service.onBind(new Intent()));
        // Room for two events; the callback uses add, which throws if a third arrives while two
        // are still unread.
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(2);
        InstallationCallback callback = new InstallationCallback.Stub() {
            @Override public void onInstallProgress(String packageName, int progress) {
                results.add("progress " + progress);
            }

            @Override public void onInstallFinished(String packageName) {
                results.add("optimized " + packageName);
            }

            @Override public void onInstallFailed(String packageName, int errorCode) {
                results.add("failed " + packageName + " " + errorCode);
            }
        };

        // A return of 1 only means the request was accepted; the outcome comes later through the
        // callback.
        assertEquals(1, binder.optimizeDex("com.example.noapk", callback));

        // The worker waits for the IO hook, which starts on the main thread.
        String result = null;
        // At most 100 rounds of idle plus a 100 ms wait, about ten seconds in all.
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result);
        // The first event taken must be the finish, so no progress event came before it.
        assertEquals("optimized com.example.noapk", result);
    }
}
