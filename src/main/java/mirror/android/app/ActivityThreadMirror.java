/*
 * currentActivityThread.call() answers the thread object that getProcessName.call needs as its
 * receiver. With a null receiver, getProcessName answers null.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefStaticMethod;

/**
 * Mirror of the hidden android.app.ActivityThread.
 */
public class ActivityThreadMirror {
    public static Class<?> TYPE = RefClass.load(ActivityThreadMirror.class, "android.app.ActivityThread");
    public static RefStaticMethod<Object> currentActivityThread;
    public static RefMethod<String> getProcessName;
}
