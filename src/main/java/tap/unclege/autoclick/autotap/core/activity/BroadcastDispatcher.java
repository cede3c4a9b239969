/*
 * Keeps one StaticReceiver per plugin receiver component in the receivers map, registered with the
 * host Context, and tracks each in-flight broadcast as a Delivery in the deliveries list. A
 * broadcast goes onReceive, then goAsync, then into the list, then to
 * activityManager.handleStaticBroadcast; addBroadcast arms its timeout, and finishDelivery or the
 * timeout calls finish. finish is the only way a Delivery leaves the list and its PendingResult is
 * finished. The receivers lock guards packages and receivers, suspendedPackages and deliveries
 * each guard themselves, and enabled and mayStartProcess are volatile flags read without a lock.
 * getInstance returns null until init has run.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.pkg.ComponentNames;

/**
 * The plugins' static receivers, run by SVR. Each enabled receiver of a registered package is
 * registered here with its filters turned into the clone actions broadcasts are redirected to,
 * and with the component action for broadcasts sent to it by name. A broadcast it gets stays
 * pending while the activity manager starts the plugin's process if needed and runs the receiver
 * there, until the plugin finishes it (finishDelivery) or the timeout does.
 * <p>
 * Nothing is delivered before setEnabled(true), nor to a suspended package. While plugins may not
 * run (not-disturb mode with nothing active), broadcasts that would start a process are held
 * back; running processes still get theirs.
 */
public class BroadcastDispatcher {
    private static final String TAG = BroadcastDispatcher.class.getSimpleName();
    /**
     * Milliseconds a delivery may stay pending after addBroadcast before finish is called with no
     * result.
     */
    private static final long DELIVERY_TIMEOUT = 10_000L;

    private static BroadcastDispatcher instance;

    private final VirtualActivityManager activityManager;
    private final Context context;
    /**
     * Main-looper handler, so delivery timeouts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Packages passed to registerPackage; enableComponent only registers receivers of these.
     * Guarded by the receivers lock, like the map below.
     */
    private final Set<String> packages = new HashSet<>();
    private final Map<ComponentName, StaticReceiver> receivers = new HashMap<>();
    private final Set<String> suspendedPackages = new HashSet<>();
    /**
     * Broadcasts taken with goAsync and not yet finished; an entry leaves the list only through
     * finish.
     */
    private final List<Delivery> deliveries = new ArrayList<>();
    private volatile boolean enabled;
    private volatile boolean mayStartProcess = true;
    /**
     * Incremented in onReceive and passed to handleStaticBroadcast with each delivery; it is read
     * and written without a lock.
     */
    private long nextToken;

    /**
     * Takes its Context from ApkVerifier's instance, so that instance must exist before this runs.
     */
    public static void init(VirtualActivityManager activityManager) {
        instance = new BroadcastDispatcher(activityManager, ApkVerifier.getInstance().getContext());
    }

    public static BroadcastDispatcher getInstance() {
        return instance;
    }

    private BroadcastDispatcher(VirtualActivityManager activityManager, Context context) {
        this.activityManager = activityManager;
        this.context = context;
    }

    /**
     * Until this is true, StaticReceiver returns before goAsync, so broadcasts that arrive
     * meanwhile are dropped, not queued.
     */
    public void setEnabled(boolean enabled) {
        AppLog.debug(TAG, "setEnabled: %b", enabled);
        this.enabled = enabled;
    }

    /**
     * True when plugins may run (not-disturb mode off, or something is active).
     */
    public void setMayStartProcess(boolean mayStartProcess) {
        AppLog.debug(TAG, "setMayStartProcess: %b", mayStartProcess);
        this.mayStartProcess = mayStartProcess;
    }

    /**
     * The package is recorded even when it has no enabled receivers, so enableComponent can
     * register one later. register skips components already in the map, so a second call registers
     * nothing new.
     */
    public void registerPackage(String packageName) {
        synchronized (receivers) {
            packages.add(packageName);
            for (ActivityInfo info : PluginPackageManager.getInstance().getReceivers(packageName, 0)) {
                if (info.enabled) {
                    register(info);
                }
            }
        }
    }

