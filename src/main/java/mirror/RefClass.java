/*
 * A mirror class calls load from its static TYPE initializer. load resolves the target class, then
 * visits each static field typed RefStaticMethod, RefMethod or RefStaticObject. It builds that
 * type through its (Class, Field) constructor and stores the result in the field. Those
 * constructors look up the target member by the mirror field's name, using findMethod or
 * findField, which walk up the superclass chain.
 */
package mirror;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Binds the static Ref fields of a mirror class to the members of the same name in the target
 * class. A target that cannot be loaded leaves every Ref unbound: calls then answer null.
 */
public final class RefClass {
    private static final String TAG = RefClass.class.getSimpleName();
    /**
     * The map is keyed by the exact declared field type, so fields of any other type are left
     * alone.
     */
    private static final Map<Class<?>, Constructor<?>> REF_TYPES = new HashMap<Class<?>, Constructor<?>>();

    static {
        try {
            // Each Ref type must have a public (Class, Field) constructor. Without one, class
            // initialization fails with IllegalStateException instead of leaving fields unbound.
            REF_TYPES.put(RefStaticMethod.class, RefStaticMethod.class.getConstructor(Class.class, Field.class));
            REF_TYPES.put(RefMethod.class, RefMethod.class.getConstructor(Class.class, Field.class));
            REF_TYPES.put(RefStaticObject.class, RefStaticObject.class.getConstructor(Class.class, Field.class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private RefClass() {
    }

    public static Class<?> load(Class<?> mirrorClass, String targetClassName) {
        Class<?> target = null;
        try {
            // With initialize=false the target's static initializer does not run here. Throwable
            // is caught, so a missing class and a linkage error both leave target null.
            target = Class.forName(targetClassName, false, RefClass.class.getClassLoader());
        } catch (Throwable e) {
            AppLog.warn(TAG, "target not found: %s", targetClassName);
        }
        for (Field field : mirrorClass.getDeclaredFields()) {
            Constructor<?> constructor = REF_TYPES.get(field.getType());
            if (constructor == null || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                // Binding continues with a null target too, so the Ref fields are still set and
                // their calls answer null. A failure on one field is logged, and the remaining
                // fields still bind.
                field.set(null, constructor.newInstance(target, field));
            } catch (Exception e) {
                AppLog.warn(TAG, "bind failed: %s.%s", e, targetClassName, field.getName());
            }
        }
        return target;
    }

    static Field findField(Class<?> target, String name) {
        // The target class is searched first, then each superclass, so inherited private fields
        // are found; the match nearest the target wins.
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * Methods match by name only, whatever their parameters. With overloads, the first one
     * getDeclaredMethods returns is taken, and that order is unspecified. Only superclasses are
     * searched, not interfaces.
     */
    static java.lang.reflect.Method findMethod(Class<?> target, String name) {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
