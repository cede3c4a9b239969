/*
 * Bridges components registered under the GMS package name to proxy components of the host app,
 * choosing between a 32-bit and a 64-bit variant of each proxy. class64Map pairs each proxy class
 * with its 64-bit twin, and resolve64BitClass, isOwnGmsProxy and disableComponents all read it.
 * The stored bits64Only setting for GMS decides which variant and which provider URI are used.
 * Binder requests go through a content provider call keyed by the index of a registered service
 * entry. canRunGmsIn64Bit and getGmsSharedUidPackages each compute once and cache the result in a
 * static field, and the first depends on the second.
 */
package tap.unclege.autoclick.autotap.core.gms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.pkg.ApkAbiChecker;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.gms.common.model.ComponentEntry;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.gms.auth.AskPermissionActivity;
import tap.unclege.autoclick.autotap.core.gms.auth.AskPermissionActivity64;
import tap.unclege.autoclick.autotap.core.gms.auth.login.LoginActivity;
import tap.unclege.autoclick.autotap.core.gms.auth.login.LoginActivity64;

public class GmsCompatManager {
    private static final String TAG = GmsCompatManager.class.getSimpleName();

    private static final String GMS_PKG = "com.google.android.gms";

    /**
     * Matched as plain string prefixes in isGooglePackage, so any package name that begins with
     * these characters counts, with no dot boundary required.
     */
    public static final String[] GOOGLE_PACKAGE_PREFIXES = {"com.google", "com.android"};

    /**
     * Both paths are built once, when the class loads, from the user id at that moment; a later
     * change of user id does not update them.
     */
    public static final String DATA_USER_DE_GMS_PATH = "/data/user_de/" + UserIdUtil.getUserId() + "/" + GMS_PKG;
    public static final String DATA_USER_GMS_PATH = "/data/user/" + UserIdUtil.getUserId() + "/" + GMS_PKG;

    /**
     * Lazily filled cache for getGmsSharedUidPackages; null means not computed yet, and once set
     * it is returned as is, even when it was left empty because GMS was missing.
     */
    private static Set<String> sharedUidPackages;

    /**
     * Exact names checked by isAccountPermission; matching is case-sensitive and whole-string.
     */
    private static String[] ACCOUNT_PERMISSIONS = new String[]{
            "android.permission.INTERACT_ACROSS_USERS",
            "android.permission.INTERACT_ACROSS_USERS_FULL",
            "android.permission.ACCOUNT_MANAGER",
            "com.google.android.googleapps.permission.GOOGLE_AUTH.androidmarket"
    };

    /**
     * Keys are proxy class names in their 32-bit form and values are the matching 64-bit classes;
     * the key set also serves as the list of own proxy components for isOwnGmsProxy and
     * disableComponents.
     */
    private static Map<String, Class> class64Map = new HashMap<>();
    /**
     * Maps the keep-alive index used by startKeepAliveService and stopKeepAliveService to the
     * 32-bit service class; indexes other than 0, 1 and 2 have no entry.
     */
    private static SparseArray<Class> keepAliveServices = new SparseArray<>();

    private static final int UNKNOWN = -1;
    private static final int CANNOT_BE_INSTALLED_IN_64 = 0;
    private static final int CAN_BE_INSTALLED_IN_64 = 1;
    /**
     * Tri-state cache for canRunGmsIn64Bit that stays UNKNOWN until the first call decides.
     */
    private static int gmsBitnessState = UNKNOWN;

    static {
        // Each keep-alive service registered below also has an entry here, so resolve64BitClass
        // never yields null for those services.
        class64Map.put(LoginActivity.class.getName(), LoginActivity64.class);
        class64Map.put(AskPermissionActivity.class.getName(), AskPermissionActivity64.class);
        class64Map.put(GmsServiceProvider.class.getName(), GmsServiceProvider64.class);
        class64Map.put(GmsBackgroundServiceP00.class.getName(), GmsBackgroundServiceP00_64.class);
        class64Map.put(GmsBackgroundServiceP01.class.getName(), GmsBackgroundServiceP01_64.class);
        class64Map.put(GmsBackgroundServiceP02.class.getName(), GmsBackgroundServiceP02_64.class);

        keepAliveServices.put(0, GmsBackgroundServiceP00.class);
        keepAliveServices.put(1, GmsBackgroundServiceP01.class);
        keepAliveServices.put(2, GmsBackgroundServiceP02.class);
    }

