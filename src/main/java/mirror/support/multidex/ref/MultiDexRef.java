/*
 * MultiDex members are bound by name, including private ones, since each lookup makes its member
 * accessible. A member missing from the loaded library stays unbound: get answers null, and call
 * answers null without invoking anything.
 */
package mirror.support.multidex.ref;

import java.lang.reflect.Method;

import mirror.RefClass;
import mirror.RefStaticMethod;
import mirror.RefStaticObject;

/**
 * Mirror of android.support.multidex.MultiDex (multidex 1.0.1).
 */
public class MultiDexRef {
    public static Class<?> TYPE = RefClass.load(MultiDexRef.class, "android.support.multidex.MultiDex");
    public static RefStaticObject<Boolean> IS_VM_MULTIDEX_CAPABLE;
    public static RefStaticObject<String> SECONDARY_FOLDER_NAME;
    public static RefStaticMethod<Void> install;
    public static RefStaticMethod<Void> clearOldDexDir;
    public static RefStaticMethod<Boolean> checkValidZipFiles;
    public static RefStaticMethod<Void> expandFieldArray;
    public static RefStaticMethod<Method> findMethod;
}
