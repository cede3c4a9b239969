/*
 * A process-wide registry, by service name, of the original system service objects. Every read and
 * write locks on the map itself.
 */
package tap.unclege.autoclick.autotap.core.hook;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the original system service objects, by service name (Context.*_SERVICE), that the hook
 * layer replaced with its proxies.
 */
public class SystemServiceHook {
    private static final Map<String, Object> services = new HashMap<String, Object>();

    public static void setService(String name, Object service) {
        synchronized (services) {
            // A second put under the same name replaces the object stored before.
            services.put(name, service);
        }
    }

    /**
     * The original service object, or null when that service is not hooked.
     */
    public static Object getService(String name) {
        synchronized (services) {
            return services.get(name);
        }
    }
}
