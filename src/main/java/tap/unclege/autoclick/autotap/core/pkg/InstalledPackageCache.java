/*
 * Keeps an in-memory map of per-package settings and custom label and icon data mirrored from the
 * InstalledPackagesProvider table, shared per process through a lazily created singleton. Reads
 * take lock and return straight from the maps. Most mutators check for the SVR process, change the
 * map under lock first, and then post the matching insert, update or delete to a dedicated
 * background HandlerThread, so the database lags behind memory. A content observer on the provider
 * URI reloads both maps on that same thread whenever the table changes. In the SVR process each
 * load also reconciles the stored APK paths with the system PackageManager through syncWithSystem.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.provider.InstalledPackagesProvider;

/** 설치된 패키지의 설정 관리 */
public class InstalledPackageCache {
    private static final String TAG = InstalledPackageCache.class.getSimpleName();

    /**
     * Guards packageSettings and customInfos; loadData also calls notifyAll on it, waking any
     * thread waiting on this monitor when a reload starts.
     */
    private final Object lock = new Object();

    private Context context;
    /**
     * Backed by the installed_packages_helper thread; every queued database write and every
     * observer-triggered reload runs here one at a time, in post order.
     */
    private Handler handler;
    private static InstalledPackageCache sInstance;
    /**
     * Filled only by loadCustomPackages, so it reflects the table as of the last reload.
     */
    private Map<String, CustomPackageInfo> customInfos = new HashMap<>();
    /**
     * Keyed by package name; mutators edit these objects before queuing the matching database
     * write.
     */
    private Map<String, PackageSetting> packageSettings = new HashMap<>();

