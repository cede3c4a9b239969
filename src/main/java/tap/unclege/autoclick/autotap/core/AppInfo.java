/*
 * Holds the app's names and flags as two static fields, each written once at startup and otherwise
 * only read, with no locking. Every getter except getPackageName and isDebug goes straight to the
 * callbacks. Calling any of those getters before setCallbacks therefore throws a
 * NullPointerException. Until setContext runs, the process package falls back to the host package,
 * and debug logging stays off.
 */
package tap.unclege.autoclick.autotap.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

/**
 * Names and flags of the running app, answered from the callbacks the Application registers in
 * attachBaseContext, or from its context. Classes read these in static initializers, so the
 * callbacks must be set before any core class loads.
 */
public class AppInfo {
    /**
     * Implemented by the Application. The core asks it for the host, plugin and 64-bit package
     * names, the components it opens, and its feature flags.
     */
    public interface PluginCallbacks {
        String getHostPackageName();

        String getPluginPackageName();

        String getPlugin64PackageName();

        ComponentName getMainComponent();

        ComponentName getLoadingComponent();

        boolean onPluginException(String pkg, boolean is64bit, Throwable e);

        boolean isOptionalFeatureEnabled();

        boolean isExperimentalFeatureEnabled();

        int getPluginMode();
    }

    /**
     * This is null until setCallbacks runs, and each getter that reads it fails while it is null.
     */
    private static PluginCallbacks callbacks;
    private static Context context;

    public static void setCallbacks(PluginCallbacks pluginCallbacks) {
        callbacks = pluginCallbacks;
    }

    /**
     * Set by ActivityTracker once the Application has its base context.
     */
    public static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * The 32-bit host package. Both hosts share its directories and authorities.
     */
    public static String getHostPackageName() {
        return callbacks.getHostPackageName();
    }

    /**
     * The 64-bit companion host package.
     */
    public static String getHost64PackageName() {
        // This answers with the callbacks' getPlugin64PackageName, so the 64-bit host and the
        // plugin-64 package are the same name.
        return callbacks.getPlugin64PackageName();
    }

    /**
     * The package this process runs in: the context's once it is known, else the host's.
     */
    public static String getPackageName() {
        return context != null ? context.getPackageName() : getHostPackageName();
    }

    public static boolean isHostPackage(String packageName) {
        // TextUtils.equals treats two nulls as equal, so a null name matches when a callback
        // returns null.
        return TextUtils.equals(packageName, getHostPackageName()) || TextUtils.equals(packageName, getHost64PackageName());
    }

    public static String getAuthorityPrefix() {
        return getHostPackageName();
    }

    public static String getAuthorityPrefix64() {
        return getHost64PackageName();
    }

    /**
     * Stub processes are named "<package>.P00" to "<package>.P29".
     */
    public static String getStubProcessPrefix() {
        // For example, package "com.x" gives "com.x.P", which every stub process name such as
        // "com.x.P07" starts with.
        return getPackageName() + ".P";
    }

    public static ComponentName getLauncherComponent() {
        return callbacks.getMainComponent();
    }

    /**
     * Whether a plugin install is announced to the other plugins with PACKAGE_ADDED.
     */
    public static boolean isBroadcastSystem() {
        return callbacks.isOptionalFeatureEnabled();
    }

    /**
     * True for a debuggable build; false until the context is known.
     */
    public static boolean isDebug() {
        // Only the FLAG_DEBUGGABLE bit of the application flags is tested.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Logging follows isDebug, so it is off until setContext runs.
     */
    public static boolean isLogEnabled() {
        return isDebug();
    }
}
