/*
 * Wraps a host context so that package name, ApplicationInfo, class loader and resources come from
 * the plugin, while every other call, such as system services or files, goes to the base context
 * unchanged.
 */
package tap.unclege.autoclick.autotap.core.client;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * A host context as the plugin sees it: the plugin's package name, code and resources.
 */
class PluginContext extends ContextWrapper {
    private final ApplicationInfo info;
    private final ClassLoader classLoader;
    private final Resources resources;

    PluginContext(Context base, ApplicationInfo info, ClassLoader classLoader, Resources resources) {
        super(base);
        this.info = info;
        this.classLoader = classLoader;
        this.resources = resources;
    }

    @Override
    public String getPackageName() {
        return info.packageName;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return info;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public AssetManager getAssets() {
        // Assets come from the same Resources object, so assets and resources never disagree.
        return resources.getAssets();
    }
}
