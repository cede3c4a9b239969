/*
 * Finds a field by name anywhere in an object's class hierarchy, turns its access checks off, and
 * reads or writes it on that object.
 */
package tap.unclege.autoclick.autotap.core.reflect;

import java.lang.reflect.Field;

/**
 * Field access by name. The field is looked up in the target's class and then its superclasses,
 * and made accessible, so private fields of a parent class are found too.
 */
public class Reflect {

    /**
     * A field missing from the whole hierarchy is reported as IllegalAccessException, the one
     * failure callers handle.
     */
    public static Field findField(Class<?> cls, String name) throws IllegalAccessException {
        // Walks from the given class up to Object; the first class declaring the name wins, so a
        // subclass field hides a parent field of the same name.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalAccessException("no field " + name + " in " + cls);
    }

    public static Object readField(Object target, String name) throws IllegalAccessException {
        // Looks in the runtime class of target, so a null target throws NullPointerException.
        return findField(target.getClass(), name).get(target);
    }

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        findField(target.getClass(), name).set(target, value);
    }
}
