/*
 * Runs the plugin side of a sandboxed process: init creates it once per process, it answers binder
 * calls from the activity manager service, and it does all plugin work on the main thread through
 * one Handler. attach must come first; until attachPlugin finishes, classLoader, pluginContext and
 * application are null, and scheduleReceiver skips the receiver. attachPlugin swaps the process
 * Instrumentation for PluginInstrumentation, which turns stub activities into plugin activities
 * from target info carried in their intents and reports their create, resume, pause and destroy to
 * the service. The activities map is the state shared by those callbacks and killProcess, and a
 * process-wide uncaught exception handler routes crashes through onCrash.
 */
package tap.unclege.autoclick.autotap.core.client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import tap.unclege.autoclick.autotap.core.ActivityTracker;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.activity.ActivityManagerService;
import tap.unclege.autoclick.autotap.core.activity.PendingResultData;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.PluginInfo;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;
import tap.unclege.autoclick.autotap.core.reflect.ReflectMethods;
import tap.unclege.autoclick.autotap.core.service.BinderCache;
import tap.unclege.autoclick.autotap.core.stub.ActivityStub;
import tap.unclege.autoclick.autotap.core.trick.TrickRegistry;

/**
 * The client of a plugin process. The slot's stub provider makes it on init_process; attach then
 * loads the plugin on the main thread: the process takes the plugin's process name, the tricks of
 * its packages start, the plugin's code is loaded through its PluginClassLoader, its Application
 * is made, its providers installed and the Application created. From then on the stub activities
 * started in this process become the plugin's activities, whose lifecycle the activity manager is
 * told of. A plugin that crashes the process is reported, and SVR told with ACTION_CRASH.
 */
public class PluginClient extends ClientInterface.Stub {
    private static final String TAG = PluginClient.class.getSimpleName();

    /**
     * Volatile because binder threads read it through get and the crash handler reads it on any
     * thread; each init overwrites it, so the latest client wins.
     */
    private static volatile PluginClient current;
    /**
     * Guarded by the class lock in setCrashHandler, so the default handler is wrapped once even if
     * init is called again.
     */
    private static boolean crashHandlerSet;

    /**
     * The application context is kept rather than the caller's context, so a short-lived context
     * is not held for the life of the process.
     */
    private final Context context;
    private final ProcessRecord record;
    private final ApplicationInfo info;
    /**
     * Never null: a null list from the caller becomes an empty one, so attachPlugin can loop
     * without a check.
     */
    private final List<ProviderInfo> providerInfos;
    /**
     * Plugin work is posted here so class loading, Application creation, receivers and the kill
     * all run on the main looper, in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each authority to its provider; a provider declaring several authorities appears under
     * each. It is read from binder threads, so every access synchronizes on the map.
     */
    private final Map<String, ContentProvider> providers = new HashMap<>();
    /**
     * The plugin activities of this process, with the stub intent each was started with.
     */
    private final Map<Activity, Intent> activities = new WeakHashMap<>();
    /**
     * These three are written once by attachPlugin and read from posted runnables and binder
     * calls, hence volatile; all are null until attach has run.
     */
    private volatile ClassLoader classLoader;
    private volatile Context pluginContext;
    private volatile Application application;

    /**
     * The client of this process from now on.
     */
    public static PluginClient init(Context context, ProcessRecord record, ApplicationInfo info, List<ProviderInfo> providers) {
        // Constructing the client also stamps the record with this process's pid.
        PluginClient client = new PluginClient(context, record, info, providers);
        current = client;
        // Installed after current is assigned, so the handler, which reads current, reports
        // crashes against this client.
        setCrashHandler();
        return client;
    }

    /**
     * Null in processes the activity manager started no plugin in.
     */
    public static PluginClient get() {
        return current;
    }

    /**
     * The record of this plugin process, or null.
     */
    public static ProcessRecord getProcessRecord() {
        PluginClient client = current;
        return client == null ? null : client.record;
    }

