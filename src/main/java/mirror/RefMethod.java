/*
 * The method is looked up once, at construction, by the mirror field's name, so the field name
 * must equal the target method name. call hands args to Method.invoke unchanged; a wrong count or
 * type is caught and answers null.
 */
package mirror;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Mirror of an instance method: call(receiver, args) answers the method's result, or null when
 * the method is missing, the receiver is null or the method throws.
 */
public class RefMethod<T> {
    private final Method method;

    public RefMethod(Class<?> target, Field field) {
        this.method = target == null ? null : RefClass.findMethod(target, field.getName());
    }

    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        if (method == null || receiver == null) {
            return null;
        }
        try {
            // The cast is unchecked, so a wrong T only fails later, in the caller.
            return (T) method.invoke(receiver, args);
        } catch (Throwable e) {
            AppLog.warn("RefMethod", "call %s failed", e, method.getName());
            return null;
        }
    }
}
