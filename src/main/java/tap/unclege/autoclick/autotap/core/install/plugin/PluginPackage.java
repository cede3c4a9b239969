/*
 * Builds one plugin's package data from its apk and answers package-manager queries from it. The
 * constructor parses the apk through the device's PackageManager, once for components and
 * optionally again for signatures. It then rewrites the ApplicationInfo paths and reads the binary
 * manifest for intent filters and permission groups. Queries do not hand out the stored package or
 * component objects: getPackageInfo copies the package through a Parcel, and each component is
 * copied with its current enabled state and an ApplicationInfo trimmed by the same flags.
 * Component states and the uid are set afterwards from outside, and they change what later queries
 * return.
 */
package tap.unclege.autoclick.autotap.core.install.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Parcel;
import android.os.PatternMatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * A plugin apk parsed for the virtual package manager: its package info with every component,
 * the intent filters of each component, its permission groups, the enabled state set for each
 * component and the uid the registry gave it. The ApplicationInfo points into the sandbox: dataDir
 * is the plugin's own dir, sourceDir is the parsed apk. nativeLibraryDir is the plugin's own lib
 * dir, or, for the apk the device installed, the dir the device unpacked its libraries into.
 *
 * The components come from PackageManager.getPackageArchiveInfo. It gives no intent filters and
 * no permission groups, so those are read from the apk's binary manifest.
 */
public class PluginPackage {
    private static final String TAG = PluginPackage.class.getSimpleName();
    /**
     * Attributes such as name and priority are read in the android namespace; the manifest's
     * package attribute has no namespace.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Everything but signatures, which are read on their own: an unsigned apk fails the whole
     * parse when they are asked for.
     */
    private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
            | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_INSTRUMENTATION
            | PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS
            | PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_URI_PERMISSION_PATTERNS
            | PackageManager.MATCH_DISABLED_COMPONENTS;

    private final File apkFile;
    /**
     * The parse without its component arrays, which are kept in the lists below.
     */
    private final PackageInfo packageInfo;
    private final ApplicationInfo applicationInfo;
    /**
     * These lists hold the parsed component objects. Components leave only through copy, which
     * sets enabled and applicationInfo on the copy rather than on the stored object.
     */
    private final List<ActivityInfo> activities;
    private final List<ActivityInfo> receivers;
    private final List<ServiceInfo> services;
    private final List<ProviderInfo> providers;
    private final List<InstrumentationInfo> instrumentation;
    private final List<PermissionInfo> permissions;
    /**
     * Filled by readManifest from permission-group tags, with only name and packageName set.
     */
    private final List<PermissionGroupInfo> permissionGroups = new ArrayList<>();
    /**
     * Intent filters by component class name.
     */
    private final Map<String, List<IntentFilter>> intentFilters = new LinkedHashMap<>();
    /**
     * PackageManager.COMPONENT_ENABLED_STATE_* by component class name; no entry is DEFAULT.
     */
    private final Map<String, Integer> componentStates = new ConcurrentHashMap<>();
    /**
     * Null when the package was parsed without collecting certificates or the signature parse
     * returned nothing. signingInfo is also null below API 28.
     */
    private Signature[] signatures;
    private SigningInfo signingInfo;
    /**
     * -1 until setUid runs.
     */
    private int uid = -1;

