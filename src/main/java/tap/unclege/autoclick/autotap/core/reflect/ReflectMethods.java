/*
 * Calls a method on an object by name through reflection, either by matching the runtime types of
 * the arguments or by exact parameter types. Both paths try public methods first, then declared
 * methods up the class chain. They make the match accessible and invoke it. Exceptions from the
 * called method arrive wrapped in InvocationTargetException.
 */
package tap.unclege.autoclick.autotap.core.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Method calls by name. Public methods (also inherited ones) are tried first, then the methods
 * declared by the class and its superclasses.
 */
public class ReflectMethods {

    /**
     * Picks the first method of that name whose parameters accept the arguments: a null argument
     * fits any object parameter, a boxed argument fits its primitive parameter.
     */
    public static Object invoke(Object target, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (args == null) {
            // A null varargs array counts as no arguments, so only methods without parameters
            // match.
            args = new Object[0];
        }
        Method found = null;
        // getMethods holds public methods, inherited ones included, in no fixed order, so when
        // several overloads fit, which one is taken is not defined.
        for (Method method : target.getClass().getMethods()) {
            if (matches(method, methodName, args)) {
                found = method;
                break;
            }
        }
        // Non-public methods are searched from the runtime class upward; the loop condition stops
        // at the first class with a match.
        for (Class<?> c = target.getClass(); found == null && c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (matches(method, methodName, args)) {
                    found = method;
                    break;
                }
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(methodName + " in " + target.getClass());
        }
        // Needed for private or package methods found by the second search.
        found.setAccessible(true);
        return found.invoke(target, args);
    }

    public static Object invokeWithTypes(Object target, String methodName, Object[] args, Class<?>[] parameterTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = null;
        try {
            // getMethod needs exact types: int.class, not Integer.class, for an int parameter.
            method = target.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = target.getClass(); method == null && c != null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            if (method == null) {
                // When no class declares it either, the exception from getMethod is the one
                // rethrown.
                throw e;
            }
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static boolean matches(Method method, String methodName, Object[] args) {
        if (!method.getName().equals(methodName)) {
            return false;
        }
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Primitive parameters are compared through their box, so invoke(obj, "setSize", 3)
            // finds setSize(int) because 3 arrives as an Integer.
            Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];
            // A null argument fails only a primitive parameter, since null cannot be unboxed; any
            // other argument must be an instance of the boxed or declared type.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == long.class) return Long.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == char.class) return Character.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        // Reached only for void.class, which never occurs as a parameter type.
        return Void.class;
    }
}
