/*
 * Rewrites broadcast actions so that the apps this code hosts send and receive broadcasts on
 * actions carrying basePrefix, and turns them back into the real actions on delivery. Outgoing
 * intents go through redirectIntent and receiver filters through redirectIntentFilter. Both use
 * toCloneAction unless isExcluded finds a system, protected or shortcut action. wrapReceiver puts
 * a DelegateReceiver, cached per receiver binder in delegatesByBinder, into the receiver's
 * dispatcher, and its performReceive restores the original intent or action before forwarding to
 * the real receiver. removeDelegate and unregisterAll undo the wrapping, and a death recipient
 * drops a cache entry when the receiver's binder dies.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.ComponentName;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import hook.system.service.ActivityManagerNativeMirror;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;
import tap.unclege.autoclick.autotap.core.reflect.ReflectMethods;
import tap.unclege.autoclick.autotap.core.trick.TrickRegistry;

/**
 * a Broadcast redirector
 * redirects simple action with a prefix added
 */
public class BroadcastRedirect {

    // common prefix of every clone action
    private static final String basePrefix = "__CloneMaster__.";
    /**
     * Host-specific prefix: basePrefix, then this app's package name and a dot. Every action built
     * from it therefore starts with basePrefix, and redirectIntent returns such intents untouched.
     */
    private static final String prefix = "__CloneMaster__." + AppInfo.getPackageName() + '.';
    public static final String actionShortcutProxy =
            AppInfo.getPackageName() + ".ACTION_SHORTCUT_PROXY";
    public static final String actionPackageInstalling =
            (prefix + "ACTION_PACKAGE_INSTALLING");
    public static final String actionCrash =
            AppInfo.getPackageName() + ".ACTION_CRASH";
    public static final String actionProcessDead =
            AppInfo.getPackageName() + ".PROCESS_DEAD";
    /**
     * Action given to a redirected intent that named an explicit component. The component travels
     * as an extra instead, because the copy has its component cleared.
     */
    public static final String actionComponentIntent =
            (prefix + "ACTION_COMPONENT_INTENT");

    private static final String tag = BroadcastRedirect.class.getSimpleName();
    // **********************
    // redirect fake action
    // **********************
    private static final String
            actionPackageAdded = (prefix + "PACKAGE_ADDED"),
            actionPackageRemoved = (prefix + "PACKAGE_REMOVED"),
            actionPackageChanged = (prefix + "ACTION_PACKAGE_CHANGED"),
            actionUserAdded = (prefix + "ACTION_USER_ADDED"),
            actionUserRemoved = (prefix + "ACTION_USER_REMOVED");

    /**
     * One delegate per real receiver binder, so repeated wraps of the same receiver share a
     * delegate. All access synchronizes on this map. Being a WeakHashMap, an entry can also vanish
     * once its binder key is no longer strongly reachable.
     */
    private static final WeakHashMap<IBinder, DelegateReceiver> delegatesByBinder =
            new WeakHashMap<IBinder, DelegateReceiver>();

    /**
     * An action starting with any of these prefixes counts as a system action, so it is neither
     * prefixed nor redirected.
     */
    private static final List<String> ignoredPrefixes = new ArrayList<String>();
    /**
     * Exact-match sets: passthrough actions count as system actions, blocked actions are dropped
     * from filters, and protected actions are host actions that isExcluded leaves unprefixed.
     */
    private static final Set<String>
            passthroughActions = new HashSet<String>(),
            blockedActions = new HashSet<String>(),
            protectedActions = new HashSet<String>();
    /**
     * Maps a few system actions to host-specific names, so toCloneAction rewrites them to a host
     * action instead of only prepending basePrefix.
     */
    private static final Map<String, String> redirectMap = new HashMap<String, String>();
    /**
     * Launcher shortcut actions, which isExcluded keeps unprefixed.
     */
    private static final List<String> shortcutActions = new ArrayList<String>();