    /**
     * Throws when the file is not an apk the platform can parse.
     */
    public PluginPackage(Context context, File apkFile, boolean collectCertificates) throws IOException, XmlPullParserException {
        this.apkFile = apkFile;
        String path = apkFile.getPath();
        PackageManager pm = context.getPackageManager();
        // MATCH_DISABLED_COMPONENTS in PARSE_FLAGS keeps components that the manifest disables in
        // the lists, so isEnabled can decide later from the stored state.
        PackageInfo info = pm.getPackageArchiveInfo(path, PARSE_FLAGS);
        if (info == null || info.applicationInfo == null) {
            throw new IOException("cannot parse " + path);
        }
        // These fields are set before readManifest, which opens the apk's resources through this
        // ApplicationInfo.
        applicationInfo = info.applicationInfo;
        applicationInfo.sourceDir = path;
        applicationInfo.publicSourceDir = path;
        applicationInfo.dataDir = PluginFiles.getPluginDataDir(info.packageName).getPath();
        applicationInfo.nativeLibraryDir = nativeLibraryDir(pm, info.packageName, path);
        activities = asList(info.activities);
        receivers = asList(info.receivers);
        services = asList(info.services);
        providers = asList(info.providers);
        instrumentation = asList(info.instrumentation);
        permissions = asList(info.permissions);
        // Nulled so the Parcel copy in getPackageInfo carries no components; each query adds them
        // back only when its flag asks for them.
        info.activities = null;
        info.receivers = null;
        info.services = null;
        info.providers = null;
        info.instrumentation = null;
        info.permissions = null;
        // Must be set before readManifest, since getPackageName and toClassName read it.
        packageInfo = info;
        if (collectCertificates) {
            PackageInfo signed = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0));
            if (signed != null) {
                signatures = signed.signatures;
                signingInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? signed.signingInfo : null;
            } else {
                AppLog.warn(TAG, "no signatures: %s", path);
            }
        }
        readManifest(pm);
    }

    /**
     * Only a package run from its own copy gets its libraries copied into the sandbox (the
     * post-install does that), so one run from the device's apk uses the device's.
     */
    private static String nativeLibraryDir(PackageManager pm, String packageName, String path) {
        try {
            ApplicationInfo device = pm.getApplicationInfo(packageName, 0);
            // The device's lib dir is used only when the parse path is exactly the device's
            // installed apk. An installed package parsed from a copy, or a package the device
            // lacks, gets the sandbox lib dir.
            if (path.equals(device.sourceDir) && device.nativeLibraryDir != null) {
                return device.nativeLibraryDir;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return PluginFiles.getLibDir(packageName).getPath();
    }

    /**
     * The apk is opened as the plugin's resources and its compiled AndroidManifest.xml is read: the
     * apk is the last asset path, so it is found before the framework's own manifest.
     */
    private void readManifest(PackageManager pm) throws IOException, XmlPullParserException {
        XmlResourceParser parser;
        try {
            parser = pm.getResourcesForApplication(applicationInfo).getAssets().openXmlResourceParser("AndroidManifest.xml");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("cannot open " + apkFile, e);
        }
        try {
            // component is the class of the enclosing component tag and filter is the open
            // intent-filter, each reset at its end tag. An action, category or data tag outside an
            // open filter is therefore dropped.
            String component = null;
            IntentFilter filter = null;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.END_TAG) {
                    if ("intent-filter".equals(parser.getName())) {
                        filter = null;
                    } else if (isComponentTag(parser.getName())) {
                        component = null;
                    }
                    continue;
                }
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getAttributeValue(ANDROID_NS, "name");
                switch (parser.getName()) {
                    case "manifest":
                        // A manifest whose package differs from the one getPackageArchiveInfo
                        // reported fails the whole parse, so no filters are built for the wrong
                        // package.
                        if (!getPackageName().equals(parser.getAttributeValue(null, "package"))) {
                            throw new IOException("manifest is not of " + getPackageName() + ": " + apkFile);
                        }
                        break;
                    case "permission-group":
                        PermissionGroupInfo group = new PermissionGroupInfo();
                        // Only the name and package are set here; label, icon and the other
                        // attributes are not read.
                        group.name = name;
                        group.packageName = getPackageName();
                        permissionGroups.add(group);
                        break;
                    case "activity":
                    case "activity-alias":
                    case "receiver":
                    case "service":
                    case "provider":
                        // A component without android:name gives null, so its intent filters are
                        // skipped.
                        component = toClassName(name);
                        break;
                    case "intent-filter":
                        if (component != null) {
                            filter = new IntentFilter();
                            // Priority falls back to 0. Filters are appended, so a component with
                            // two intent-filter tags keeps both, in manifest order.
                            filter.setPriority(parser.getAttributeIntValue(ANDROID_NS, "priority", 0));
                            List<IntentFilter> filters = intentFilters.get(component);
                            if (filters == null) {
                                filters = new ArrayList<>();
                                intentFilters.put(component, filters);
                            }
                            filters.add(filter);
                        }
                        break;
                    case "action":
                        // An action or category without android:name is ignored.
                        if (filter != null && name != null) {
                            filter.addAction(name);
                        }
                        break;
                    case "category":
                        if (filter != null && name != null) {
                            filter.addCategory(name);
                        }
                        break;
                    case "data":
                        if (filter != null) {
                            addData(filter, parser);
                        }
                        break;
                    default:
                        break;
                }
            }
        } finally {
            parser.close();
        }
    }

    /**
     * Must name the same tags as the component cases in readManifest, or component would not be
     * reset at their end tags.
     */
    private static boolean isComponentTag(String tag) {
        return "activity".equals(tag) || "activity-alias".equals(tag) || "receiver".equals(tag)
                || "service".equals(tag) || "provider".equals(tag);
    }

    private void addData(IntentFilter filter, XmlResourceParser parser) {
        // Each attribute of a data tag is added to the filter on its own. A port without a host is
        // ignored, because port is read only inside the host branch.
        String scheme = parser.getAttributeValue(ANDROID_NS, "scheme");
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        String host = parser.getAttributeValue(ANDROID_NS, "host");
        if (host != null) {
            filter.addDataAuthority(host, parser.getAttributeValue(ANDROID_NS, "port"));
        }
        String path = parser.getAttributeValue(ANDROID_NS, "path");
        if (path != null) {
            // path is matched literally, pathPrefix as a prefix and pathPattern as a simple glob.
            filter.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
        }
        String pathPrefix = parser.getAttributeValue(ANDROID_NS, "pathPrefix");
        if (pathPrefix != null) {
            filter.addDataPath(pathPrefix, PatternMatcher.PATTERN_PREFIX);
        }
        String pathPattern = parser.getAttributeValue(ANDROID_NS, "pathPattern");
        if (pathPattern != null) {
            filter.addDataPath(pathPattern, PatternMatcher.PATTERN_SIMPLE_GLOB);
        }
        String mimeType = parser.getAttributeValue(ANDROID_NS, "mimeType");
        if (mimeType != null) {
            try {
                // A malformed mimeType is logged and skipped; the rest of the filter is kept.
                filter.addDataType(mimeType);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                AppLog.warn(TAG, "bad mimeType %s in %s", mimeType, apkFile);
            }
        }
    }

    /**
     * ".Main" and "Main" are names in the package, as the platform reads them.
     */
    private String toClassName(String name) {
        if (name == null) {
            return null;
        }
        // Example in package p.q: ".Main" and "Main" both give p.q.Main, while a.b.Main stays as
        // it is.
        if (name.startsWith(".")) {
            return getPackageName() + name;
        }
        return name.indexOf('.') < 0 ? getPackageName() + "." + name : name;
    }

    /**
     * Nothing stays open after the parse: the manifest parser is closed in the constructor.
     */
    public void release() {
    }

    public File getApkFile() {
        return apkFile;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    public String getSharedUserId() {
        return packageInfo.sharedUserId;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Set by the registry when it registers the parse; ApplicationInfo.uid of every answer.
     */
    public void setUid(int uid) {
        this.uid = uid;
        // The uid is written on the stored ApplicationInfo, so every ApplicationInfo handed out
        // afterwards carries it. One taken before setUid keeps the old value.
        applicationInfo.uid = uid;
    }

    /**
     * Fills each part of the package only when its GET_* flag asks for it, as the platform does.
     * Disabled components are left out unless MATCH_DISABLED_COMPONENTS is set.
     */
    public PackageInfo getPackageInfo(int flags) {
        Parcel parcel = Parcel.obtain();
        PackageInfo info;
        try {
            // A Parcel round trip gives an independent PackageInfo, so the fields changed below
            // never reach packageInfo.
            packageInfo.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            info = PackageInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        // One ApplicationInfo is built for the call and shared by every component copy in the
        // answer.
        info.applicationInfo = getApplicationInfo(flags);
        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            info.activities = components(activities, flags, info.applicationInfo).toArray(new ActivityInfo[0]);
        }
        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            info.receivers = components(receivers, flags, info.applicationInfo).toArray(new ActivityInfo[0]);
        }
        if ((flags & PackageManager.GET_SERVICES) != 0) {
            info.services = components(services, flags, info.applicationInfo).toArray(new ServiceInfo[0]);
        }
        if ((flags & PackageManager.GET_PROVIDERS) != 0) {
            info.providers = components(providers, flags, info.applicationInfo).toArray(new ProviderInfo[0]);
        }
        if ((flags & PackageManager.GET_INSTRUMENTATION) != 0) {
            // Instrumentation is not filtered by enabled state. Each entry is copied, keeping
            // meta-data only under GET_META_DATA.
            List<InstrumentationInfo> list = new ArrayList<>();
            for (InstrumentationInfo item : instrumentation) {
                list.add(copy(item, flags));
            }
            info.instrumentation = list.toArray(new InstrumentationInfo[0]);
        }
        if ((flags & PackageManager.GET_PERMISSIONS) != 0) {
            info.permissions = permissions.toArray(new PermissionInfo[0]);
        } else {
            info.requestedPermissions = null;
            info.requestedPermissionsFlags = null;
        }
        if ((flags & PackageManager.GET_SIGNATURES) != 0) {
            // signatures is null when the package was parsed without certificates, so the flag
            // then yields null.
            info.signatures = signatures;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = signingInfo;
        }
        return info;
    }

    /**
     * meta-data only with GET_META_DATA.
     */
    public ApplicationInfo getApplicationInfo(int flags) {
        // A new ApplicationInfo on each call, so callers cannot change the stored one.
        ApplicationInfo info = new ApplicationInfo(applicationInfo);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    /**
     * The get*Info methods answer for disabled components too (with enabled false), and null for
     * a class that is not such a component of this package.
     */
    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        return find(activities, component, flags);
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        return find(receivers, component, flags);
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        return find(services, component, flags);
    }

    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        return find(providers, component, flags);
    }

    public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags) {
        for (InstrumentationInfo item : instrumentation) {
            // Matched by exact class name only; the component's package name is not compared.
            if (item.name.equals(component.getClassName())) {
                return copy(item, flags);
            }
        }
        return null;
    }

    /**
     * Every receiver, disabled ones included, without meta-data.
     */
    public List<ActivityInfo> getReceivers() {
        // One ApplicationInfo is shared by all the copies in the returned list.
        return components(receivers, PackageManager.MATCH_DISABLED_COMPONENTS, getApplicationInfo(0));
    }

    /**
     * Every provider, disabled ones included, without meta-data.
     */
    public List<ProviderInfo> getProviders() {
        return components(providers, PackageManager.MATCH_DISABLED_COMPONENTS, getApplicationInfo(0));
    }

    /**
     * The intent filters of the components that have any, by class name, in manifest order.
     */
    public Map<String, List<IntentFilter>> getIntentFilters() {
        return intentFilters;
    }

    /**
     * Empty when the receiver has none.
     */
    public List<IntentFilter> getReceiverIntentFilters(ComponentName component) {
        // The list comes straight from intentFilters, keyed by class name alone.
        List<IntentFilter> filters = intentFilters.get(component.getClassName());
        return filters == null ? Collections.<IntentFilter>emptyList() : filters;
    }

    /**
     * The permissions the package declares.
     */
    public List<PermissionInfo> getPermissions() {
        // A new list on each call, holding the parsed PermissionInfo objects.
        return new ArrayList<>(permissions);
    }

    /**
     * The permissions the package asks for (uses-permission).
     */
    public Set<String> getPermissionNames() {
        // A new set on each call; empty when the manifest asks for no permission.
        Set<String> names = new HashSet<>();
        if (packageInfo.requestedPermissions != null) {
            Collections.addAll(names, packageInfo.requestedPermissions);
        }
        return names;
    }

    public Iterable<PermissionGroupInfo> getPermissionGroups() {
        return permissionGroups;
    }

    public Signature[] getSignatures() {
        return signatures;
    }

    public void setComponentEnabledSetting(ComponentName component, int state) {
        // Keyed by class name alone; the component's package is not checked. The new state shows
        // in every copy made afterwards.
        componentStates.put(component.getClassName(), state);
    }

    /**
     * ENABLED and DISABLED* override the manifest; DEFAULT or no setting keeps its value.
     */
    private boolean isEnabled(ComponentInfo info) {
        Integer state = componentStates.get(info.name);
        if (state == null || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return info.enabled;
        }
        // Example: a component with android:enabled false but state ENABLED gives true. DISABLED,
        // DISABLED_USER or DISABLED_UNTIL_USED give false whatever the manifest says.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private <T extends ComponentInfo> T find(List<T> list, ComponentName component, int flags) {
        for (T item : list) {
            if (item.name.equals(component.getClassName())) {
                // The copy's ApplicationInfo follows the same flags, so meta-data is dropped from
                // both unless GET_META_DATA is set.
                return copy(item, flags, getApplicationInfo(flags));
            }
        }
        return null;
    }

    private <T extends ComponentInfo> List<T> components(List<T> list, int flags, ApplicationInfo app) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            // With MATCH_DISABLED_COMPONENTS every component is kept, and each copy still reports
            // its real enabled state.
            if (isEnabled(item) || (flags & PackageManager.MATCH_DISABLED_COMPONENTS) != 0) {
                result.add(copy(item, flags, app));
            }
        }
        return result;
    }

    /**
     * Callers get copies, so nothing they change reaches the parse.
     */
    @SuppressWarnings("unchecked")
    private <T extends ComponentInfo> T copy(T info, int flags, ApplicationInfo app) {
        ComponentInfo copy;
        // Receivers are ActivityInfo too. Anything that is neither ActivityInfo nor ServiceInfo is
        // taken to be a ProviderInfo, which holds for the three lists this is called with.
        if (info instanceof ActivityInfo) {
            copy = new ActivityInfo((ActivityInfo) info);
        } else if (info instanceof ServiceInfo) {
            copy = new ServiceInfo((ServiceInfo) info);
        } else {
            copy = new ProviderInfo((ProviderInfo) info);
        }
        copy.enabled = isEnabled(info);
        copy.applicationInfo = app;
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            copy.metaData = null;
        }
        return (T) copy;
    }

    private static InstrumentationInfo copy(InstrumentationInfo info, int flags) {
        InstrumentationInfo copy = new InstrumentationInfo(info);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            copy.metaData = null;
        }
        return copy;
    }

    private static <T> List<T> asList(T[] array) {
        // A null array becomes an empty mutable list. getPackageArchiveInfo gives null for a
        // package without that kind of component.
        return array == null ? new ArrayList<T>() : new ArrayList<>(Arrays.asList(array));
    }

    @Override
    public String toString() {
        return "PluginPackage{" + getPackageName() + ", uid=" + uid + ", " + apkFile + "}";
    }
}
