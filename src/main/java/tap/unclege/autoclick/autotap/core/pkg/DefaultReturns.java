/*
 * Gathers unrelated static helpers: creating and recursively deleting directories, putting an
 * Intent into another as an extra and reading it back, choosing a zero or null result from a
 * method's return type, and asking a binder for its descriptor. None keeps state, and failures are
 * logged or turned into null rather than thrown.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.b.ExtraKeys;

/**
 * Small shared helpers: directories, the original Intent carried by a redirected broadcast, the
 * default result of a failed call and a binder's descriptor.
 */
public class DefaultReturns {
    private static final String TAG = DefaultReturns.class.getSimpleName();

    public static void makeDirs(File dir) {
        // mkdirs runs only when the directory is missing; a failure is only logged, so callers
        // cannot assume the directory exists afterwards.
        if (!dir.exists() && !dir.mkdirs()) {
            AppLog.warn(TAG, "makeDirs failed: %s", dir);
        }
    }

    /**
     * Deletes the file, or the directory with everything below it. A missing file is left alone.
     */
    public static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty before delete succeeds.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (f.exists() && !f.delete()) {
            AppLog.warn(TAG, "delete failed: %s", f);
        }
    }

    /**
     * Carries a copy of the original Intent inside the redirected broadcast. packageName is the
     * package the broadcast was redirected for.
     */
    public static void attachOriginal(String packageName, Intent redirected, Intent original) {
        AppLog.verbose(TAG, "attachOriginal (%s): %s", packageName, original);
        // Stored under ExtraKeys.targetIntentKey, the key getRealIntent reads back.
        redirected.putExtra(ExtraKeys.targetIntentKey, original);
    }

    /**
     * The original Intent attached to a redirected broadcast, or null when it has none. The
     * package is not matched: an implicit broadcast carries the sender's package while the
     * receivers belong to other packages.
     */
    public static Intent getRealIntent(String packageName, Intent intent) {
        try {
            // Reading an extra unparcels the bundle, which can throw; any exception is logged and
            // answered as null.
            return intent.getParcelableExtra(ExtraKeys.targetIntentKey);
        } catch (Exception e) {
            AppLog.warn(TAG, "getRealIntent exception: %s, %s", e, packageName, intent);
            return null;
        }
    }

    /**
     * The value a call of the method answers when it failed: false or zero for primitive
     * results, null for every other type.
     */
    public static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        // void has to be tested here because void.class counts as primitive, and no value fits it.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        // Only int is left at this point, so 0 is boxed as Integer.
        return 0;
    }

    public static String getDescriptor(IBinder binder) {
        if (binder == null) {
            return null;
        }
        try {
            // A remote binder that cannot be reached throws RemoteException, answered as null like
            // a null binder.
            return binder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            return null;
        }
    }
}
