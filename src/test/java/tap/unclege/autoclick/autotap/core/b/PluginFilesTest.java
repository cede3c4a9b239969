/*
 * Checks where PluginFiles puts a plugin's files and that making and deleting them works only off
 * the main thread. Storage is mounted through MountedStorageShadow, so external paths land under
 * Robolectric's temporary external storage. The second test also calls initDirs with a context
 * that appears to be the 64-bit host, to show that both hosts resolve the same Host directory.
 */
package tap.unclege.autoclick.autotap.core.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import tap.unclege.autoclick.autotap.core.AppInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class PluginFilesTest {
    private static final String PKG = "com.fiveamp.pickcrafterapp";

    /**
     * Runs r on a new thread and joins it, because the make and delete calls throw on the main
     * thread. The join also makes their results visible before the assertions.
     */
    private static void onWorker(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    /**
     * The environment is made and deleted off the main thread: Plugin/<pkg> and Host/<pkg> under
     * the app's data dir, and the five external dirs on the mounted storage; User dirs stay.
     */
    @Test
    public void makesAndDeletesAPluginEnvironment() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The app's data directory is taken as the parent of its cache directory.
        File data = context.getCacheDir().getParentFile();
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        assertEquals(new File(data, "Host/" + PKG + "/apk/base-1.apk"), PluginFiles.getBaseApkFile(PKG));
        // The obb path nests twice: <external>/Android/obb/<host package>/Android/obb/<plugin
        // package>.
        assertEquals(new File(android, "obb/" + AppInfo.getPackageName() + "/Android/obb/" + PKG), PluginFiles.getExternalAppDir(PKG, "obb"));

        onWorker(new Runnable() {
            @Override
            public void run() {
                PluginFiles.makePluginEnvironment(PKG);
            }
        });
        File[] made = {PluginFiles.getPluginDataDir(PKG), PluginFiles.getDalvikCacheDir(PKG), PluginFiles.getLibDir(PKG),
                PluginFiles.getSignatureDir(PKG), PluginFiles.getBaseApkFile(PKG).getParentFile()};
        for (File f : made) {
            assertTrue(f.getPath(), f.isDirectory());
        }
        for (String type : PluginFiles.EXTERNAL_DIRS) {
            assertTrue(type, PluginFiles.getExternalAppDir(PKG, type).isDirectory());
        }
        // A user directory is made here so the delete can be shown to leave it in place.
        assertTrue(PluginFiles.getUserDir(0).mkdirs());

        onWorker(new Runnable() {
            @Override
            public void run() {
                PluginFiles.deletePluginEnvironment(PKG);
            }
        });
        assertFalse(PluginFiles.getPluginDir(PKG).exists());
        assertFalse(PluginFiles.getHostPluginDir(PKG).exists());
        assertFalse(PluginFiles.getExternalAppDir(PKG, "data").exists());
        assertTrue(PluginFiles.getUserDir(0).isDirectory());
    }

    @Test
    public void refusesTheMainThreadAndSharesTheHostDirsWithThe64BitHost() {
        try {
            // The test thread is Robolectric's main thread, so the call must throw before fail is
            // reached.
            PluginFiles.makePluginEnvironment(PKG);
            fail();
        } catch (RuntimeException expected) {
        }
        final Context app = RuntimeEnvironment.getApplication();
        final File hostData = app.getCacheDir().getParentFile();
        // The wrapper swaps the host package for the 64-bit host's package in the cache path.
        // getHostDir still resolving to this host's data dir shows that the 64-bit host uses this
        // host's Host directory.
        PluginFiles.initDirs(new ContextWrapper(app) {
            @Override
            public File getCacheDir() {
                String path = hostData.getPath().replace(AppInfo.getHostPackageName(), AppInfo.getHost64PackageName());
                return new File(path, "cache");
            }
        });
        assertEquals(new File(hostData, "Host"), PluginFiles.getHostDir());
    }
}