    private PluginClient(Context context, ProcessRecord record, ApplicationInfo info, List<ProviderInfo> providers) {
        this.context = context.getApplicationContext();
        this.record = record;
        this.info = info;
        this.providerInfos = providers != null ? providers : new ArrayList<ProviderInfo>();
        // The record learns the real pid here, at construction, before attach runs.
        record.pid = Process.myPid();
    }

    @Override
    public IBinder getAppThread() {
        try {
            // Fetches the ActivityThread's application thread by reflection and returns its
            // binder; any reflection failure gives null instead of an exception.
            return ((IInterface) ReflectMethods.invoke(UserIdUtil.getActivityThread(), "getApplicationThread")).asBinder();
        } catch (Exception e) {
            AppLog.error(TAG, "getAppThread exception", e);
            return null;
        }
    }

    @Override
    public void attach() {
        // Posted rather than run inline, so the binder call returns at once and the plugin loads
        // on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    attachPlugin();
                } catch (Throwable e) {
                    AppLog.error(TAG, "attach failed: %s", e, info.packageName);
                    onCrash(e);
                    Process.killProcess(Process.myPid());
                    return;
                }
                try {
                    // Sent only after a successful attach; a failure here is logged and the plugin
                    // stays loaded.
                    getService().onClientAttached();
                } catch (Exception e) {
                    AppLog.error(TAG, "onClientAttached exception", e);
                }
            }
        });
    }

    private void attachPlugin() throws Exception {
        AppLog.debug(TAG, "attach: %s, %s", info.packageName, record);
        Object activityThread = UserIdUtil.getActivityThread();
        // The process takes the plugin's process name twice: in the bound application data the
        // framework reads, and as argv0.
        Reflect.writeField(Reflect.readField(activityThread, "mBoundApplication"), "processName", record.processName);
        Process.setArgV0(record.processName);

        // Tricks for the record's packages start before any plugin class is loaded or its
        // Application created.
        TrickRegistry.init(record.packages);
        TrickRegistry.getInstance().onStartIOHook();

        // Without a loader the package environment was never prepared; the exception makes attach
        // report a crash and kill the process.
        ClassLoader loader = PackageEnvironment.getClassLoader(info.packageName);
        if (loader == null) {
            throw new IllegalStateException("no class loader of " + info.packageName);
        }
        // Resources are built by the host PackageManager from the plugin's ApplicationInfo, not
        // taken from the host context.
        Resources resources = context.getPackageManager().getResourcesForApplication(info);
        Context plugin = new PluginContext(context, info, loader, resources);
        // With no Application class declared, a plain android.app.Application is used.
        Class<?> appClass = info.className == null ? Application.class : loader.loadClass(info.className);
        Application app = Instrumentation.newApplication(appClass, plugin);
        // Providers are installed before Application.onCreate, as the platform does, so onCreate
        // can already reach the plugin's own providers.
        for (ProviderInfo provider : providerInfos) {
            installProvider(loader, app, provider);
        }
        // Published before onCreate so that PluginInstrumentation, installed next, can load plugin
        // classes if onCreate starts an activity.
        classLoader = loader;
        pluginContext = plugin;
        Instrumentation instrumentation = (Instrumentation) Reflect.readField(activityThread, "mInstrumentation");
        // The wrapper copies fields from the instrumentation the ActivityThread holds, so it must
        // be built from that live instance.
        Reflect.writeField(activityThread, "mInstrumentation", new PluginInstrumentation(instrumentation));
        app.onCreate();
        // Set last: scheduleReceiver treats a non-null application as the sign that attach is
        // complete.
        application = app;
        AppLog.debug(TAG, "attached: %s", app);
    }

    private void installProvider(ClassLoader loader, Context app, ProviderInfo providerInfo) throws Exception {
        // Loaded with the plugin loader through the no-arg constructor; attachInfo then runs the
        // provider's onCreate with the plugin Application as context.
        ContentProvider provider = (ContentProvider) loader.loadClass(providerInfo.name).newInstance();
        provider.attachInfo(app, providerInfo);
        synchronized (providers) {
            // An authority can list several names split by ';', e.g. "a.files;a.data" registers
            // the same provider under both; a later provider with an equal authority replaces the
            // earlier one.
            for (String authority : providerInfo.authority.split(";")) {
                providers.put(authority, provider);
            }
        }
    }

    @Override
    public IBinder getProviderClient(String name) {
        ContentProvider provider;
        synchronized (providers) {
            provider = providers.get(name);
        }
        // An unknown authority gives null; otherwise the provider's own transport binder is handed
        // out.
        return provider == null ? null : provider.getIContentProvider().asBinder();
    }

    @Override
    public void scheduleReceiver(final String processName, final ComponentName component, final Intent intent,
                                 final PendingResultData pending, final long token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "scheduleReceiver [%d, %s]: %s, %s", token, processName, component, intent);
                try {
                    // Before attach, the receiver is not run, but the finish call below still
                    // reports the pending result to the service.
                    if (application == null) {
                        throw new IllegalStateException("plugin not attached");
                    }
                    // Lets extras holding plugin Parcelable classes be read with the plugin
                    // loader.
                    intent.setExtrasClassLoader(classLoader);
                    BroadcastReceiver receiver = (BroadcastReceiver) classLoader.loadClass(component.getClassName()).newInstance();
                    // The receiver works on a PendingResult built from the service's data, so
                    // setResult and abortBroadcast change it.
                    receiver.setPendingResult(pending.build());
                    receiver.onReceive(pluginContext, intent);
                    BroadcastReceiver.PendingResult result = receiver.getPendingResult();
                    // If the receiver called goAsync, getPendingResult is null here and the fields
                    // sent back keep their incoming values.
                    if (result != null) {
                        pending.resultCode = result.getResultCode();
                        pending.resultData = result.getResultData();
                        pending.resultExtras = result.getResultExtras(false);
                        pending.abortBroadcast = result.getAbortBroadcast();
                    }
                } catch (Throwable e) {
                    AppLog.error(TAG, "scheduleReceiver exception: %s", e, component);
                }
                // Runs whether or not the receiver threw, so each scheduled broadcast is reported
                // back after the attempt.
                try {
                    getService().finishReceiver(pending);
                } catch (Exception e) {
                    AppLog.error(TAG, "finishReceiver exception", e);
                }
            }
        });
    }

    /**
     * What was built from a package's old APK is dropped.
     */
    @Override
    public void onPackageInstalled(String packageName) {
        PackageEnvironment.removeCache(packageName);
    }

    @Override
    public void addPackage(String packageName) {
        // The record's package list and the trick registry are updated together, so the tricks
        // also cover the added package.
        record.packages.add(packageName);
        TrickRegistry.addPackage(packageName);
    }

    @Override
    public String getProcessPackage() {
        return info.packageName;
    }

    @Override
    public String[] getClientLogCache() {
        return AppLog.getRecentLogs();
    }

    @Override
    public void killProcess(final boolean finishActivities) {
        AppLog.debug(TAG, "killProcess: %s, %b", record, finishActivities);
        // Posted so finishing and killing come after main-thread work already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finishActivities) {
                    List<Activity> running;
                    synchronized (activities) {
                        // Copied under the lock so finishing runs without holding it and without
                        // iterating the live weak map.
                        running = new ArrayList<>(activities.keySet());
                    }
                    for (Activity activity : running) {
                        activity.finish();
                    }
                }
                Process.killProcess(Process.myPid());
            }
        });
    }

    private ActivityManagerService getService() {
        // Fetched from the binder cache on every use rather than held in a field.
        return BinderCache.getInstance().getActivityManager(context);
    }

    private static synchronized void setCrashHandler() {
        if (crashHandlerSet) {
            return;
        }
        crashHandlerSet = true;
        // The previous handler is kept and called after reporting, so the crash still goes on to
        // the platform's own handling.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Reads current at crash time, so the latest client is reported whichever thread
                // crashed.
                PluginClient client = current;
                if (client != null) {
                    client.onCrash(e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * The crash goes to the crash report with this process's and SVR's recent logs, and to SVR,
     * which counts the crashes of the process.
     */
    private void onCrash(Throwable e) {
        // Reporting is wrapped in its own try so a failure there is only logged; the broadcast to
        // the host is sent regardless.
        AppLog.error(TAG, "crash: %s (%s)", e, info.packageName, record.processName);
        try {
            PluginInfo pluginInfo = new PluginInfo();
            pluginInfo.name = info.packageName;
            pluginInfo.path = info.sourceDir;
            pluginInfo.className = info.className;
            pluginInfo.process = record.processName;
            ActivityManagerService service = getService();
            // With no service the service log is left null and the report goes out with the local
            // logs only.
            String[] svrLog = service == null ? null : service.getClientLogCache(0);
            ActivityTracker.getInstance().reportException(info.packageName, pluginInfo, e, AppLog.getRecentLogs(), svrLog);
        } catch (Throwable t) {
            AppLog.error(TAG, "report crash exception", t);
        }
        Intent intent = new Intent(BroadcastRedirect.actionCrash);
        // Addressed to the host package only, carrying the plugin's package and process name.
        intent.setPackage(AppInfo.getHostPackageName());
        intent.putExtra(ExtraKeys.packageKey, info.packageName);
        intent.putExtra(ExtraKeys.processNameKey, record.processName);
        context.sendBroadcast(intent);
    }

    /**
     * In place of the process's Instrumentation: it puts the plugin's activity in place of the
     * stub activity it was started with and tells the activity manager of its lifecycle. The
     * process's own Instrumentation does the rest: the calls here go on to it, and the methods not
     * overridden work on its state, taken over field by field.
     */
    private class PluginInstrumentation extends Instrumentation {
        private final Instrumentation base;

        PluginInstrumentation(Instrumentation base) throws IllegalAccessException {
            this.base = base;
            // Copies every instance field Instrumentation declares from the live base, so
            // inherited methods not overridden here work on the same state; static fields are
            // already shared and skipped.
            for (Field field : Instrumentation.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(this, field.get(base));
                }
            }
        }

        @Override
        public Activity newActivity(ClassLoader cl, String className, Intent intent)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            // Stub intents carry the plugin activity's ActivityInfo; when present, the plugin
            // class is created instead of the stub class named by className.
            ActivityInfo target = intent == null ? null : intent.getParcelableExtra(ExtraKeys.targetInfoKey);
            if (target != null) {
                try {
                    return (Activity) classLoader.loadClass(target.name).newInstance();
                } catch (Exception e) {
                    // If the plugin class cannot be made, the error is logged and the stub class
                    // is created through the base instead.
                    AppLog.error(TAG, "newActivity failed: %s", e, target.name);
                }
            }
            // Intents without target info, such as the host's own activities, get normal creation.
            return base.newActivity(cl, className, intent);
        }

        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle) {
            Intent stub = activity.getIntent();
            // An activity that was really created as an ActivityStub, or has no target info, gets
            // the base onCreate untouched.
            ActivityInfo target = stub == null || activity instanceof ActivityStub ? null : stub.getParcelableExtra(ExtraKeys.targetInfoKey);
            if (target == null) {
                base.callActivityOnCreate(activity, icicle);
                return;
            }
            // The intent the plugin activity was started with, nested in the stub intent;
            // setIntent below makes getIntent return it instead of the stub.
            Intent intent = stub.getParcelableExtra(ExtraKeys.targetIntentKey);
            try {
                // The base context is wrapped so the activity sees the plugin's package name,
                // ApplicationInfo, loader and resources.
                Reflect.writeField(activity, "mBase", new PluginContext(activity.getBaseContext(), target.applicationInfo,
                        classLoader, pluginContext.getResources()));
                // attach kept the stub's resources and theme: they are made again from the plugin's
                Reflect.writeField(activity, "mResources", null);
                Reflect.writeField(activity, "mTheme", null);
                Reflect.writeField(activity, "mThemeResource", 0);
            } catch (IllegalAccessException e) {
                AppLog.error(TAG, "set plugin context exception: %s", e, target.name);
            }
            activity.setIntent(intent);
            // A theme resource of 0 leaves the activity's default theme in place.
            if (target.getThemeResource() != 0) {
                activity.setTheme(target.getThemeResource());
            }
            synchronized (activities) {
                // Entered before onCreate runs; resume, pause and destroy report only activities
                // found in this map.
                activities.put(activity, stub);
            }
            // The binder of the activity awaiting a result, if any, travels in the stub's extras.
            IBinder resultTo = stub.getExtras() == null ? null : stub.getExtras().getBinder(ExtraKeys.resultToKey);
            try {
                // The service is told before the plugin's onCreate runs, with -1 when the stub has
                // no id extra; a failure is logged and creation goes on.
                getService().onActivityCreated(activity.getActivityToken(), target, intent, stub.getIntExtra(ExtraKeys.idKey, -1),
                        stub.getFlags(), resultTo);
            } catch (Exception e) {
                AppLog.error(TAG, "onActivityCreated exception", e);
            }
            // The activity's real onCreate runs last, once context, intent and theme are in place.
            base.callActivityOnCreate(activity, icicle);
        }

        @Override
        public void callActivityOnResume(Activity activity) {
            // The activity's own onResume runs first; the service hears of it only afterwards.
            base.callActivityOnResume(activity);
            Intent stub = stubOf(activity);
            if (stub != null) {
                try {
                    // one the activity manager marked to finish (its component was disabled) ends
                    if (!getService().checkActivityToken(activity.getActivityToken())) {
                        activity.finish();
                        return;
                    }
                    // The user id comes from the stub extras, 0 if absent, and the component is
                    // rebuilt from the target info rather than the stub class.
                    getService().onActivityResumed(stub.getIntExtra(ExtraKeys.userIdKey, 0), componentOf(stub), activity.getActivityToken());
                    // Marks the process active; callActivityOnPause clears it again.
                    getService().setActiveProcess(true);
                } catch (Exception e) {
                    AppLog.error(TAG, "onActivityResumed exception", e);
                }
            }
        }

        @Override
        public void callActivityOnPause(Activity activity) {
            base.callActivityOnPause(activity);
            Intent stub = stubOf(activity);
            if (stub != null) {
                try {
                    getService().onActivityPaused(stub.getIntExtra(ExtraKeys.userIdKey, 0), componentOf(stub), activity.getActivityToken());
                    getService().setActiveProcess(false);
                } catch (Exception e) {
                    AppLog.error(TAG, "onActivityPaused exception", e);
                }
            }
        }

        @Override
        public void callActivityOnDestroy(Activity activity) {
            // The entry is removed after the base destroy, so nothing more is reported for this
            // activity.
            base.callActivityOnDestroy(activity);
            Intent stub;
            synchronized (activities) {
                stub = activities.remove(activity);
            }
            if (stub != null) {
                try {
                    getService().onActivityDestroyed(stub.getIntExtra(ExtraKeys.userIdKey, 0), activity.getActivityToken());
                } catch (Exception e) {
                    AppLog.error(TAG, "onActivityDestroyed exception", e);
                }
            }
        }

        @Override
        public void finish(int resultCode, Bundle results) {
            base.finish(resultCode, results);
        }

        private ComponentName componentOf(Intent stub) {
            ActivityInfo target = stub.getParcelableExtra(ExtraKeys.targetInfoKey);
            // Assumes the target info extra exists; only called for activities in the map, whose
            // stubs had it at create.
            return new ComponentName(target.packageName, target.name);
        }

        private Intent stubOf(Activity activity) {
            synchronized (activities) {
                return activities.get(activity);
            }
        }
    }
}
