/*
 * instance is set in attachBaseContext, before onCreate, so getInstance answers null only until
 * the base context is attached. The class registers itself as its own lifecycle callback, and the
 * resume and pause callbacks keep currentActivity in step with the activity in front. Subclasses
 * supply reportException.
 */
package tap.unclege.autoclick.autotap.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.PluginInfo;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.gms.GmsCompatManager;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;

/**
 * Application base of every process. attachBaseContext sets up the core before anything else
 * runs: the subclass must register the AppInfo callbacks before calling it. It also tracks the
 * activity in front.
 */
public abstract class ActivityTracker extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * This static is never cleared, and a process has one Application object.
     */
    private static ActivityTracker instance;
    private Activity currentActivity;

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * The context comes first, since classifying the process and the directories read it. Only
     * the main process wakes SVR, so the core services exist before the first call to them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        AppInfo.setContext(this);
        ApkVerifier.getInstance().init(this);
        ProcessType.initProcessType();
        PluginFiles.initDirs(this);
        // The callbacks registered here are this object's own methods below.
        registerActivityLifecycleCallbacks(this);
        // BinderCache.init comes last, after the process type has been set.
        BinderCache.init(this);
    }

    /**
     * The resumed activity, or null when none is in front.
     */
    public Activity getCurrentActivity() {
        // The field is cleared only when that same activity pauses, never on stop or destroy.
        return currentActivity;
    }

    /**
     * The 64-bit host shares this host's user id: once it is installed, each host keeps only its
     * own GMS components enabled.
     */
    public void onHost64Installed(Context context) {
        AppLog.debug(TAG, "onHost64Installed");
        GmsCompatManager.disableComponents(context);
    }

    public abstract void reportException(String tag, PluginInfo info, Throwable e, String[] extra_names, String[] extra_info);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume overwrites the field, so when several activities resume, the last one wins.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Example: if B resumes and A's pause is reported afterwards, currentActivity stays B.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
