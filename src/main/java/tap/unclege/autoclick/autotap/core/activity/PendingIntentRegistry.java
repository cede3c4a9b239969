/*
 * Maps each PendingIntent token to its PendingIntentData in a HashMap, with every method
 * synchronized on the registry. Lookups by token, searches by vpid and removals by record or by
 * package therefore never interleave.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The plugins' pending intents, keyed by the token (binder) of each PendingIntent.
 */
class PendingIntentRegistry {
    private final Map<IBinder, PendingIntentData> records = new HashMap<>();

    synchronized PendingIntentData get(IBinder token) {
        return records.get(token);
    }

    /**
     * A put with a token already present replaces its record.
     */
    synchronized void put(IBinder token, String packageName, Intent[] intents, int vpid) {
        records.put(token, new PendingIntentData(packageName, intents, vpid));
    }

    /**
     * The first record added with that vpid, or null.
     */
    synchronized PendingIntentData find(int vpid) {
        // A linear scan over every record, in the HashMap's iteration order.
        for (PendingIntentData data : records.values()) {
            if (data.vpid == vpid) {
                return data;
            }
        }
        return null;
    }

    synchronized void remove(PendingIntentData data) {
        // Removes the entry whose value equals data; PendingIntentData does not override equals,
        // so this must be the same object that get or find returned.
        records.values().remove(data);
    }

    synchronized void removePackage(String packageName) {
        // Removing through the values iterator takes the whole map entry, token included, out of
        // the map.
        for (Iterator<PendingIntentData> it = records.values().iterator(); it.hasNext(); ) {
            if (packageName.equals(it.next().packageName)) {
                it.remove();
            }
        }
    }
}
