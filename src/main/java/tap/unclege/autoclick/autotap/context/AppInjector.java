/*
 * init may take any context, but only the application context is kept, so an Activity passed in is
 * not held. A later init replaces both fields.
 */
package tap.unclege.autoclick.autotap.context;

import android.content.Context;

import tap.unclege.autoclick.autotap.core.inject.EventInjectorService;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;

/**
 * This process's link to the core's event injector, the service in the SVR process that injects
 * taps into the game. init keeps the application context and fetches the service binder.
 */
public enum AppInjector {
  INSTANCE;

  private static final String TAG = AppInjector.class.getSimpleName();
  private Context context;
  private EventInjectorService injector;

  public void init(Context context) {
    this.context = context.getApplicationContext();
    injector = BinderCache.getInstance().getEventInjector(this.context);
    AppLog.debug(TAG, "init, injector=%s", injector);
  }
}
