package tap.unclege.autoclick.autotap.core.activity;

import tap.unclege.autoclick.autotap.core.activity.AppTaskInfo;
import tap.unclege.autoclick.autotap.core.activity.ParceledListSlice;
import tap.unclege.autoclick.autotap.core.activity.PendingIntentData;
import tap.unclege.autoclick.autotap.core.activity.PendingResultData;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;

/**
 * The virtual activity manager of the plugins, served as "activity" by CoreServiceProvider and
 * implemented by VirtualActivityManager.
 */
interface ActivityManagerService {
    IBinder acquireProviderClient(String name, int pid);

    void onClientAttached();

    ComponentName startService(IBinder caller, in Intent service, String resolvedType, int userId);

    int stopService(IBinder caller, in Intent service, String resolvedType, int userId);

    boolean stopServiceToken(in ComponentName className, IBinder token, int startId, int userId);

    void setServiceForeground(in ComponentName className, IBinder token, int id, in Notification notification, boolean removeNotification, int userId);

    int bindService(in Intent service, String resolvedType, IServiceConnection connection, int flags, int userId);

    boolean unbindService(IServiceConnection connection, int userId);

    void unbindFinished(IBinder token, in Intent service, boolean doRebind, int userId);

    void serviceDoneExecuting(IBinder token, int type, int startId, int res, int userId);

    IBinder peekService(in Intent service, String resolvedType, int userId);

    void publishService(IBinder token, in Intent service, IBinder binder, int userId);

    ParceledListSlice getServices(int maxNum, int flags, int userId);

    int startActivity(in Intent intent, IBinder token, in Bundle bOptions, String target, int requestCode, int userId);

    int startActivities(in Intent[] intents, in String[] resolvedTypes, IBinder token, in Bundle bOptions, int userId);

    AppTaskInfo getAppTasks(int uid);

    void onActivityCreated(IBinder token, in ActivityInfo info, in Intent intent, int taskId, int flags, IBinder clientToken);

    void onActivityResumed(int userId, in ComponentName component, IBinder token);

    void onActivityPaused(int userId, in ComponentName component, IBinder token);

    boolean onActivityDestroyed(int userId, IBinder token);

    void setActiveProcess(boolean active);

    boolean isActive();

    void enableNotDisturbMode(boolean enable);

    boolean isNotDisturbMode();

    ComponentName getActivityComponent(int userId, IBinder token);

    String getActivityProcess(int userId, IBinder token);

    String getActivityAffinity(int userId, IBinder token);

    String getProcessPackage(int pid);

    ComponentName getActivityClass(int userId, IBinder token);

    ProcessRecord initProcess(String packageName, String processName, int userId);

    ProcessRecord initExistedProcess(String packageName, String processName, int userId);

    PendingIntentData getPendingIntent(IBinder token);

    void addPendingIntent(IBinder token, String packageName, in Intent[] intents, int flags, int vpid);

    void removePendingIntent(int vpid);

    int getUidForPid(int pid);

    boolean killBackgroundProcesses(String packageName);

    boolean killApplication(String packageName);

    boolean killApplicationProcess(String processName, int uid);

    int getHostPid();

    int getHostUid();

    void finishReceiver(in PendingResultData pendingResult);

    PendingIntent getServicePendingIntent(in ComponentName component);

    boolean addListener(ActivityCallback listener);

    boolean removeListener(ActivityCallback listener);

    void setPackageSuspended(String packageName, boolean suspended);

    List<ProcessRecord> getProcessRecords();

    ProcessRecord getProcessRecord(int pid);

    String[] getClientLogCache(int pid);

    int checkPermission(String permission, int pid, int uid, IBinder token);

    boolean checkActivityToken(IBinder token);

    boolean waitClientAttached(int pid);
}
