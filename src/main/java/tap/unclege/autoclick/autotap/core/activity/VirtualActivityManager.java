/*
 * Keeps track of virtual processes for the packages known to PluginPackageManager, and brokers
 * their activities, services, providers, pending intents and static broadcasts. A request resolves
 * its component first. It then starts or reuses a ProcessRecord through startProcessLocked, which
 * calls the slot's content provider and attaches the returned client binder. Work is then
 * scheduled on that process's application thread through ServiceScheduler or ClientInterface.
 * serviceLock guards the shared registries, the crash counters, frozenPackages and
 * startingAllowed. init must run before any other call. activityChecker runs five seconds after
 * each setActiveProcess report: it toggles keep-alive and, while nothing is active, recycles
 * processes and may stop new starts.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.greenrobot.eventbus.EventBus;

import ref.android.app.ApplicationThreadRef;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.client.ClientInterface;
import tap.unclege.autoclick.autotap.core.state.StateFlag;
import tap.unclege.autoclick.autotap.core.gms.GmsProcessHelper;
import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.job.JobSchedulerService;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.service.CoreService;
import tap.unclege.autoclick.autotap.core.stub.PendingIntentStubActivity;
import tap.unclege.autoclick.autotap.core.stub.PendingIntentStubReceiver;
import tap.unclege.autoclick.autotap.core.stub.PendingIntentStubService;
import tap.unclege.autoclick.autotap.core.pkg.ApkAbiChecker;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.AutoLock;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.pkg.ComponentNames;
import tap.unclege.autoclick.autotap.core.pkg.DefaultReturns;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.pkg.StyleCache;
import tap.unclege.autoclick.autotap.core.pkg.VpidUtils;
import tap.unclege.autoclick.autotap.core.utils.service.ServiceScheduler;

/**
 * One shared instance backs the binder interface. A ServiceRecord is handed to clients as their
 * service token, which is why token arguments are cast back to ServiceRecord throughout.
 */
public class VirtualActivityManager extends ActivityManagerService.Stub {

    private static final String TAG = VirtualActivityManager.class.getSimpleName();

    /**
     * Maps a package name to the process names that recycleProcess and
     * recycleAllProcessIfNecessary never kill. The gms entry also lists the only processes
     * startProcessLocked may start while startingAllowed is false.
     */
    private static final Map<String, String[]> protectedProcesses;

    static {
        protectedProcesses = new HashMap<>();
        protectedProcesses.put("com.google.android.gms", new String[]{
                "com.google.android.gms",
                "com.google.android.gms.persistent"
        });
        protectedProcesses.put("com.google.android.gsf", new String[]{
                "com.google.process.gapps",
        });
    }

    /**
     * Created eagerly, but context, handler and activityStack stay null until init runs, so every
     * method that uses them depends on init being called first.
     */
    private static final VirtualActivityManager INSTANCE = new VirtualActivityManager();

    public static VirtualActivityManager getInstance() {
        return INSTANCE;
    }

    private Context context;
    private Handler handler;
    private ActivityStack activityStack;
    /**
     * Set only by setActiveProcess when the caller is the host package's own process; isActive ORs
     * it with any foreground plugin process.
     */
    private boolean activeProcess;
    /**
     * Read from preferences in init (default true) and changed by enableNotDisturbMode. While
     * true, inactivity disables new starts and forces recycling, and killProcessByClient does not
     * ask the client to finish activities.
     */
    private boolean notDisturbMode;

    /**
     * Guards the process and service registries, pending-intent handling, frozenPackages and the
     * crash fields; most binder entry points hold it for their whole body.
     */
    private final AutoLock serviceLock = new AutoLock(TAG, 500L, null);
    /**
     * Signalled by the worker thread in killProcessByClient and awaited there with a timeout;
     * serviceLock must be held to await or signal it.
     */
    private final Condition killCondition = serviceLock.newCondition();

    /**
     * True only while performStartProcess runs; getUidForPid reads it to decide whether waiting
     * for the lock and looking again may find a pid that is not yet registered.
     */
    private boolean processStarting;
    /**
     * The four crash fields describe the latest crashing package and process: handlePluginCrash
     * updates them and initExistedProcess reads them, both under serviceLock.
     */
    private long crashTime;
    private String crashPackage;
    private String crashProcess;
    private int crashCount;

    private final ProcessRegistry processRecords = new ProcessRegistry();
    private final PendingIntentRegistry pendingIntents = new PendingIntentRegistry();
    private final ActivityCallbackRegistry activityCallbacks = new ActivityCallbackRegistry();

    /**
     * Packages in this set get no new process from startProcessLocked, though an already running
     * process of the package is still returned.
     */
    private final Set<String> frozenPackages = new HashSet<>();

    /**
     * Slots 0 to 2 are kept for the gms processes in allocateProcessId; the search starts at
     * vpidCursor + 1, so with the initial 2 other processes get slot 3 and up.
     */
    private int vpidCursor = 2;
    /**
     * Cleared by activityChecker when nothing is active in not-disturb mode; any
     * setActiveProcess(true) call sets it again.
     */
    private boolean startingAllowed = true;
    /**
     * Last value of hasForegroundProcess seen by activityChecker, so a StateFlag event is posted
     * only when it changes.
     */
    private boolean lastForeground;


