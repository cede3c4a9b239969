/*
 * The target field is found by the mirror field's name, walking superclasses, and made accessible
 * once at construction. get and set then read and write it statically, passing a null instance.
 */
package mirror;

import java.lang.reflect.Field;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Mirror of a static field: get answers null when the field is missing; set is ignored then.
 */
public class RefStaticObject<T> {
    private final Field field;

    public RefStaticObject(Class<?> target, Field field) {
        this.field = target == null ? null : RefClass.findField(target, field.getName());
    }

    @SuppressWarnings("unchecked")
    public T get() {
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(null);
        } catch (Exception e) {
            AppLog.warn("RefStaticObject", "get %s failed", e, field.getName());
            return null;
        }
    }

    public void set(T value) {
        if (field == null) {
            return;
        }
        try {
            // Failures such as a wrong value type or a static final field are logged and ignored,
            // so the caller cannot tell that the write was dropped.
            field.set(null, value);
        } catch (Exception e) {
            AppLog.warn("RefStaticObject", "set %s failed", e, field.getName());
        }
    }
}
