/*
 * The process's single EventInjector, which serves the EventInjectorService binder interface. init
 * builds it at most once, and later init calls with other contexts have no effect.
 */
package tap.unclege.autoclick.autotap.core.inject;

import android.content.Context;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The event injector service, living in the SVR process. init creates it once per process;
 * getInstance is null until then, so CoreServiceProvider hands out no binder before init.
 */
public class EventInjector extends EventInjectorService.Stub {
  private static final String TAG = EventInjector.class.getSimpleName();

  private static EventInjector instance;

  private final Context context;

  private EventInjector(Context context) {
    this.context = context;
  }

  public static synchronized void init(Context context) {
    if (instance == null) {
      // Holds the application context when there is one, not the caller's context, because the
      // instance lives as long as the process.
      instance = new EventInjector(context.getApplicationContext() != null ? context.getApplicationContext() : context);
      AppLog.debug(TAG, "init: %s", instance);
    }
  }

  /**
   * Not synchronized, so a reader on another thread can still see null while init is running.
   */
  public static EventInjector getInstance() {
    return instance;
  }
}