    /**
     * Must run once, before any other call. The activity stack, style cache and handler are built
     * from the given context. The handler uses the main looper, so activityChecker and the attach
     * timeouts always run on the main thread.
     */
    public void init(Context context) {
        this.context = context;
        activityStack = new ActivityStack(this.context);
        StyleCache.init(this.context);
        handler = new Handler(Looper.getMainLooper());
        notDisturbMode = this.context.getSharedPreferences("pref_ams", Context.MODE_PRIVATE).getBoolean("not_disturb_mode", true);
        // The dispatcher receives this instance and calls back into handleStaticBroadcast and
        // friends, so it is set up only after the fields it may touch.
        BroadcastDispatcher.init(this);

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Crash reports arrive as a broadcast carrying package and process names;
                // handlePluginCrash runs under serviceLock because initExistedProcess reads the
                // same crash fields under it.
                if (BroadcastRedirect.actionCrash.equals(intent.getAction())) {
                    String packageName = intent.getStringExtra(ExtraKeys.packageKey);
                    String processName = intent.getStringExtra(ExtraKeys.processNameKey);
                    serviceLock.lock();
                    try {
                        handlePluginCrash(packageName, processName);
                    } finally {
                        serviceLock.unlock();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(BroadcastRedirect.actionCrash);
        // From TIRAMISU on, registerReceiver takes an exported flag; RECEIVER_NOT_EXPORTED keeps
        // the receiver from getting broadcasts sent by other apps, and older releases use the
        // plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(br, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(br, intentFilter);
        }
    }

    @Override
    public IBinder acquireProviderClient(String name, int pid) {
        final ProviderInfo info = PluginPackageManager.getInstance().resolveContentProvider(name, 0);
        if (info == null) {
            AppLog.debug(TAG, "acquireProviderClient but not plugin: %s", name, pid);
            return null;
        }

        final int uid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        // Access is refused only when all three hold: the caller's uid differs from the provider
        // app's uid, the call does not come from this host process, and the provider is not
        // exported. A call from the host process always passes.
        if (uid != info.applicationInfo.uid && callingPid != Process.myPid() && !info.exported) {
            AppLog.debug(TAG, "acquireProviderClient but is not exported: %s, %d, %d, %d", name, pid, uid, info.applicationInfo.uid);
            return null;
        }
        AppLog.debug(TAG, "start acquireProviderClient: %s, %d, %d, %d", info, pid, uid, info.applicationInfo.uid);

        ProcessRecord r = startProcess(info.applicationInfo, info.processName, pid);
        // A record whose client binder has died counts as a failed start, since getProviderClient
        // could only throw on it.
        if (r == null || r.client == null || !r.client.asBinder().isBinderAlive()) {
            AppLog.error(TAG, "acquireProviderClient but start process failed: %s", info.processName);
            AppLog.debug(TAG, "finish acquireProviderClient: %s", info);
            return null;
        }

        IBinder binder = null;
        try {
            AppLog.debug(TAG, "acquireProviderClient start process: %s, %s", name, r);
            binder = r.client.getProviderClient(name);
        } catch (Exception e) {
            AppLog.error(TAG, "acquireProviderClient exception", e);
        }
        AppLog.debug(TAG, "finish acquireProviderClient: %s", info);
        return binder;
    }

    @Override
    public void onClientAttached() {
        ProcessRecord r = processRecords.getProcessByPid(Binder.getCallingPid());
        AppLog.debug(TAG, "onClientAttached: %s", r);
        if (r != null && r.attachTimeout != null) {
            handler.removeCallbacks(r.attachTimeout);
            synchronized (r.attachTimeout) {
                r.attachTimeout.notifyAll();
                r.attachTimeout = null;
            }
        }
    }

    @Override
    public ComponentName startService(IBinder caller, Intent service, String resolvedType, int userId) {
        serviceLock.lock();
        try {
            ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(service, 0);
            if (info == null) {
                AppLog.debug(TAG, "startService and no service info: %s", service);
                return null;
            }
            AppLog.debug(TAG, "startService: %s, %s, %s, %s, %d", caller, service, info, resolvedType, userId);

            setClassLoader(service, info.packageName);

            return startServiceCommon(service, info, true, userId);
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public int stopService(IBinder caller, Intent service, String resolvedType, int userId) {
        serviceLock.lock();
        try {
            ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(service, 0);
            if (info == null) {
                AppLog.debug(TAG, "stopService and no service info: %s, %s", service, resolvedType);
                return -1;
            }

            ServiceRecord r = findServiceRecord(userId, info);
            if (r == null) {
                AppLog.debug(TAG, "stopService and no records: %s, %s", service, resolvedType);
                return 0;
            }

            final ComponentName component = ComponentNames.getComponentName(info);
            return stopServiceInner(r, component, false);
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public boolean stopServiceToken(ComponentName className, IBinder token, int startId, int userId) {
        serviceLock.lock();
        try {
            ServiceRecord r = (ServiceRecord) token;
            if (r == null) {
                AppLog.error(TAG, "stopServiceToken but no records, %s, %d, %d", className, startId, userId);
                return false;
            }
            if (startId > 0 && r.startId != startId) {
                AppLog.warn(TAG, "stopServiceToken but start id not matched: %s, %s, %d (%d), %d", token, className, startId, r.startId, userId);
                return false;
            }
            AppLog.debug(TAG, "stopServiceToken: %s, %s, %s, %d", r, className, token, startId);
            return stopServiceInner(r, className, false) > 0;
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public void setServiceForeground(ComponentName className,
                                     IBinder token,
                                     int id,
                                     Notification notification,
                                     boolean removeNotification,
                                     int userId) {
        serviceLock.lock();
        {
            boolean isStopping = id == 0 && notification == null;
            try {
                if (!isStopping) {
                    boolean isSucceed = false;
                    Set<ServiceRecord> records = processRecords.getServicesByPackage(className.getPackageName());
                    for (ServiceRecord record : records) {
                        if (record.serviceInfo.name.equals(className.getClassName())) {
                            isSucceed = true;
                            processRecords.addServiceByBinder(token, record);
                            break;
                        }
                    }
                    if (isSucceed) {
                        AppLog.debug(TAG, "setServiceForeground (start): %s, %s, %d, %s, %b, %d", className, token, id, notification, removeNotification, userId);
                    } else {
                        AppLog.error(TAG, "setServiceForeground (start) but no record: %s, %s, %d, %s, %b, %d", className, token, id, notification, removeNotification, userId);
                    }
                } else {
                    ServiceRecord record = processRecords.removeServiceByBinder(token);
                    if (record == null) {
                        AppLog.warn(TAG, "setServiceForeground (stop) but no service: %s, %s, %d, %b, %d", className, token, id, removeNotification, userId);
                    } else {
                        AppLog.debug(TAG, "setServiceForeground (stop): %s, %s, %d, %b, %d", className, token, id, removeNotification, userId);
                    }
                }
            } finally {
                serviceLock.unlock();
            }
        }
    }

    @Override
    public int bindService(Intent service,
                           String resolvedType,
                           IServiceConnection connection,
                           int flags,
                           int userId) {
        serviceLock.lock();
        try {
            ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(service, flags);
            if (info == null) {
                AppLog.debug(TAG, "bindService and no service info: %s, %s, %d, %d, %s", service, resolvedType, flags, userId, connection);
                return -1;
            }
            AppLog.debug(TAG, "bindService: %s, %s, %s, %s, %d, %d", service, info, resolvedType, connection, flags, userId);

            setClassLoader(service, info.packageName);

            final ComponentName component = new ComponentName(info.packageName, info.name);
            // Only from LOLLIPOP on is the resolved component written back into the intent; on
            // older releases the intent keeps the form the caller gave.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                service.setComponent(component);
            }

            ServiceRecord r = findServiceRecord(userId, info);
            // A record that is being stopped counts as absent. It is dropped and a fresh one
            // created, so a new binding never attaches to a service that is being torn down.
            boolean needNew = r == null || r.stopping;
            if (needNew) {
                final boolean isAutoCreate = (flags & Context.BIND_AUTO_CREATE) != 0;
                if (!isAutoCreate) {
                    AppLog.warn(TAG, "bindService but not auto crate: %s", service);
                    return 0;
                }
                if (r != null) {
                    AppLog.debug(TAG, "bindService and auto crate (clear stopping record): %s, %s", service, r);
                    processRecords.removeService(r);
                } else {
                    AppLog.debug(TAG, "bindService and auto crate: %s", service);
                }
                startServiceCommon(service, info, false, userId);
                // startServiceCommon returns only a ComponentName, so the new record is looked up
                // again; it is still null if the process could not be started.
                r = findServiceRecord(userId, info);
            }
            if (r == null) {
                AppLog.warn(TAG, "bindService but no record: %s", service);
                return 0;
            }

            ServiceRecord.ConnectionRecord cr = r.getConnection(service);
            try {
                // With no live published binder for this intent, a bind is scheduled and the
                // client answers later through publishService. With a live binder the connection
                // is served at once, and a rebind is scheduled first if the last unbindFinished
                // reported doRebind.
                if (cr == null || cr.binder == null || !cr.binder.isBinderAlive()) {
                    AppLog.debug(TAG, "bindService (to bind): %s, %s", r, service);
                    ServiceScheduler.scheduleBindService(r.processRecord.appThread, r, service, false, 0);
                } else {
                    if (cr.doRebind) {
                        AppLog.debug(TAG, "bindService (rebinding): %s, %s", r, service);
                        ServiceScheduler.scheduleBindService(r.processRecord.appThread, r, service, true, 0);
                    } else {
                        AppLog.debug(TAG, "bindService (existed): %s, %s", r, service);
                    }
                    connectService(connection, component, cr, false);
                }
                r.lastActivity = SystemClock.uptimeMillis();
                // Recording the connection after scheduling the bind is enough: publishService
                // needs serviceLock, which this method holds until it returns, so the published
                // binder always reaches this connection too.
                r.addConnection(service, connection);

                AppLog.debug(TAG, "bindService: %s, %s", r, service);

                return 1;
            } catch (Exception e) {
                AppLog.error(TAG, "bindService exception", e);
                return 0;
            }
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public boolean unbindService(IServiceConnection connection, int userId) {
        serviceLock.lock();
        try {
            ServiceRecord r = findServiceRecordByConnection(connection);
            if (r == null) {
                AppLog.error(TAG, "unbindService but no record, %s, %d", connection, userId);
                return false;
            }
            for (ServiceRecord.ConnectionRecord cr : new ArrayList<>(r.connections.values())) {
                if (cr.containsConnection(connection)) {
                    AppLog.debug(TAG, "unbindService: %s, %s", r, connection, connection.asBinder());
                    cr.removeConnection(connection);
                    try {
                        ServiceScheduler.scheduleUnbindService(r.processRecord.appThread, r, cr.intent);
                    } catch (Exception e) {
                        AppLog.error(TAG, "unbindService exception", e);
                    }
                }
            }
            // We stop the service if it has no connections and it was not "start"ed by others.
            int connectionCount = r.getConnectionCount();
            // A service with no connections left is stopped only if it is not started; startId of
            // 0 or less covers both never started and already reset by stopServiceInner.
            if (connectionCount <= 0) {
                if (r.startId <= 0) {
                    AppLog.debug(TAG, "unbindService, no client stop service: %s, %s, %s, %d", r, r.serviceInfo.packageName, r.serviceInfo.name, connectionCount);
                    scheduleStopService(r);
                } else {
                    AppLog.debug(TAG, "unbindService, no client and has started: %s, %s, %s, %d", r, r.serviceInfo.packageName, r.serviceInfo.name, connectionCount);
                }
            }
        } finally {
            serviceLock.unlock();
        }
        return true;
    }

    @SuppressWarnings("unused")
    @Override
    public void unbindFinished(IBinder token, Intent service, boolean doRebind, int userId) {
        serviceLock.lock();
        try {
            ServiceRecord r = (ServiceRecord) token;
            if (r != null) {
                ServiceRecord.ConnectionRecord cr = r.getConnection(service);
                if (cr != null) {
                    AppLog.debug(TAG, "unbindFinished: %s, %s, %b, %d, %s", token, service, doRebind, userId, cr);
                    cr.doRebind = doRebind;
                } else {
                    AppLog.warn(TAG, "unbindFinished but no bind record: %s, %s, %b, %d", token, service, doRebind, userId);
                }
            } else {
                AppLog.warn(TAG, "unbindFinished but no service record: %s, %b, %d", service, doRebind, userId);
            }
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public void serviceDoneExecuting(IBinder token, int type, int startId, int res, int userId) {
        serviceLock.lock();
        try {
            ServiceRecord r = (ServiceRecord) token;
            if (r == null) {
                AppLog.error(TAG, "serviceDoneExecuting but no record: %d, %d, %d, %d", type, startId, res, userId);
            } else {
                // type 1: start done, type 2: stop done
                if (1 == type) {
                    AppLog.debug(TAG, "serviceDoneExecuting (start): %s, %d, %d, %d, %d", token, type, startId, res, userId);
                } else if (2 == type) {
                    ServiceRecord record = findServiceRecord(userId, r.serviceInfo);
                    if (record != null) {
                        if (record.stopping) {
                            AppLog.debug(TAG, "serviceDoneExecuting (stop): %s, %d, %d, %d, %s", token, type, startId, res, record);
                            processRecords.removeService(record);
                        } else {
                            AppLog.debug(TAG, "serviceDoneExecuting (not stopping): %s, %d, %d, %d, %s", token, type, startId, res, record);
                        }
                    } else {
                        AppLog.debug(TAG, "serviceDoneExecuting (no record): %s, %d, %d, %d", token, type, startId, res);
                    }
                } else {
                    AppLog.debug(TAG, "serviceDoneExecuting: %s, %d, %d, %d", token, type, startId, res);
                }
            }
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public IBinder peekService(Intent service, String resolvedType, int userId) {
        IBinder binder = null;
        serviceLock.lock();
        try {
            ServiceInfo info = PluginPackageManager.getInstance().resolveServiceInfo(service, 0);
            if (info == null) {
                return binder;
            }
            ServiceRecord r = findServiceRecord(userId, info);
            if (r == null) {
                return binder;
            }
            ServiceRecord.ConnectionRecord cr = r.getConnection(service);
            if (cr == null) {
                return binder;
            }
            binder = cr.binder;
        } finally {
            serviceLock.unlock();
        }
        return binder;
    }

    @Override
    public void publishService(IBinder token, Intent service, IBinder binder, int userId) {
        if (token == null) {
            AppLog.warn(TAG, "publishService but no token: %s, %s, %d", service, binder, userId);
            return;
        }
        if (!(token instanceof ServiceRecord)) {
            AppLog.warn(TAG, "publishService but invalid token: %s, %s, %s, %d", token, service, binder, userId);
            return;
        }

        serviceLock.lock();
        try {
            ServiceRecord r = (ServiceRecord) token;
            ServiceRecord.ConnectionRecord cr = r.getConnection(service);
            if (cr == null) {
                AppLog.warn(TAG, "publishService but no bound records: %s, %s, %s, %d", token, service, binder, userId);
                return;
            }
            AppLog.debug(TAG, "publishService: %s, %s, %s, %d", token, service, binder, userId);
            cr.binder = binder;

            for (ServiceRecord.ConnectionEntry ce : cr.connections) {
                final ComponentName component = ComponentNames.getComponentName(r.serviceInfo);
                connectService(ce.connection, component, cr, true);
            }
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public ParceledListSlice getServices(int maxNum,
                                         int flags,
                                         int userId) {
        serviceLock.lock();
        try {
            final List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
            final Set<ServiceRecord> records = processRecords.getServices();
            for (ServiceRecord r : records) {
                if (r.processRecord.userId == userId) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();

                    info.uid = r.processRecord.uid;
                    info.pid = r.processRecord.pid;

                    final ProcessRecord processRecord = processRecords.getProcessByPid(r.processRecord.pid);
                    if (processRecord != null) {
                        info.process = processRecord.processName;
                        info.clientPackage = r.serviceInfo.packageName;
                    }

                    info.activeSince = r.createdTime;
                    info.lastActivityTime = r.lastActivity;
                    info.clientCount = r.getClientCount();

                    info.service = ComponentNames.getComponentName(r.serviceInfo);
                    info.started = (r.startId > 0);

                    infos.add(info);
                }
            }
            return new ParceledListSlice(infos);
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public int startActivity(Intent intent, IBinder token, Bundle bOptions, String target, int requestCode, int userId) {
        serviceLock.lock();
        try {
            if (userId < 0) {
                AppLog.error(TAG, "startActivity but START_NOT_CURRENT_USER_ACTIVITY (%d)", userId);
                return -8;
            }

            ActivityInfo info = PluginPackageManager.getInstance().resolveActivityInfo(intent, 0);
            if (info == null) {
                AppLog.error(TAG, "startActivity but START_INTENT_NOT_RESOLVED: %s", intent);
                return -1;
            }

            setClassLoader(intent, info.packageName);


            AppLog.debug(TAG, "startActivity: %s, %s, %s, %s, %d", intent, info, token, target, requestCode);
            int res = activityStack.launchActivity(userId, intent, info, token, bOptions, target, requestCode);

            // Only a MAIN intent with the LAUNCHER category updates the package's last launch
            // time. This happens after the launch whatever its result.
            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                // Launched as from the launcher: update the last launch time
                AppLog.debug(TAG, "startActivity with launch intent: %s", intent);
                InstalledPackageCache.getInstance(context).updateLastLaunchTime(info.packageName, System.currentTimeMillis());
            }

            return res;
        } finally {
            serviceLock.unlock();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder token, Bundle bOptions, int userId) {
        serviceLock.lock();
        try {
            ActivityInfo[] infos = new ActivityInfo[intents.length];
            for (int i = 0; i < intents.length; ++i) {
                ActivityInfo info = PluginPackageManager.getInstance().resolveActivityInfo(intents[i], 0);
                if (info == null) {
                    return -1;
                }
                infos[i] = info;
            }
            return activityStack.launchActivities(userId, intents, infos, token, bOptions);
        } finally {
            serviceLock.unlock();
        }
    }

    @Override
    public AppTaskInfo getAppTasks(int uid) {
        return activityStack.getTasks(uid);
    }

    @Override
    public void onActivityCreated(IBinder token, ActivityInfo info, Intent intent, int taskId, int flags, IBinder clientToken) {
        int pid = Binder.getCallingPid();
        ProcessRecord record = processRecords.getProcessByPid(pid);
        if (record != null) {
            AppLog.debug(TAG, "onActivityCreated, %s, %s, %s, %d, %d, %s", token, info, intent, taskId, flags, clientToken);
            activityStack.activityCreated(record, token, info, intent, taskId, flags, clientToken);
            activityCallbacks.dispatchCreated(ComponentNames.getComponentName(info), UserIdUtil.getUserId());
        } else {
            AppLog.warn(TAG, "onActivityCreated but no record, %s, %s, %s, %d, %d, %s", token, info, intent, taskId, flags, clientToken);
        }
    }

    @Override
    public void onActivityResumed(int userId, ComponentName component, IBinder token) {
        AppLog.debug(TAG, "onActivityResumed, %d, %s", userId, token);
        activityStack.activityResumed(userId, token);
        activityCallbacks.dispatchResumed(component, userId);
    }

    @Override
    public void onActivityPaused(int userId, ComponentName component, IBinder token) {
        AppLog.debug(TAG, "onActivityPaused, %d, %s", userId, token);
        activityCallbacks.dispatchPaused(component, userId);
    }

    @Override
    public boolean onActivityDestroyed(int userId, IBinder token) {
        boolean found = false;
        final ActivityRecord r = activityStack.removeActivity(userId, token);
        if (r != null) {
            found = true;
            final ComponentName component = ComponentNames.getComponentName(r.info);
            activityCallbacks.dispatchDestroyed(component, userId);
            AppLog.debug(TAG, "onActivityDestroyed, %d, %s", userId, token);
        } else {
            AppLog.warn(TAG, "onActivityDestroyed but no record, %d, %s", userId, token);
        }
        return found;
    }

    @Override
    public void setActiveProcess(boolean active) {
        final int pid = Binder.getCallingPid();
        final ProcessRecord record = processRecords.getProcessByPid(pid);
        if (record != null) {
            record.active = active;
            AppLog.debug(TAG, "setActiveProcess (plugin): %s", record);
        } else {
            String procName = ProcessType.getOriginProcessName(pid);
            if (!TextUtils.equals(AppInfo.getHostPackageName(), procName)) {
                AppLog.warn(TAG, "setActiveProcess (unknown): %d, %s, %b", pid, procName, active);
                return;
            } else {
                activeProcess = active;
                AppLog.debug(TAG, "setActiveProcess (main process): %d, %b", pid, active);
            }
        }

        if (!startingAllowed && active) {
            AppLog.debug(TAG, "enable starting process");
            startingAllowed = true;
        }

        handler.removeCallbacks(activityChecker);
        handler.postDelayed(activityChecker, 5000L);
    }

    @Override
    public boolean isActive() {
        return activeProcess || processRecords.hasForegroundProcess();
    }

    @SuppressWarnings("unused")
    @Override
    public void enableNotDisturbMode(boolean enable) {
        AppLog.debug(TAG, "enableNotDisturbMode: %b", enable);
        notDisturbMode = enable;

        // Save status
        context.getSharedPreferences("pref_ams", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("not_disturb_mode", enable)
                .apply();

        updateNotDisturbMode();
    }

    @Override
    public boolean isNotDisturbMode() {
        return notDisturbMode;
    }

    @Override
    public ComponentName getActivityComponent(int userId, IBinder token) {
        return activityStack.getComponent(userId, token);
    }

    @SuppressWarnings("unused")
    @Override
    public String getActivityProcess(int userId, IBinder token) {
        return activityStack.getProcess(userId, token);
    }

    @SuppressWarnings("unused")
    @Override
    public String getActivityAffinity(int userId, IBinder token) {
        return activityStack.getAffinity(userId, token);
    }

    @Override
    public String getProcessPackage(int pid) {
        ProcessRecord r = processRecords.getProcessByPid(pid);
        if (r == null || r.client == null || !r.client.asBinder().isBinderAlive()) {
            return null;
        }
        try {
            return r.client.getProcessPackage();
        } catch (Exception e) {
            AppLog.error(TAG, "getProcessPackage exception", e);
        }
        return null;
    }

    @Override
    public ComponentName getActivityClass(int userId, IBinder token) {
        return activityStack.getComponentClass(userId, token);
    }

    /**
     * A vpid of -1 makes startProcessLocked allocate a slot, and existed false keeps the start
     * subject to the startingAllowed gate.
     */
    ProcessRecord startProcess(ApplicationInfo info, String processName, int userId) {
        return startProcessLocked(info, processName, -1, userId, false);
    }

    @Override
    public ProcessRecord initProcess(String packageName, String processName, int userId) {
        ApplicationInfo info = PluginPackageManager.getInstance().getApplicationInfo(packageName, 0);
        if (info == null) {
            AppLog.error(TAG, "initProcess but no application is found: %s, %s", packageName, processName);
            return null;
        }
        AppLog.debug(TAG, "initProcess: %s, %s", packageName, processName);
        return startProcess(info, processName, userId);
    }

    @Override
    public ProcessRecord initExistedProcess(String packageName, String processName, int userId) {
        final int pid = Binder.getCallingPid();
        serviceLock.lock();
        try {
            // If crash too often for the original package or process, just ignore its startups to protect others.
            final boolean matchPackage = TextUtils.equals(crashPackage, packageName);
            final boolean matchProcess = TextUtils.equals(crashProcess, processName);
            final long currentTime = System.currentTimeMillis();
            if (matchPackage && matchProcess && currentTime - crashTime < 10_000L) {
                if (crashCount >= 2) {
                    AppLog.debug(TAG, "initExistedProcess but is repeating crash process: %s, %s, %d, %d", crashPackage, crashProcess, crashCount, pid);
                    return null;
                }
            }
        } finally {
            serviceLock.unlock();
        }

        // The lock is released before the package manager lookup; startProcessLocked takes it
        // again on its own.
        ApplicationInfo info = PluginPackageManager.getInstance().getApplicationInfo(packageName, 0);
        if (info == null) {
            AppLog.error(TAG, "initExistedProcess but no application is found: %s, %s, %d", packageName, processName, pid);
            return null;
        }
        // The slot index is parsed from the caller's real process name; a negative value means the
        // caller is not running in a slot process.
        int vpid = VpidUtils.parseSlotIndex(ProcessType.getOriginProcessName(pid));
        if (vpid < 0) {
            AppLog.debug(TAG, "initExistedProcess but invalid vpid: %s, %s, %d, %d", packageName, processName, vpid, pid);
            return null;
        }
        AppLog.debug(TAG, "initExistedProcess: %s, %s, %d, %d", packageName, processName, vpid, pid);
        // existed true lets this start pass the startingAllowed gate, because the process is
        // already running.
        return startProcessLocked(info, processName, vpid, userId, true);
    }

    @Override
    public PendingIntentData getPendingIntent(IBinder token) {
        PendingIntentData res = pendingIntents.get(token);
        if (res == null) {
            AppLog.debug(TAG, "getPendingIntent but no data, %s", token);
        } else {
            AppLog.debug(TAG, "getPendingIntent, %s, %s", token, res.packageName);
        }
        return res;
    }

    @Override
    public void addPendingIntent(IBinder token, String packageName, Intent[] intents, int flags, int vpid) {
        final PendingIntentData record = pendingIntents.get(token);
        if (record == null) {
            if ((flags & PendingIntent.FLAG_NO_CREATE) != 0) {
                AppLog.debug(TAG, "addPendingIntent (new but no create), %s, %s, %s, %d", token, packageName, Arrays.toString(intents), vpid);
            } else {
                AppLog.debug(TAG, "addPendingIntent (new), %s, %s, %s, %d", token, packageName, Arrays.toString(intents), vpid);
                pendingIntents.put(token, packageName, intents, vpid);
            }
        } else {
            if (!packageName.equals(record.packageName)) {
                AppLog.error(TAG, "addPendingIntent (conflict), %s, %s, %s, %s, %d", token, packageName, record.packageName, Arrays.toString(record.intents), vpid);
            } else {
                final Intent[] oldIntents = record.intents;
                if (record.intents == null) {
                    record.intents = intents;
                } else {
                    if ((flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0) {
                        record.intents = intents;
                        AppLog.debug(TAG, "addPendingIntent (CANCEL_CURRENT), %s, %s, %s -> %s", token, packageName,
                                Arrays.toString(oldIntents), Arrays.toString(record.intents));
                    } else if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                        // Example: one stored intent and three new ones give a new array of the
                        // old intent followed by new intents 1 and 2. Then all three get their
                        // extras merged. With fewer new intents than stored, the array is kept and
                        // only the first intents.length get new extras.
                        if (intents.length > record.intents.length) {
                            record.intents = new Intent[intents.length];
                            System.arraycopy(oldIntents, 0, record.intents, 0, oldIntents.length);
                            System.arraycopy(intents, oldIntents.length, record.intents, oldIntents.length, intents.length - oldIntents.length);
                        }
                        for (int i = 0; i < intents.length; ++i) {
                            Bundle bundle = intents[i].getExtras();
                            if (bundle != null) {
                                record.intents[i].putExtras(bundle);
                            }
                        }
                        AppLog.debug(TAG, "addPendingIntent (UPDATE_CURRENT), %s, %s, %s -> %s, %d", token, packageName,
                                Arrays.toString(oldIntents), Arrays.toString(record.intents), vpid);
                    } else if ((flags & PendingIntent.FLAG_IMMUTABLE) != 0) {
                        // Keys of the new extras that the stored extras lack are dropped before
                        // merging, so existing keys can change but none are added. Stored {a, b}
                        // and new {a, c} keep b and take the new a, and c is ignored. Stored
                        // intents without extras get nothing.
                        for (int i = 0; i < Math.min(record.intents.length, intents.length); ++i) {
                            Bundle baseBundle = record.intents[i].getExtras();
                            if (baseBundle != null) {
                                Bundle extrasBundle = intents[i].getExtras();
                                if (extrasBundle != null) {
                                    List<String> removed = new ArrayList<>();
                                    for (String key : extrasBundle.keySet()) {
                                        if (!baseBundle.containsKey(key)) {
                                            removed.add(key);
                                        }
                                    }
                                    for (String key : removed) {
                                        extrasBundle.remove(key);
                                    }
                                    record.intents[i].putExtras(extrasBundle);
                                }
                            }
                        }
                        AppLog.debug(TAG, "addPendingIntent (FLAG_IMMUTABLE), %s, %s, %s -> %s, %d", token, packageName,
                                Arrays.toString(oldIntents), Arrays.toString(record.intents), vpid);
                    } else {
                        AppLog.debug(TAG, "addPendingIntent (not change), %s, %s, %s, %s, %d", token, packageName,
                                Arrays.toString(record.intents), Arrays.toString(intents), vpid);
                    }
                }
            }
        }
    }

    @Override
    public void removePendingIntent(int vpid) {
        PendingIntentData record = pendingIntents.find(vpid);
        if (record == null) {
            AppLog.debug(TAG, "removePendingIntent but no record: %d", vpid);
        } else {
            AppLog.debug(TAG, "removePendingIntent: %d", vpid);
            pendingIntents.remove(record);
        }
    }

    @Override
    public int getUidForPid(int pid) {
        int uid;
        if (pid == Process.myPid()) {
            uid = Process.SYSTEM_UID;
        } else {
            ProcessRecord r = processRecords.getProcessByPid(pid);

            if (r == null && processStarting) {
                // Wait for the process start in progress to finish.
                serviceLock.lock();
                serviceLock.unlock();

                // cannot find... try again
                r = processRecords.getProcessByPid(pid);
            }

            uid = r != null ? r.uid : -1;
        }
        return uid;
    }

    @Override
    public boolean killBackgroundProcesses(String packageName) {
        AppLog.debug(TAG, "killBackgroundProcesses: %s", packageName);
        return false;
    }

    @Override
    public boolean killApplication(String packageName) {
        boolean result = true;
        if (AppInfo.isHostPackage(packageName)) {
            AppLog.error(TAG, "killApplication but is host");
            result = false;
        } else {
            serviceLock.lock();
            try {
                AppLog.debug(TAG, "killApplication: %s", packageName);

                // Resume broadcast no matter what
                BroadcastDispatcher.getInstance().resumePackage(packageName);

                pendingIntents.removePackage(packageName);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Also cancel all jobs of this package
                    JobSchedulerService.getInstance().cancelPackageJobs(packageName);
                }

                Set<ProcessRecord> needKill = processRecords.getProcessesByPackage(packageName);
                for (ProcessRecord record : needKill) {
                    AppLog.debug(TAG, "killApplication: %s", record);
                    killProcessByClient(record);
                }
            } finally {
                serviceLock.unlock();
            }
        }
        return result;
    }

    @SuppressWarnings({"unused", "SameReturnValue"})
    @Override
    public boolean killApplicationProcess(String processName, int uid) {
        boolean result = true;
        serviceLock.lock();
        try {
            ProcessRecord record = processRecords.findProcess(uid, processName);
            if (record != null) {
                AppLog.debug(TAG, "killApplicationProcess: %s, %d", processName, uid);
                killProcessByClient(record);
            } else {
                AppLog.warn(TAG, "killApplicationProcess but no process: %s, %d", processName, uid);
                result = false;
            }
        } finally {
            serviceLock.unlock();
        }
        return result;
    }

    @Override
    public int getHostPid() {
        return Process.myPid();
    }

    @Override
    public int getHostUid() {
        return IOHook.getOriginalUid();
    }

    @Override
    public void finishReceiver(PendingResultData pendingResult) {
        BroadcastDispatcher.getInstance().finishDelivery(pendingResult);
    }

    @Override
    public PendingIntent getServicePendingIntent(ComponentName component) {
        PendingIntent pendingIntent = null;

        serviceLock.lock();
        try {
            out:
            for (ServiceRecord record : processRecords.getServices()) {
                if (record.serviceInfo.packageName.equals(component.getPackageName())
                        && record.serviceInfo.name.equals(component.getClassName())) {
                    for (ServiceRecord.ConnectionRecord cr : new ArrayList<>(record.connections.values())) {
                        for (ServiceRecord.ConnectionEntry ce : new ArrayList<>(cr.connections)) {
                            if (ce.pendingIntent != null) {
                                pendingIntent = ce.pendingIntent;
                                break out;
                            }
                        }
                    }
                }
            }
        } finally {
            serviceLock.unlock();
        }

        return pendingIntent;
    }

    @Override
    public boolean addListener(ActivityCallback listener) {
        return activityCallbacks.register(listener);
    }

    @Override
    public boolean removeListener(ActivityCallback listener) {
        return activityCallbacks.unregister(listener);
    }

    @SuppressWarnings("unused")
    @Override
    public void setPackageSuspended(String packageName, boolean suspended) {
        if (suspended) {
            BroadcastDispatcher.getInstance().suspendPackage(packageName);
        } else {
            BroadcastDispatcher.getInstance().resumePackage(packageName);
        }
    }

    @Override
    public List<ProcessRecord> getProcessRecords() {
        return new ArrayList<>(processRecords.getProcesses());
    }

    @Override
    public ProcessRecord getProcessRecord(int pid) {
        return processRecords.getProcessByPid(pid);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public String[] getClientLogCache(int pid) {
        if (pid == 0) {
            return AppLog.getRecentLogs();
        } else {
            ProcessRecord r = processRecords.getProcessByPid(pid);
            if (r == null || r.client == null || !r.client.asBinder().isBinderAlive()) {
                return null;
            }
            if (!r.active) {
                // Only active processes are asked for their logs
                return null;
            }
            try {
                return r.client.getClientLogCache();
            } catch (Exception e) {
                AppLog.error(TAG, "get client log cache exception: %d", pid);
                return null;
            }
        }
    }

    @Override
    public int checkPermission(String permission, int pid, int uid, IBinder token) {
        if (permission == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (pid == getHostPid()) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (uid == Process.ROOT_UID || uid == getHostUid() || uid == Process.SYSTEM_UID) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (token != null) {
            // With a token, check against the calling UID
            int callingUid = Binder.getCallingUid();
            AppLog.debug(TAG, "checkPermissionWithToken: %s, %d -> %d", permission, uid, callingUid);
            uid = callingUid;
        } else {
            AppLog.debug(TAG, "checkPermissionWithToken: %s, %d", permission, uid);
        }

        return PluginPackageManager.getInstance().checkUidPermission(permission, uid);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean checkActivityToken(IBinder token) {
        return activityStack.isValidToken(token, UserIdUtil.getUserId());
    }

    @SuppressWarnings({"SameReturnValue", "unused"})
    @Override
    public boolean waitClientAttached(int pid) {
        ProcessRecord r = processRecords.getProcessByPid(pid);
        if (r == null) {
            AppLog.warn(TAG, "start wait client attached but no record is found: %d", pid);
            return false;
        }
        Runnable attachTimeout = r.attachTimeout;
        if (attachTimeout != null) {
            synchronized (attachTimeout) {
                try {
                    AppLog.debug(TAG, "start wait client attached: %d", pid);
                    // unless the client attached or died since the timeout was read
                    if (r.attachTimeout == attachTimeout) {
                        // The identity check runs inside the monitor. If a notifier cleared the
                        // field after it was read above, the wait is skipped; without the check
                        // this thread could wait for a notification that was already sent.
                        attachTimeout.wait();
                    }
                    AppLog.debug(TAG, "finish wait client attached: %d", pid);
                } catch (InterruptedException e) {
                    AppLog.error(TAG, "wait client attached exception", e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The activity stack is changed under serviceLock; the result only decides which message is
     * logged.
     */
    public void finishActivityIfRunning(ComponentName component) {
        boolean res;

        serviceLock.lock();
        try {
            res = activityStack.finishActivity(component);
        } finally {
            serviceLock.unlock();
        }

        if (res) {
            AppLog.debug(TAG, "finishActivityIfRunning: %s", component);
        } else {
            AppLog.debug(TAG, "finishActivityIfRunning (not running): %s", component);
        }
    }

    /**
     * Stops the first running record of the component with force true, so its bound clients are
     * disconnected too instead of keeping it alive.
     */
    public void disableServiceComponent(ComponentName component) {
        serviceLock.lock();
        try {
            ServiceRecord toStop = null;
            for (ServiceRecord record : processRecords.getServices()) {
                if (record.serviceInfo.packageName.equals(component.getPackageName())
                        && record.serviceInfo.name.equals(component.getClassName())) {
                    toStop = record;
                    break;
                }
            }
            if (toStop != null) {
                AppLog.debug(TAG, "disableServiceComponent: %s", toStop);
                stopServiceInner(toStop, component, true);
            } else {
                AppLog.debug(TAG, "disableServiceComponent (not running): %s", component);
            }
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * The package is marked frozen before the kill, so while the lock is held and afterwards
     * startProcessLocked refuses new processes for it.
     */
    public void freezePackage(String packageName) {
        serviceLock.lock();
        try {
            AppLog.debug(TAG, "freezePackage: %s", packageName);
            frozenPackages.add(packageName);
            killApplication(packageName);
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * Lifts the start ban only; processes killed while frozen come back only on a later start
     * request.
     */
    public void unfreezePackage(String packageName) {
        serviceLock.lock();
        try {
            AppLog.debug(TAG, "unfreezePackage: %s", packageName);
            frozenPackages.remove(packageName);
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * Runs without serviceLock and tells every live client about the new package. A client whose
     * call throws is logged and skipped, and the rest are still told.
     */
    public void onPackageInstalled(String packageName) {
        AppLog.debug(TAG, "onPackageInstalled: %s", packageName);
        for (ProcessRecord record : processRecords.getProcesses()) {
            if (record.client != null && record.client.asBinder().isBinderAlive()) {
                try {
                    record.client.onPackageInstalled(packageName);
                } catch (Exception e) {
                    AppLog.warn(TAG, "onPackageInstalled exception: " + packageName, e);
                }
            }
        }
    }

    boolean handleStaticBroadcast(ActivityInfo info, Intent intent, PendingResultData pending, long token) {
        // Excluded actions are delivered as they are, others are mapped back to the real intent.
        final boolean isExcluded = BroadcastRedirect.isExcluded(intent.getAction());
        // Excluded actions are delivered unchanged. Other intents must map back to a real intent
        // and carry a non-negative user id extra, which defaults to the current user; otherwise
        // the broadcast is not delivered and false is returned.
        Intent realIntent = intent;
        if (!isExcluded) {
            realIntent = DefaultReturns.getRealIntent(info.packageName, intent);
            if (realIntent == null) {
                AppLog.error(TAG, "handleStaticBroadcast but no real intent: %s, %s", info, intent);
                return false;
            }

            final int userId = intent.getIntExtra(ExtraKeys.userIdKey, UserIdUtil.getUserId());
            if (userId < 0) {
                AppLog.warn(TAG, "Sent a broadcast without userId " + realIntent);
                return false;
            }
        }

        // The optional component extra limits delivery to one receiver; handleUserBroadcast checks
        // it against this receiver.
        final ComponentName component = intent.getParcelableExtra(ExtraKeys.componentKey);

        final int uid = PluginPackageManager.getInstance().getPluginUid(info.packageName);
        return handleUserBroadcast(uid, info, component, realIntent, pending, token);
    }

    /**
     * Plugin processes are keyed by the package's plugin uid plus process name, as in
     * startProcessLocked.
     */
    ProcessRecord getProcessRecordByName(String packageName, String processName) {
        int uid = PluginPackageManager.getInstance().getPluginUid(packageName);
        return processRecords.findProcess(uid, processName);
    }

    /**
     * A live registered process with this uid and name is reused: a package it does not hold yet
     * is added to the record and to its client. Only then are the frozen and startingAllowed gates
     * applied, followed by recycling when slots run low, slot allocation and performStartProcess.
     * Any exception yields null with the lock released.
     */
    private ProcessRecord startProcessLocked(ApplicationInfo info, String processName, int vpid, int userId, boolean existed) {
        ProcessRecord res = null;
        serviceLock.lock();
        try {
            ProcessRecord r = processRecords.findProcess(info.uid, processName);
            if (r != null && r.client.asBinder().isBinderAlive()) {
                if (r.packages.contains(info.packageName)) {
                    res = r;
                    AppLog.debug(TAG, "startProcessLocked (already): %s", r);
                } else {
                    // Add the package to the running process
                    AppLog.debug(TAG, "startProcessLocked (already but new package): %s", r);
                    r.packages.add(info.packageName);
                    r.client.addPackage(info.packageName);
                    res = r;
                }
                return res;
            }

            if (frozenPackages.contains(info.packageName)) {
                AppLog.debug(TAG, "startProcessLocked but package is frozen now: %s, %s, %d", info.packageName, processName, vpid);
                return null;
            }

            if (!startingAllowed && !existed) {
                // While starting is disabled, only the listed GMS processes may start.
                if (!"com.google.android.gms".equals(info.packageName)) {
                    // With starting disabled, only a new process of the gms package whose name is
                    // listed in protectedProcesses may start; any other start returns null.
                    AppLog.debug(TAG, "startProcessLocked but cannot start process now: %s, %s", info.packageName, processName);
                    return null;
                }

                String[] allowProcesses = protectedProcesses.get("com.google.android.gms");
                boolean allowed = false;
                if (allowProcesses != null) {
                    for (String name : allowProcesses) {
                        if (name.equals(processName)) {
                            allowed = true;
                            break;
                        }
                    }
                }

                if (!allowed) {
                    AppLog.debug(TAG, "startProcessLocked but cannot start process now (GMS): %s, %s", info.packageName, processName);
                    return null;
                } else {
                    AppLog.debug(TAG, "startProcessLocked (cannot start but is GMS): %s, %s", info.packageName, processName);
                }
            }

            AppLog.debug(TAG, "startProcessLocked (need start process): %s, %s, %d, %d, %d", info.packageName, processName, info.uid, vpid, userId);

            int processCount = processRecords.processCount();
            AppLog.debug(TAG, "process usage: %d / %d (%d)", processCount, VpidUtils.slotCount, 3L);

            // Recycle idle processes when fewer than 3 process slots are left.
            if (VpidUtils.slotCount - processCount < 3L) {
                // Example with 20 slots and 18 processes: 2 free is under 3, so idle, unprotected
                // processes are killed before the new start.
                recycleAllProcessIfNecessary(false);
            }

            // Assign a new vpid if not given.
            if (vpid < 0) {
                // A caller-given vpid, as in initExistedProcess, is kept; otherwise a free slot is
                // chosen, and none free means null.
                vpid = allocateProcessId(info.packageName, processName);
            }
            if (vpid < 0) {
                return null;
            }
            res = performStartProcess(info.uid, vpid, info, processName);
        } catch (Exception e) {
            AppLog.warn(TAG, "startProcessLocked Exception", e);
        } finally {
            serviceLock.unlock();
        }
        return res;
    }

    /**
     * Checks the APK and the 64-bit requirement first, then builds the record and its attach
     * timeout. It sends init_process with the record, app info and providers to the slot's
     * provider. The reply gives the pid and client binder; the record is registered, then
     * attached, and removed again if attaching fails.
     */
    private ProcessRecord performStartProcess(int uid, int vpid, ApplicationInfo info, String processName) {
        ProcessRecord res = null;

        if (!ApkVerifier.getInstance().isValidApk(info.packageName, info.sourceDir)) {
            AppLog.error(TAG, "performStartProcess but invalid apk: %d, %d, %s, %s", uid, vpid, info.packageName, info.sourceDir);
            return null;
        }
        if (needs64BitHost(info.packageName)) {
            AppLog.warn(TAG, "performStartProcess but need 64 bits host: %d, %d, %s, %s", uid, vpid, info.packageName, info.sourceDir);
            return null;
        }

        try {
            processStarting = true;

            final ProcessRecord r = new ProcessRecord(info.packageName, processName, uid, vpid);
            // Posted for 60 seconds by linkClientDeath. If the client has not attached by then,
            // its process is killed and waitClientAttached callers are woken through this
            // runnable's monitor.
            r.attachTimeout = new Runnable() {
                @Override
                public void run() {
                    AppLog.error(TAG, "client attachClient timeout: %s", r);
                    Process.killProcess(r.pid);
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            };

            Bundle data = new Bundle();
            data.putParcelable(ExtraKeys.processRecordKey, r);
            data.putParcelable(ExtraKeys.targetInfoKey, info);
            List<ProviderInfo> infos = PluginPackageManager.getInstance().queryProviders(processName, uid, 0);
            // The bundle needs an ArrayList, so the returned list is copied into one.
            ArrayList<ProviderInfo> providers = new ArrayList<>();
            for (ProviderInfo pi : infos) {
                providers.add(pi);
            }
            data.putParcelableArrayList(ExtraKeys.providersKey, providers);

            final Uri uri = VpidUtils.getProviderUri(context, vpid, info.packageName);
            AppLog.debug(TAG, "performStartProcess: %s, %s, %s, %s", uri, info, r, infos);
            // The call goes to the provider for slot vpid; a null result means the slot process
            // never answered, and nothing is registered.
            Bundle result = context.getContentResolver().call(uri, "init_process", null, data);
            if (result == null) {
                AppLog.error(TAG, "performStartProcess but no response received");
                return null;
            }
            r.pid = result.getInt(ExtraKeys.pidKey);
            AppLog.debug(TAG, "start process: %s -> %d (P%02d), %d, %s", processName, r.pid, vpid, uid, uri);

            // Register the process before attaching its client
            processRecords.addProcess(r);

            // The record is already registered at this point: attach makes the client call back
            // (onClientAttached and others), and those look it up by pid.
            if (attachClient(r.pid, result.getBinder(ExtraKeys.clientKey), r)) {
                res = r;
            } else {
                processRecords.removeProcess(r.uid, r.processName);
                res = null;
            }
        } finally {
            // Reset in finally, so the early null return above cannot leave getUidForPid waiting
            // on a start that has ended.
            processStarting = false;
        }

        return res;
    }

    /**
     * True only when the host can tell ABIs apart and the package is marked 64-bit only or
     * requests Play Games. The 64-bit host must also be installed but outdated; with no cached
     * setting the answer is false.
     */
    private boolean needs64BitHost(String packageName) {
        if (!ApkAbiChecker.isHostSupported()) {
            return false;
        }
        InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
        return setting != null && (setting.bits64Only || setting.requestPlayGames)
                && PackageEnvironment.isHost64Installed() && PackageEnvironment.isHost64Outdated();
    }

    /**
     * Both the client interface and its application thread are required. If either is missing, the
     * started process is killed and false is returned, so performStartProcess drops the record.
     */
    private boolean attachClient(int pid, IBinder binder, ProcessRecord r) {
        final ClientInterface clientInterface = ClientInterface.Stub.asInterface(binder);
        if (clientInterface == null) {
            AppLog.error(TAG, "attachClient client is null");
            Process.killProcess(pid);
            return false;
        }
        IInterface appThread = null;
        try {
            appThread = ApplicationThreadRef.asInterface.call(clientInterface.getAppThread());
        } catch (Exception e) {
            // ignore
        }

        if (appThread == null) {
            AppLog.error(TAG, "attachClient thread is null");
            Process.killProcess(pid);
            return false;
        }

        r.client = clientInterface;
        r.appThread = appThread;

        linkClientDeath(clientInterface, r);

        return true;
    }

    /**
     * The death recipient unlinks itself, then runs onProcessDead under serviceLock. The timeout
     * is posted before attach() so that a client that never calls back is still killed. If
     * attach() throws, the timeout is cancelled and cleared and the process killed at once.
     */
    private void linkClientDeath(final ClientInterface clientBinder, final ProcessRecord r) {
        IBinder binder = clientBinder.asBinder();
        try {
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    binder.unlinkToDeath(this, 0);

                    serviceLock.lock();
                    try {
                        onProcessDead(r);
                    } finally {
                        serviceLock.unlock();
                    }
                }
            }, 0);
        } catch (Exception e) {
            AppLog.error(TAG, "linkToDeath exception", e);
        }

        try {
            handler.postDelayed(r.attachTimeout, 60_000L);
            clientBinder.attach();
        } catch (Exception e) {
            AppLog.error(TAG, "client attachClient exception: " + r, e);
            handler.removeCallbacks(r.attachTimeout);
            r.attachTimeout = null;
            Process.killProcess(r.pid);
        }
    }

    /**
     * Wakes attach waiters first. The registry entry and its services are removed only when the
     * registered record for this uid and name still has the dead pid, so a newer process under the
     * same name is left in place. The activity stack and the host package are told in both cases.
     */
    private void onProcessDead(ProcessRecord record) {
        if (record.attachTimeout != null) {
            handler.removeCallbacks(record.attachTimeout);
            synchronized (record.attachTimeout) {
                record.attachTimeout.notifyAll();
                record.attachTimeout = null;
            }
        }

        final ProcessRecord current = processRecords.findProcess(record.uid, record.processName);
        if (current != null && current.pid == record.pid) {
            AppLog.debug(TAG, "onProcessDead: %s", record);
            processRecords.removeProcess(record.uid, record.processName);
            processRecords.removeServicesForProcess(record);
            GmsProcessHelper.onProcessStopped(context, record.vpid);
        } else {
            AppLog.debug(TAG, "onProcessDead (pid not matched with current): %s, %s", record, current);
        }

        activityStack.onProcessDied(record);

        Intent intent = new Intent(BroadcastRedirect.actionProcessDead);
        intent.setPackage(AppInfo.getHostPackageName());
        intent.putExtra(ExtraKeys.processRecordKey, record);

        context.sendBroadcast(intent);
    }

    /**
     * Processes of the gms package get fixed slots 0, 1 and 2 by process name. Other names scan
     * from vpidCursor + 1 to the slot count and skip any slot a registered process uses. If that
     * pass finds nothing, the cursor is reset and the scan wraps around. -1 means no free slot.
     */
    private int allocateProcessId(String packageName, String processName) {
        if ("com.google.android.gms".equals(packageName)) {
            if ("com.google.android.gms.persistent".equals(processName)) {
                return 0;
            } else if ("com.google.android.gms".equals(processName)) {
                return 1;
            } else if ("com.google.android.gms.ui".equals(processName)) {
                return 2;
            }
        }

        int vpid = -1;

        // The for header raises vpidCursor only once per call. Example: with cursor 2 and slots 3
        // and 4 in use, the scan returns 5 and leaves vpidCursor at 3.
        int cursor = vpidCursor;

        // Find a free vpid by queries recorded vpid tables.
        for (int i = ++vpidCursor; i < VpidUtils.slotCount; ++i) {
            boolean alreadyUsed = false;
            for (ProcessRecord entry : processRecords.getProcesses()) {
                if (entry.vpid == i) {
                    alreadyUsed = true;
                    break;
                }
            }
            if (!alreadyUsed) {
                vpid = i;
                break;
            }
        }
        if (vpid == -1) {
            // Reached the max virtual process count, we'd best try again
            vpidCursor = 2;
            // Second pass: the cursor becomes 3 and slots from 3 up to the old cursor, exclusive,
            // are scanned. With old cursor 7 that means slots 3 to 6.
            for (int i = ++vpidCursor; i < cursor; ++i) {
                boolean found = false;
                for (ProcessRecord entry : processRecords.getProcesses()) {
                    if (entry.vpid == i) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    vpid = i;
                    break;
                }
            }
        }
        return vpid;
    }

    /**
     * Runs on the main looper five seconds after the latest setActiveProcess call. When anything
     * is active it keeps the core service alive. Otherwise it stops keep-alive, may disable
     * starting, and recycles processes: forced in not-disturb mode, which kills every unprotected
     * process, and otherwise idle ones only. It then posts StateFlag only when the foreground
     * state changed.
     */
    private Runnable activityChecker = new Runnable() {
        @Override
        public void run() {
            boolean oldForeground = lastForeground;
            boolean active = isActive();
            AppLog.debug(TAG, "handle activity status: %b, %b", active, notDisturbMode);
            CoreService service = CoreService.getInstance();
            if (active) {
                if (service != null) {
                    service.startKeepAlive();
                }
            } else {
                if (service != null) {
                    service.stopKeepAlive();
                }
                if (startingAllowed && notDisturbMode) {
                    // Nothing is active in not-disturb mode: stop starting new processes.
                    AppLog.debug(TAG, "disable starting process");
                    startingAllowed = false;
                }
                serviceLock.lock();
                try {
                    recycleAllProcessIfNecessary(notDisturbMode);
                } finally {
                    serviceLock.unlock();
                }
            }
            boolean latestForeground = processRecords.hasForegroundProcess();
            lastForeground = latestForeground;
            if (latestForeground != oldForeground) {
                EventBus.getDefault().post(new StateFlag(latestForeground));
            }
        }
    };

    /**
     * Starts or reuses the service's process and creates a record if none exists: create is
     * scheduled before the record is added. lastActivity is refreshed. A call from startService
     * also raises startId and schedules the arguments, with taskRemoved true only for apps
     * targeting below ECLAIR. The component is returned even if scheduling threw; null only when
     * no process could be started.
     */
    private ComponentName startServiceCommon(Intent service, ServiceInfo info, boolean fromStartService, int userId) {
        ProcessRecord processRecord = startProcess(info.applicationInfo, info.processName, userId);
        if (processRecord == null) {
            AppLog.error(TAG, "startServiceCommon but unable to start new Process for : " + ComponentNames.getComponentName(info));
            return null;
        }
        IInterface appThread = processRecord.appThread;

        AppLog.debug(TAG, "startServiceCommon: %s, %b, %s, %s", service, fromStartService, info.name, processRecord);

        ServiceRecord r = findServiceRecord(userId, info);
        if (r == null) {
            AppLog.debug(TAG, "startServiceCommon and create new service record");
            r = new ServiceRecord();
            r.createdTime = SystemClock.elapsedRealtime();
            r.processRecord = processRecord;
            r.serviceInfo = info;
            try {
                ServiceScheduler.scheduleCreateService(appThread, r, r.serviceInfo, 0);
            } catch (Exception e) {
                AppLog.error(TAG, "startServiceCommon exception", e);
            }
            processRecords.addService(r);
        }
        r.lastActivity = SystemClock.uptimeMillis();
        if (fromStartService) {
            r.startId++;
            AppLog.debug(TAG, "startServiceCommon (fromStartService): %s, lastStartId=%d", info.name, r.startId);
            boolean taskRemoved = info.applicationInfo != null && info.applicationInfo.targetSdkVersion < Build.VERSION_CODES.ECLAIR;
            try {
                ServiceScheduler.scheduleServiceArgs(appThread, r, taskRemoved, r.startId, 0, service);
            } catch (Exception e) {
                AppLog.error(TAG, "scheduleServiceArgs exception", e);
            }
        }
        return ComponentNames.getComponentName(info);
    }

    /**
     * startId is always reset, even when stopping is refused, so a later final unbind stops the
     * service. It returns 0 while connections exist and force is false. Otherwise every connection
     * gets a null binder to report the disconnect, each intent is unbound, the stop is scheduled,
     * and 1 is returned.
     */
    private int stopServiceInner(ServiceRecord r, ComponentName component, boolean force) {
        r.startId = 0;
        int res;
        // If force is set, it also unbinds all connections.
        int clientCount = r.getConnectionCount();
        if (clientCount > 0 && !force) {
            res = 0;
            AppLog.debug(TAG, "stopServiceInner but has connection and not force: %s, %s, %d", r, component, clientCount);
        } else {
            for (ServiceRecord.ConnectionRecord cr : new ArrayList<>(r.connections.values())) {
                for (ServiceRecord.ConnectionEntry ce : new ArrayList<>(cr.connections)) {
                    try {
                        ce.connection.connected(component, null, false);
                    } catch (Exception e) {
                        AppLog.error(TAG, "stopServiceInner exception: " + ce.connection, e);
                    }
                }
                try {
                    ServiceScheduler.scheduleUnbindService(r.processRecord.appThread, r, cr.intent);
                } catch (Exception e) {
                    AppLog.warn(TAG, "stopServiceInner scheduleUnbindService exception", e);
                }
            }
            scheduleStopService(r);
            res = 1;
        }
        return res;
    }

    /**
     * Returns the first record whose process has this user id and whose service matches info;
     * services of other users are never matched.
     */
    private ServiceRecord findServiceRecord(int userId, ServiceInfo info) {
        ServiceRecord res = null;
        final Set<ServiceRecord> records = processRecords.getServices();
        for (ServiceRecord r : records) {
            if (r.processRecord.userId == userId) {
                if (ComponentNames.isSameComponent(info, r.serviceInfo)) {
                    res = r;
                    break;
                }
            }
        }
        return res;
    }

    private ServiceRecord findServiceRecordByConnection(IServiceConnection connection) {
        ServiceRecord res = null;
        Set<ServiceRecord> records = processRecords.getServices();
        for (ServiceRecord r : records) {
            if (r.hasConnection(connection)) {
                res = r;
                break;
            }
        }
        return res;
    }

    /**
     * broadcast is true when called from publishService, that is, from the service process's
     * binder call. Clearing the calling identity around connected() makes those calls go out as
     * this process. Binders whose descriptor ConnectionDelegate claims are wrapped in a delegate
     * before delivery.
     */
    private void connectService(IServiceConnection connection,
                                ComponentName component,
                                ServiceRecord.ConnectionRecord cr,
                                boolean broadcast) {
        long identity = 0;
        if (broadcast) {
            identity = clearCallingIdentity();
        }
        try {
            String descriptor = DefaultReturns.getDescriptor(cr.binder);
            if (ConnectionDelegate.isDelegateService(descriptor)) {
                final ConnectionDelegate delegate = new ConnectionDelegate(component, cr.binder);
                AppLog.debug(TAG, "connectService (delegate): %s -> %s, %s, %s, %s, %s", cr.binder, delegate, connection, component, cr.intent, descriptor);
                connection.connected(component, delegate, false);
            } else {
                AppLog.debug(TAG, "connectService: %s, %s, %s, %s, %s", cr.binder, connection, component, cr.intent, descriptor);
                connection.connected(component, cr.binder, false);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "connectService exception", e);
        } finally {
            if (broadcast) {
                restoreCallingIdentity(identity);
            }
        }
    }

    /**
     * A null component means any matching receiver; a given one must equal this receiver, or
     * nothing is delivered.
     */
    private boolean handleUserBroadcast(int uid, ActivityInfo info, ComponentName component, Intent intent, PendingResultData pending, long token) {
        boolean handled = false;
        if (component == null || ComponentNames.getComponentName(info).equals(component)) {
            handled = deliverBroadcast(uid, info, intent, pending, token);
        } else {
            AppLog.warn(TAG, "handleUserBroadcast but invalid component: %s, %s", ComponentNames.getComponentName(info), component);
        }
        return handled;
    }

    /**
     * Uses the receiver's running process or starts one for the current user. Delivery needs both
     * an application thread and a live client; otherwise false is returned.
     */
    private boolean deliverBroadcast(int uid, ActivityInfo info, Intent intent, PendingResultData pending, long token) {
        boolean handled = false;
        ProcessRecord processRecord = processRecords.findProcess(uid, info.processName);
        if (processRecord == null) {
            processRecord = startProcess(info.applicationInfo, info.processName, UserIdUtil.getUserId());
        }
        if (processRecord != null && processRecord.appThread != null) {
            if (processRecord.client != null && processRecord.client.asBinder().isBinderAlive()) {
                handled = scheduleReceiver(processRecord.client, uid, info, intent, pending, token);
            }
        }
        return handled;
    }

    /**
     * The broadcast is added to the dispatcher before the client call, so a quick finishReceiver
     * from the client finds it. Any Throwable from the call makes the result false.
     */
    private boolean scheduleReceiver(ClientInterface client, int uid, ActivityInfo activityInfo, Intent intent, PendingResultData pending, long token) {
        boolean res = true;
        final ComponentName component = ComponentNames.getComponentName(activityInfo);
        BroadcastDispatcher.getInstance().addBroadcast(uid, activityInfo, pending);
        try {
            AppLog.debug(TAG, "scheduleReceiver [%s, %s]: %s", activityInfo.packageName, activityInfo.processName, intent);
            client.scheduleReceiver(activityInfo.processName, component, intent, pending, token);
        } catch (Throwable e) {
            AppLog.error(TAG, "scheduleReceiver exception", e);
            res = false;
        }
        return res;
    }

    /**
     * Services of the process are force-stopped first, while the caller holds serviceLock. A
     * worker thread then kills the process, directly or through its client. The caller waits on
     * killCondition for up to five seconds, which releases serviceLock so the worker can signal.
     * killFinished, not the reason the wait ended, decides whether the pid is force-killed.
     */
    private void killProcessByClient(final ProcessRecord record) {
        // Stop all services of this process first.
        stopServiceOfProcess(record);

        // Ask the client to kill itself on a worker thread; force kill if it does not finish in time.
        new Thread() {
            @Override
            public void run() {
                record.killFinished = false;
                GmsProcessHelper.onProcessStopped(context, record.vpid);
                if (record.client == null || !record.client.asBinder().isBinderAlive()) {
                    AppLog.debug(TAG, "killProcessByClient directly: %s (%d)", record.processName, record.pid);
                    Process.killProcess(record.pid);
                } else {
                    AppLog.debug(TAG, "killProcessByClient by client: %s (%d)", record.processName, record.pid);
                    try {
                        // In not-disturb mode the client is asked to die without finishing its
                        // activities.
                        boolean finishActivities = !notDisturbMode;
                        record.client.killProcess(finishActivities);
                    } catch (Exception e) {
                        AppLog.warn(TAG, "killProcessByClient exception, kill it directly: " + record.processName + ", " + record.pid, e);
                        Process.killProcess(record.pid);
                    }
                }
                record.killFinished = true;
                AppLog.debug(TAG, "killProcessByClient done: %s (%d)", record.processName, record.pid);
                serviceLock.lock();
                try {
                    killCondition.signalAll();
                } finally {
                    serviceLock.unlock();
                }
            }
        }.start();

        serviceLock.lock();
        try {
            killCondition.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            AppLog.error(TAG, "killProcessByClient wait kill process exception: " + record.processName + ", " + record.pid, e);
        } finally {
            serviceLock.unlock();
        }

        if (!record.killFinished) {
            AppLog.warn(TAG, "killProcessByClient timeout, force kill: %s (%d)", record.processName, record.pid);
            Process.killProcess(record.pid);
        }
    }

    /**
     * Processes may start when not-disturb mode is off or anything is active; the dispatcher and
     * the three pending-intent stubs all get the same value.
     */
    private void updateNotDisturbMode() {
        boolean mayRun = !notDisturbMode;
        mayRun |= isActive();
        AppLog.debug(TAG, "handleNotDisturbMode: %b, %b", notDisturbMode, mayRun);

        BroadcastDispatcher.getInstance().setMayStartProcess(mayRun);
        PendingIntentStubActivity.setMayRun(mayRun);
        PendingIntentStubService.setMayRun(mayRun);
        PendingIntentStubReceiver.setMayRun(mayRun);
    }

    /**
     * force kills every process that has no protected package/process pair. Without force each
     * process goes through recycleProcess, which also spares processes that still have activities
     * or services.
     */
    private void recycleAllProcessIfNecessary(boolean force) {
        AppLog.debug(TAG, "recycleAllProcessIfNecessary, force=%b", force);
        Set<ProcessRecord> records = processRecords.getProcesses();
        if (force) {
            for (ProcessRecord record : records) {
                boolean toKill = true;
                for (String packageName : record.packages) {
                    if (isProtectedProcess(packageName, record.processName)) {
                        toKill = false;
                        AppLog.debug(TAG, "recycleAllProcessIfNecessary but is protected: %s", record);
                        break;
                    }
                }
                if (toKill) {
                    killProcessByClient(record);
                }
            }
        } else {
            for (ProcessRecord record : records) {
                recycleProcess(record.pid);
            }
        }
    }

    /**
     * stopping is set first: bindService then treats the record as gone, and serviceDoneExecuting
     * may remove it. The stop is scheduled only when both the application thread and the record
     * binder are alive. Before LOLLIPOP the record is dropped right away instead of waiting for
     * that report.
     */
    private void scheduleStopService(ServiceRecord r) {
        r.stopping = true;
        try {
            if (r.processRecord.appThread.asBinder().isBinderAlive() && r.isBinderAlive()) {
                ServiceScheduler.scheduleStopService(r.processRecord.appThread, r);
            } else {
                AppLog.debug(TAG, "scheduleStopService but appThread is not alive: %s", r);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "scheduleStopService exception: " + r, e);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the record is removed at once; otherwise it is removed
            // when the stop is reported through serviceDoneExecuting.
            processRecords.removeService(r);
        }
    }

    /**
     * An empty name does nothing. Otherwise the package's pending intents and jobs are dropped,
     * and every process hosting one of its services has all its services force-stopped.
     */
    private void stopPackageService(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            AppLog.debug(TAG, "stopPackageService: %s", packageName);
            pendingIntents.removePackage(packageName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerService.getInstance().cancelPackageJobs(packageName);
            }
            for (ServiceRecord record : processRecords.getServices()) {
                if (packageName.equals(record.serviceInfo.packageName)) {
                    stopServiceOfProcess(record.processRecord);
                }
            }
        }
    }

    /**
     * Services are matched to the process by pid and each is force-stopped, so bound clients are
     * disconnected as well.
     */
    private void stopServiceOfProcess(ProcessRecord record) {
        for (String packageName : record.packages) {
            for (ServiceRecord servRec : processRecords.getServices()) {
                if (servRec.processRecord.pid == record.pid) {
                    AppLog.debug(TAG, "stopServiceOfProcess [%s, %s], stop service: %s", packageName, record.processName, servRec.serviceInfo);
                    stopServiceInner(servRec, ComponentNames.getComponentName(servRec.serviceInfo), true);
                }
            }
        }
    }

    /**
     * True only when the package has an entry in protectedProcesses that lists this exact process
     * name.
     */
    private boolean isProtectedProcess(String packageName, String processName) {
        boolean protect = false;
        String[] allowProcesses = protectedProcesses.get(packageName);
        if (allowProcesses != null) {
            for (String name : allowProcesses) {
                if (name.equals(processName)) {
                    protect = true;
                    break;
                }
            }
        }
        return protect;
    }

    /**
     * Unknown pids and protected processes are left alone. Otherwise the process is killed only
     * when no activity record and no service record points to its pid.
     */
    private void recycleProcess(int pid) {
        ProcessRecord record = processRecords.getProcessByPid(pid);
        if (record != null) {
            boolean toKill = true;
            for (String packageName : record.packages) {
                if (isProtectedProcess(packageName, record.processName)) {
                    toKill = false;
                    AppLog.debug(TAG, "recycleProcess but is protected: %s", record);
                    break;
                }
            }
            if (!toKill) {
                return;
            }

            boolean usingWork = false;
            for (ProcessRecord r : activityStack.getRecords()) {
                if (r.pid == pid) {
                    usingWork = true;
                    break;
                }
            }

            boolean usingService = false;
            for (ServiceRecord service : processRecords.getServices()) {
                if (service.processRecord.pid == pid) {
                    usingService = true;
                    break;
                }
            }

            if (!usingWork && !usingService) {
                AppLog.debug(TAG, "recycleProcess: %s", record);
                killProcessByClient(record);
            } else {
                AppLog.debug(TAG, "recycleProcess but still working: %b, %b, %s", usingWork, usingService, record);
            }
        } else {
            AppLog.warn(TAG, "recycleProcess but no record: %d", pid);
        }
    }

    /**
     * Sets the loader used to read the intent's extras. A caller that is not a registered process
     * gets the target package's loader. A live registered caller gets its own package's loader, or
     * its record's first package when the client call throws. A registered caller with a dead
     * client gets no loader.
     */
    private void setClassLoader(Intent i, String targetPkg) {
        ClassLoader loader = null;
        int pid = Binder.getCallingPid();
        ProcessRecord callerProcess = processRecords.getProcessByPid(pid);
        if (callerProcess == null) {
            AppLog.debug(TAG, "setClassLoader of target activity: %s, %s", i, targetPkg);
            loader = PackageEnvironment.getClassLoader(targetPkg);
        } else if (callerProcess.client != null && callerProcess.client.asBinder().isBinderAlive()) {
            AppLog.debug(TAG, "setClassLoader of calling process: %s, %s, %s", i, targetPkg, callerProcess);
            try {
                loader = PackageEnvironment.getClassLoader(callerProcess.client.getProcessPackage());
            } catch (Exception e) {
                for (String packageName : callerProcess.packages) {
                    loader = PackageEnvironment.getClassLoader(packageName);
                    break;
                }
            }
        } else {
            AppLog.debug(TAG, "setClassLoader of calling process but client not alive: %s, %s, %s", i, targetPkg, callerProcess);
        }

        if (loader != null) {
            i.setExtrasClassLoader(loader);
        }
    }

    private void handlePluginCrash(String packageName, String processName) {
        // Count repeated crashes of the same process within 10 seconds.
        long currentTime = System.currentTimeMillis();
        // The count restarts when package or process differ or more than 10 seconds passed.
        // Example: crashes at 0 s and 6 s give 2, and a third at 20 s gives 1 again. Every report
        // also stops the package's services.
        if (!TextUtils.equals(packageName, crashPackage)
                || !TextUtils.equals(processName, this.crashProcess)
                || currentTime - crashTime > 10_000L) {
            crashCount = 0;
        }
        crashCount++;
        crashPackage = packageName;
        this.crashProcess = processName;
        crashTime = currentTime;

        AppLog.debug(TAG, "handlePluginCrash: %s, %s, %d", crashPackage, this.crashProcess, crashCount);

        stopPackageService(crashPackage);
    }
}
