/*
 * Holds a running plugin service's state, with its bindings in connections keyed by
 * Intent.FilterComparison, so intents that compare equal as filters share one ConnectionRecord.
 * addConnection creates the record on the first bind and adds one entry per distinct
 * IServiceConnection. The counting methods and hasConnection scan every record. No method here
 * locks, and the collections are plain HashMap, HashSet and ArrayList.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A running plugin service. The record itself is the token the plugin's app thread gets for the
 * service. Its bindings are kept per intent (Intent.FilterComparison), each with the binder the
 * service published and the connections bound through it.
 */
class ServiceRecord extends Binder {
    long createdTime;
    ProcessRecord processRecord;
    ServiceInfo serviceInfo;
    int startId;
    long lastActivity;
    boolean stopping;
    /**
     * FilterComparison ignores extras, so two binds that differ only in extras share one
     * ConnectionRecord.
     */
    final Map<Intent.FilterComparison, ConnectionRecord> connections = new HashMap<>();

    ConnectionRecord getConnection(Intent intent) {
        return connections.get(new Intent.FilterComparison(intent));
    }

    void addConnection(Intent intent, IServiceConnection connection) {
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        ConnectionRecord cr = connections.get(key);
        // The first bind creates the record and keeps that first intent; later matching intents
        // are not stored.
        if (cr == null) {
            cr = new ConnectionRecord(intent);
            connections.put(key, cr);
        }
        // The same connection binding again with a matching intent adds no second entry.
        if (!cr.containsConnection(connection)) {
            ConnectionEntry ce = new ConnectionEntry(connection);
            // The binding app's own PendingIntent, as the framework's bindService reads it
            ce.pendingIntent = intent.getParcelableExtra(Intent.EXTRA_CLIENT_INTENT);
            cr.connections.add(ce);
        }
    }

    /**
     * Connections over all bindings.
     */
    int getConnectionCount() {
        int count = 0;
        for (ConnectionRecord cr : connections.values()) {
            // Example: records with 2 and 1 entries give 3, even if the same client is in both.
            count += cr.connections.size();
        }
        return count;
    }

    /**
     * Distinct clients (IServiceConnection binders) over all bindings.
     */
    int getClientCount() {
        // A client bound with two different intents counts once here but twice in
        // getConnectionCount.
        Set<IBinder> clients = new HashSet<>();
        for (ConnectionRecord cr : connections.values()) {
            for (ConnectionEntry ce : cr.connections) {
                clients.add(ce.connection.asBinder());
            }
        }
        return clients.size();
    }

    boolean hasConnection(IServiceConnection connection) {
        for (ConnectionRecord cr : connections.values()) {
            if (cr.containsConnection(connection)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // serviceInfo may still be null, in which case the name prints as "null".
        return "ServiceRecord{" + (serviceInfo == null ? null : serviceInfo.name) + ", startId=" + startId
                + ", stopping=" + stopping + ", connections=" + getConnectionCount() + '}';
    }

    /**
     * One binding intent: the binder the service published for it and who is bound.
     */
    static class ConnectionRecord {
        final Intent intent;
        IBinder binder;
        boolean doRebind;
        /**
         * An ArrayList, so entries stay in the order they were bound.
         */
        final Collection<ConnectionEntry> connections = new ArrayList<>();

        ConnectionRecord(Intent intent) {
            this.intent = intent;
        }

        boolean containsConnection(IServiceConnection connection) {
            return find(connection) != null;
        }

        void removeConnection(IServiceConnection connection) {
            // When the connection is not present, find returns null and remove(null) removes
            // nothing, since addConnection never adds a null entry.
            connections.remove(find(connection));
        }

        private ConnectionEntry find(IServiceConnection connection) {
            for (ConnectionEntry ce : connections) {
                // Compares the underlying binders by reference, since separate IServiceConnection
                // objects can wrap the same binder.
                if (ce.connection.asBinder() == connection.asBinder()) {
                    return ce;
                }
            }
            return null;
        }
    }

    static class ConnectionEntry {
        final IServiceConnection connection;
        /**
         * Read from EXTRA_CLIENT_INTENT in addConnection; null when the binding intent has no such
         * extra.
         */
        PendingIntent pendingIntent;

        ConnectionEntry(IServiceConnection connection) {
            this.connection = connection;
        }
    }
}
