/*
 * Application class that sets up each process differently depending on which one it is running in.
 * attachBaseContext registers the plugin callbacks first. onCreate then initialises analytics,
 * ads, billing and injection in the main process, or the analytics context and injection in the
 * plugin process, and only logs in any other process. In the plugin process, the lifecycle hooks
 * lazily create one event controller and show or hide its control panel as the game package's
 * activities resume and pause. Exceptions reported through the base class go to analytics.
 */
package tap.unclege.autoclick.autotap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import tap.unclege.autoclick.autotap.ads.AdManager2;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.context.AppInjector;
import tap.unclege.autoclick.autotap.core.ActivityTracker;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.PluginInfo;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.pickcrafter.R;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;
import tap.unclege.autoclick.autotap.util.iab.IabResult;

public class MainApplication extends ActivityTracker {
  private static final String TAG = MainApplication.class.getSimpleName();
  /**
   * Fixed identities handed to AppInfo: the host and plugin package names are identical, the
   * 64-bit plugin adds a suffix, and the main and loading components both live in the host
   * package.
   */
  private AppInfo.PluginCallbacks pluginCallbacks = new AppInfo.PluginCallbacks() {
    @Override
    public String getHostPackageName() {
      return "tap.unclege.autoclick.autotap.pickcrafter";
    }

    @Override
    public String getPluginPackageName() {
      return "tap.unclege.autoclick.autotap.pickcrafter";
    }

    @Override
    public String getPlugin64PackageName() {
      return "tap.unclege.autoclick.autotap.pickcrafter.bit64";
    }

    @Override
    public ComponentName getMainComponent() {
      return new ComponentName("tap.unclege.autoclick.autotap.pickcrafter", MainActivity.class.getName());
    }

    @Override
    public ComponentName getLoadingComponent() {
      return new ComponentName("tap.unclege.autoclick.autotap.pickcrafter", LoadingActivity.class.getName());
    }

    @Override
    public boolean onPluginException(String pkg, boolean is64bit, Throwable e) {
      // Only logs the failure and returns false to the caller.
      AppLog.verbose(TAG, "onPluginException %s %b %s", pkg, is64bit, e);
      return false;
    }

    @Override
    public boolean isOptionalFeatureEnabled() {
      return false;
    }

    @Override
    public boolean isExperimentalFeatureEnabled() {
      return false;
    }

    @Override
    public int getPluginMode() {
      // Yields 1 when built as a plugin and -1 otherwise; with the current flags this is -1.
      return (BuildFlags.IS_PLUGIN ? 1 : -1);
    }
  };
  private PluginEventController eventController = null;
  /**
   * Set only in the plugin-process branch of onCreate; the lifecycle hooks do nothing while it is
   * false.
   */
  private boolean pluginProcess;

  @Override
  public void onCreate() {
    super.onCreate();
    // Both labels come from resources, so they follow the device locale, and they are set in every
    // process before the branch.
    ExtraKeys.setCloneLabel(getString(R.string.plugin_task_title_prefix));
    ExtraKeys.setCloneMasterLabel(getString(R.string.plugin_title_prefix));
    if (ProcessType.isMainProcess()) {
      AppLog.debug(TAG, "onCreate (main)");
      ProcessType.getCurrentProcessName().endsWith("lockscreen");
      AppAnalytics.INSTANCE.init(this);
      AdManager2.INSTANCE.init(this);
      IabHelper iabHelper = IabHelper.getInstance(this);
      iabHelper.setDebugLogging(false);
      // Setup completes asynchronously, so AdManager2 keeps its earlier premium state until the
      // listener runs; a failed setup counts as not premium.
      iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
        @Override
        public void onSetupFinished(IabResult result) {
          boolean premium = result.isSuccess() && IabHelper.getInstance(MainApplication.this).isPremium();
          AdManager2.INSTANCE.setPremium(premium);
        }
      });
      // Injection is initialised right after billing setup is started, not after that setup
      // finishes.
      AppInjector.INSTANCE.init(this);
    }
    else if (ProcessType.isPluginProcess()) {
      AppLog.debug(TAG, "onCreate (plugin)");
      AppAnalytics.INSTANCE.setAppContext(this);
      AppInjector.INSTANCE.init(this);
      pluginProcess = true;
    }
    else {
      AppLog.debug(TAG, "onCreate");
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }

  @Override
  public void onActivityResumed(Activity activity) {
    super.onActivityResumed(activity);
    // Only the plugin process reacts, and only for activities of the game package; everything else
    // returns once the base class has run.
    if (!pluginProcess || !activity.getPackageName().equals("com.fiveamp.pickcrafterapp")) {
      return;
    }
    // The controller is created on the first matching resume or pause. Analytics is fully
    // initialised only when the process name equals the game package, not in its other processes.
    if (eventController == null) {
      eventController = PluginEventController.getInstance(this);
      String processName = ProcessType.getCurrentProcessName();
      if (TextUtils.equals("com.fiveamp.pickcrafterapp", processName)) {
        AppAnalytics.INSTANCE.init(this);
        AppLog.debug(TAG, "init analytics in main plugin process %s", processName);
      }
    }
    // Each matching resume shows the panel and each matching pause hides it, so the panel is
    // visible only while a game activity is in the foreground.
    eventController.showControlPanel();
  }

  @Override
  public void onActivityPaused(Activity activity) {
    super.onActivityPaused(activity);
    if (!pluginProcess || !activity.getPackageName().equals("com.fiveamp.pickcrafterapp")) {
      return;
    }
    // Same lazy setup as onActivityResumed, so a pause arriving first still finds a controller.
    if (eventController == null) {
      eventController = PluginEventController.getInstance(this);
      String processName = ProcessType.getCurrentProcessName();
      if (TextUtils.equals("com.fiveamp.pickcrafterapp", processName)) {
        AppAnalytics.INSTANCE.init(this);
        AppLog.debug(TAG, "init analytics in main plugin process %s", processName);
      }
    }
    eventController.hideControlPanel();
  }

  @Override
  protected void attachBaseContext(Context base) {
    // MultiDex is installed before anything else touches classes from secondary dex files. The
    // callbacks are registered before the superclass receives the context.
    MultiDex.install(base);
    AppInfo.setCallbacks(pluginCallbacks);
    super.attachBaseContext(base);
  }

  @Override
  public void reportException(String tag, PluginInfo info, Throwable e, String[] extra_names, String[] extra_info) {
    // Forwards the report to analytics with its extra name and value arrays unchanged.
    AppLog.debug(TAG, "sending exception: %s", e.toString());
    AppAnalytics.INSTANCE.trackException(tag, info, e, extra_names, extra_info);
  }
}
