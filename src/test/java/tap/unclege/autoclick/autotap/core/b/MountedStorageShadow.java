/*
 * Robolectric shadow of Environment that always reports external storage as mounted. Tests turn it
 * on with @Config(shadows = MountedStorageShadow.class), and it replaces only
 * getExternalStorageState.
 */
package tap.unclege.autoclick.autotap.core.b;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * External storage is mounted from the start of every test (robolectric.properties), so
 * PluginFiles.initDirs, which runs when the Application attaches, puts "Android" on Robolectric's
 * temporary external storage instead of next to the machine's root directory.
 */
@Implements(Environment.class)
public class MountedStorageShadow extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