    /**
     * The package was installed or updated: its receivers are registered anew, from its new APK.
     */
    public void sendPackageAdded(String packageName) {
        synchronized (receivers) {
            // Iterates over a copy of the key set because unregister removes from the map inside
            // the loop. The lock is reentrant, so the nested synchronized block in registerPackage
            // does not block here.
            for (ComponentName component : new ArrayList<>(receivers.keySet())) {
                if (component.getPackageName().equals(packageName)) {
                    unregister(component);
                }
            }
            registerPackage(packageName);
        }
    }

    public void enableComponent(ComponentName component) {
        synchronized (receivers) {
            ActivityInfo info = PluginPackageManager.getInstance().getReceiverInfo(component, 0);
            // A component whose package was never passed to registerPackage is ignored, as is one
            // the package manager no longer knows.
            if (info != null && packages.contains(component.getPackageName())) {
                register(info);
            }
        }
    }

    public void disableComponent(ComponentName component) {
        synchronized (receivers) {
            unregister(component);
        }
    }

    public void suspendPackage(String packageName) {
        synchronized (suspendedPackages) {
            // Suspension is only checked in onReceive, so broadcasts already pending for the
            // package still run to the end.
            suspendedPackages.add(packageName);
        }
    }

    public void resumePackage(String packageName) {
        synchronized (suspendedPackages) {
            suspendedPackages.remove(packageName);
        }
    }

    /**
     * The activity manager handed the broadcast to the receiver's process.
     */
    public void addBroadcast(int uid, ActivityInfo info, PendingResultData pending) {
        // Finds the Delivery whose data is the very PendingResultData object onReceive passed on
        // (reference equality), and only then arms its timeout, so the timeout counts from
        // hand-over rather than from onReceive. uid and info are only logged, and an unmatched
        // pending does nothing.
        synchronized (deliveries) {
            for (final Delivery delivery : deliveries) {
                if (delivery.data == pending) {
                    AppLog.debug(TAG, "addBroadcast: %d, %s", uid, info.name);
                    handler.postDelayed(delivery.timeout, DELIVERY_TIMEOUT);
                    return;
                }
            }
        }
    }

    /**
     * The plugin's receiver is done: the broadcast is finished with its result.
     */
    public void finishDelivery(PendingResultData pending) {
        Delivery found = null;
        // Matches on the token reference rather than on the object, so a different
        // PendingResultData carrying the same token still finds its delivery. The values of the
        // one passed in are what finish applies.
        synchronized (deliveries) {
            for (Delivery delivery : deliveries) {
                if (delivery.data.token == pending.token) {
                    found = delivery;
                    break;
                }
            }
        }
        // finish runs outside this lock because it takes the lock itself to remove the entry.
        if (found == null) {
            AppLog.warn(TAG, "finishDelivery but no broadcast: %s", pending.token);
        } else {
            finish(found, pending);
        }
    }

