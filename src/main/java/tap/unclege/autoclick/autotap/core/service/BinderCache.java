/*
 * Hands out client interfaces to the core services that live behind CoreServiceProvider. Each
 * public getter asks getBinder for a named binder, wraps it with the matching Stub.asInterface,
 * and logs and returns null when no binder arrives. getBinder keeps one binder per name in a map
 * guarded by a lock. It reuses a cached binder while it is alive and otherwise fetches it through
 * the provider's "get_binder" call. Outside the svr process, each fetched binder is linked to one
 * shared death recipient, so losing the serving process either notifies DeviceInfo or ends this
 * process.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.account.AccountManagerService;
import tap.unclege.autoclick.autotap.core.activity.ActivityManagerService;
import tap.unclege.autoclick.autotap.core.device.DeviceInfo;
import tap.unclege.autoclick.autotap.core.inject.EventInjectorService;
import tap.unclege.autoclick.autotap.core.install.IPluginPackageManager;
import tap.unclege.autoclick.autotap.core.job.JobSchedulerManager;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.b.ProcessType;

public class BinderCache {
  private static final String TAG = BinderCache.class.getSimpleName();

  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static BinderCache instance = new BinderCache();

  public static BinderCache getInstance() {
    return instance;
  }

  private final Object lock = new Object();

  /**
   * Keyed by the service names the provider recognises, such as "package_service" or "account"; a
   * dead entry is overwritten on the next lookup rather than removed.
   */
  private Map<String, IBinder> binderCache = new HashMap<>();

  // reacts only once to the death of the core service process
  private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
    // The same recipient is linked to every cached binder, so one process death can be reported
    // several times; this flag, read and set inside the synchronized method, lets only the first
    // report act.
    private boolean killed;

    @Override public synchronized void binderDied() {
      if (!killed) {
        AppLog.debug(TAG, "binderDied, kill process");

        killed = true;

        // A plugin process hands the event to DeviceInfo; any other process that linked a binder
        // (every process except svr) kills itself.
        if (ProcessType.isPluginProcess()) {
          DeviceInfo.get().onServiceDied();
        } else {
          Process.killProcess(Process.myPid());
        }
      }
    }

  };

  /**
   * Only the main process does this: calling the provider with an empty method name forces the
   * provider's process to start and run onCreate. The provider answers null for unknown methods,
   * so the result is ignored.
   */
  public static void init(Context context) {
    AppLog.debug(TAG, "init, context=" + context);

    if (ProcessType.isMainProcess()) {
      AppLog.debug(TAG, "bring up SVR if necessary");

      context.getContentResolver().call(CoreServiceProvider.CONTENT_URI, "", null, null);
    }
  }

  public IPluginPackageManager getPluginManager(Context context) {
    IBinder binder = getBinder(context, "package_service");

    IPluginPackageManager result = null;
    if (binder == null) {
      AppLog.error(TAG, "getPluginManagerService but no binder is returned");
    } else {
      result = IPluginPackageManager.Stub.asInterface(binder);
    }

    return result;
  }

  public AccountManagerService getAccountManager(Context context) {
    IBinder binder = getBinder(context, "account");

    AccountManagerService result = null;
    if (binder == null) {
      AppLog.error(TAG, "getAccountManagerService but no binder is returned");
    } else {
      result = AccountManagerService.AccountServiceStub.asInterface(binder);
    }

    return result;
  }

  /**
   * On versions below Lollipop the provider returns no jobscheduler binder, so this logs an error
   * and returns null.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP) public JobSchedulerManager getJobScheduler(Context context) {
    IBinder binder = getBinder(context, "jobscheduler");

    JobSchedulerManager result = null;
    if (binder == null) {
      AppLog.error(TAG, "getJobSchedulerService but no binder is returned");
    } else {
      result = JobSchedulerManager.JobSchedulerStub.asInterface(binder);
    }

    return result;
  }

  public ActivityManagerService getActivityManager(Context context) {
    IBinder binder = getBinder(context, "activity");

    ActivityManagerService result = null;
    if (binder == null) {
      AppLog.error(TAG, "getActivityManagerService but no binder is returned");
    } else {
      result = ActivityManagerService.Stub.asInterface(binder);
    }

    return result;
  }

  public EventInjectorService getEventInjector(Context context) {
    IBinder binder = getBinder(context, "event_injector_service");

    EventInjectorService result = null;
    if (binder == null) {
      AppLog.error(TAG, "getEventInjectorService but no binder is returned");
    } else {
      result = EventInjectorService.Stub.asInterface(binder);
    }

    return result;
  }

  /**
   * Returns null if the provider call returns no Bundle or the Bundle holds no binder. The lock is
   * held across the cross-process call, so concurrent first lookups are serialized. For example, a
   * cached "activity" binder whose process has died fails isBinderAlive, so a fresh one is fetched
   * and replaces the map entry.
   */
  private IBinder getBinder(Context context, String name) {
    IBinder binder = null;

    synchronized (lock) {
      binder = binderCache.get(name);
      if (binder != null && binder.isBinderAlive()) {
        return binder;
      }

      // The name travels as the arg; the provider returns null for unknown names and for services
      // it cannot supply.
      Bundle data = context.getContentResolver().call(CoreServiceProvider.CONTENT_URI, "get_binder", name, null);
      if (data == null) {
        AppLog.error(TAG, "get binder failed, name=%s", name);
        return null;
      }

      binder = data.getBinder("binder");
      if (binder == null) {
        AppLog.error(TAG, "get binder from bundle failed, name=%s", name);
        return null;
      }

      binderCache.put(name, binder);

      // In the svr process the binders are its own local objects, so no death link is made there.
      if (!ProcessType.isSvrProcess()) {
        try {
          binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
          AppLog.error(TAG, "linkToDeath exception", e);
        }
      }

      AppLog.debug(TAG, "init binder of [%s]", binder);
    }

    return binder;
  }

}
