/*
 * The package lookups of one process, shared through an eager singleton. Device questions go to
 * the context's PackageManager, and plugin questions go to the IPluginPackageManager binder that
 * BinderCache supplies. It also caches each package's APK check and clears that cache when
 * packages change. Every plugin call turns a missing binder or a RemoteException into false, null
 * or an empty list instead of throwing.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;

/**
 * The package facade of every process: the device's PackageManager for the host, and the plugin
 * package manager of SVR for the plugins. Its context is the host Application's, set when the
 * process starts.
 */
public class ApkVerifier {
    private static final String TAG = ApkVerifier.class.getSimpleName();
    private static final ApkVerifier INSTANCE = new ApkVerifier();

    /**
     * Null until init runs, and every method that uses the package manager or the plugin binder
     * dereferences it.
     */
    private Context context;
    /**
     * Result of the APK check per package, kept until the package is installed again or the
     * device's packages change.
     */
    private final Map<String, Boolean> installStates = new HashMap<>();

    public static ApkVerifier getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The device's PackageManager, not the plugins'.
     */
    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    /**
     * Whether the package is installed on the device.
     */
    public boolean isInstalled(String packageName) {
        try {
            // A missing package throws rather than returning null, so the catch below is the real
            // not-installed path.
            return getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs once after a burst of device package broadcasts: earlier APK checks are dropped and the
     * plugin package manager syncs its plugins with the device.
     */
    public void onPackageChanged() {
        AppLog.debug(TAG, "onPackageChanged");
        synchronized (installStates) {
            // The cache is cleared before the plugin manager syncs, so checks made during the sync
            // parse the current APKs.
            installStates.clear();
        }
        // Null when the binder cannot be obtained; the sync is then skipped.
        IPluginPackageManager pm = getPluginManager();
        if (pm != null) {
            try {
                pm.updatePackages();
            } catch (RemoteException e) {
                AppLog.error(TAG, "updatePackages exception", e);
            }
        }
    }

    /**
     * An APK is valid when it parses, is signed and holds the given package. The result is kept
     * until setInstallState clears it.
     */
    public boolean isValidApk(String packageName, String sourceDir) {
        synchronized (installStates) {
            Boolean valid = installStates.get(packageName);
            if (valid == null) {
                // getPackageArchiveInfo returns null for a file that does not parse, which fails
                // the check below.
                PackageInfo info = getPackageManager().getPackageArchiveInfo(sourceDir, PackageManager.GET_SIGNATURES);
                // Example: an APK that parses but whose manifest names another package fails, and
                // so does one with an empty signatures array.
                valid = info != null && packageName.equals(info.packageName) && info.signatures != null && info.signatures.length > 0;
                AppLog.debug(TAG, "isValidApk: %s, %s, %b", packageName, sourceDir, valid);
                // A failed check is cached as well, so the same package stays invalid until
                // setInstallState or onPackageChanged drops the entry.
                installStates.put(packageName, valid);
            }
            return valid;
        }
    }

    /**
     * A null state drops the kept check, so the next start checks the newly installed APK.
     */
    public void setInstallState(String packageName, Boolean state) {
        synchronized (installStates) {
            if (state == null) {
                installStates.remove(packageName);
            } else {
                installStates.put(packageName, state);
            }
        }
    }

    public boolean isPluginPackage(String packageName) {
        // A null name returns false without calling the plugin manager.
        IPluginPackageManager pm = packageName == null ? null : getPluginManager();
        try {
            return pm != null && pm.hasPackage(packageName);
        } catch (RemoteException e) {
            AppLog.error(TAG, "isPluginPackage exception", e);
            return false;
        }
    }

    public ProviderInfo resolveProvider(String authority, int flags) {
        IPluginPackageManager pm = getPluginManager();
        try {
            return pm == null ? null : pm.resolveContentProvider(authority, flags);
        } catch (RemoteException e) {
            AppLog.error(TAG, "resolveProvider exception", e);
            return null;
        }
    }

    /**
     * The plugin's ApplicationInfo, or null when it is not a plugin.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        IPluginPackageManager pm = getPluginManager();
        try {
            return pm == null ? null : pm.getApplicationInfo(packageName, flags);
        } catch (RemoteException e) {
            AppLog.error(TAG, "getApplicationInfo exception", e);
            return null;
        }
    }

    /**
     * The packages the plugin package manager knows, host packages first.
     */
    public List<PackageInfo> getInstalledPackages(int flags) {
        IPluginPackageManager pm = getPluginManager();
        try {
            if (pm != null) {
                // The binder returns a wrapper around the list, and getList takes the list out of
                // it.
                return pm.getInstalledPackages(flags).getList();
            }
        } catch (RemoteException e) {
            AppLog.error(TAG, "getInstalledPackages exception", e);
        }
        // Both a missing binder and a failed call end here with an empty list, never null.
        return new ArrayList<>();
    }

    private IPluginPackageManager getPluginManager() {
        // Looked up again on each call, so a binder that BinderCache replaces is picked up without
        // any state kept here.
        return BinderCache.getInstance().getPluginManager(context);
    }
}