    /**
     * Callers hold the receivers lock, since receivers is a plain HashMap.
     */
    private void register(ActivityInfo info) {
        ComponentName component = ComponentNames.getComponentName(info);
        if (receivers.containsKey(component)) {
            return;
        }
        StaticReceiver receiver = new StaticReceiver(info, component);
        // The same receiver object is registered for the component action and for each redirected
        // filter, so one unregisterReceiver call in unregister removes all of them.
        registerReceiver(receiver, new IntentFilter(BroadcastRedirect.actionComponentIntent));
        for (IntentFilter filter : PluginPackageManager.getInstance().getReceiverIntentFilters(info)) {
            // The filter is copied before redirectIntentFilter changes it, so the change is made
            // to the copy and not to the package manager's filter.
            IntentFilter redirected = new IntentFilter(filter);
            BroadcastRedirect.redirectIntentFilter(redirected);
            registerReceiver(receiver, redirected);
        }
        receivers.put(component, receiver);
        AppLog.debug(TAG, "register: %s", component);
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 added the export flag for dynamic receivers; RECEIVER_NOT_EXPORTED lets only
        // senders with this app's uid reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregister(ComponentName component) {
        // Does nothing for a component that is not registered, so repeated disables or a removal
        // after a disable are harmless.
        StaticReceiver receiver = receivers.remove(component);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            AppLog.debug(TAG, "unregister: %s", component);
        }
    }

    private boolean isSuspended(String packageName) {
        synchronized (suspendedPackages) {
            return suspendedPackages.contains(packageName);
        }
    }

    private void finish(Delivery delivery, PendingResultData result) {
        synchronized (deliveries) {
            // Removal from the list decides who finishes: the timeout, finishDelivery and a failed
            // hand-over may all reach finish for one delivery, and only the caller that removes it
            // goes on, so PendingResult.finish runs once.
            if (!deliveries.remove(delivery)) {
                return;
            }
        }
        handler.removeCallbacks(delivery.timeout);
        // With null (timeout or not handled) or an unordered broadcast, the broadcast ends with
        // the values it arrived with; result code, data, extras and abort are only copied for
        // ordered broadcasts.
        if (result != null && result.ordered) {
            delivery.result.setResult(result.resultCode, result.resultData, result.resultExtras);
            if (result.abortBroadcast) {
                delivery.result.abortBroadcast();
            }
        }
        delivery.result.finish();
    }

    private class Delivery {
        final BroadcastReceiver.PendingResult result;
        final PendingResultData data;
        /**
         * Posted by addBroadcast and removed in finish; when it fires, it finishes the delivery
         * with no result.
         */
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                AppLog.warn(TAG, "broadcast timeout: %s", data.token);
                finish(Delivery.this, null);
            }
        };

        Delivery(BroadcastReceiver.PendingResult result) {
            this.result = result;
            // Snapshot of the PendingResult taken right after goAsync, carrying its token and
            // result values across the binder.
            this.data = new PendingResultData(result);
        }
    }

    private class StaticReceiver extends BroadcastReceiver {
        private final ActivityInfo info;
        private final ComponentName component;

        StaticReceiver(ActivityInfo info, ComponentName component) {
            this.info = info;
            this.component = component;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent to another package or receiver by name
            String packageName = intent.getStringExtra(ExtraKeys.packageKey);
            ComponentName target = intent.getParcelableExtra(ExtraKeys.componentKey);
            // Every receiver registered for the component action gets such a broadcast, so each
            // one drops it when either extra is present and does not match. For example, a package
            // extra naming another package makes every receiver of this one return here.
            if ((packageName != null && !packageName.equals(info.packageName)) || (target != null && !target.equals(component))) {
                return;
            }
            if (!enabled || isSuspended(info.packageName)) {
                AppLog.debug(TAG, "onReceive but not delivering now (%b): %s, %s", enabled, component, intent);
                return;
            }
            // The package manager no longer has the receiver, so it is unregistered and nothing is
            // delivered.
            if (PluginPackageManager.getInstance().getReceiverInfo(component, 0) == null) {
                AppLog.debug(TAG, "onReceive but package removed: %s", component);
                synchronized (receivers) {
                    unregister(component);
                }
                return;
            }
            // Held back only when the plugin's process is not running; a running process still
            // gets the broadcast.
            if (!mayStartProcess && activityManager.getProcessRecordByName(info.packageName, info.processName) == null) {
                AppLog.debug(TAG, "onReceive but held back (not disturb): %s, %s", component, intent);
                return;
            }

            // goAsync keeps the broadcast open after onReceive returns. The Delivery must be in
            // the list before handleStaticBroadcast, since addBroadcast and finishDelivery look
            // for it there.
            Delivery delivery = new Delivery(goAsync());
            synchronized (deliveries) {
                deliveries.add(delivery);
            }
            // On false the broadcast is finished at once, so the sender is not left waiting for
            // the timeout.
            if (!activityManager.handleStaticBroadcast(info, intent, delivery.data, ++nextToken)) {
                AppLog.debug(TAG, "onReceive but not handled: %s, %s", component, intent);
                finish(delivery, null);
            }
        }
    }
}
