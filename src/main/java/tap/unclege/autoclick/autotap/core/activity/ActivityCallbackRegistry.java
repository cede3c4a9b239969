/*
 * Keeps the ActivityCallback listeners, keyed by their binder, and fans lifecycle events out to
 * them. register links a death recipient, so a listener whose process dies removes itself, and
 * unregister clears both map entries. The dispatch methods copy the listeners under the lock and
 * call them outside it, so a slow remote call never holds the lock. A RemoteException from one
 * listener is logged and the remaining listeners still get the event.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

class ActivityCallbackRegistry {

    private final static String TAG = ActivityCallbackRegistry.class.getSimpleName();

    /**
     * Both maps use the binder as key and are guarded by the lock on callbacks. A key present in
     * one map is expected in the other.
     */
    private final HashMap<IBinder, ActivityCallback> callbacks = new HashMap<>();
    private final HashMap<IBinder, IBinder.DeathRecipient> deathRecipients = new HashMap<>();

    /**
     * 注册
     */
    boolean register(final ActivityCallback callback) {
        synchronized (callbacks) {
            final IBinder binder = callback.asBinder();
            callbacks.put(binder, callback);

            // Registering the same binder again replaces the stored callback. The previous
            // recipient is unlinked below, so only one recipient stays linked per binder.
            final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    // Called on a binder thread when the remote side dies. It takes the same lock
                    // as register and unregister.
                    unregister(callback);
                }
            };
            IBinder.DeathRecipient old = deathRecipients.put(binder, deathRecipient);
            if (old != null) {
                binder.unlinkToDeath(old, 0);
            }
            try {
                // linkToDeath throws RemoteException when the binder is already dead; then the
                // callback is dropped again and registration reports false.
                binder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                callbacks.remove(binder);
                deathRecipients.remove(binder);
                return false;
            }
            return true;
        }
    }

    /**
     * 注销
     */
    boolean unregister(ActivityCallback callback) {
        synchronized (callbacks) {
            boolean removed = false;
            IBinder binder = callback.asBinder();
            // Removal is by binder, so a different callback object for the same binder removes the
            // entry too. An unknown callback returns false and changes nothing.
            removed = callbacks.remove(binder) != null;
            if (removed) {
                callback.asBinder().unlinkToDeath(deathRecipients.get(binder), 0);
                deathRecipients.remove(binder);
            }

            return removed;
        }
    }

    void dispatchCreated(ComponentName who, int userId) {
        // Iterates over a copy. A listener registered during dispatch misses this event, and one
        // removed meanwhile may still receive it.
        for (ActivityCallback callback : snapshot()) {
            try {
                callback.onActivityCreated(who, userId);
            } catch (RemoteException e) {
                AppLog.debug(TAG, "onActivityCreated RemoteException %s", e, e.toString());
            }
        }
    }

    void dispatchResumed(ComponentName who, int userId) {
        for (ActivityCallback callback : snapshot()) {
            try {
                callback.onActivityResumed(who, userId);
            } catch (RemoteException e) {
                AppLog.debug(TAG, "onActivityResumed RemoteException %s", e, e.toString());
            }
        }
    }

    void dispatchPaused(ComponentName who, int userId) {
        // Takes the same locked copy that snapshot() makes, written out inline.
        Set<ActivityCallback> callbacks;
        synchronized (this.callbacks) {
            callbacks = new HashSet<>(this.callbacks.values());
        }

        for (ActivityCallback callback : callbacks) {
            try {
                callback.onActivityPaused(who, userId);
            } catch (RemoteException e) {
                AppLog.debug(TAG, "onActivityPaused RemoteException %s", e, e.toString());
            }
        }
    }

    void dispatchDestroyed(ComponentName who, int userId) {
        for (ActivityCallback callback : snapshot()) {
            try {
                callback.onActivityDestroyed(who, userId);
            } catch (RemoteException e) {
                AppLog.debug(TAG, "onActivityDestroyed RemoteException %s", e, e.toString());
            }
        }
    }

    private Set<ActivityCallback> snapshot() {
        synchronized (callbacks) {
            return new HashSet<>(callbacks.values());
        }
    }
}
