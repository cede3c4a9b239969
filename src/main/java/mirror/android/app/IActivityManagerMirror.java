/*
 * getRunningAppProcesses needs an IActivityManager object as its receiver, such as the one from
 * ActivityManagerNativeMirror.getDefault.call(). The list type is only an unchecked cast.
 */
package mirror.android.app;

import android.app.ActivityManager;

import java.util.List;

import mirror.RefClass;
import mirror.RefMethod;

/**
 * Mirror of the hidden android.app.IActivityManager.
 */
public class IActivityManagerMirror {
    public static Class<?> TYPE = RefClass.load(IActivityManagerMirror.class, "android.app.IActivityManager");
    public static RefMethod<List<ActivityManager.RunningAppProcessInfo>> getRunningAppProcesses;
}