    /**
     * When GMS is set to 64-bit only, this returns the mapped twin, so a class absent from
     * class64Map gives null; otherwise it returns the argument unchanged. The setting is re-read
     * from the package cache on each call.
     */
    public static Class resolve64BitClass(Class clazz) {
        return (isGms64BitEnabled() ? class64Map.get(clazz.getName()) : clazz);
    }

    /**
     * Returns null without any provider call when the component is not registered in
     * GmsServiceProvider.SERVICES. Otherwise the entry's index travels as the string argument, the
     * optional binder rides in the extras under the key binder, and the reply's binder under the
     * same key is returned, or null when the reply is empty.
     */
    public static IBinder exchangeBinder(ComponentName chimeraComp, IBinder binder) {
        IBinder result = null;
        ComponentEntry compEntry = GmsServiceProvider.SERVICES.get(chimeraComp);
        if (compEntry != null) {
            Bundle bundle;
            if (binder != null) {
                bundle = new Bundle();
                bundle.putBinder("binder", binder);
            } else {
                bundle = null;
            }
            Context ctx = ApkVerifier.getInstance().getContext();
            // The provider URI is picked per call, so the 32-bit or the 64-bit provider is reached
            // according to the current GMS setting.
            Bundle reply = ctx.getContentResolver().call(getGmsProviderUri(), "get_binder",
                    Integer.toString(compEntry.index), bundle);
            if (reply != null) {
                result = reply.getBinder("binder");
            }
        }
        return result;
    }

    /**
     * Same provider round trip as exchangeBinder but with no argument and no extras; the result is
     * null when the provider replies with nothing.
     */
    public static IBinder getAccountAuthenticatorBinder() {
        IBinder result = null;
        Context ctx = ApkVerifier.getInstance().getContext();
        Bundle bundle = ctx.getContentResolver().call(getGmsProviderUri(),
                "get_account_authenticator", null, null);
        if (bundle != null) {
            result = bundle.getBinder("binder");
        }
        return result;
    }

