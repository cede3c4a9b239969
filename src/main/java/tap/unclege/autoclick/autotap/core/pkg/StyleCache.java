/*
 * Caches styled-attribute lookups made in other packages' contexts. The first init call creates
 * the shared instance, which getInstance returns. obtainAttributes looks up a ContextStyles per
 * package name, then a map per style resource id, then the entry for the exact attrs array. Only
 * on a miss does it build the package context through PackageEnvironment or the TypedArray through
 * obtainStyledAttributes. Every lookup and insert runs under the instance's monitor.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.WeakHashMap;

import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;

public final class StyleCache {
    private final Context context;
    // <package_name, ContextStyles> cache
    private final WeakHashMap<String, ContextStyles> cachesByName;
    private final Configuration configuration;
    private static StyleCache instance = null;

    public StyleCache(Context base) {
        cachesByName = new WeakHashMap<String, ContextStyles>();
        configuration = new Configuration();
        context = base;
    }

    /**
     * Only the first call's context is kept and later calls do nothing; getInstance returns null
     * until this has run.
     */
    public static void init(Context base) {
        if (instance == null) {
            instance = new StyleCache(base);
        }
    }
    public static StyleCache getInstance() {
        return instance;
    }

    /**
     * Obtain styled attributes from the context of a package, cached per package, style and attributes
     *
     * @param packageName packageName of target app
     * @param resid       desired style resource id
     * @param attrs       array of attributes to retrieve
     * @return a TypedAttributes object, return null if error occurred.
     */
    public TypedAttributes obtainAttributes(String packageName, int resid, int[] attrs) {
        synchronized (this) {
            ContextStyles c = cachesByName.get(packageName);
            HashMap<int[], TypedAttributes> cachedPerRes = null;

            if (c != null) {
                cachedPerRes = c.attributesByStyle.get(resid);
                if (cachedPerRes != null) {
                    // The inner HashMap keys on the int[] object itself, because arrays use
                    // identity equals and hashCode. A new array with the same contents misses and
                    // adds another entry.
                    TypedAttributes cached = cachedPerRes.get(attrs);
                    if (cached != null) {
                        return cached;
                    }
                }
            } else {
                // build new cache
                Context targetContext =
                        PackageEnvironment.getPackageContext(packageName);

                // A package whose context cannot be built is not cached, so the next call tries
                // again.
                if (targetContext == null) {
                    // can not load context
                    return null;
                }
                c = new ContextStyles(targetContext);
                cachesByName.put(packageName, c);
            }

            // Reached for a new package or a style id not seen before. On an attrs miss the
            // existing per-style map is reused.
            if (cachedPerRes == null) {
                cachedPerRes = new HashMap<int[], TypedAttributes>();
                c.attributesByStyle.put(resid, cachedPerRes);
            }
            // build new TypedAttributes
            try {
                // When the style or attributes cannot be resolved, null is returned and the
                // per-style map stays as it was.
                TypedAttributes attributes =
                        new TypedAttributes(c.context, c.context.obtainStyledAttributes(resid, attrs));
                cachedPerRes.put(attrs, attributes);
                return attributes;
            } catch (Resources.NotFoundException e) {
                // cannot obtainStyledAttributes
                return null;
            }
        }
    }

    /**
     * Per-package cache entry: the package's context plus, per style id, the TypedAttributes
     * obtained for each attrs array.
     */
    public final static class ContextStyles {
        public final Context context;
        // <resid, <attributes, TypedAttributes>>
        private final SparseArray<HashMap<int[], TypedAttributes>> attributesByStyle;

        public ContextStyles(Context context) {
            attributesByStyle = new SparseArray<HashMap<int[], TypedAttributes>>();
            this.context = context;
        }
    }

    /**
     * Pairs a TypedArray with the context it was obtained from.
     */
    public final static class TypedAttributes {
        public final Context context;

        public final TypedArray attributes;

        public TypedAttributes(Context context, TypedArray attributes) {
            this.context = context;
            this.attributes = attributes;
        }
    }
}
