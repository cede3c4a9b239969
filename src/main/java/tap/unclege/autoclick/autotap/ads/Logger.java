/*
 * Logger for the ad package. It formats a message with its arguments, appends any stack trace,
 * prefixes the tag and writes the result to Android's log, but only while the static enabled flag
 * is set. Error calls also reach the optional listener regardless of that flag.
 */
package tap.unclege.autoclick.autotap.ads;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class Logger {
  public static boolean enabled;
  private static final String TAG = Logger.class.getSimpleName();
  /**
   * Indexed by Android log priority: VERBOSE is 2 and ASSERT is 7, so indices 0 and 1 hold
   * placeholders.
   */
  private static final String[] LEVEL_CHARS = {"X", "X", "V","D","I","W","E","A"};
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
  private static final Calendar calendar = Calendar.getInstance();
  private static String prefix = "";

  private static int processId = android.os.Process.myPid();
  private static LogListener listener;

  static {
    // Runs when the class is first initialised, before any assignment to enabled takes effect, so
    // it logs the default value false.
    Log.i(TAG, "Log enable: " + enabled);
  }

  public static void verbose(String tag, String message, Object... args) {
    verbose(tag, message, null, args);
  }

  public static void verbose(String tag, String message, Throwable e, Object... args) {
    printLog(Log.VERBOSE, tag, message, args, e);
  }

  public static void debug(String tag, String message, Object... args) {
    debug(tag, message, null, args);
  }

  public static void debug(String tag, String message, Throwable e, Object... args) {
    printLog(Log.DEBUG, tag, message, args, e);
  }

  public static void error(String tag, String message, Object... args) {
    error(tag, message, null, args);
  }

  public static void error(String tag, String message, Throwable e, Object... args) {
    printLog(Log.ERROR, tag, message, args, e);
    // The listener receives the raw message and arguments rather than the formatted text, and it
    // is called even when logging is disabled.
    if (listener != null) {
      listener.onLog(Log.ERROR, tag, message, e, args);
    }
  }

  private static void printLog(int level, String tag, String message, Object[] args, Throwable e) {
    if (!enabled) return;
    // Formatting happens only when arguments are given, so a message with a stray % and no
    // arguments is printed unchanged.
    if (args != null && args.length > 0) {
      message = String.format(Locale.ENGLISH, message, args);
    }
    if (e != null) {
      message = message + "\n" + Log.getStackTraceString(e);
    }

    // prefix starts empty, so tags are printed as given.
    tag = prefix + tag;

    if (enabled) {
      Log.println(level, tag, message);
    }
  }

  public interface LogListener {
    void onLog(int level, String tag, String message, Throwable e, Object... args);
  }
}