    /**
     * Only components in this app's own package can match. There, a class name counts when it
     * equals either a proxy key or the 64-bit class mapped to it, so both variants are recognised
     * whatever the current bitness.
     */
    public static boolean isOwnGmsProxy(ComponentName gmsComp) {
        if (gmsComp.getPackageName().equals(ApkVerifier.getInstance().getContext().getPackageName())) {
            Iterator<String> iterator = class64Map.keySet().iterator();
            while (iterator.hasNext()) {
                String className = gmsComp.getClassName();
                String proxyName = iterator.next();
                if (className.equals(proxyName) || className.equals(class64Map.get(proxyName).getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The two login activities and the two permission activities, in either bitness, get the ui
     * process; every other component, including ones unrelated to GMS, gets the persistent process
     * name.
     */
    public static String getGmsProcessName(ComponentName compName) {
        String className = compName.getClassName();
        if (LoginActivity.class.getName().equals(className) ||
                LoginActivity64.class.getName().equals(className) ||
                AskPermissionActivity.class.getName().equals(className) ||
                AskPermissionActivity64.class.getName().equals(className)) {
            return "com.google.android.gms.ui";
        }
        return "com.google.android.gms.persistent";
    }

    /**
     * Example: com.android.vending matches the second prefix, while a name matching neither prefix
     * leaves result false. A null name throws on startsWith.
     */
    public static boolean isGooglePackage(String pkgName) {
        boolean result = false;
        String[] prefixes = GOOGLE_PACKAGE_PREFIXES;
        int count = prefixes.length;
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            }
            if (pkgName.startsWith(prefixes[i])) {
                result = true;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Builds six candidate locations of the chimera config: three directory variants, each with a
     * .pb and a .fb file name.
     */
    public static String[] getGmsConfigPaths() {
        String[] paths = new String[3];

        paths[0] = PluginFiles.getPluginDataDir(GMS_PKG) + "/app_chimera/current_config.pb";
        // Example: with user id 0, a base of /data/user/0/com.google.android.gms/... becomes
        // /data/data/com.google.android.gms/...; if the base lacks that exact segment, replace
        // changes nothing and this entry duplicates paths[0].
        paths[1] = paths[0].replace("data/user/" + UserIdUtil.getUserId(), "data/data");
        // String.replace substitutes every occurrence, so /data/user/0/... turns into
        // /data/user_de/0/..., while a base without data/user is left unchanged.
        paths[2] = paths[0].replace("data/user", "data/user_de");

        String[] result = new String[paths.length * 2];

        // Pairs stay adjacent: result[0] and result[1] hold the .pb and .fb names for paths[0],
        // and so on up to index 5.
        for (int i = 0; i < paths.length; i++) {
            result[i * 2] = paths[i];
            result[i * 2 + 1] = paths[i].replace("current_config.pb", "current_config.fb");
        }

        return result;
    }

    /**
     * Linear scan over the four names; a null permName fails every equals check and yields false.
     */
    public static boolean isAccountPermission(String permName) {
        boolean result = false;
        String[] permissions = GmsCompatManager.ACCOUNT_PERMISSIONS;
        int count = permissions.length;
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            }
            if (permissions[i].equals(permName)) {
                result = true;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * The answer is computed at most once per process and then served from gmsBitnessState.
     */
    public static boolean canRunGmsIn64Bit() {
        if (gmsBitnessState == CANNOT_BE_INSTALLED_IN_64) {
            return false;
        }
        if (gmsBitnessState == CAN_BE_INSTALLED_IN_64) {
            return true;
        }

        // Stored as the negative answer before the scan, so the early return below leaves false
        // cached without a second assignment.
        gmsBitnessState = CANNOT_BE_INSTALLED_IN_64;

        PackageManager pm = ApkVerifier.getInstance().getPackageManager();
        // Every package sharing the GMS UID must ship 64-bit code, and one package without it
        // decides the whole answer. Packages the package manager no longer knows are skipped
        // rather than counted against.
        Iterator<String> iterator = getGmsSharedUidPackages().iterator();
        while (iterator.hasNext()) {
            String pkgName = iterator.next();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                if (!ApkAbiChecker.supports64Bit(appInfo.sourceDir)) {
                    AppLog.info(TAG, "%s cannot run in 64 bits", appInfo.packageName);
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        AppLog.info(TAG, "GMS can be installed in 64 bits");
        gmsBitnessState = CAN_BE_INSTALLED_IN_64;

        return true;
    }

    /**
     * Collects the packages sharing the GMS UID whose components run in one of the GMS processes.
     */
    public static Set<String> getGmsSharedUidPackages() {
        // Runs on the first call only. The two early returns below leave an empty, non-null set
        // cached, so later calls return it without retrying, and in that case GMS_PKG itself is
        // not added.
        if (sharedUidPackages == null) {
            sharedUidPackages = new HashSet<String>();

            // Holds the process names used by any GMS component of the four kinds; another package
            // is kept only if one of its components runs in one of these processes.
            Set<String> gmsProcesses = new HashSet<String>();
            PackageManager pm = ApkVerifier.getInstance().getPackageManager();
            ApplicationInfo appInfo;
            PackageInfo pkgInfo;
            String[] packages;
            int i;
            String pkgName;
            boolean hasException = false;

            try {
                appInfo = pm.getApplicationInfo(GMS_PKG, 0);
                // getPackagesForUid lists every package under that UID, GMS included; the loop
                // below skips GMS, and it is added at the end.
                packages = pm.getPackagesForUid(appInfo.uid);
                if (packages == null) {
                    AppLog.info(TAG, "no GMS shared UID packages");
                    return sharedUidPackages;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.debug(TAG, "no GMS installed");

                return sharedUidPackages;
            }
            try {
                // Each component kind is queried in its own try block, so a failure for one kind
                // only sets hasException and the other kinds still contribute process names.
                pkgInfo = pm.getPackageInfo(GMS_PKG, PackageManager.GET_ACTIVITIES);
                if (pkgInfo.activities != null) {
                    for (ActivityInfo activityInfo : pkgInfo.activities) {
                        gmsProcesses.add(activityInfo.processName);
                    }
                }
            } catch (Exception e) {
                hasException = true;
                AppLog.debug(TAG, "get activities exception", e);

            }

            try {
                pkgInfo = pm.getPackageInfo(GMS_PKG, PackageManager.GET_SERVICES);
                if (pkgInfo.services != null) {
                    for (ServiceInfo serviceInfo : pkgInfo.services) {
                        gmsProcesses.add(serviceInfo.processName);
                    }
                }
            } catch (Exception e) {
                hasException = true;
                AppLog.debug(TAG, "get services exception", e);
            }

            try {
                pkgInfo = pm.getPackageInfo(GMS_PKG, PackageManager.GET_PROVIDERS);
                if (pkgInfo.providers != null) {
                    for (ProviderInfo providerInfo : pkgInfo.providers) {
                        gmsProcesses.add(providerInfo.processName);
                    }
                }
            } catch (Exception e) {
                hasException = true;
                AppLog.debug(TAG, "get providers exception", e);
            }

            try {
                pkgInfo = pm.getPackageInfo(GMS_PKG, PackageManager.GET_RECEIVERS);
                if (pkgInfo.receivers != null) {
                    for (ActivityInfo activityInfo : pkgInfo.receivers) {
                        gmsProcesses.add(activityInfo.processName);
                    }
                }
            } catch (Exception e) {
                hasException = true;
                AppLog.debug(TAG, "get receivers exception", e);
            }

            AppLog.info(TAG, "GMS processes: %s", gmsProcesses);

            // For each other package, activities, services, providers and receivers are tried in
            // that order until one component lands in a GMS process.
            for (i = 0; i < packages.length; i++) {
                pkgName = packages[i];
                if (!pkgName.equals(GMS_PKG)) {
                    try {
                        pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                        if (pkgInfo.activities != null) {
                            for (ActivityInfo activityInfo : pkgInfo.activities) {
                                if (gmsProcesses.contains(activityInfo.processName)) {
                                    sharedUidPackages.add(activityInfo.packageName);
                                    break;
                                }
                            }
                        }
                        // a match ends the scan of this package; the next one is examined
                        if (sharedUidPackages.contains(pkgName)) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    } catch (Exception e) {
                        // Name lookup failures are ignored without logging, while other failures
                        // are logged and flagged; in both cases the next component kind is still
                        // tried.
                        hasException = true;
                        AppLog.error(TAG, "get activities exception: " + pkgName, e);
                    }
                    try {
                        pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SERVICES);
                        if (pkgInfo.services != null) {
                            for (ServiceInfo serviceInfo : pkgInfo.services) {
                                if (gmsProcesses.contains(serviceInfo.processName)) {
                                    sharedUidPackages.add(serviceInfo.packageName);
                                    break;
                                }
                            }
                        }
                        if (sharedUidPackages.contains(pkgName)) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    } catch (Exception e) {
                        hasException = true;
                        AppLog.error(TAG, "get services exception: " + pkgName, e);
                    }
                    try {
                        pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PROVIDERS);
                        if (pkgInfo.providers != null) {
                            for (ProviderInfo providerInfo : pkgInfo.providers) {
                                if (gmsProcesses.contains(providerInfo.processName)) {
                                    sharedUidPackages.add(providerInfo.packageName);
                                    break;
                                }
                            }
                        }
                        if (sharedUidPackages.contains(pkgName)) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    } catch (Exception e) {
                        hasException = true;
                        AppLog.error(TAG, "get providers exception: " + pkgName, e);
                    }
                    // Receivers are the last kind checked, so no continue follows this block.
                    try {
                        pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS);
                        if (pkgInfo.receivers != null) {
                            for (ActivityInfo activityInfo : pkgInfo.receivers) {
                                if (gmsProcesses.contains(activityInfo.processName)) {
                                    sharedUidPackages.add(activityInfo.packageName);
                                    break;
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    } catch (Exception e) {
                        hasException = true;
                        AppLog.error(TAG, "get receivers exception: " + pkgName, e);
                    }
                }
            }
            // Fallback when a lookup failed and nothing matched: one fixed package is added so
            // that the set holds more than GMS alone.
            if (hasException && sharedUidPackages.size() == 0) {
                AppLog.info(TAG, "getSharedUidPackages has exception");

                sharedUidPackages.add("com.google.android.backuptransport");
            }

            // GMS is part of every set that reaches this point, so canRunGmsIn64Bit also checks
            // the GMS APK itself.
            sharedUidPackages.add(GMS_PKG);

            AppLog.info(TAG, "GMS sharedUid packages: %s (%d)", sharedUidPackages, appInfo.uid);
        }

        return sharedUidPackages;
    }

    /**
     * Indexes without a registered class do nothing. The 64-bit twin is started when GMS is 64-bit
     * only, and start failures are logged and swallowed so the caller carries on.
     */
    public static void startKeepAliveService(Context ctx, int svcIdx) {
        Class svcClass = keepAliveServices.get(svcIdx);
        if (svcClass != null) {
            Intent intent = new Intent(ctx, resolve64BitClass(svcClass));
            AppLog.info(TAG, "startGmsKeepAliveServiceIfNecessary: %d, %s", svcIdx, intent);
            try {
                ctx.startService(intent);
            } catch (Exception ex) {
                AppLog.error(TAG, "start service exception: " + intent, ex);
            }
        }
    }

    /**
     * Resolves the index to a class the same way as startKeepAliveService, so the stop targets the
     * variant that the current setting selects.
     */
    public static void stopKeepAliveService(Context ctx, int svcIdx) {
        Class svcClass = keepAliveServices.get(svcIdx);
        if (svcClass != null) {
            Intent intent = new Intent(ctx, resolve64BitClass(svcClass));
            AppLog.info(TAG, "stopGmsKeepAliveServiceIfNecessary: %d, %s", svcIdx, intent);
            ctx.stopService(intent);
        }
    }

    /**
     * Disables the proxy variants each package should not expose: every 64-bit class in the 32-bit
     * host, and every 32-bit class name in an installed 64-bit host package. DONT_KILL_APP applies
     * the change without stopping the running process.
     */
    public static void disableComponents(Context ctx) {
        PackageManager pm = ApkVerifier.getInstance().getPackageManager();

        String hostPkg = AppInfo.getHostPackageName();

        String host64Pkg = AppInfo.getHost64PackageName();
        // Applies only when running as the host itself; the second step below runs whatever the
        // caller's package is.
        if (ctx.getPackageName().equals(AppInfo.getHostPackageName())) {
            ComponentName compName;
            for (Class enabledClass : class64Map.values()) {
                compName = new ComponentName(hostPkg, enabledClass.getName());
                AppLog.info(TAG, "disable component: %s", compName);
                pm.setComponentEnabledSetting(compName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }

        // A missing 64-bit host package ends the method here, after any host-side disabling above.
        try {
            pm.getPackageInfo(host64Pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        Iterator<String> iterator = class64Map.keySet().iterator();
        ComponentName compName;
        while (iterator.hasNext()) {
            String compCls = iterator.next();
            compName = new ComponentName(host64Pkg, compCls);
            AppLog.info(TAG, "disable component: %s", compName);
            pm.setComponentEnabledSetting(compName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Reads the stored setting for GMS on each call; when no setting is stored, GMS does not count
     * as 64-bit only.
     */
    private static boolean isGms64BitEnabled() {
        Context ctx = ApkVerifier.getInstance().getContext();
        InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(ctx).getPackageSetting(GMS_PKG);
        return (setting != null && setting.bits64Only);
    }

    /**
     * Both binder helpers pass through here, so the provider they reach follows the current GMS
     * setting.
     */
    private static Uri getGmsProviderUri() {
        return (isGms64BitEnabled() ? GmsServiceProvider.CONTENT_URI_64 : GmsServiceProvider.CONTENT_URI);
    }

}
