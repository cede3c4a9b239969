/*
 * Collects the interfaces of a class hierarchy into one ordered list with no duplicates.
 */
package tap.unclege.autoclick.autotap.core.reflect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ReflectClassUtils {

    /**
     * Every interface the class and its superclasses implement, super-interfaces included, each
     * once, in the order met from the class upward. Null for a null class.
     */
    public static List<Class<?>> getAllInterfaces(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            // Each class's own interfaces, with their super-interfaces, are added before those of
            // its parent.
            addInterfaces(c, interfaces);
        }
        return new ArrayList<Class<?>>(interfaces);
    }

    private static void addInterfaces(Class<?> cls, Set<Class<?>> interfaces) {
        for (Class<?> i : cls.getInterfaces()) {
            // add answers false for an interface already met, which stops the recursion from
            // visiting a shared super-interface twice.
            if (interfaces.add(i)) {
                addInterfaces(i, interfaces);
            }
        }
    }
}
