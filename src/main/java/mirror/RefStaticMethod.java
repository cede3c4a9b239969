/*
 * Works like RefMethod but invokes with a null receiver. The lookup ignores parameter types, so
 * with overloads the args must suit whichever method was found.
 */
package mirror;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Mirror of a static method: call answers the method's result, or null when the method is
 * missing or throws.
 */
public class RefStaticMethod<T> {
    private final Method method;

    public RefStaticMethod(Class<?> target, Field field) {
        this.method = target == null ? null : RefClass.findMethod(target, field.getName());
    }

    @SuppressWarnings("unchecked")
    public T call(Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return (T) method.invoke(null, args);
        } catch (Throwable e) {
            AppLog.warn("RefStaticMethod", "call %s failed", e, method.getName());
            return null;
        }
    }
}
