/*
 * Content provider that creates the core services once in its hosting process and hands out their
 * binders. onCreate runs the one-time setup under LOCK: it initialises the activity manager, the
 * plugin package manager and the event injector, then starts CoreService. Because the initialized
 * flag is static, a second provider instance in the same process skips the setup. call supports a
 * single method, "get_binder", which maps a service name to its binder and returns it in a Bundle
 * under the key "binder", where BinderCache reads it.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.account.AccountService;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.inject.EventInjector;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.job.JobSchedulerService;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class CoreServiceProvider extends ContentProvider {
  private static final String TAG = CoreServiceProvider.class.getSimpleName();

  public static final String AUTHORITY = AppInfo.getAuthorityPrefix() + ".service.CoreServiceProvider";

  /**
   * Clients such as BinderCache reach this provider through this URI built from the authority.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  @Override public boolean onCreate() {
    Context context = getContext();
    // Without a context none of the services can be initialised, so creation fails outright.
    if (context == null) throw new RuntimeException("no context");

    synchronized (LOCK) {
      AppLog.debug(TAG, "onCreate: %s, %b", context, initialized);

      // The flag is set before the setup runs, so an exception partway through is never retried in
      // this process.
      if (!initialized) {
        initialized = true;

        AppLog.debug(TAG, "start initialization");

        activityService = VirtualActivityManager.getInstance();
        activityService.init(context);

        packageService = PluginPackageManager.getInstance();
        packageService.init(context);

        EventInjector.init(context);

        Intent i = new Intent();
        i.setComponent(new ComponentName(AppInfo.getPackageName(), CoreService.class.getName()));
        try {
          // A failure to start CoreService is logged and does not stop the provider from reporting
          // success.
          context.startService(i);
        } catch (Exception e) {
          AppLog.error(TAG, "start service exception: " + i, e);
        }

        AppLog.debug(TAG, "finish initialization");
      }

      return true;
    }
  }

  /**
   * Any other method, including the empty one sent by BinderCache.init, gets null; that call still
   * has the effect of creating the provider.
   */
  @Override public Bundle call(@NonNull String method, String arg, Bundle extras) {
    Bundle result = null;

    switch (method) {
    case "get_binder":
      result = getBinder(arg);
      break;
    }

    return result;
  }

  private static final Object LOCK = new Object();

  private static boolean initialized = false;

  private static PluginPackageManager packageService;

  private static VirtualActivityManager activityService;

  /**
   * Takes the same LOCK as onCreate, so a request cannot see the package or activity service half
   * initialised. The result is null for an unknown name, for a service that returns null, and for
   * "jobscheduler" below Lollipop.
   */
  private Bundle getBinder(String name) {
    Bundle result = null;

    synchronized (LOCK) {
      Binder binder = null;

      if ("package_service".equals(name)) {
        binder = packageService;

      } else if ("account".equals(name)) {
        binder = AccountService.getInstance();

      } else if ("jobscheduler".equals(name)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          binder = JobSchedulerService.getInstance();
        }

      } else if ("activity".equals(name)) {
        binder = activityService;

      } else if ("event_injector_service".equals(name)) {
        binder = EventInjector.getInstance();

      }

      if (binder != null) {
        result = new Bundle();
        result.putBinder("binder", binder);
      }

      AppLog.info(TAG, "handleGetBinder, name=" + name + ", binder=" + binder);
    }

    return result;
  }

  /**
   * The query, insert, update and delete operations are not supported and return null or 0.
   */
  @Override public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override public String getType(@NonNull Uri uri) {
    return null;
  }

  @Override public Uri insert(@NonNull Uri uri, ContentValues values) {
    return null;
  }

  @Override public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

}
