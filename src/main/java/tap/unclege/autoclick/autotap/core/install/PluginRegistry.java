/*
 * Keeps the plugins that parsePackage builds from apk files, keyed by package name, and answers
 * lookups from that map. parsePackage combines three sources: the apk parse, a uid from getUid,
 * and the component states the installed-package cache stored for the package. registerPackage
 * then stores the result, and the getters read it. The package map has its own lock and the uid
 * list uses the instance lock, so parsing and lookups do not block each other. getHostPackages
 * stands apart and asks the device's package manager about the host apps.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.install.plugin.PluginPackage;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;

/**
 * The registered plugins by package name, in registration order: what the installer registers is
 * what the package manager's queries read. It also gives each parsed plugin its uid. Packages with
 * one sharedUserId share one uid, and the uids are kept in PluginFiles.getUidListFile(), so a
 * plugin keeps its uid across restarts and reinstalls.
 */
public class PluginRegistry {
    private static final String TAG = PluginRegistry.class.getSimpleName();
    private static final PluginRegistry INSTANCE = new PluginRegistry();

    /**
     * LinkedHashMap is not thread-safe, so every access below holds its lock. Replacing a key
     * keeps its first place in the order, while unregistering and registering again moves it to
     * the end.
     */
    private final Map<String, PluginPackage> packages = new LinkedHashMap<>();
    /**
     * uid by package name, or by "shared:" + sharedUserId. Loaded on first use.
     */
    private Properties uids;
    private volatile boolean initialized;

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Set once the plugins on disk are loaded; before that the registry may be partly filled.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
        AppLog.debug(TAG, "initialized: %b, %d plugins", initialized, packages.size());
    }

    /**
     * Parses the apk and gives it its uid and the component states stored for its package.
     * Returns null when the file cannot be parsed.
     */
    public PluginPackage parsePackage(Context context, File apkFile, boolean collectCertificates) {
        try {
            PluginPackage pluginPackage = new PluginPackage(context, apkFile, collectCertificates);
            // getUid runs even if the package is never registered, so the first parse of a package
            // alone adds an entry to the uid list and writes it to disk.
            pluginPackage.setUid(getUid(pluginPackage));
            String packageName = pluginPackage.getPackageName();
            InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
            if (setting != null) {
                // Iterates a copy of the stored map, so a change to the setting's map meanwhile
                // cannot break the loop. Each stored class name and state is applied to the parse
                // through setComponentEnabledSetting.
                for (Map.Entry<String, Integer> entry : new HashMap<>(setting.componentState).entrySet()) {
                    pluginPackage.setComponentEnabledSetting(new ComponentName(packageName, entry.getKey()), entry.getValue());
                }
            }
            return pluginPackage;
        } catch (Exception e) {
            AppLog.error(TAG, "parsePackage failed: " + apkFile, e);
            return null;
        }
    }

    /**
     * Replaces a package registered under the name. A failed parse (null) is not registered.
     */
    public void registerPackage(String packageName, PluginPackage pluginPackage) {
        if (pluginPackage == null) {
            AppLog.warn(TAG, "registerPackage without a parsed package: %s", packageName);
            return;
        }
        synchronized (packages) {
            // The key is the name passed in, not the parse's own package name, so callers must
            // pass the same name that getPluginPackage will later be asked for.
            packages.put(packageName, pluginPackage);
        }
        AppLog.debug(TAG, "registerPackage: %s", pluginPackage);
    }

    public void unregister(String packageName) {
        synchronized (packages) {
            packages.remove(packageName);
        }
    }

    public PluginPackage getPluginPackage(String packageName) {
        synchronized (packages) {
            return packages.get(packageName);
        }
    }

    public boolean isRegistered(String packageName) {
        synchronized (packages) {
            return packages.containsKey(packageName);
        }
    }

    public Signature[] getSignatures(String packageName) {
        PluginPackage pluginPackage = getPluginPackage(packageName);
        // Null both for an unknown package and for one parsed without collecting certificates.
        return pluginPackage == null ? null : pluginPackage.getSignatures();
    }

    /**
     * A copy, so callers may register and unregister while they iterate.
     */
    public Iterable<String> getPackageNames() {
        synchronized (packages) {
            return new ArrayList<>(packages.keySet());
        }
    }

    public Iterable<PluginPackage> getPluginPackages() {
        synchronized (packages) {
            return new ArrayList<>(packages.values());
        }
    }

    /**
     * The host and, when installed, its 64-bit companion, as the device knows them.
     */
    public Collection<? extends PackageInfo> getHostPackages() {
        List<PackageInfo> hostPackages = new ArrayList<>();
        PackageManager packageManager = ApkVerifier.getInstance().getPackageManager();
        // Each name the device does not have is skipped, so the list holds zero, one or two
        // entries.
        for (String packageName : new String[] {AppInfo.getHostPackageName(), AppInfo.getHost64PackageName()}) {
            try {
                hostPackages.add(packageManager.getPackageInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.debug(TAG, "host package not installed: %s", packageName);
            }
        }
        return hostPackages;
    }

    /**
     * Plugin uids count up from FIRST_APPLICATION_UID. The list is read and written only once
     * PluginFiles has its dirs.
     */
    private int getUid(PluginPackage pluginPackage) {
        String sharedUserId = pluginPackage.getSharedUserId();
        // Example: sharedUserId s.u gives the key shared:s.u for every package that uses it, so
        // they all map to one uid. A package without one is keyed by its package name.
        String key = sharedUserId != null ? "shared:" + sharedUserId : pluginPackage.getPackageName();
        synchronized (this) {
            File file = PluginFiles.getUidListFile();
            // uids stays non-null once set, so the file is read at most once per process, on the
            // first call.
            if (uids == null) {
                uids = new Properties();
                if (PluginFiles.getHostDir() != null && file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        uids.load(in);
                    } catch (IOException e) {
                        AppLog.error(TAG, "cannot read " + file, e);
                    }
                }
            }
            String uid = uids.getProperty(key);
            if (uid == null) {
                // No entry is removed here, so size() grows by one per new key. With 3 stored keys
                // the new one gets FIRST_APPLICATION_UID + 3, that is 10003, and numbers do not
                // repeat as long as the file holds only what this method wrote.
                uid = String.valueOf(Process.FIRST_APPLICATION_UID + uids.size());
                uids.setProperty(key, uid);
                if (PluginFiles.getHostDir() != null) {
                    // The whole list is rewritten after each new uid. A failed write is only
                    // logged, and the new uid then lives in memory only until a later write
                    // succeeds.
                    try (OutputStream out = new FileOutputStream(file)) {
                        uids.store(out, null);
                    } catch (IOException e) {
                        AppLog.error(TAG, "cannot write " + file, e);
                    }
                }
                AppLog.debug(TAG, "new uid %s for %s", uid, key);
            }
            return Integer.parseInt(uid);
        }
    }
}
