/*
 * Loads plugin classes from a dex path. On devices whose manufacturer is in a fixed list, it
 * searches its own dex path before asking the parent; on all other devices it keeps the usual
 * parent-first delegation.
 */
package tap.unclege.autoclick.autotap.core.b;

import android.os.Build;

import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class PluginClassLoader extends PathClassLoader {
    private boolean useLocalFirst;
    /**
     * Manufacturer names are stored in upper case, and the constructor upper-cases
     * Build.MANUFACTURER before comparing, so matching ignores case.
     */
    private static final List<String> forcedVendors = new ArrayList<String>();

    static {
        forcedVendors.add("QIKU");
    }

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        // optimizedDirectory is accepted but only dexPath, the library path and the parent reach
        // PathClassLoader.
        super(dexPath, librarySearchPath, parent);

        if (Build.MANUFACTURER != null) {
            if (forcedVendors.contains(Build.MANUFACTURER.toUpperCase())) {
                useLocalFirst = true;
            }
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = null;
        if (useLocalFirst) {
            try {
                // findClass searches only this loader's dex path. On ClassNotFoundException the
                // error is logged and lookup falls through to normal loading, so a class missing
                // locally can still come from the parent.
                c = findClass(name);
                if (c != null) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                AppLog.error("PluginClassLoader", "UCK QIKU:error", e);
            }
        }

        return super.loadClass(name, resolve);
    }
}
