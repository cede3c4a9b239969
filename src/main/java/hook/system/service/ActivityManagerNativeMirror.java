/*
 * Loading this class binds getDefault through RefClass. When android.app.ActivityManagerNative is
 * absent, TYPE is null and getDefault.call answers null instead of throwing.
 */
package hook.system.service;

import mirror.RefClass;
import mirror.RefStaticMethod;

/**
 * Mirror of android.app.ActivityManagerNative: getDefault answers the activity manager service
 * object (IActivityManager).
 */
public class ActivityManagerNativeMirror {
    public static Class<?> TYPE = RefClass.load(ActivityManagerNativeMirror.class, "android.app.ActivityManagerNative");
    public static RefStaticMethod<Object> getDefault;
}
