/*
 * Resolves intents against the components of the plugins in PluginRegistry. The four query methods
 * and queryAll share query, which walks every plugin package. For an explicit intent it looks up
 * the named class. For other intents it tests each class's filters with IntentFilter.match and
 * builds a ResolveInfo through newResolveInfo. The Context parameters are accepted but not read.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.install.plugin.PluginPackage;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Matches intents against the components of the registered plugins, as the platform's resolver
 * does. An intent with a component gets that component, filters or not. Otherwise the action,
 * categories and data (scheme, host, port, path, type) must match one of a component's intent
 * filters, and the intent's package, when set, limits the search. An empty resolved type is no
 * type. Results are ordered by filter priority, highest first. Never throws and never returns
 * null: an error ends the search with what was found so far.
 */
class IntentResolver {
    private static final String TAG = IntentResolver.class.getSimpleName();

    /**
     * The kind codes are also loop bounds in queryAll, so their values fix the order of its
     * result.
     */
    private static final int ACTIVITY = 0;
    private static final int RECEIVER = 1;
    private static final int SERVICE = 2;
    private static final int PROVIDER = 3;

    /**
     * Sorts in descending order; Collections.sort is stable, so equal priorities keep the order in
     * which they were found.
     */
    private static final Comparator<ResolveInfo> BY_PRIORITY = (o1, o2) -> Integer.compare(o2.priority, o1.priority);

    static List<ResolveInfo> queryActivities(Context context, Intent intent, String resolvedType, int flags) {
        return query(ACTIVITY, intent, resolvedType, flags);
    }

    static List<ResolveInfo> queryReceivers(Context context, Intent intent, String resolvedType, int flags) {
        return query(RECEIVER, intent, resolvedType, flags);
    }

    static List<ResolveInfo> queryServices(Context context, Intent intent, String resolvedType, int flags) {
        return query(SERVICE, intent, resolvedType, flags);
    }

    static List<ResolveInfo> queryProviders(Context context, Intent intent, String resolvedType, int flags) {
        return query(PROVIDER, intent, resolvedType, flags);
    }

    /**
     * Activities first, then receivers, services and providers, each kind by priority.
     */
    static List<ResolveInfo> queryAll(Context context, Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = new ArrayList<>();
        for (int kind = ACTIVITY; kind <= PROVIDER; kind++) {
            result.addAll(query(kind, intent, resolvedType, flags));
        }
        return result;
    }

    /**
     * The first match whose component is enabled, else the first match; null for none.
     */
    static ResolveInfo firstResolved(List<ResolveInfo> resolveInfos) {
        for (ResolveInfo resolveInfo : resolveInfos) {
            // componentOf picks whichever info field newResolveInfo filled, so enabled is read
            // from the right component type.
            if (componentOf(resolveInfo).enabled) {
                return resolveInfo;
            }
        }
        // When no match is enabled, the first match is still returned rather than null.
        return resolveInfos.isEmpty() ? null : resolveInfos.get(0);
    }

    private static List<ResolveInfo> query(int kind, Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = new ArrayList<>();
        try {
            // An empty string becomes null so IntentFilter.match treats it as no type instead of a
            // type that never matches.
            String type = TextUtils.isEmpty(resolvedType) ? null : resolvedType;
            ComponentName component = intent.getComponent();
            // An explicit component's package takes precedence over intent.getPackage when
            // choosing which plugin to search.
            String packageName = component != null ? component.getPackageName() : intent.getPackage();
            for (PluginPackage pluginPackage : PluginRegistry.getInstance().getPluginPackages()) {
                if (packageName != null && !packageName.equals(pluginPackage.getPackageName())) {
                    continue;
                }
                if (component != null) {
                    // No filter is involved, so the explicit result keeps match 0 and default
                    // priority 0.
                    ResolveInfo resolveInfo = newResolveInfo(pluginPackage, kind, component.getClassName(), null, 0, flags);
                    if (resolveInfo != null) {
                        result.add(resolveInfo);
                    }
                    continue;
                }
                for (Map.Entry<String, List<IntentFilter>> entry : pluginPackage.getIntentFilters().entrySet()) {
                    for (IntentFilter filter : entry.getValue()) {
                        // match is negative when the filter rejects the intent. A non-negative
                        // value encodes the match category, and newResolveInfo stores it in
                        // ResolveInfo.match.
                        int match = filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                                intent.getCategories(), TAG);
                        // MATCH_DEFAULT_ONLY keeps the activities that take implicit starts
                        if (match >= 0 && (kind != ACTIVITY || (flags & PackageManager.MATCH_DEFAULT_ONLY) == 0
                                || filter.hasCategory(Intent.CATEGORY_DEFAULT))) {
                            // null when the class is a component of another kind
                            ResolveInfo resolveInfo = newResolveInfo(pluginPackage, kind, entry.getKey(), filter, match, flags);
                            if (resolveInfo != null) {
                                result.add(resolveInfo);
                            }
                            // Stops at the first filter that matches for this class, so a class
                            // appears at most once and that filter's priority counts. A class of
                            // the wrong kind also stops here, with no result.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error ends the whole walk, and the results found so far are still sorted and
            // returned.
            AppLog.error(TAG, "query exception: " + intent, e);
        }
        Collections.sort(result, BY_PRIORITY);
        return result;
    }

    /**
     * Null when the package has no such component of the kind. The filter itself is handed out
     * only with GET_RESOLVED_FILTER.
     */
    private static ResolveInfo newResolveInfo(PluginPackage pluginPackage, int kind, String className, IntentFilter filter,
            int match, int flags) {
        ComponentName component = new ComponentName(pluginPackage.getPackageName(), className);
        ResolveInfo resolveInfo = new ResolveInfo();
        switch (kind) {
            case ACTIVITY:
                // As on the platform, receivers are returned in activityInfo and activities the
                // same way, so only the kind decides which lookup runs.
                resolveInfo.activityInfo = pluginPackage.getActivityInfo(component, flags);
                break;
            case RECEIVER:
                resolveInfo.activityInfo = pluginPackage.getReceiverInfo(component, flags);
                break;
            case SERVICE:
                resolveInfo.serviceInfo = pluginPackage.getServiceInfo(component, flags);
                break;
            default:
                resolveInfo.providerInfo = pluginPackage.getProviderInfo(component, flags);
                break;
        }
        // Each getter returns null when the class is not a component of that kind in the package,
        // which leaves every info field empty.
        if (componentOf(resolveInfo) == null) {
            return null;
        }
        resolveInfo.match = match;
        if (filter != null) {
            // Only filter matches carry priority and isDefault; explicit results keep the
            // ResolveInfo defaults.
            resolveInfo.priority = filter.getPriority();
            resolveInfo.isDefault = filter.hasCategory(Intent.CATEGORY_DEFAULT);
            if ((flags & PackageManager.GET_RESOLVED_FILTER) != 0) {
                resolveInfo.filter = filter;
            }
        }
        return resolveInfo;
    }

    /**
     * Checks activityInfo first, then serviceInfo, then providerInfo; only one of them is set for
     * any ResolveInfo built here.
     */
    private static ComponentInfo componentOf(ResolveInfo resolveInfo) {
        if (resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo;
        }
        return resolveInfo.serviceInfo != null ? resolveInfo.serviceInfo : resolveInfo.providerInfo;
    }
}
