package tap.unclege.autoclick.autotap.core.install;

import tap.unclege.autoclick.autotap.core.install.InstallationCallback;
import tap.unclege.autoclick.autotap.core.install.PackageDataObserver;
import tap.unclege.autoclick.autotap.core.remote.MyParceledListSlice;

/**
 * The virtual package manager of the plugins, served as "package_service" by CoreServiceProvider.
 */
interface IPluginPackageManager {
    PackageInfo getPackageInfo(String packageName, int flags);

    boolean hasPackage(String packageName);

    ActivityInfo getActivityInfo(in ComponentName component, int flags);

    ActivityInfo getReceiverInfo(in ComponentName component, int flags);

    ServiceInfo getServiceInfo(in ComponentName component, int flags);

    ProviderInfo getProviderInfo(in ComponentName component, int flags);

    ActivityInfo resolveActivityInfo(in Intent intent, int flags);

    ServiceInfo resolveServiceInfo(in Intent intent, int flags);

    InstrumentationInfo getInstrumentationInfo(in ComponentName component, int flags);

    ResolveInfo resolveIntent(in Intent intent, String resolvedType, int flags);

    List<ProviderInfo> queryProviders(String processName, int uid, int flags);

    List<ResolveInfo> queryIntentActivities(in Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentReceivers(in Intent intent, String resolvedType, int flags);

    ResolveInfo resolveService(in Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentServices(in Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentContentProviders(in Intent intent, String resolvedType, int flags);

    MyParceledListSlice getInstalledPackages(int flags);

    List<PackageInfo> getPackageList(int flags);

    MyParceledListSlice getInstalledApplications(int flags);

    PermissionInfo getPermissionInfo(String name, int flags);

    List<PermissionInfo> queryPermissionsByGroup(String group, int flags);

    PermissionGroupInfo getPermissionGroupInfo(String name, int flags);

    List<PermissionGroupInfo> getAllPermissionGroups(int flags);

    ProviderInfo resolveContentProvider(String authority, int flags);

    void deleteApplicationCaches(String packageName, PackageDataObserver observer);

    void clearApplicationUserData(String packageName, PackageDataObserver observer);

    ApplicationInfo getApplicationInfo(String packageName, int flags);

    List<InstrumentationInfo> queryInstrumentations(String targetPackage, int flags);

    int installPackageWithResult(String apkFile, int flags);

    int installPackage(String apkFile, int flags, InstallationCallback callback);

    boolean isInstallPending(String packageName);

    int getPackageState(String packageName);

    int deletePackage(String packageName, int flags);

    void updatePackages();

    List<ActivityInfo> getReceivers(String packageName, int flags);

    List<IntentFilter> getReceiverIntentFilters(in ActivityInfo activityInfo);

    int checkSignatures(String pkg1, String pkg2);

    int checkUidSignatures(int uid1, int uid2);

    Intent getLaunchIntent(String packageName);

    int getPluginCount();

    int getPluginUid(String packageName);

    String getProcessName(int pid);

    int getProcessPid(String processName);

    boolean isPackageAllowed(String packageName, boolean kickAutodexoat);

    void reinstallRemovedPackages();

    void setComponentEnabledSetting(in ComponentName componentName, int newState, int flags);

    int getComponentEnabledSetting(in ComponentName componentName);

    int checkUidPermission(String permName, int uid);

    List<String> getPackagesByUid(int uid);

    boolean performDexOpt(String packageName);

    int checkPermission(String packageName, String permName);
}
