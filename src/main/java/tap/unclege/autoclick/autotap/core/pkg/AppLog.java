/*
 * Routes formatted log messages to Android logcat, keeps the last 100 formatted lines in memory,
 * and forwards info, warn and error calls to an optional listener. Every level method funnels into
 * writeLog. writeLog builds the message and prefixes the tag, prints to logcat only when
 * AppInfo.isLogEnabled() is true, and always appends a timestamped line to the buffer.
 * getRecentLogs returns a snapshot of that buffer; verbose and debug calls never reach the
 * listener.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import tap.unclege.autoclick.autotap.core.AppInfo;

public class AppLog {
    private static final String TAG = AppLog.class.getSimpleName();
    /**
     * Indexed directly by the android.util.Log priority constant, so VERBOSE (2) maps to "V" up to
     * ASSERT (7) mapping to "A"; the first two slots only pad indices 0 and 1.
     */
    private static final String[] LEVELS = new String[] { "X", "X", "V", "D", "I", "W", "E", "A" };
    /**
     * Shared and not thread-safe, like calendar below; formatLine only runs while writeLog holds
     * the recentLogs monitor, which serializes every use of both.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static final Calendar calendar = Calendar.getInstance();

    private static String prefix = ""; // log prefix
    private static int pid = android.os.Process.myPid();

    private static final List<String> recentLogs = new LinkedList<String>() {
        @Override
        public boolean add(String s) {
            // Trims before adding, so the list never exceeds 100 entries: with 100 lines present
            // the oldest is dropped to reach 99, then the new line makes 100 again.
            while (size() > 100 - 1) {
                removeFirst();
            }
            return super.add(s);
        }
    };

    private static LogListener listener;

    static {
        Log.i(TAG, "Log enable: " + Log.VERBOSE + ", " + 100);
    }

    public static void setLogPrefix(String customPrefix) {
        // A null argument leaves the current prefix in place. Otherwise a dot is appended, and the
        // text is lowercased only when AppInfo reports the package name checked here; there "Svr"
        // becomes "svr.", so tag "Foo" is logged as "svr.Foo".
        if (customPrefix != null) {
            if ("tap.unclege.autoclick.autotap.core".equals(AppInfo.getPackageName())) {
                customPrefix = customPrefix.toLowerCase();
            }
            prefix = customPrefix + ".";
        }
    }

    public static void verbose(String tag, String format, Object... args) {
        verbose(tag, format, null, args);
    }

    public static void verbose(String tag, String format, Throwable e, Object... args) {
        writeLog(Log.VERBOSE, tag, format, args, e);
    }

    public static void debug(String tag, String format, Object... args) {
        debug(tag, format, null, args);
    }

    public static void debug(String tag, String format, Throwable e, Object... args) {
        writeLog(Log.DEBUG, tag, format, args, e);
    }

    public static void info(String tag, String format, Object... args) {
        info(tag, format, null, args);
    }

    public static void info(String tag, String format, Throwable e, Object... args) {
        writeLog(Log.INFO, tag, format, args, e);
        if (listener != null) {
            listener.onLog(Log.INFO, tag, format, e, args);
        }
    }

    public static void warn(String tag, String format, Object... args) {
        warn(tag, format, null, args);
    }

    public static void warn(String tag, String format, Throwable e, Object... args) {
        writeLog(Log.WARN, tag, format, args, e);
        if (listener != null) {
            listener.onLog(Log.WARN, tag, format, e, args);
        }
    }

    /**
     * Passes no format arguments, so the literal "Log.warn" is used as the message and the stack
     * trace is appended after it.
     */
    public static void warnException(String tag, Throwable e) {
        warn(tag, "Log.warn", e);
    }

    public static void error(String tag, String format, Object... args) {
        error(tag, format, null, args);
    }

    public static void error(String tag, String format, Throwable e, Object... args) {
        writeLog(Log.ERROR, tag, format, args, e);
        if (listener != null) {
            listener.onLog(Log.ERROR, tag, format, e, args);
        }
    }

    public static String[] getRecentLogs() {
        // Same monitor as writeLog, so the copy never sees a list mid-trim.
        synchronized (recentLogs) {
            String[] logs = new String[recentLogs.size()];
            return recentLogs.toArray(logs);
        }
    }

    private static void writeLog(int type, String tag, String format, Object[] args, Throwable e) {
        // Formatting happens only when arguments are given, so a message containing "%" with no
        // arguments is logged verbatim; with arguments, String.format throws on a mismatched
        // pattern.
        String msg = (args != null && args.length > 0) ? String.format(Locale.ENGLISH, format, args) : format;
        if (e != null) {
            msg = msg + "\n" + Log.getStackTraceString(e);
        }

        tag = prefix + tag;
        if (AppInfo.isLogEnabled()) {
            Log.println(type, tag, msg);
        }

        // recent lines are kept even when logcat output is disabled
        synchronized (recentLogs) {
            recentLogs.add(formatLine(type, tag, msg));
        }
    }

    private static String formatLine(int type, String tag, String msg) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        String dateString = dateFormat.format(calendar.getTime());
        String pidtid = pid + "-" + android.os.Process.myTid();

        // E.g. a debug call from pid 1234 on thread 1240 with tag "svr.Foo" yields "<MM-dd
        // HH:mm:ss.SSS> 1234-1240 D/svr.Foo: msg".
        return dateString + " " + pidtid + " " + LEVELS[type] + "/" + tag + ": " + msg;
    }

    /**
     * Receives the raw format, arguments and throwable rather than the formatted text.
     */
    public interface LogListener {
        void onLog(int type, String tag, String format, Throwable t, Object... args);
    }
}