    static {
        ignoredPrefixes.add("android.bluetooth.device.action.");
        ignoredPrefixes.add("android.bluetooth.a2dp.profile.action.");
        ignoredPrefixes.add("android.bluetooth.headset.profile.action.");
        ignoredPrefixes.add("android.bluetooth.adapter.action.");
        ignoredPrefixes.add("android.net.conn.");
        ignoredPrefixes.add("android.os.action.");
        ignoredPrefixes.add("android.net.wifi.");
        ignoredPrefixes.add("android.media.");

        // system-level action that can pass through
        passthroughActions.add("android.intent.action.PROXY_CHANGE");
        passthroughActions.add("android.intent.action.DOWNLOAD_COMPLETE");
        passthroughActions.add("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");

        passthroughActions.add("android.net.nsd.STATE_CHANGED");
        passthroughActions.add("android.hardware.input.action.QUERY_KEYBOARD_LAYOUTS");
        passthroughActions.add("android.intent.action.PHONE_STATE");
        passthroughActions.add("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
        passthroughActions.add("android.speech.tts.engine.TTS_DATA_INSTALLED");
        passthroughActions.add("android.nfc.action.ADAPTER_STATE_CHANGED");
        passthroughActions.add("android.hardware.action.NEW_PICTURE");
        passthroughActions.add("android.hardware.action.NEW_VIDEO");

        passthroughActions.add("android.intent.action.AIRPLANE_MODE");
        passthroughActions.add("android.intent.action.BATTERY_CHANGED");
        passthroughActions.add("android.intent.action.BATTERY_LOW");
        passthroughActions.add("android.intent.action.BATTERY_OKAY");
        passthroughActions.add("android.intent.action.CAMERA_BUTTON");
        passthroughActions.add("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        passthroughActions.add("android.intent.action.CONFIGURATION_CHANGED");
        passthroughActions.add("android.intent.action.DATE_CHANGED");
        passthroughActions.add("android.intent.action.DEVICE_STORAGE_LOW");
        passthroughActions.add("android.intent.action.DEVICE_STORAGE_OK");
        passthroughActions.add("android.intent.action.DOCK_EVENT");
        passthroughActions.add("android.intent.action.DREAMING_STARTED");
        passthroughActions.add("android.intent.action.DREAMING_STOPPED");
        passthroughActions.add("android.intent.action.HEADSET_PLUG");
        passthroughActions.add("android.intent.action.INPUT_METHOD_CHANGED");
        passthroughActions.add("android.intent.action.LOCALE_CHANGED");
        passthroughActions.add("android.intent.action.MANAGE_PACKAGE_STORAGE");
        passthroughActions.add("android.intent.action.MEDIA_BAD_REMOVAL");
        passthroughActions.add("android.intent.action.MEDIA_BUTTON");
        passthroughActions.add("android.intent.action.MEDIA_EJECT");
        passthroughActions.add("android.intent.action.MEDIA_MOUNTED");
        passthroughActions.add("android.intent.action.MEDIA_NOFS");
        passthroughActions.add("android.intent.action.MEDIA_REMOVED");
        passthroughActions.add("android.intent.action.MEDIA_SCANNER_FINISHED");
        passthroughActions.add("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        passthroughActions.add("android.intent.action.MEDIA_SCANNER_STARTED");
        passthroughActions.add("android.intent.action.MEDIA_SHARED");
        passthroughActions.add("android.intent.action.MEDIA_UNMOUNTABLE");
        passthroughActions.add("android.intent.action.MEDIA_UNMOUNTED");
        passthroughActions.add("android.intent.action.NEW_OUTGOING_CALL");

        passthroughActions.add("android.intent.action.ACTION_POWER_CONNECTED");
        passthroughActions.add("android.intent.action.ACTION_POWER_DISCONNECTED");
        passthroughActions.add("android.intent.action.REBOOT");
        passthroughActions.add("android.intent.action.SCREEN_OFF");
        passthroughActions.add("android.intent.action.SCREEN_ON");
        passthroughActions.add("android.intent.action.ACTION_SHUTDOWN");

        passthroughActions.add("android.intent.action.TIMEZONE_CHANGED");
        passthroughActions.add("android.intent.action.TIME_SET");
        passthroughActions.add("android.intent.action.TIME_TICK");

        passthroughActions.add("android.intent.action.USER_PRESENT");

        // shortcut
        shortcutActions.add("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutActions.add("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcutActions.add("android.intent.action.CREATE_SHORTCUT");


        // Newer actions are registered only when the running SDK is at least the guarded level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            passthroughActions.add("android.app.action.NEXT_ALARM_CLOCK_CHANGED");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            passthroughActions.add("android.app.action.DEVICE_OWNER_CHANGED");
            passthroughActions.add("android.app.action.SYSTEM_UPDATE_POLICY_CHANGED");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            passthroughActions.add("android.provider.Telephony.SMS_RECEIVED");
            passthroughActions.add("android.intent.action.DATA_SMS_RECEIVED");
            passthroughActions.add("android.provider.Telephony.WAP_PUSH_RECEIVED");
            passthroughActions.add("android.provider.Telephony.SMS_CB_RECEIVED");
            passthroughActions.add("android.provider.Telephony.SMS_SERVICE_CATEGORY_PROGRAM_DATA_RECEIVED");
            passthroughActions.add("android.provider.Telephony.SIM_FULL");
            passthroughActions.add("android.provider.Telephony.SMS_REJECTED");
            passthroughActions.add("android.intent.action.CONTENT_CHANGED");
        }

        // Only removed from receiver filters; redirectIntent still prefixes it when it is sent,
        // because it is not excluded.
        blockedActions.add("com.google.android.checkin.CHECKIN_COMPLETE");

        // Example: PACKAGE_ADDED maps to prefix + "PACKAGE_ADDED". toCloneAction then adds
        // basePrefix once more, so the clone action holds basePrefix twice.
        redirectMap.put(Intent.ACTION_PACKAGE_ADDED, actionPackageAdded);
        redirectMap.put(Intent.ACTION_PACKAGE_REMOVED, actionPackageRemoved);
        redirectMap.put(Intent.ACTION_PACKAGE_CHANGED, actionPackageChanged);
        redirectMap.put("android.intent.action.USER_ADDED", actionUserAdded);
        redirectMap.put("android.intent.action.USER_REMOVED", actionUserRemoved);

        // Protected, so intents and filters using these host actions keep them exactly as written.
        protectedActions.add(actionPackageInstalling);
        protectedActions.add(actionCrash);
        protectedActions.add(actionProcessDead);
    }

    /**
     * Returns the same intent when its action already has basePrefix or is excluded. Otherwise it
     * returns a new intent with a converted action, the current user id as an extra, and the
     * original handed to DefaultReturns.attachOriginal.
     */
    public static Intent redirectIntent(String packageName, Intent intent) {
        String action = intent.getAction();

        if (action != null &&
                (action.startsWith(BroadcastRedirect.basePrefix) ||
                        BroadcastRedirect.isExcluded(action))) {
            return intent;
        }

        // cloneFilter copies only action, data, type, component and categories, not extras, so a
        // full copy of the original goes to attachOriginal separately. Component and package are
        // cleared so the copy is an implicit broadcast matched by action.
        Intent br = intent.cloneFilter();
        br.setComponent(null);
        br.setPackage(null);

        ComponentName cn = intent.getComponent();
        String pkg = intent.getPackage();

        // Branch order picks the package key for attachOriginal: the explicit component's package
        // first, then the explicit target package, and otherwise the caller's packageName.
        if (intent.getComponent() != null) {
            // direct redirect the exact component intent
            br.setAction(actionComponentIntent);
            br.putExtra(ExtraKeys.userIdKey, UserIdUtil.getUserId());
            br.putExtra(ExtraKeys.componentKey, cn);
            DefaultReturns.attachOriginal(cn.getPackageName(), br, new Intent(intent));
        } else if (pkg != null) {
            // direct redirect the exact package name
            br.setAction(toCloneAction(action));
            br.putExtra(ExtraKeys.userIdKey, UserIdUtil.getUserId());
            br.putExtra(ExtraKeys.packageKey, pkg);
            DefaultReturns.attachOriginal(pkg, br, new Intent(intent));
        } else {
            // A null action stays null here, because toCloneAction returns null unchanged.
            br.setAction(toCloneAction(action));
            br.putExtra(ExtraKeys.userIdKey, UserIdUtil.getUserId());
            DefaultReturns.attachOriginal(packageName, br, new Intent(intent));
        }
        return br;
    }

    /**
     * drop blocked actions of the filter and replace the others with their clone action
     */
    public static void redirectIntentFilter(IntentFilter filter) {
        if (filter != null) {
            try {
                // a List before API 33, an ArraySet since: rewritten through a copy
                Collection<String> actions = (Collection<String>) Reflect.readField(filter, "mActions");

                // Built in a separate list and written back with clear and addAll, so the
                // collection is never changed while it is being iterated. Example:
                // [CHECKIN_COMPLETE, SCREEN_ON, com.x.FOO] becomes [SCREEN_ON,
                // __CloneMaster__.com.x.FOO].
                List<String> redirected = new ArrayList<String>();

                for (String ac : actions) {
                    if (blockedActions.contains(ac)) {
                        continue;
                    } else if (!isExcluded(ac)) {
                        ac = toCloneAction(ac);
                    }
                    redirected.add(ac);
                }
                // Uses only Collection methods on the object already inside the filter, so the
                // same code works whether that object is a List or an ArraySet.
                actions.clear();
                actions.addAll(redirected);
            } catch (IllegalAccessException e) {
                AppLog.warn(tag, "redirectIntentFilter() fail to extract actions. ", e);
            }
        }
    }

    /**
     * True for any action that is a redirectMap key or a system action; null returns false.
     */
    public static boolean isRedirectable(String action) {
        return action != null &&
                (redirectMap.containsKey(action) || isSystemAction(action));
    }

    /**
     * Excluded actions are never prefixed: protected host actions, system actions and launcher
     * shortcut actions. null returns false because none of these collections holds null.
     */
    public static boolean isExcluded(String action) {
        return protectedActions.contains(action) || isSystemAction(action) ||
                shortcutActions.contains(action);
    }

    /**
     * hook an clone receiver with delegate,
     * so broadcast can be redirected to clone app while keep track of original
     */
    public static IIntentReceiver wrapReceiver(String pkgName, IIntentReceiver receiver) {
        // Stays null, and null is returned, when the receiver is already a delegate, when it has
        // no dispatcher, or when any reflective step throws.
        DelegateReceiver delegate = null;

        // Refuses to wrap a delegate inside another delegate.
        if (DelegateReceiver.class.isInstance(receiver)) {
            AppLog.warn(tag, "getIIntentReceiverDelegate: delegate interface is not expected: %s, %s",
                    pkgName, receiver);
        } else {
            final IBinder receiverBinder = receiver.asBinder();

            synchronized (delegatesByBinder) {
                try {
                    // The code treats this field as a WeakReference to the object whose
                    // mIIntentReceiver field is then replaced by the delegate.
                    Object dispatcher = Reflect.readField(receiver, "mDispatcher");
                    if (dispatcher != null) {
                        /* we try to reuse delegate when targeting the same receiver */
                        delegate = delegatesByBinder.get(receiverBinder);
                        if (delegate == null) {
                            delegate = new DelegateReceiver(pkgName, receiver);

                            // Linked to the real receiver's binder so the cache entry is removed
                            // when it dies. The recipient is stored on the delegate so
                            // removeDelegate can unlink the same instance.
                            final IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
                                @Override
                                public void binderDied() {
                                    // forget the receiver when it dies
                                    receiverBinder.unlinkToDeath(this, 0);
                                    synchronized (delegatesByBinder) {
                                        delegatesByBinder.remove(receiverBinder);
                                    }
                                }
                            };
                            delegate.setDeathRecipient(recipient);
                            receiverBinder.linkToDeath(recipient, 0);

                            AppLog.debug(tag, "getIIntentReceiverDelegate create delegate: %s -> %s, %s",
                                    receiverBinder, delegate, pkgName);
                            delegatesByBinder.put(receiverBinder, delegate);
                        }

                        // The dispatcher's receiver is replaced on every call, including when an
                        // existing delegate is reused.
                        Reflect.writeField(((WeakReference) dispatcher).get(),
                                "mIIntentReceiver", delegate);
                    } else {
                        AppLog.warn(tag, "getIIntentReceiverDelegate no old dispatcher: %s, %s",
                                pkgName, receiver);
                    }
                } catch (Exception e) {
                    AppLog.error(tag, "getIIntentReceiverDelegate exception: " + pkgName + ", " + receiver, e);
                    delegate = null;
                }
            }
        }
        return delegate;
    }

    /**
     * remove given delegate and return original receiver
     */
    public static IIntentReceiver removeDelegate(DelegateReceiver delegate) {
        // Finds an entry whose delegate target has the identical binder. On a hit it removes the
        // entry, unlinks the death recipient and returns the real receiver; otherwise it returns
        // null and the map is unchanged.
        final IBinder targetBinder = delegate.target.asBinder();

        synchronized (delegatesByBinder) {
            IBinder binder = null;

            for (IBinder key : delegatesByBinder.keySet()) {
                DelegateReceiver value = delegatesByBinder.get(key);
                if (value.target.asBinder() == targetBinder) {
                    binder = targetBinder;
                    break;
                }
            }

            if (binder != null) {
                delegatesByBinder.remove(binder);
                binder.unlinkToDeath(delegate.getDeathRecipient(), 0);
                AppLog.debug(tag, "removeIIntentReceiverDelegate remove delegate: %s -> %s",
                        binder, delegate);

                return delegate.target;
            } else {
                AppLog.warn(tag, "removeIIntentReceiverDelegate: no old receiver: %s (%s)",
                        delegate, targetBinder);
                return null;
            }
        }
    }

    /**
     * convert normal action into clone action
     */
    public static String toCloneAction(String action) {
        // Example: SCREEN_ON becomes "__CloneMaster__.android.intent.action.SCREEN_ON". A mapped
        // action gets basePrefix before its redirectMap value. An unmapped action that already
        // starts with basePrefix is returned as is, so repeating the call on an unmapped action
        // changes nothing.
        if (action != null) {
            // redirect if needed
            if (redirectMap.containsKey(action)) {
                action = basePrefix + redirectMap.get(action);
            } else if (!action.startsWith(basePrefix)) {
                // don't append if startWith prefix
                action = basePrefix + action;
            }
        }

        return action;
    }

    /**
     * reverse of toCloneAction, translate clone action to original
     */
    public static String fromCloneAction(String action) {
        // Strips one basePrefix, then maps a redirectMap value back to its key. Example:
        // basePrefix + prefix + "PACKAGE_ADDED" becomes prefix + "PACKAGE_ADDED", which is a map
        // value, so ACTION_PACKAGE_ADDED is returned. "__CloneMaster__.com.x.FOO" simply becomes
        // "com.x.FOO".
        if (action != null) {
            if (action.startsWith(basePrefix)) {
                action = action.substring(basePrefix.length());
            }
            if (redirectMap.containsValue(action)) {
                // Linear scan of the map for the key whose value matches.
                Iterator<String> it = redirectMap.keySet().iterator();

                while (it.hasNext()) {
                    String key = it.next();

                    if (redirectMap.get(key).equals(action)) {
                        return key;
                    }
                }
            }
        }

        return action;
    }

    /**
     * unregister all delegate receivers
     */
    public static void unregisterAll() {
        // Counts only delegates whose unregister call returned without an exception.
        int count = 0;

        synchronized (delegatesByBinder) {
            // Iterates a snapshot of the keys, since get on a WeakHashMap can purge cleared
            // entries while an iterator over the live key set is open.
            Set<IBinder> binders = new HashSet<IBinder>(delegatesByBinder.keySet());

            for (IBinder binder : binders) {
                DelegateReceiver dr = delegatesByBinder.get(binder);
                // Looked up for each delegate; when it is null, that delegate is skipped and not
                // counted.
                final Object am = ActivityManagerNativeMirror.getDefault.call();
                if (am != null) {
                    try {
                        ReflectMethods.invoke(am, "unregisterReceiver", dr);
                        count++;
                    } catch (Exception e) {
                        AppLog.error(tag, "unregisterReceiver exception", e);
                    }
                }
            }

            AppLog.debug(tag, "unregisterAllReceiver, count=%d", count);
            // Cleared even for delegates whose unregister failed or was skipped.
            delegatesByBinder.clear();
        }
    }

    /**
     * Example: "android.net.wifi.STATE_CHANGE" is a system action through the prefix
     * "android.net.wifi.", and SCREEN_ON is one by exact match in passthroughActions.
     */
    private static boolean isSystemAction(String action) {
        if (action == null) {
            return false;
        }

        if (passthroughActions.contains(action)) {
            return true;
        }

        for (String ignored : ignoredPrefixes) {
            if (action.startsWith(ignored)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Binder that stands in for a real receiver. It holds that receiver and the package name used
     * to look up the original intent and the package's class loader.
     */
    public static class DelegateReceiver extends IIntentReceiver.Stub {
        private IIntentReceiver target;
        private String packageName;
        private IBinder.DeathRecipient deathRecipient;

        private DelegateReceiver(String packageName, IIntentReceiver target) {
            this.packageName = packageName;
            this.target = target;
        }

        @Override
        public void performReceive(Intent intent, int resultCode, String data,
                                   Bundle extras, boolean ordered, boolean sticky, int sendingUser)
                throws RemoteException {
            // Asks DefaultReturns for the original intent stored for this package. Without one,
            // the received intent is delivered with its action turned back by fromCloneAction,
            // changed in place.
            Intent returnIntent = DefaultReturns.getRealIntent(packageName, intent);

            if (returnIntent == null) {
                String realAction = BroadcastRedirect.fromCloneAction(intent.getAction());
                intent.setAction(realAction);
                returnIntent = intent;
            }
            // Gives the delivered intent the hosted package's class loader so its extras can be
            // unparceled with that package's classes; unknown packages keep the default loader.
            ClassLoader classLoader = PackageEnvironment.getClassLoader(packageName);
            if (classLoader != null) {
                returnIntent.setExtrasClassLoader(classLoader);
            }
            // When the registry intercepts the intent, it is logged and not delivered to the real
            // receiver.
            if (TrickRegistry.getInstance().interceptIntent(returnIntent)) {
                AppLog.debug(tag, "performReceive but skipped: %s -> %s (%s, %s)",
                        intent, returnIntent, this, target);
            } else {
                AppLog.debug(tag, "performReceive: %s -> %s (%s, %s)",
                        intent, returnIntent, this, target);
                try {
                    // Parameter types are listed explicitly because the boxed arguments alone
                    // would report Integer and Boolean instead of the int and boolean parameters.
                    ReflectMethods.invokeWithTypes(target, "performReceive",
                            new Object[]{returnIntent, resultCode, data, extras, ordered, sticky, sendingUser},
                            new Class[]{Intent.class, int.class, String.class, Bundle.class, boolean.class, boolean.class, int.class}
                    );
                } catch (Throwable e) {
                    // Any failure is logged and swallowed, so performReceive does not throw it
                    // back to the caller.
                    AppLog.error(tag, "performReceive exception: " + returnIntent, e);
                }
            }
        }

        private void setDeathRecipient(IBinder.DeathRecipient deathRecipient) {
            this.deathRecipient = deathRecipient;
        }

        private IBinder.DeathRecipient getDeathRecipient() {
            return deathRecipient;
        }
    }
}
