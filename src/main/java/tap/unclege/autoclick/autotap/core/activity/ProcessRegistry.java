package tap.unclege.autoclick.autotap.core.activity;

import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks processes and service connections. Each of the three collections is guarded by its own
 * lock.
 */
class ProcessRegistry {
    private final Map<String, ProcessRecord> processes = new HashMap<>();
    private final Set<ServiceRecord> connections = new HashSet<>();
    private final Map<IBinder, ServiceRecord> connectionsByBinder = new HashMap<>();

    void addProcess(ProcessRecord process) {
        synchronized (processes) {
            // The key is makeKey(uid, processName). A second process with the same uid and
            // name replaces the first.
            processes.put(makeKey(process.uid, process.processName), process);
        }
    }

    /**
     * Uses the same key format as addProcess, so the name must equal the processName the record
     * was added with.
     */
    void removeProcess(int userId, String packageName) {
        synchronized (processes) {
            processes.remove(makeKey(userId, packageName));
        }
    }

    int processCount() {
        synchronized (processes) {
            return processes.size();
        }
    }

    boolean hasForegroundProcess() {
        synchronized (processes) {
            for (ProcessRecord process : processes.values()) {
                if (process.active)
                    return true;
            }
            return false;
        }
    }

    Set<ProcessRecord> getProcesses() {
        synchronized (processes) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new HashSet<>(processes.values());
        }
    }

    Set<ProcessRecord> getProcessesByPackage(String packageName) {
        Set<ProcessRecord> set = new HashSet<>();
        synchronized (processes) {
            for (ProcessRecord process : processes.values()) {
                if (process.packages.contains(packageName))
                    set.add(process);
            }
            return set;
        }
    }

    /**
     * Scans linearly and returns the first record with that pid, or null if none matches.
     */
    ProcessRecord getProcessByPid(int pid) {
        synchronized (processes) {
            for (ProcessRecord record : processes.values()) {
                if (record.pid == pid)
                    return record;
            }
            return null;
        }
    }

    ProcessRecord findProcess(int userId, String packageName) {
        synchronized (processes) {
            return processes.get(makeKey(userId, packageName));
        }
    }

    void addConnection(ServiceRecord r) {
        synchronized (connections) {
            connections.add(r);
        }
    }

    void removeConnection(ServiceRecord r) {
        synchronized (connections) {
            connections.remove(r);
        }
    }

    /**
     * Matches by userId and processName rather than by identity. Removal goes through the iterator
     * to avoid ConcurrentModificationException.
     */
    void removeConnectionsForProcess(ProcessRecord process) {
        synchronized (connections) {
            for (Iterator<ServiceRecord> iterator = connections.iterator(); iterator.hasNext(); ) {
                ServiceRecord next = iterator.next();
                if (next.processRecord.userId == process.userId &&
                        next.processRecord.processName.equals(process.processName)) {
                    iterator.remove();
                }
            }
        }
    }

    Set<ServiceRecord> getConnections() {
        synchronized (connections) {
            return new HashSet<>(connections);
        }
    }

    Set<ServiceRecord> getConnectionsByPackage(String packageName) {
        Set<ServiceRecord> set = new HashSet<>();
        synchronized (connections) {
            for (ServiceRecord next : connections) {
                if (next.serviceInfo.packageName.equals(packageName))
                    set.add(next);
            }
            return set;
        }
    }

    void addConnectionByBinder(IBinder binder, ServiceRecord r) {
        synchronized (connectionsByBinder) {
            connectionsByBinder.put(binder, r);
        }
    }

    ServiceRecord removeConnectionByBinder(IBinder binder) {
        synchronized (connectionsByBinder) {
            return connectionsByBinder.remove(binder);
        }
    }

    /**
     * For example, user 10 and "com.example" give "10:com.example".
     */
    private String makeKey(int userId, String packageName) {
        return userId + ":" + packageName;
    }
}
