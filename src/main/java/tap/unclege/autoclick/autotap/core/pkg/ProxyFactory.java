/*
 * Builds java.lang.reflect proxies that implement every interface ReflectClassUtils collects for
 * an object's class. It also decides whether an exception thrown inside a proxied call matches
 * what the target method may throw.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.util.List;

import tap.unclege.autoclick.autotap.core.reflect.ReflectClassUtils;

public class ProxyFactory {
    /**
     * The proxy uses the object's own class loader. When the interface helper returns null or an
     * empty list, the proxy implements no interfaces.
     */
    public static Object newProxyFor(Object obj, InvocationHandler invocationHandler) {
        Class<?> cls = obj.getClass();
        List<Class<?>> interfaces = ReflectClassUtils.getAllInterfaces(cls);
        Class<?>[] clsArr = (interfaces == null || interfaces.size() <= 0) ? new Class[0] : interfaces.toArray(new Class[interfaces.size()]);
        return newProxy(cls.getClassLoader(), clsArr, invocationHandler);
    }

    public static Object newProxy(ClassLoader classLoader, Class<?>[] clsArr, InvocationHandler invocationHandler) {
        return Proxy.newProxyInstance(classLoader, clsArr, invocationHandler);
    }

    /**
     * Returns true for any RuntimeException, even when method is null. Returns false for null
     * arguments or a method with no declared exception types. Otherwise returns true when the
     * throwable matches a declared type, and also for a SocketException from accept or sendto on a
     * class whose name contains "libcore".
     */
    public static boolean isDeclaredException(Method method, Throwable th) {
        if (th instanceof RuntimeException) {
            return true;
        }
        if (method != null && th != null) {
            Class<?>[] exceptionTypes = method.getExceptionTypes();
            if (exceptionTypes == null || exceptionTypes.length <= 0) {
                return false;
            }
            try {
                String name = method.getName();
                boolean socketCall = "accept".equals(name) || "sendto".equals(name);
                // The socket case is reached only when the method declares at least one exception
                // type. Any failure while reading the name or class falls through to the
                // declared-type loop.
                if ((th instanceof SocketException) && socketCall && method.getDeclaringClass().getName().indexOf("libcore") >= 0) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
            for (Class<?> cls : exceptionTypes) {
                if (cls.isInstance(th) || cls.isAssignableFrom(th.getClass())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