    private InstalledPackageCache(Context context) {
        this.context = context;
        HandlerThread handlerThread = new HandlerThread("installed_packages_helper");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Registration is posted to the main looper, but the observer is given handler, so
        // onChange and the reload it starts run on the background thread. Passing true also
        // reports changes to URIs below CONTENT_URI.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InstalledPackageCache.this.context.getContentResolver().registerContentObserver(InstalledPackagesProvider.CONTENT_URI, true,
                        new ContentObserver(handler) {
                            @Override
                            public void onChange(boolean selfChange) {
                                AppLog.debug(TAG, "onChange: " + selfChange);
                                loadData(true);
                            }
                        });
            }
        });
    }

    /**
     * The class-level lock ensures one instance; the first caller's context is kept and later
     * context arguments are ignored. The first load runs synchronously on the calling thread, so
     * the maps are filled before getInstance returns.
     */
    public static synchronized InstalledPackageCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstalledPackageCache(context);
            sInstance.loadData(false);
        }
        return sInstance;
    }

    public void addPackageInfo(final String packageName, final boolean dependSystem, final boolean dex2oat, final String deviceApk,
            final boolean bits64Only, final boolean playGames, final long lastLaunchTime, final String componentState) {
        // Unlike the other SVR-only methods, a caller in another process only gets a warning and
        // the call is ignored instead of throwing.
        if (!ProcessType.isSvrProcess()) {
            AppLog.warn(TAG, "addPackageInfo but no SVR: %s", packageName);
            return;
        }
        synchronized (lock) {
            // Updating an existing object in place keeps references already returned by
            // getPackageSetting current.
            PackageSetting packageSetting = packageSettings.get(packageName);
            if (packageSetting == null) {
                packageSetting = PackageSetting.create(packageName, dependSystem, dex2oat, deviceApk, bits64Only, playGames, lastLaunchTime,
                        componentState);
                packageSettings.put(packageName, packageSetting);
                AppLog.debug(TAG, "addPackageInfo (add): %s", packageSetting);
            } else {
                packageSetting.update(packageName, dependSystem, dex2oat, deviceApk, bits64Only, playGames, lastLaunchTime, componentState);
                AppLog.debug(TAG, "addPackageInfo (update): %s", packageSetting);
            }
        }

        // Queued after the lock is released; the handler thread runs tasks in order, so writes for
        // one package reach the provider in call order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("package_name", packageName);
                values.put("device_apk", deviceApk);
                values.put("depend_system", dependSystem ? 1 : 0);
                values.put("dex2oat", dex2oat ? 1 : 0);
                values.put("bits64_only", bits64Only ? 1 : 0);
                values.put("request_play_games", playGames ? 1 : 0);
                values.put("last_launch_time", lastLaunchTime);
                values.put("component_state", componentState);

                String[] columns = new String[] { "package_name" };
                String selection = "package_name=?";
                String[] selectionArgs = new String[] { packageName };
                // Upsert done by hand: the query only tests whether a row exists, the cursor is
                // closed, then the row is updated or inserted. A null cursor counts as no row and
                // leads to an insert.
                Cursor cur = context.getContentResolver().query(InstalledPackagesProvider.CONTENT_URI, columns, selection, selectionArgs, null);
                boolean exist = (cur != null && cur.getCount() > 0);
                if (cur != null) {
                    cur.close();
                }

                if (exist) {
                    int count = context.getContentResolver().update(InstalledPackagesProvider.CONTENT_URI, values, selection, selectionArgs);
                    AppLog.debug(TAG, "addPackageInfo (db update): %d, %s", count, values);
                } else {
                    Uri uri = context.getContentResolver().insert(InstalledPackagesProvider.CONTENT_URI, values);
                    AppLog.debug(TAG, "addPackageInfo (db add): %s, %s", uri, values);
                }
            }
        });
    }

    public void removePackageInfo(final String packageName) {
        if (!ProcessType.isSvrProcess()) {
            throw new RuntimeException("SVR only");
        }
        // Throws outside SVR. The entry leaves memory at once, while the row delete and the plugin
        // environment cleanup happen later on the handler thread.
        synchronized (lock) {
            packageSettings.remove(packageName);
            AppLog.debug(TAG, "removePackageInfo: %s", packageName);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] selectionArgs = new String[] { packageName };
                int count = context.getContentResolver().delete(InstalledPackagesProvider.CONTENT_URI, "package_name= ?",
                        selectionArgs);
                // Runs after the row delete, on the same background thread.
                PluginFiles.deletePluginEnvironment(packageName);
                AppLog.debug(TAG, "removePackageInfo (db): %d, %s", count, packageName);
            }
        });
    }

    public PackageSetting getPackageSetting(String packageName) {
        synchronized (lock) {
            return packageSettings.get(packageName);
        }
    }

    public void updateLastLaunchTime(final String packageName, final long lastLaunchTime) {
        if (!ProcessType.isSvrProcess()) {
            throw new RuntimeException("SVR only");
        }
        synchronized (lock) {
            // getPackageSetting takes lock again, which does not block because Java monitors are
            // reentrant. An unknown package returns without any database write.
            PackageSetting packageSetting = getPackageSetting(packageName);
            if (packageSetting == null) {
                return;
            }
            packageSetting.lastLaunchTime = lastLaunchTime;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                String[] selectionArgs = new String[] { packageName };
                final ContentResolver resolver = context.getContentResolver();
                values.put("last_launch_time", lastLaunchTime);
                int count = resolver.update(InstalledPackagesProvider.CONTENT_URI, values, "package_name= ?", selectionArgs);

                // A zero count means no row matched, e.g. the row was deleted between the memory
                // update and this task; it is only logged.
                if (count > 0) {
                    AppLog.debug(TAG, "updateLastLaunchTime success: %s, %d", packageName, lastLaunchTime);
                } else {
                    AppLog.error(TAG, "updateLastLaunchTime fail: %s, %d", packageName, lastLaunchTime);
                }
            }
        });
    }

    public void setComponentState(ComponentName componentName, int state) {
        if (!ProcessType.isSvrProcess()) {
            throw new RuntimeException("SVR only");
        }
        final String packageName = componentName.getPackageName();
        final String className = componentName.getClassName();
        final String componentState;
        boolean changed = false;

        synchronized (lock) {
            PackageSetting packageSetting = getPackageSetting(packageName);
            if (packageSetting == null) {
                return;
            }

            // The default state is stored as the absence of an entry, so resetting removes the key
            // and any other state is stored as given. E.g. setting a.Main to
            // COMPONENT_ENABLED_STATE_DISABLED (2) on an empty map gives {a.Main=2}; setting it
            // back to default (0) removes it again.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                if (packageSetting.componentState.containsKey(className)) {
                    packageSetting.componentState.remove(className);
                    changed = true;
                    AppLog.debug(TAG, "setComponentState (update): %s, %d", componentName, state);
                } else {
                    AppLog.debug(TAG, "setComponentState (same): %s, %d", componentName, state);
                }
            } else {
                Integer old = packageSetting.componentState.get(className);
                // The null check must come first, because old != state unboxes old.
                if (old == null || old != state) {
                    packageSetting.componentState.put(className, state);
                    changed = true;
                    AppLog.debug(TAG, "setComponentState (update): %s, %d", componentName, state);
                } else {
                    AppLog.debug(TAG, "setComponentState (same): %s, %d", componentName, state);
                }
            }

            // Serialized while lock is still held, so the posted task writes a snapshot taken here
            // rather than whatever the map holds when it runs.
            componentState = packageSetting.serializeComponentState();
        }

        // An unchanged state skips the database write entirely.
        if (changed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    String[] selectionArgs = new String[] { packageName };
                    final ContentResolver resolver = context.getContentResolver();
                    values.put("component_state", componentState);
                    int count = resolver.update(InstalledPackagesProvider.CONTENT_URI, values, "package_name= ?", selectionArgs);

                    if (count > 0) {
                        AppLog.debug(TAG, "setComponentState success: %s, %s", packageName, componentState);
                    } else {
                        AppLog.error(TAG, "setComponentState fail: %s, %s", packageName, componentState);
                    }
                }
            });
        }
    }

    public CustomPackageInfo getCustomInfo(String packageName) {
        synchronized (lock) {
            return customInfos.get(packageName);
        }
    }

    public Set<String> getPackageNames() {
        synchronized (lock) {
            return new HashSet<>(packageSettings.keySet());
        }
    }

    public void onDexOat(final String packageName) {
        if (!ProcessType.isSvrProcess()) {
            throw new RuntimeException("SVR only");
        }
        Preconditions.checkNotNull(packageName);

        synchronized (lock) {
            PackageSetting packageSetting = packageSettings.get(packageName);
            if (packageSetting == null) {
                AppLog.warn(TAG, "doneDex2Oat but no package: %s", packageName);
                return;
            }

            // The package's plugin copy of the base APK is the compiled file, so the setting is
            // switched to it: dex2oat set, apkFromSystem cleared and apkFile pointing at that
            // path. If all three already hold, nothing is written.
            final String apkPath = PluginFiles.getBaseApkFile(packageName).getPath();
            if (!packageSetting.dex2oat || packageSetting.apkFromSystem || !packageSetting.apkFile.equals(apkPath)) {
                AppLog.debug(TAG, "doneDex2Oat: %s, %b, %b, %s -> %s", packageName, packageSetting.dex2oat, packageSetting.apkFromSystem,
                        packageSetting.apkFile, apkPath);
                packageSetting.dex2oat = true;
                packageSetting.apkFromSystem = false;
                packageSetting.apkFile = apkPath;

                // Writes the same three values to the row: dex2oat 1, depend_system 0 and the
                // copy's path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String[] selectionArgs = new String[] { packageName };
                        ContentValues values = new ContentValues();
                        values.put("dex2oat", 1);
                        values.put("depend_system", 0);
                        values.put("device_apk", apkPath);
                        int count = context.getContentResolver().update(InstalledPackagesProvider.CONTENT_URI, values, "package_name = ?", selectionArgs);
                        AppLog.debug(TAG, "doneDex2Oat (db) result: %d, %s, %b, %b, %s -> %s", count, packageName, packageSetting.dex2oat, packageSetting.apkFromSystem, packageSetting.apkFile, apkPath);
                    }
                });
            } else {
                AppLog.debug(TAG, "doneDex2Oat but and need to change: %s, %b, %b, %s", packageName, packageSetting.dex2oat, packageSetting.apkFromSystem,
                        packageSetting.apkFile);
            }
        }
    }

    public void onRemovedFromSystem(String packageName) {
        if (!ProcessType.isSvrProcess()) {
            throw new RuntimeException("SVR only");
        }
        Preconditions.checkNotNull(packageName);

        final PackageSetting packageSetting;
        // Only the lookup is locked; the decision below uses the object read here.
        synchronized (lock) {
            packageSetting = packageSettings.get(packageName);
        }

        if (packageSetting == null) {
            AppLog.debug(TAG, "removedFromSystem (already): %s", packageName);
        } else if (packageSetting.apkFromSystem) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On the background thread: if a plugin copy exists, the row is repointed to
                    // it with dex2oat and depend_system cleared, so it counts as unprocessed; only
                    // the row is changed here, not the in-memory setting. Without a copy the
                    // package is dropped entirely through removePackageInfo.
                    File apkFile = PluginFiles.getBaseApkFile(packageName);
                    if (apkFile.exists()) {
                        AppLog.debug(TAG, "removedFromSystem (use copied apk): %s", packageName);
                        String[] selectionArgs = new String[] { packageName };
                        ContentValues values = new ContentValues();
                        values.put("device_apk", apkFile.getPath());
                        values.put("dex2oat", 0);
                        values.put("depend_system", 0);
                        context.getContentResolver().update(InstalledPackagesProvider.CONTENT_URI, values, "package_name = ?", selectionArgs);
                    } else {
                        AppLog.debug(TAG, "removedFromSystem: %s", packageName);
                        removePackageInfo(packageName);
                    }
                }
            });
        } else {
            AppLog.debug(TAG, "removedFromSystem (already use copied apk): %s", packageName);
        }
    }

    public List<String> getUnprocessedPackages() {
        if (!ProcessType.isSvrProcess()) {
            throw new RuntimeException("SVR only");
        }
        // Unprocessed means the package runs from its own copy, not from the system, and has not
        // been through dex2oat. A new list is built per call and is empty when none qualify.
        List<String> packages = new LinkedList<>();
        synchronized (lock) {
            for (PackageSetting ps : packageSettings.values()) {
                if (!ps.apkFromSystem && !ps.dex2oat) {
                    packages.add(ps.packageName);
                }
            }
        }
        return packages;
    }

    public void syncWithSystem() {
        PackageManager pm = ApkVerifier.getInstance().getPackageManager();
        // Iterates over a copy because removePackageInfo, called below, removes entries from
        // packageSettings during the loop. No lock is taken here; the call from
        // loadPackageSettings already holds lock.
        List<PackageSetting> backup = new ArrayList<>(packageSettings.values());
        for (PackageSetting ps : backup) {
            String systemPath;
            try {
                // A package the system does not know leaves systemPath null.
                systemPath = pm.getPackageInfo(ps.packageName, 0).applicationInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                systemPath = null;
            }
            // The system's installed path matches the recorded one, so the package runs from the
            // system APK: it is marked apkFromSystem and dex2oat, and saved only when a flag
            // actually changed.
            if (ComponentNames.equals(systemPath, ps.apkFile)) {
                if (!ps.apkFromSystem) {
                    ps.apkFromSystem = true;
                    ps.dex2oat = true;
                    AppLog.debug(TAG, "update package settings (apkFromSystem=true): %s", ps);
                    savePackageSetting(ps);
                } else if (!ps.dex2oat) {
                    ps.dex2oat = true;
                    AppLog.debug(TAG, "update package settings (dex2oat=true): %s", ps);
                    savePackageSetting(ps);
                }
            } else {
                // Paths differ and the system no longer knows the package: fall back to the plugin
                // copy when it exists, clearing dex2oat so it is processed again; with no copy
                // apkFile becomes null, which triggers removal below. An entry already pointing at
                // its copy is left alone.
                String pluginPath = PluginFiles.getBaseApkFile(ps.packageName).getPath();
                if (systemPath == null) {
                    if (!ComponentNames.equals(pluginPath, ps.apkFile)) {
                        if (new File(pluginPath).exists()) {
                            AppLog.debug(TAG, "update package settings (system apk not existed): %s -> %s", ps.apkFile, pluginPath);
                            ps.apkFile = pluginPath;
                            ps.apkFromSystem = false;
                            ps.dex2oat = false;
                            savePackageSetting(ps);
                        } else {
                            ps.apkFile = null;
                        }
                    }
                } else if (!pluginPath.equals(ps.apkFile)) {
                    AppLog.debug(TAG, "update package settings (system apk changed): %s -> %s", ps.apkFile, systemPath);
                    ps.apkFile = systemPath;
                    ps.apkFromSystem = true;
                    ps.dex2oat = true;
                    savePackageSetting(ps);
                }
            }

            // Final check for every entry: a null path, or a path whose file is gone, removes the
            // package from memory and queues the row delete.
            File f = ps.apkFile == null ? null : new File(ps.apkFile);
            if (f == null || !f.exists()) {
                AppLog.debug(TAG, "remove package settings: %s", ps);
                removePackageInfo(ps.packageName);
            }
        }
    }

    /**
     * Persists by calling addPackageInfo with the object's own values, which rewrites the same
     * fields in place and queues the upsert; apkFromSystem goes to the depend_system column.
     * Outside SVR addPackageInfo only warns, so nothing is saved.
     */
    private void savePackageSetting(PackageSetting ps) {
        addPackageInfo(ps.packageName, ps.apkFromSystem, ps.dex2oat, ps.apkFile, ps.bits64Only, ps.requestPlayGames, ps.lastLaunchTime,
                ps.serializeComponentState());
    }

    private void loadData(boolean postAsync) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "start load data");
                synchronized (lock) {
                    // Both maps are cleared and refilled within one lock hold, so a reader blocks
                    // until the reload ends instead of seeing a half-loaded state.
                    lock.notifyAll();
                    packageSettings.clear();
                    customInfos.clear();
                    loadPackageSettings();
                    loadCustomPackages();
                }
                AppLog.debug(TAG, "finish load data");
            }
        };

        if (postAsync) {
            // The content observer passes true; getInstance passes false for the first load.
            handler.post(r);
        } else {
            r.run();
        }
    }

    private void loadCustomPackages() {
        String sortOrder = null;
        // Only rows with a custom label or icon are loaded; for any other package getCustomInfo
        // returns null.
        String selection = "custom_label IS NOT NULL OR custom_icon IS NOT NULL";
        String[] selectionArgs = new String[] {};

        Cursor cursor = context.getContentResolver().query(InstalledPackagesProvider.CONTENT_URI,
                new String[] { "package_name", "custom_label", "custom_icon", "custom_small_icon_resid" }, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int indexOfPackageName = cursor.getColumnIndex("package_name");
                int indexOfCustomLabel = cursor.getColumnIndex("custom_label");
                int indexOfCustomIcon = cursor.getColumnIndex("custom_icon");
                int indexOfCustomSmallIconResId = cursor.getColumnIndex("custom_small_icon_resid");
                do {
                    String packageName = cursor.getString(indexOfPackageName);
                    String customLabel = cursor.getString(indexOfCustomLabel);
                    byte[] iconBytes = cursor.getBlob(indexOfCustomIcon);
                    int customSmallIconResId = cursor.getInt(indexOfCustomSmallIconResId);
                    Bitmap customIcon = null;
                    // A null or empty blob leaves customIcon null; a blob BitmapFactory cannot
                    // decode also yields null.
                    if (iconBytes != null && iconBytes.length > 0) {
                        customIcon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                    }
                    CustomPackageInfo customInfo = new CustomPackageInfo(packageName, customLabel, customIcon, customSmallIconResId);
                    AppLog.verbose(TAG, "loadAllCustomPackages() custom information:" + customInfo);
                    customInfos.put(packageName, customInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private void loadPackageSettings() {
        String[] projection = new String[] { "package_name", "device_apk",
                "depend_system", "dex2oat", "bits64_only",
                "request_play_games", "last_launch_time", "component_state" };

        Cursor cursor = context.getContentResolver().query(InstalledPackagesProvider.CONTENT_URI, projection, null, null, null);
        // An empty table or a null cursor leaves packageSettings empty; integer flag columns are
        // read as true when nonzero.
        if (cursor != null && cursor.getCount() > 0) {
            int indexOfPackageName = cursor.getColumnIndex("package_name");
            int indexOfApkFilePath = cursor.getColumnIndex("device_apk");
            int indexOfDependSystem = cursor.getColumnIndex("depend_system");
            int indexOfDex2oat = cursor.getColumnIndex("dex2oat");
            int indexOfBits64Only = cursor.getColumnIndex("bits64_only");
            int indexOfPlayGames = cursor.getColumnIndex("request_play_games");
            int indexOfLastLaunchTime = cursor.getColumnIndex("last_launch_time");
            int indexOfComponentState = cursor.getColumnIndex("component_state");

            cursor.moveToFirst();
            do {
                PackageSetting ps = PackageSetting.create(cursor.getString(indexOfPackageName), cursor.getInt(indexOfDependSystem) != 0,
                        cursor.getInt(indexOfDex2oat) != 0, cursor.getString(indexOfApkFilePath), cursor.getInt(indexOfBits64Only) != 0,
                        cursor.getInt(indexOfPlayGames) != 0, cursor.getLong(indexOfLastLaunchTime), cursor.getString(indexOfComponentState));
                packageSettings.put(ps.packageName, ps);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Reconciliation runs only in the SVR process, where it may write back to the database;
        // other processes keep the stored rows as read.
        if (ProcessType.isSvrProcess()) {
            syncWithSystem();
            for (PackageSetting ps : packageSettings.values()) {
                AppLog.debug(TAG, "package settings: " + ps);
            }
        }
    }

    public static class PackageSetting {
        /**
         * Maps component class name to a PackageManager enabled state; classes at the default
         * state have no entry. Parsing and serializing synchronize on the map itself.
         */
        public final Map<String, Integer> componentState = new HashMap<>();
        public String packageName;
        /**
         * Stored in the depend_system column; true means apkFile is the path the system reports
         * for the installed package.
         */
        public boolean apkFromSystem;
        public boolean dex2oat;
        public String apkFile;
        public boolean bits64Only;
        public boolean requestPlayGames;
        public long lastLaunchTime;
        public Object installCallback;

        public static PackageSetting create(String packageName, boolean dependSystem, boolean dex2oat, String apkFile, boolean bits64Only,
                boolean playGames, long lastLaunchTime, String componentState) {
            PackageSetting ps = new PackageSetting();
            ps.update(packageName, dependSystem, dex2oat, apkFile, bits64Only, playGames, lastLaunchTime, componentState);
            return ps;
        }

        public void update(String packageName, boolean dependSystem, boolean dex2oat, String apkFile, boolean bits64Only, boolean playGames,
                long lastLaunchTime, String componentState) {
            this.packageName = packageName;
            this.apkFile = apkFile;
            this.apkFromSystem = dependSystem;
            this.dex2oat = dex2oat;
            this.bits64Only = bits64Only;
            this.requestPlayGames = playGames;
            this.lastLaunchTime = lastLaunchTime;
            parseComponentState(componentState);
        }

        @Override
        public String toString() {
            return "PackageSetting{" + "packageName='" + packageName + '\'' + ", apkFromSystem=" + apkFromSystem + ", dex2oat=" + dex2oat +
                    ", apkFile='" + apkFile + '\'' + ", bits64Only=" + bits64Only + ", requestPlayGames=" + requestPlayGames +
                    ", lastLaunchTime=" + lastLaunchTime + ", componentState=" + componentState + ", installCallback=" + installCallback + '}';
        }

        /**
         * Parses "class:state;class:state"; null or empty input gives an empty map. E.g.
         * "a.Main:2;a.Svc:1" yields {a.Main=2, a.Svc=1}. An entry without a colon, or with a
         * non-numeric state, throws.
         */
        private void parseComponentState(String componentState) {
            synchronized (this.componentState) {
                this.componentState.clear();

                if (!TextUtils.isEmpty(componentState)) {
                    String[] entries = componentState.split(";");
                    for (String entry : entries) {
                        String[] pair = entry.split(":");
                        this.componentState.put(pair[0], Integer.parseInt(pair[1]));
                    }
                }
            }
        }

        /**
         * Inverse of parseComponentState: entries are joined with ";" in HashMap iteration order,
         * so equal maps may serialize in different orders, and an empty map gives an empty string
         * that parses back to an empty map.
         */
        private String serializeComponentState() {
            StringBuilder sb = new StringBuilder();
            synchronized (componentState) {
                for (String key : componentState.keySet()) {
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(key).append(":").append(componentState.get(key));
                }
            }
            return sb.toString();
        }
    }

    /**
     * Display overrides read from the provider; customIcon is null when no usable icon blob is
     * stored.
     */
    public static class CustomPackageInfo {
        public String packageName;
        public String customLabel;
        public Bitmap customIcon;
        public int customSmallIconResId;

        public CustomPackageInfo(String packageName, String customLabel, Bitmap customIcon, int customSmallIconResId) {
            this.packageName = packageName;
            this.customLabel = customLabel;
            this.customIcon = customIcon;
            this.customSmallIconResId = customSmallIconResId;
        }

        @Override
        public String toString() {
            return "CustomPackageInfo{" + "mPackageName='" + packageName + '\'' + ", mCustomLabel='" + customLabel + '\'' + ", mCustomIcon=" +
                    customIcon + ", mCustomSmallIconResId=" + customSmallIconResId + '}';
        }
    }
}
