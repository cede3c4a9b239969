/*
 * Serves a package-manager style interface for the apps installed inside the host. It answers
 * queries about packages, components, intents, permissions and signatures from a shared registry
 * of parsed APKs, and it drives install, delete and update of those apps. init must run first: it
 * stores the context and creates the installer, then a background thread scans the host directory,
 * parses each recorded APK into the registry, marks the registry initialized, prunes stale records
 * and folders, and posts boot work to the main thread. Most query methods look up one
 * PluginPackage and turn exceptions into null or empty results. Installs are queued through
 * InstallManager and report back through an InstallationCallback, which installPackageWithResult
 * turns into a blocking call.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.R;
import tap.unclege.autoclick.autotap.core.account.AccountService;
import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.BroadcastDispatcher;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.PluginClassLoader;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.install.plugin.PluginPackage;
import tap.unclege.autoclick.autotap.core.job.JobSchedulerService;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.ComponentNames;
import tap.unclege.autoclick.autotap.core.pkg.DefaultReturns;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.pkg.result.InstallResultCode;
import tap.unclege.autoclick.autotap.core.reflect.ReflectMethods;
import tap.unclege.autoclick.autotap.core.remote.MyParceledListSlice;

public class PluginPackageManager extends IPluginPackageManager.Stub {
    private static final String TAG = PluginPackageManager.class.getSimpleName();

    /**
     * Sorts providers by initOrder in descending order, so a provider with initOrder 5 comes
     * before one with 2. Equal values return 0, and because Collections.sort is stable those
     * providers keep the order in which queryProviders collected them.
     */
    private static final Comparator<ProviderInfo> PROVIDER_INIT_ORDER = (o1, o2) -> {
        if (o1.initOrder > o2.initOrder) {
            return -1;
        } else if (o1.initOrder < o2.initOrder) {
            return 1;
        } else {
            return 0;
        }
    };

    /**
     * Created eagerly when the class loads. The constructor only builds a main-looper Handler,
     * which any thread may do, so every real setup waits for init.
     */
    private static PluginPackageManager INSTANCE = new PluginPackageManager();

    /**
     * Shared registry of parsed plugin packages that is read by nearly every method here; the init
     * thread fills it while other callers may already be querying it.
     */
    private final PluginRegistry pluginRegistry = PluginRegistry.getInstance();
    /**
     * Filled from the gms_packages string array on the init thread, and only after plugins are
     * loaded and cleaned. Until then it is empty, so getPluginCount counts every plugin and the
     * broadcast registration in init must run after the fill.
     */
    private final Set<String> gmsPackages = new HashSet<>();

    /**
     * Created in init and used for queueing installs, pending checks and progress; any method that
     * uses it needs init to have run.
     */
    private InstallManager installer;
    private Handler mainHandler;
    private Context context;
    /**
     * The update task that is currently running, if any. It is only read and written inside
     * main-handler posts and AsyncTask callbacks, so it never needs a lock.
     */
    private UpdatePackagesTask updateTask;

    private PluginPackageManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static PluginPackageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Precondition for every other method that touches context or installer. The context and
     * installer are set on the caller's thread before the worker thread starts, so they are ready
     * as soon as init returns, while the registry may still be loading.
     */
    public void init(Context context) {
        this.context = context;
        installer = new InstallManager(this.context);

        AppLog.debug(TAG, "host uid: %d", Process.myUid());
        // The work runs in a fixed order: the process table is set up, then plugins are loaded,
        // then the registry is flagged initialized, then stale state is cleaned. Cleaning compares
        // the registry with the cache and the disk, so running it before loading would delete
        // every package.
        new Thread() {
            @Override
            public void run() {
                AppLog.debug(TAG, "start initializing plugin manager service");
                ProcessTable.INSTANCE.init();
                long startTime = System.currentTimeMillis();
                loadAllPlugins();
                long spendTime = System.currentTimeMillis() - startTime;
                AppLog.debug(TAG, "finish initializing plugin manager service, cost %d ms", spendTime);
                pluginRegistry.setInitialized(true);
                // Runs after setInitialized, so queries that arrive during the cleanup can still
                // see packages that are about to be removed.
                cleanInvalidPackages();
                Collections.addAll(gmsPackages, context.getResources().getStringArray(R.array.gms_packages));
                AccountService.init(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JobSchedulerService.init(context);
                }
                AppLog.debug(TAG, "start register broadcast system");
                // A package is wired into broadcast dispatch only if it is in the gms list or has
                // a nonzero lastLaunchTime. For example, a plugin that was installed but never
                // launched keeps lastLaunchTime 0 and gets no broadcasts until something else
                // registers it.
                for (String packageName : pluginRegistry.getPackageNames()) {
                    InstalledPackageCache.PackageSetting setting =
                            InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
                    if (gmsPackages.contains(packageName) || (setting != null && setting.lastLaunchTime != 0)) {
                        BroadcastDispatcher.getInstance().registerPackage(packageName);
                    }
                }
                AppLog.debug(TAG, "finish register broadcast system");
                // Called last on this thread, so boot work starts only after every package above
                // has been registered with the dispatcher.
                notifyBootCompleted();
            }
        }.start();
    }

    /**
     * Everything here runs on the main thread. The dispatcher is enabled before BOOT_COMPLETED is
     * dispatched, so receivers registered during init can receive it. The boot broadcast is
     * skipped entirely when not-disturb mode is on.
     */
    private void notifyBootCompleted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IOHook.startForSVR();
                BroadcastDispatcher.getInstance().setEnabled(true);
                if (!VirtualActivityManager.getInstance().isNotDisturbMode()) {
                    AppLog.debug(TAG, "SVR boot completed");
                    ActivityLauncher.INSTANCE.dispatchBroadcast(
                            context, new Intent(Intent.ACTION_BOOT_COMPLETED), UserIdUtil.getUserId()
                    );
                }
                // Start the GMS processes in the background
                new Thread() {
                    @Override
                    public void run() {
                        int userId = UserIdUtil.getUserId();
                        VirtualActivityManager.getInstance().initProcess("com.google.android.gms", "com.google.android.gms.persistent", userId);
                        VirtualActivityManager.getInstance().initProcess("com.google.android.gms", "com.google.android.gms", userId);
                    }
                }.start();
            }
        });
    }

    /**
     * Runs in two phases. The first maps each package folder under the host directory to the APK
     * path recorded in the cache. The second parses each of those APKs and registers it. A folder
     * with no cache record has its plugin environment deleted right away and is never parsed.
     */
    private void loadAllPlugins() {

        // find all apk files and package name from install history
        long startTime = System.currentTimeMillis();
        String hostPackage = context.getPackageName();
        Map<String, File> pluginFileMap = new HashMap<>();
        File hostDir = PluginFiles.getHostDir();
        AppLog.debug(TAG, "start loadAllPlugin: %s, %s", hostPackage, hostDir);
        File[] packageDirs = hostDir.listFiles();
        // listFiles returns null when the path is not a readable directory. Returning here leaves
        // the registry empty, and the cleanup pass that follows also skips the disk when its own
        // listing is null.
        if (packageDirs == null) {
            AppLog.error(TAG, "hostDir %s is null", hostDir.getAbsolutePath());
            return;
        }
        for (File file : packageDirs) {
            if (!file.isDirectory()) {
                continue;
            }
            String packageName = file.getName();
            // The host's own package name can appear as a folder here, and it is never treated as
            // a plugin.
            if (hostPackage.equals(packageName)) {
                continue;
            }
            InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
            InstalledPackageCache.PackageSetting setting = cache.getPackageSetting(packageName);
            if (setting != null) {
                AppLog.debug(TAG, "loadAllPlugin: %s", setting);
                // The APK path comes from the cache record, not from the folder, so a package
                // whose recorded APK has since moved fails in the parse phase below.
                File apkFile = new File(setting.apkFile);
                pluginFileMap.put(packageName, apkFile);
            } else {
                AppLog.info(TAG, "loadAllPlugin missing package: %s", packageName);
                PluginFiles.deletePluginEnvironment(packageName);
            }
        }
        long cost = System.currentTimeMillis() - startTime;
        AppLog.debug(TAG, "loadAllPlugin, search apk cost %d ms", cost);

        // parse all apk package info
        long startMillis = System.currentTimeMillis();
        for (String packageName : pluginFileMap.keySet()) {
            File apkFile = pluginFileMap.get(packageName);
            long beginTime = System.currentTimeMillis();
            // A parse failure is caught for each package, so one bad APK does not stop the others
            // from loading. The failed package stays unregistered, and cleanInvalidPackages then
            // removes its cache record and its folder.
            try {
                PluginPackage pluginPackage = pluginRegistry.parsePackage(context, apkFile, true);
                pluginRegistry.registerPackage(packageName, pluginPackage);
            } catch (Throwable e) {
                AppLog.error(TAG, "loadAllPlugin, parse apk exception: " + apkFile, e);
            } finally {
                long costMillis = System.currentTimeMillis() - beginTime;
                AppLog.debug(TAG, "loadAllPlugin, parse [%s] cost %d ms", apkFile, costMillis);
            }
        }
        long costMillis = System.currentTimeMillis() - startMillis;
        AppLog.debug(TAG, "loadAllPlugin, parse all apk cost %d ms", costMillis);
    }

    /**
     * Reconciles three sources in order: registry entries whose APK is gone, cache records with no
     * registry entry, and folders with no registry entry. Each pass sees the removals made by the
     * one before it, so a package dropped in the first pass also has its folder deleted in the
     * third.
     */
    void cleanInvalidPackages() {
        // remove plugins whose apk is missing
        List<String> invalidPackageNames = new ArrayList<>();
        for (String pluginPackageName : pluginRegistry.getPackageNames()) {
            File apkFile = pluginRegistry.getPluginPackage(pluginPackageName).getApkFile();
            if (apkFile == null || !apkFile.exists()) {
                invalidPackageNames.add(pluginPackageName);
            }
        }
        for (String packageName : invalidPackageNames) {
            AppLog.debug(TAG, "remove invalid package (invalid apk): %s", packageName);
            deletePackage(packageName, 0);
        }

        // remove records of packages that are not registered
        InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
        Iterable<String> allPackageNames = cache.getPackageNames();
        for (String packageName : allPackageNames) {
            // deletePackage on a package that is not registered only drops its cache record and
            // returns -1, which is exactly what this pass needs.
            if (!pluginRegistry.isRegistered(packageName)) {
                AppLog.debug(TAG, "remove invalid package (invalid db record): %s", packageName);
                deletePackage(packageName, 0);
            }
        }

        // remove package directory which is invalid or uninstalled
        File hostDir = PluginFiles.getHostDir();
        File[] packageDirs = hostDir.listFiles();
        if (packageDirs != null) {
            for (File file : packageDirs) {
                if (file.isDirectory()) {
                    String packageName = file.getName();
                    // Any folder whose name is not registered is deleted recursively through
                    // DefaultReturns.delete, including a folder named after the host package.
                    if (!pluginRegistry.isRegistered(packageName)) {
                        AppLog.debug(TAG, "remove invalid package (delete): %s", packageName);
                        DefaultReturns.delete(file);
                    }
                }
            }
        }
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) {
        PackageInfo packageInfo = null;
        try {
            if (TextUtils.equals(packageName, context.getPackageName())) {
                return null;
            }
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage != null) {
                packageInfo = pluginPackage.getPackageInfo(flags);
                if (packageInfo != null && ((flags & PackageManager.GET_SIGNATURES) != 0)
                        && packageInfo.signatures == null) {
                    packageInfo.signatures = pluginRegistry.getSignatures(packageName);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getPackageInfo exception", e);
        }
        return packageInfo;
    }

    @Override
    public boolean hasPackage(String packageName) {
        return pluginRegistry.isRegistered(packageName);
    }

    @Override
    public ActivityInfo getActivityInfo(final ComponentName component, int flags) {
        ActivityInfo activityInfo = null;
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(component.getPackageName());
            if (pluginPackage != null) {
                activityInfo = pluginPackage.getActivityInfo(component, flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getActivityInfo exception", e);
        }
        return activityInfo;
    }

    @Override
    public ActivityInfo getReceiverInfo(final ComponentName component, int flags) {
        ActivityInfo receiverInfo = null;
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(component.getPackageName());
            if (pluginPackage != null) {
                receiverInfo = pluginPackage.getReceiverInfo(component, flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getReceiverInfo exception", e);
        }
        return receiverInfo;
    }

    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        ServiceInfo serviceInfo = null;
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(component.getPackageName());
            if (pluginPackage != null) {
                serviceInfo = pluginPackage.getServiceInfo(component, flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getServiceInfo exception", e);
        }
        return serviceInfo;
    }

    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        ProviderInfo providerInfo = null;
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(component.getPackageName());
            if (pluginPackage != null) {
                providerInfo = pluginPackage.getProviderInfo(component, flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getProviderInfo exception", e);
        }
        return providerInfo;
    }

    @Override
    public ActivityInfo resolveActivityInfo(Intent intent, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> queryIntentList = queryIntentActivities(intent,
                    intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
            for (ResolveInfo resolveInfo : queryIntentList) {
                if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.enabled) {
                    return resolveInfo.activityInfo;
                }
            }
            for (ResolveInfo resolveInfo : queryIntentList) {
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    return resolveInfo.activityInfo;
                }
            }
            return null;
        } else {
            return getActivityInfo(component, flags);
        }
    }

    @Override
    public ServiceInfo resolveServiceInfo(Intent intent, int flags) {
        ServiceInfo serviceInfo = null;
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> queryIntentList = queryIntentServices(intent,
                    intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
            for (ResolveInfo resolveInfo : queryIntentList) {
                if ((resolveInfo != null) && (resolveInfo.serviceInfo != null) && resolveInfo.serviceInfo.enabled) {
                    return resolveInfo.serviceInfo;
                }
            }
            for (ResolveInfo resolveInfo : queryIntentList) {
                if ((resolveInfo != null) && (resolveInfo.serviceInfo != null)) {
                    return resolveInfo.serviceInfo;
                }
            }
        } else {
            serviceInfo = getServiceInfo(component, flags);
        }
        return serviceInfo;
    }

    @Override
    public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags) {
        String packageName = component.getPackageName();
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage != null) {
                return pluginPackage.getInstrumentationInfo(component, flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getInstrumentationInfo exception", e);
        }
        return null;
    }

    @Override
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        ResolveInfo resolveInfo = null;
        try {
            List<ResolveInfo> resolveInfoList = IntentResolver.queryAll(context, intent, resolvedType, flags);
            if ((resolveInfoList != null) && (resolveInfoList.size() > 0)) {
                resolveInfo = IntentResolver.firstResolved(resolveInfoList);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "resolveIntent exception", e);
        }
        return resolveInfo;
    }

    @Override
    public List<ProviderInfo> queryProviders(String processName, int uid, int flags) {
        List<ProviderInfo> providerList = new ArrayList<>();
        for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
            for (ProviderInfo providerInfo : getProviderList(pluginPackage, flags)) {
                if (providerInfo.processName.equals(processName)
                        && providerInfo.applicationInfo.uid == uid) {
                    providerList.add(providerInfo);
                }
            }
        }
        if (!providerList.isEmpty()) {
            Collections.sort(providerList, PROVIDER_INIT_ORDER);
        }
        return providerList;
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> infoList = null;
        try {
            infoList = IntentResolver.queryActivities(context, intent, resolvedType, flags);
        } catch (Exception e) {
            AppLog.error(TAG, "queryIntentActivities exception", e);
        }
        return infoList;
    }

    @Override
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> infoList = null;
        try {
            infoList = IntentResolver.queryReceivers(context, intent, resolvedType, flags);
        } catch (Exception e) {
            AppLog.error(TAG, "queryIntentReceivers exception", e);
        }
        return infoList;
    }

    @Override
    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        ResolveInfo resolveInfo = null;
        try {
            List<ResolveInfo> resolveInfoList = IntentResolver.queryServices(context, intent, resolvedType, flags);
            if ((resolveInfoList != null) && resolveInfoList.size() > 0) {
                resolveInfo = IntentResolver.firstResolved(resolveInfoList);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "resolveService exception", e);
        }
        return resolveInfo;
    }

    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> infoList = null;
        try {
            infoList = IntentResolver.queryServices(context, intent, resolvedType, flags);
        } catch (Exception e) {
            AppLog.error(TAG, "queryIntentServices exception", e);
        }
        return infoList;
    }

    @Override
    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> infoList = null;
        try {
            infoList = IntentResolver.queryProviders(context, intent, resolvedType, flags);
        } catch (Exception e) {
            AppLog.error(TAG, "queryIntentContentProviders exception", e);
        }
        return infoList;
    }

    @Override
    public MyParceledListSlice<PackageInfo> getInstalledPackages(int flags) {
        List<PackageInfo> packageInfos = collectInstalledPackages(flags);
        return new MyParceledListSlice<>(packageInfos);
    }

    /**
     * Host packages from the registry come first, then one PackageInfo per plugin. If any step
     * throws, the partial list is dropped and an empty list is returned, so callers never get a
     * half-built list.
     */
    private List<PackageInfo> collectInstalledPackages(int flags) {
        List<PackageInfo> packageList;
        try {
            packageList = new ArrayList<>(pluginRegistry.getHostPackages());
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                PackageInfo packageInfo = pluginPackage.getPackageInfo(flags);
                packageList.add(packageInfo);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getInstalledPackages exception", e);
            packageList = new ArrayList<>();
        }
        return packageList;
    }

    @Override
    public List<PackageInfo> getPackageList(int flags) {
        return installer.getPackageInfos(flags);
    }

    @Override
    public MyParceledListSlice<ApplicationInfo> getInstalledApplications(int flags) {
        MyParceledListSlice<ApplicationInfo> parceledList;
        try {
            List<ApplicationInfo> infoList = new ArrayList<>();
            for (PackageInfo hostPackage : pluginRegistry.getHostPackages()) {
                infoList.add(hostPackage.applicationInfo);
            }
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                infoList.add(pluginPackage.getApplicationInfo(flags));
            }
            parceledList = new MyParceledListSlice<>(infoList);
        } catch (Exception e) {
            AppLog.error(TAG, "getInstalledApplications exception", e);
            parceledList = new MyParceledListSlice<>(new ArrayList<>());
        }
        return parceledList;
    }

    @Override
    public PermissionInfo getPermissionInfo(String name, int flags) {
        try {
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                for (PermissionInfo permissionInfo : getPermissionList(pluginPackage, flags)) {
                    if (TextUtils.equals(permissionInfo.name, name)) {
                        return permissionInfo;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getPermissionInfo exception", e);
        }
        return null;
    }

    @Override
    public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) {
        List<PermissionInfo> permissions = null;
        try {
            permissions = new ArrayList<>();
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                for (PermissionInfo permissionInfo : getPermissionList(pluginPackage, flags)) {
                    if (TextUtils.equals(permissionInfo.group, group) && !permissions.contains(permissionInfo)) {
                        permissions.add(permissionInfo);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "queryPermissionsByGroup exception", e);
            permissions = null;
        }
        return permissions;
    }

    @Override
    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        try {
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                for (PermissionGroupInfo permissionGroup : pluginPackage.getPermissionGroups()) {
                    if (TextUtils.equals(permissionGroup.name, name)) {
                        return permissionGroup;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getPermissionGroupInfo exception", e);
        }
        return null;
    }

    @Override
    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        List<PermissionGroupInfo> groups = null;
        try {
            groups = new ArrayList<>();
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                for (PermissionGroupInfo group : pluginPackage.getPermissionGroups()) {
                    if (!groups.contains(group)) {
                        groups.add(group);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getAllPermissionGroups exception", e);
            groups = null;
        }
        return groups;
    }

    @Override
    public ProviderInfo resolveContentProvider(String authority, int flags) {
        try {
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                for (ProviderInfo providerInfo : getProviderList(pluginPackage, flags)) {
                    if (TextUtils.equals(providerInfo.authority, authority)) {
                        return providerInfo;
                    }
                    for (String item : providerInfo.authority.split(";")) {
                        if (item != null && item.trim().equals(authority)) {
                            return providerInfo;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "resolveContentProvider exception", e);
        }
        return null;
    }

    @Override
    public void deleteApplicationCaches(String packageName, PackageDataObserver observer) {
        boolean ok = false;
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage == null) {
                return;
            }

            ApplicationInfo applicationInfo = pluginPackage.getApplicationInfo(0);
            // Only the cache folder under the plugin's dataDir is deleted. makePluginEnvironment
            // afterwards rebuilds the plugin's folder layout, which recreates the deleted cache
            // folder.
            File targetFile = new File(applicationInfo.dataDir, "cache");
            DefaultReturns.delete(targetFile);

            // Recreate dir
            PluginFiles.makePluginEnvironment(packageName);
            ok = true;
        } catch (Exception e) {
            AppLog.error(TAG, "deleteApplicationCacheFiles exception", e);
        } finally {
            if (observer != null) {
                try {
                    observer.onRemoveCompleted(packageName, ok);
                } catch (Exception e) {
                    AppLog.error(TAG, "onRemoveCompleted exception: " + packageName + ", " + ok, e);
                }
            }
        }
    }

    @Override
    public void clearApplicationUserData(String packageName, PackageDataObserver observer) {
        boolean deleted = false;
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage == null) {
                return;
            }
            ApplicationInfo applicationInfo = pluginPackage.getApplicationInfo(0);
            DefaultReturns.delete(new File(applicationInfo.dataDir));
            PluginFiles.makePluginEnvironment(packageName);
            deleted = true;
        } catch (Exception e) {
            AppLog.error(TAG, "clearApplicationUserData exception", e);
        } finally {
            if (observer != null) {
                try {
                    observer.onRemoveCompleted(packageName, deleted);
                } catch (Exception e) {
                    AppLog.error(TAG, "onRemoveCompleted exception: " + packageName + ", " + deleted, e);
                }
            }
        }
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        ApplicationInfo applicationInfo = null;
        try {
            String hostPackageName = context.getPackageName();
            if (TextUtils.equals(packageName, hostPackageName)) {
                return null;
            }
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage != null) {
                applicationInfo = pluginPackage.getApplicationInfo(flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getApplicationInfo exception", e);
        }
        return applicationInfo;
    }

    @Override
    public List<InstrumentationInfo> queryInstrumentations(String targetPackage, int flags) {
        LinkedList<InstrumentationInfo> hits = new LinkedList<>();
        for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
            if (pluginPackage.getPackageName().equals(targetPackage)) {
                try {
                    PackageInfo packageInfo = pluginPackage.getPackageInfo(flags);
                    if (packageInfo.instrumentation != null) {
                        Collections.addAll(hits, packageInfo.instrumentation);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "queryInstrumentations exception", e);
                }
            }
        }
        return hits;
    }

    @Override
    public int installPackageWithResult(String apkFile, int flags) {
        // The waiter is passed as the install callback, so this thread parks until InstallManager
        // calls onInstallFinished or onInstallFailed. Any other code from installPackage, such as
        // INVALID_APK or ALREADY_EXISTS, is returned at once without waiting.
        InstallResultWaiter waiter = new InstallResultWaiter();
        int installResult = installPackage(apkFile, flags, waiter);
        // 1 means the install was queued: block until the callback reports the result
        if (InstallResultCode.SUCCESS == installResult) {
            waiter.waitForResult();
            installResult = waiter.getResult();
        }
        return installResult;
    }

    @Override
    public int installPackage(String apkFile, int flags, InstallationCallback callback) {
        PackageManager pkgMan = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = (PackageInfo) ReflectMethods.invoke(pkgMan, "getPackageArchiveInfo", apkFile, 0);
        } catch (Exception e) {
            AppLog.error(TAG, "get package exception", e);
        }
        int installResult;
        if (packageInfo == null) {
            AppLog.error(TAG, "installPackage but invalid apk: %s, %d", apkFile, flags);
            installResult = InstallResultCode.INVALID_APK;
        } else {
            String newPackageName = packageInfo.packageName;
            // flag 2: replace an existing package
            if (pluginRegistry.isRegistered(newPackageName) && 0 == (flags & 2)) {
                AppLog.error(TAG, "installPackage but exists and no replace flag: %s, %d", apkFile, flags);
                installResult = InstallResultCode.ALREADY_EXISTS;
            } else {
                AppLog.debug(TAG, "installPackage: %s, %d", apkFile, flags);
                installResult = installer.enqueue(newPackageName, apkFile, callback);
            }
        }
        return installResult;
    }

    @Override
    public boolean isInstallPending(String packageName) {
        return installer.isPending(packageName);
    }

    @Override
    public int getPackageState(String packageName) {
        // Reports the installer's progress while the package is pending, and otherwise reports
        // 100. An unknown package therefore also reads as 100.
        return installer.isPending(packageName) ? installer.getInstallProgress(packageName) : 100;
    }

    @Override
    public int deletePackage(String packageName, int flags) {
        int result;
        if (pluginRegistry.isRegistered(packageName)) {
            int uid = getPluginUid(packageName);
            AppLog.debug(TAG, "deletePackage: %s, %d", packageName, uid);
            VirtualActivityManager.getInstance().freezePackage(packageName);
            pluginRegistry.unregister(packageName);
            InstalledPackageCache.getInstance(context).removePackageInfo(packageName);
            int userId = UserIdUtil.getUserId();
            AccountService.getInstance().clearAccounts(null, userId);
            AccountService.getInstance().removePackageAccounts(packageName, userId);
            VirtualActivityManager.getInstance().unfreezePackage(packageName);
            sendUninstalledBroadcast(packageName, uid);
            result = 1;
        } else {
            InstalledPackageCache.getInstance(context).removePackageInfo(packageName);
            result = -1;
        }
        return result;
    }

    @Override
    public void updatePackages() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateTask != null) {
                    updateTask.requestStop();
                }
                updateTask = new UpdatePackagesTask();
                updateTask.execute();
            }
        });
    }

    @Override
    public List<ActivityInfo> getReceivers(String packageName, int flags) {

        List<ActivityInfo> receivers = null;
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage != null) {
                receivers = getReceiverList(pluginPackage, flags);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getReceivers exception", e);
        }
        if (receivers == null) {
            receivers = new ArrayList<>(0);
        }
        return receivers;
    }

    @Override
    public List<IntentFilter> getReceiverIntentFilters(ActivityInfo activityInfo) {
        List<IntentFilter> filters;
        try {
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(activityInfo.packageName);
            if (pluginPackage != null) {
                filters = pluginPackage.getReceiverIntentFilters(ComponentNames.getComponentName(activityInfo));
                if (filters != null && filters.size() > 0) {
                    return new ArrayList<>(filters);
                }
            }
            filters = new ArrayList<>(0);
        } catch (Exception e) {
            AppLog.error(TAG, "getReceiverIntentFilter exception", e);
            filters = new ArrayList<>(0);
        }
        return filters;
    }

    @Override
    public int checkSignatures(String pkg1, String pkg2) {
        int result = PackageManager.SIGNATURE_MATCH;
        PackageManager hostPkgManager = context.getPackageManager();
        Signature[] sigs1;
        Signature[] sigs2;
        try {
            sigs1 = getSignatures(pkg1, hostPkgManager);
            sigs2 = getSignatures(pkg2, hostPkgManager);
        } catch (PackageManager.NameNotFoundException e) {

            result = PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
            return result;
        }

        boolean signed1 = sigs1 != null && sigs1.length > 0;
        boolean signed2 = sigs2 != null && sigs2.length > 0;
        if (!signed1 && !signed2) {
            result = PackageManager.SIGNATURE_NEITHER_SIGNED;
        } else if (!signed1) {
            result = PackageManager.SIGNATURE_FIRST_NOT_SIGNED;
        } else if (!signed2) {
            result = PackageManager.SIGNATURE_SECOND_NOT_SIGNED;
        } else {
            int sign1Len = sigs1.length;
            int sign2Len = sigs2.length;
            boolean signMatch = sign1Len == sign2Len;
            if (signMatch) {
                for (int i = 0; i < sign1Len; i++) {
                    Signature sig1 = sigs1[i];
                    Signature sig2 = sigs2[i];
                    if (!Arrays.equals(sig1.toByteArray(), sig2.toByteArray())) {
                        signMatch = false;
                        break;
                    }
                }
            }
            if (!signMatch) {
                result = PackageManager.SIGNATURE_NO_MATCH;
            }
        }
        return result;
    }

    @Override
    public int checkUidSignatures(int uid1, int uid2) {
        PackageInfo pkg1 = null;
        PackageInfo pkg2 = null;
        List<PackageInfo> installedPackageList = getInstalledPackages(0).getList();
        for (PackageInfo packageInfo : installedPackageList) {
            if (packageInfo.applicationInfo.uid == uid1) {
                pkg1 = getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
            }
            if (packageInfo.applicationInfo.uid == uid2) {
                pkg2 = getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
            }
        }
        Signature[] sigs1 = (pkg1 == null) ? null : pkg1.signatures;
        Signature[] sigs2 = (pkg2 == null) ? null : pkg2.signatures;
        return compareSignatures(sigs1, sigs2);
    }

    @Override
    public Intent getLaunchIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_INFO);
        intent.setPackage(packageName);
        List<ResolveInfo> resolveInfoList = queryIntentActivities(intent, "", 0);
        if (resolveInfoList == null || resolveInfoList.isEmpty()) {
            intent.removeCategory(Intent.CATEGORY_INFO);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            resolveInfoList = queryIntentActivities(intent, "", 0);
        }

        if (resolveInfoList == null || resolveInfoList.isEmpty()) {
            return null;
        }

        Intent targetIntent = new Intent(intent);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if ((resolveInfo.activityInfo != null) && resolveInfo.activityInfo.enabled) {
                targetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                return targetIntent;
            }
        }
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo != null) {
                targetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                return targetIntent;
            }
        }
        return null;
    }

    @Override
    public int getPluginCount() {
        int count = 0;
        try {
            for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
                if (!gmsPackages.contains(pluginPackage.getPackageName())) {
                    count++;
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getInstalledApplications exception", e);
        }
        return count;
    }

    @Override
    public int getPluginUid(String packageName) {
        // Returns -1 for packages that are not registered.
        return hasPackage(packageName) ? pluginRegistry.getPluginPackage(packageName).getUid() : -1;
    }

    @Override
    public String getProcessName(int pid) {
        String processName = ProcessTable.INSTANCE.getProcessName(pid);
        return processName == null ? null : processName + ":" + pid;
    }

    @Override
    public int getProcessPid(String processName) {
        return ProcessTable.INSTANCE.getPid(processName);
    }

    @Override
    public boolean isPackageAllowed(String packageName, boolean kickAutodexoat) {
        boolean ready;
        InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
        InstalledPackageCache.PackageSetting setting = cache.getPackageSetting(packageName);
        if (setting == null) {
            ready = false;
        } else {
            if (setting.dex2oat) {
                ready = true;
            } else {
                ApkVerifier verifier = ApkVerifier.getInstance();
                PackageManager packageManager = verifier.getPackageManager();
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    if (packageInfo != null) {
                        ready = true;
                        return ready;
                    }
                } catch (PackageManager.NameNotFoundException ignorable) {
                }
                if (kickAutodexoat && !isInstallPending(packageName)) {
                    installer.postInstall(packageName);
                }
                ready = false;
            }
        }
        return ready;
    }

    @Override
    public void reinstallRemovedPackages() {
        InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
        List<String> removedPackages = cache.getUnprocessedPackages();
        for (String removedPackage : removedPackages) {
            AppLog.debug(TAG, "package %s was removed. Trigger reinstall process", removedPackage);
            installer.postInstall(removedPackage);
        }
    }

    @Override
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
        int oldState = getComponentEnabledSetting(componentName);
        if (newState == oldState) {
            AppLog.debug(TAG, "setComponentEnabledSetting (same): %s, %d, %d", componentName, newState, flags);
        } else {
            String packageName = componentName.getPackageName();
            PluginPackage pluginPackage = pluginRegistry.getPluginPackage(packageName);
            if (pluginPackage != null) {
                InstalledPackageCache.getInstance(context).setComponentState(componentName, newState);
                pluginPackage.setComponentEnabledSetting(componentName, newState);
                boolean isOldEnabled = oldState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                        oldState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                boolean isNewEnabled = newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                        newState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                if (isOldEnabled != isNewEnabled) {
                    AppLog.debug(TAG, "setComponentEnabledSetting: %s, %d -> %d, %d", componentName, oldState, newState, flags);
                    if (getActivityInfo(componentName, 0) != null && !isNewEnabled) {
                        VirtualActivityManager.getInstance().finishActivityIfRunning(componentName);
                    }
                    if (getReceiverInfo(componentName, 0) != null) {
                        if (isNewEnabled) {
                            BroadcastDispatcher.getInstance().enableComponent(componentName);
                        } else {
                            BroadcastDispatcher.getInstance().disableComponent(componentName);
                        }
                    }
                    if (getServiceInfo(componentName, 0) != null && !isNewEnabled) {
                        VirtualActivityManager.getInstance().disableServiceComponent(componentName);
                    }
                    if ((flags & PackageManager.DONT_KILL_APP) == 0) {
                        AppLog.debug(TAG, "setComponentEnabledSetting kill application: %s", packageName);
                        VirtualActivityManager.getInstance().killApplication(packageName);
                    }
                } else {
                    AppLog.debug(TAG, "setComponentEnabledSetting (update state only): %s, %d -> %d, %d", componentName, oldState, newState, flags);
                }
            } else {
                AppLog.debug(TAG, "setComponentEnabledSetting but not plugin: %s, %d, %d", componentName, newState, flags);
            }
        }
    }

    @Override
    public int getComponentEnabledSetting(ComponentName componentName) {
        final String packageName = componentName.getPackageName();
        final String className = componentName.getClassName();
        InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
        InstalledPackageCache.PackageSetting setting = cache.getPackageSetting(packageName);
        int targetState;
        if (setting == null) {
            boolean preinstalledPackage = PackageEnvironment.isPreinstalledPackage(context, packageName);
            if (preinstalledPackage) {
                ApkVerifier apkVerifier = ApkVerifier.getInstance();
                PackageManager packageManager = apkVerifier.getPackageManager();
                targetState = packageManager.getComponentEnabledSetting(componentName);
                AppLog.debug(TAG, "getComponentEnabledSetting (system): %s, %d", componentName, targetState);
            } else {
                AppLog.debug(TAG, "getComponentEnabledSetting (unknown): %s (disabled)", componentName);
                targetState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
        } else {
            if (setting.componentState.containsKey(className)) {
                targetState = setting.componentState.get(className);
                AppLog.debug(TAG, "getComponentEnabledSetting (plugin): %s (%d)", componentName, targetState);
            } else {
                AppLog.debug(TAG, "getComponentEnabledSetting (plugin): %s (default)", componentName);
                targetState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            }
        }
        return targetState;
    }

    @Override
    public int checkUidPermission(String permName, int uid) {
        boolean granted = false;
        List<PackageInfo> installedPackageList = getInstalledPackages(0).getList();
        for (PackageInfo packageInfo : installedPackageList) {
            if (packageInfo.applicationInfo.uid == uid) {
                int permissionState = checkPermission(packageInfo.packageName, permName);
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    AppLog.debug(
                            TAG, "checkUidPermission: PERMISSION_GRANTED, %s, %d, %s", permName, uid, packageInfo.packageName);
                    break;
                }
            }
        }
        if (!granted) {
            AppLog.debug(TAG, "checkUidPermission: PERMISSION_DENIED, %s, %d", permName, uid);
        }
        return granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    @Override
    public List<String> getPackagesByUid(int uid) {
        List<String> packages = new LinkedList<>();
        for (PluginPackage pluginPackage : pluginRegistry.getPluginPackages()) {
            if (pluginPackage.getUid() == uid) {
                packages.add(pluginPackage.getPackageName());
            }
        }
        return packages;
    }

    @Override
    public boolean performDexOpt(String packageName) {

        InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
        InstalledPackageCache.PackageSetting setting = cache.getPackageSetting(packageName);
        boolean canOpt;
        if (setting != null) {
            if (setting.apkFromSystem) {
                AppLog.debug(TAG, "performDexOpt (system, already): %s", packageName);
            } else if (setting.dex2oat) {
                AppLog.debug(TAG, "performDexOpt (already): %s", packageName);
            } else {
                String apkFile = PluginFiles.getBaseApkFile(packageName).getPath();
                String outputDir = PluginFiles.getDalvikCacheDir(packageName).getPath();
                String libDir = PluginFiles.getLibDir(packageName).getPath();
                AppLog.debug(TAG, "performDexOpt start: %s, %s, %s, %s", packageName, apkFile, outputDir, libDir);
                // creating the class loader triggers the dex optimization
                new PluginClassLoader(apkFile, outputDir, libDir, context.getClassLoader().getParent());
                AppLog.debug(TAG, "performDexOpt finish: %s, %s, %s, %s", packageName, apkFile, outputDir, libDir);
                cache.onDexOat(packageName);
            }
            canOpt = true;
        } else {
            AppLog.debug(TAG, "performDexOpt (not plugin): %s", packageName);
            canOpt = false;
        }
        return canOpt;
    }


    @Override
    public int checkPermission(String packageName, String permName) {
        PluginPackage targetPackage = pluginRegistry.getPluginPackage(packageName);
        boolean granted;
        if (targetPackage != null) {
            Set<String> declaredPermissions = targetPackage.getPermissionNames();
            if (declaredPermissions.contains(permName)) {
                if (permName.startsWith("android.permission")) {
                    AppLog.debug(TAG, "checkPermission (declared android): PERMISSION_GRANTED, %s, %s", packageName, permName);
                    granted = true;
                } else {
                    int result = checkPluginPermission(packageName, permName);
                    granted = result == PackageManager.PERMISSION_GRANTED;
                }
            } else {

                // check self permission
                boolean hasInMine = false;
                List<PermissionInfo> permissions = targetPackage.getPermissions();
                for (PermissionInfo info : permissions) {
                    if (info.name.equals(permName)) {
                        hasInMine = true;
                        AppLog.debug(TAG, "checkPermission (self declared): PERMISSION_GRANTED, %s, %s", packageName, permName);
                        break;
                    }
                }
                if (hasInMine) {
                    granted = true;
                } else {
                    // check other packages sharing the uid
                    boolean hasInUid = false;
                    int targetUid = targetPackage.getUid();
                    for (PluginPackage otherPackage : pluginRegistry.getPluginPackages()) {
                        String otherPackageName = otherPackage.getPackageName();
                        int otherUid = otherPackage.getUid();
                        // The identity check skips the target package itself, because its own list
                        // was already searched above.
                        if (otherPackage != targetPackage && otherUid == targetUid) {
                            List<PermissionInfo> otherPermissions = otherPackage.getPermissions();
                            for (PermissionInfo otherPermission : otherPermissions) {
                                if (otherPermission.name.equals(permName)) {
                                    AppLog.debug(TAG, "checkPermission (uid declared): PERMISSION_GRANTED, %s, %s (%s, %d)",
                                            packageName, permName, otherPackageName, otherUid);
                                    hasInUid = true;
                                    break;
                                }
                            }
                        }
                        if (hasInUid) break;
                    }
                    granted = hasInUid;
                    if (!granted) {
                        AppLog.debug(TAG, "checkPermission (not declared): PERMISSION_DENIED, %s, %s", packageName, permName);
                    }
                }
            }
        } else {
            granted = false;
            AppLog.debug(TAG, "checkPermission (not plugin package): PERMISSION_DENIED, %s, %s", packageName, permName);
        }
        return granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }


    /**
     * Only the first plugin, in registry order, that declares permName decides the result. A
     * permission declared by the asking package is granted. Otherwise a protectionLevel below 2
     * (normal or dangerous) is granted, and anything else needs checkSignatures to return
     * SIGNATURE_MATCH. For example, level 2 declared by another package with different signatures
     * gives PERMISSION_DENIED.
     */
    private int checkPluginPermission(String packageName, String permName) {
        int result;

        boolean granted = false;
        boolean found = false;
        // the first plugin that declares the permission decides
        for (PluginPackage targetPackage : pluginRegistry.getPluginPackages()) {
            List<PermissionInfo> permissions = targetPackage.getPermissions();
            for (PermissionInfo permission : permissions) {
                if (permission.name.equals(permName)) {
                    found = true;
                    // The owner is taken from the PermissionInfo's packageName, not from the
                    // registry entry being scanned.
                    String targetPackageName = permission.packageName;
                    if (targetPackageName.equals(packageName)) {
                        granted = true;
                        AppLog.debug(TAG,
                                "checkPermission (same package): PERMISSION_GRANTED, %s, %s (%s)", packageName, permName, targetPackageName);
                    } else {
                        int protectionLevel = permission.protectionLevel;
                        if (protectionLevel < 2) {
                            granted = true;
                            AppLog.debug(TAG,
                                    "checkPermission (declared plugin): PERMISSION_GRANTED, %s, %s (%s)",
                                    packageName, permName, targetPackageName);
                        } else {
                            int checkResult = checkSignatures(packageName, targetPackageName);
                            if (checkResult == PackageManager.SIGNATURE_MATCH) {
                                granted = true;
                                AppLog.debug(TAG,
                                        "checkPermission (signature match): PERMISSION_GRANTED, %s, %s (%s)",
                                        packageName, permName, targetPackageName);
                            } else {
                                AppLog.debug(TAG,
                                        "checkPermission (signature not match): PERMISSION_DENIED, %s, %s (%s)",
                                        packageName, permName, targetPackageName);
                            }
                        }
                    }
                    break;
                }
            }
            if (found) break;
        }

        if (!found) {
            AppLog.debug(TAG, "checkPermission: PERMISSION_DENIED, %s, %s", packageName, permName);
        }
        result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;

        return result;
    }

    /**
     * Sends ACTION_PACKAGE_REMOVED with data "package:<name>" and the old uid as EXTRA_UID, for
     * the current user.
     */
    private void sendUninstalledBroadcast(String packageName, int uid) {
        AppLog.debug(TAG, "sendUninstalledBroadcast (%s, %d)", packageName, uid);
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED);
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_UID, uid);
        ActivityLauncher.INSTANCE.dispatchBroadcast(context, intent, UserIdUtil.getUserId());
    }

    @SuppressLint("PackageManagerGetSignatures")
    private Signature[] getSignatures(String packageName, PackageManager hostPkgManager) throws PackageManager.NameNotFoundException {
        Signature[] sigs;
        // first look in the plugin packages
        PackageInfo info = getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (info == null) {
            // then in the host's packages
            info = hostPkgManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        if (info == null) {
            throw new PackageManager.NameNotFoundException();
        } else {
            sigs = info.signatures;
        }
        return sigs;
    }

    /**
     * Compares the host and plugin list, read with flags 0, against the packages the system
     * currently reports. A package missing from the system is frozen, marked removed in the cache
     * and unfrozen, not uninstalled. If the system list comes back empty, nothing is changed,
     * because that would otherwise mark every package removed.
     */
    private List<String> doUpdatePackages(UpdatePackagesTask task) {
        List<String> updatedPackages = new ArrayList<>();
        List<PackageInfo> oldPackageList = collectInstalledPackages(0);
        Map<String, PackageInfo> newPackageMap = new HashMap<>();

        ApkVerifier apkVerifier = ApkVerifier.getInstance();
        PackageManager pkgManager = apkVerifier.getPackageManager();

        List<PackageInfo> newPackageList = ComponentNames.getInstalledPackages(pkgManager, 0);
        if (newPackageList.size() == 0) {
            AppLog.warn(TAG, "fail to get original installed packages");
        } else {
            for (PackageInfo newPackage : newPackageList) {
                newPackageMap.put(newPackage.packageName, newPackage);
            }

            for (PackageInfo oldPackage : oldPackageList) {
                // The stop flag is checked once per package, so a stopped task still finishes the
                // package it is working on.
                if (task.stopRequested) {
                    AppLog.debug(TAG, "update packages task is interrupted");
                    break;
                }
                boolean preinstalledPackage = PackageEnvironment.isPreinstalledPackage(context, oldPackage.packageName);
                InstalledPackageCache cache = InstalledPackageCache.getInstance(context);
                InstalledPackageCache.PackageSetting setting =
                        cache.getPackageSetting(oldPackage.packageName);
                boolean apkFromSystem = setting != null ? setting.apkFromSystem : false;
                PackageInfo newPackage = newPackageMap.get(oldPackage.packageName);
                if (newPackage == null) {
                    AppLog.debug(TAG, "[%s] is removed", oldPackage.packageName);
                    VirtualActivityManager.getInstance().freezePackage(oldPackage.packageName);
                    cache.onRemovedFromSystem(oldPackage.packageName);
                    VirtualActivityManager.getInstance().unfreezePackage(oldPackage.packageName);
                } else if ((preinstalledPackage && newPackage.versionCode != oldPackage.versionCode) ||
                        (apkFromSystem && !newPackage.applicationInfo.sourceDir.equals(oldPackage.applicationInfo.sourceDir)) ||
                        (newPackage.versionCode > oldPackage.versionCode)) {
                    AppLog.debug(TAG, "[%s] is updated, update plugin: %s -> %s (%d -> %d), %s -> %s, %b, %b", oldPackage.packageName,
                            oldPackage.versionName, newPackage.versionName,
                            oldPackage.versionCode, newPackage.versionCode,
                            newPackage.applicationInfo.sourceDir, oldPackage.applicationInfo.sourceDir,
                            preinstalledPackage, apkFromSystem);
                    // Replaces with flag 2 and no callback, so the install is only queued. The
                    // package is added to the result whatever code comes back.
                    int result = installPackage(newPackage.applicationInfo.sourceDir, 2, null);
                    AppLog.debug(TAG, "install result [%s]: %s", oldPackage.packageName, InstallResultCode.describe(result));
                    updatedPackages.add(oldPackage.packageName);
                } else {
                    AppLog.debug(TAG, "[%s] is not changed (%s, %d)", oldPackage.packageName, oldPackage.versionName, oldPackage.versionCode);
                }
            }
        }
        return updatedPackages;
    }

    /**
     * doInBackground runs the comparison on a worker thread, and onPostExecute clears updateTask
     * on the main thread, so the next updatePackages call does not try to stop a task that has
     * already finished.
     */
    private class UpdatePackagesTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Written through requestStop on the main thread and read in doUpdatePackages on the
         * worker thread between packages.
         */
        private boolean stopRequested;

        @Override
        protected List<String> doInBackground(Void... params) {
            return runUpdate(params);
        }

        @Override
        protected void onPostExecute(List<String> updatedPackages) {
            onUpdateFinished(updatedPackages);
        }

        protected List<String> runUpdate(Void... params) {
            return doUpdatePackages(this);
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug(TAG, "start updating packages");
        }

        protected void onUpdateFinished(List<String> updatedPackages) {
            AppLog.debug(TAG, "finish updating packages, updated packages: " + updatedPackages);
            updateTask = null;
        }

        private void requestStop() {
            stopRequested = true;
        }
    }

    /**
     * Only null counts as unsigned here, so two empty arrays reach the set branch and give MATCH.
     * Arrays of different lengths never match. A single signature is compared with equals, and
     * larger arrays are compared as sets, so [A, B] against [B, A] gives MATCH.
     */
    private int compareSignatures(Signature[] sigs1, Signature[] sigs2) {
        int result;
        if (sigs1 == null) {
            if (sigs2 == null) {
                result = PackageManager.SIGNATURE_NEITHER_SIGNED;
            } else {
                result = PackageManager.SIGNATURE_FIRST_NOT_SIGNED;
            }
        } else {
            if (sigs2 == null) {
                result = PackageManager.SIGNATURE_SECOND_NOT_SIGNED;
            } else {
                int size1 = sigs1.length;
                int size2 = sigs2.length;
                if (size1 != size2) {
                    result = PackageManager.SIGNATURE_NO_MATCH;
                } else {
                    boolean match = true;
                    if (size1 == 1) {
                        match = sigs1[0].equals(sigs2[0]);
                    } else {
                        ArraySet<Signature> set1 = new ArraySet<Signature>();
                        Collections.addAll(set1, sigs1);
                        ArraySet<Signature> set2 = new ArraySet<Signature>();
                        Collections.addAll(set2, sigs2);
                        match = set1.equals(set2);
                    }
                    result = match ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
                }
            }
        }
        return result;
    }

    /**
     * With flags 0 the package's provider list is returned as is. Any other flags rebuild the list
     * from getPackageInfo with GET_PROVIDERS added. GET_META_DATA also adds the flag that includes
     * disabled components, which is the MATCH form on N and later and the GET form before that. On
     * failure the list is left empty.
     */
    private List<ProviderInfo> getProviderList(PluginPackage pluginPackage, int flags) {
        List<ProviderInfo> providerList;
        if (flags == 0) {
            providerList = pluginPackage.getProviders();
        } else {
            providerList = new ArrayList<>();
            if ((flags & PackageManager.GET_META_DATA) != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    flags |= PackageManager.MATCH_DISABLED_COMPONENTS;
                } else {
                    flags |= PackageManager.GET_DISABLED_COMPONENTS;
                }
            }
            flags |= PackageManager.GET_PROVIDERS;
            try {
                PackageInfo packageInfo = pluginPackage.getPackageInfo(flags);
                if (packageInfo.providers != null) {
                    Collections.addAll(providerList, packageInfo.providers);
                }
            } catch (Exception e) {
                AppLog.error(TAG, "getProviders exception", e);
            }
        }
        return providerList;
    }

    /**
     * With flags 0 the cached receivers are copied. Otherwise they are rebuilt with GET_RECEIVERS
     * added, and an exception leaves the list empty.
     */
    private List<ActivityInfo> getReceiverList(PluginPackage pluginPackage, int flags) {
        List<ActivityInfo> receivers;
        if (flags == 0) {
            receivers = new ArrayList<>(pluginPackage.getReceivers());
        } else {
            receivers = new ArrayList<>();
            flags |= PackageManager.GET_RECEIVERS;
            try {
                PackageInfo packageInfo = pluginPackage.getPackageInfo(flags);
                if (packageInfo.receivers != null) {
                    Collections.addAll(receivers, packageInfo.receivers);
                }
            } catch (Exception e) {
                AppLog.error(TAG, "getReceivers exception", e);
            }
        }
        return receivers;
    }


    /**
     * With flags 0 the package's own list is returned without copying. Other flags rebuild the
     * list with GET_PERMISSIONS added, and an exception leaves it empty.
     */
    private List<PermissionInfo> getPermissionList(PluginPackage pluginPackage, int flags) {
        List<PermissionInfo> permissionList;
        if (flags == 0) {
            permissionList = pluginPackage.getPermissions();
        } else {
            permissionList = new ArrayList<>();
            flags |= PackageManager.GET_PERMISSIONS;
            try {
                PackageInfo packageInfo = pluginPackage.getPackageInfo(flags);
                if (packageInfo.permissions != null) {
                    Collections.addAll(permissionList, packageInfo.permissions);
                }
            } catch (Exception e) {
                AppLog.error(TAG, "getPermissions exception", e);
            }
        }
        return permissionList;
    }

    /**
     * Bridges the asynchronous install callback to installPackageWithResult. A failure's code
     * becomes the returned value and wakes the waiting thread. Success sets 1 and wakes it.
     * onInstallProgress neither sets a value nor wakes.
     */
    private class InstallResultWaiter extends InstallationCallback.Stub {

        /**
         * Guards done and carries both the notify and the wait, so a callback and the waiting
         * thread always agree on whether the result has arrived.
         */
        private final Object lock = new Object();
        /**
         * Starts as FAILED, so a wait that is interrupted before any callback arrives reports
         * failure.
         */
        private int result = InstallResultCode.FAILED;
        private boolean done;

        @Override
        public void onInstallFailed(String packageName, int errorCode) {
            // result is written before the lock is entered. Releasing the lock then makes that
            // write visible to the waiter once it wakes and takes the lock.
            result = errorCode;
            synchronized (lock) {
                done = true;
                lock.notify();
            }
        }

        @Override
        public void onInstallProgress(String packageName, int progress) {
        }

        @Override
        public void onInstallFinished(String packageName) {
            result = InstallResultCode.SUCCESS;
            synchronized (lock) {
                done = true;
                lock.notify();
            }
        }

        /**
         * Waits in a loop on done, so a spurious wakeup does not end the wait early. An interrupt
         * is logged and ends the wait, and getResult then returns whatever result holds.
         */
        private void waitForResult() {
            synchronized (lock) {
                try {
                    // a result that came before the wait is not waited for
                    while (!done) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    AppLog.error(TAG, "wait install result exception", e);
                }
            }
        }

        private int getResult() {
            return result;
        }
    }
}
