/*
 * Compares and names components, and lists installed packages without letting a package manager
 * failure reach the caller.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class ComponentNames {
    private static final String TAG = ComponentNames.class.getSimpleName();

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static ComponentName getComponentName(ComponentInfo info) {
        // info must be non-null; its package and class name become the ComponentName.
        return new ComponentName(info.packageName, info.name);
    }

    public static boolean isSameComponent(ComponentInfo a, ComponentInfo b) {
        // Both must be non-null; they match when package and class name are both equal, nulls
        // counting as equal.
        return a != null && b != null && equals(a.packageName, b.packageName) && equals(a.name, b.name);
    }

    /**
     * Never null: a failing package manager gives an empty list.
     */
    public static List<PackageInfo> getInstalledPackages(PackageManager pm, int flags) {
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(flags);
            if (packages != null) {
                return packages;
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getInstalledPackages exception", e);
        }
        return new ArrayList<PackageInfo>();
    }
}
