/*
 * Processes are indexed by uid plus process name. Services are held both as a set and, separately,
 * by binder. Queries walk these collections under the matching lock and return new sets, so
 * callers can iterate without holding the lock. The collections are independent of each other:
 * removing a process drops none of its services until removeServicesForProcess is called. Entries
 * keyed by binder leave only through removeServiceByBinder.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks processes and running services. Each of the three collections is guarded by its own
 * lock.
 */
class ProcessRegistry {
    private final Map<String, ProcessRecord> processes = new HashMap<>();
    private final Set<ServiceRecord> services = new HashSet<>();
    private final Map<IBinder, ServiceRecord> servicesByBinder = new HashMap<>();

    void addProcess(ProcessRecord process) {
        synchronized (processes) {
            // The key is makeKey(uid, processName). A second process with the same uid and
            // name replaces the first.
            processes.put(makeKey(process.uid, process.processName), process);
        }
    }

    void removeProcess(int uid, String processName) {
        synchronized (processes) {
            processes.remove(makeKey(uid, processName));
        }
    }

    int processCount() {
        synchronized (processes) {
            return processes.size();
        }
    }

    /**
     * Returns true at the first record with active set. An empty registry gives false.
     */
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
            return new HashSet<>(processes.values());
        }
    }

    /**
     * Matches a process whose packages contain the name, so a process shared by several packages
     * appears in each package's result.
     */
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
     * Linear scan, since pid is not a key. Among records sharing a pid, the first one in HashMap
     * order is returned; an unknown pid gives null.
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

    ProcessRecord findProcess(int uid, String processName) {
        synchronized (processes) {
            return processes.get(makeKey(uid, processName));
        }
    }

    void addService(ServiceRecord r) {
        synchronized (services) {
            services.add(r);
        }
    }

    void removeService(ServiceRecord r) {
        synchronized (services) {
            services.remove(r);
        }
    }

    /**
     * Matches on the userId and processName of each service's processRecord, not on object
     * identity or uid. Services recorded under a different record object with the same user and
     * process name are removed as well.
     */
    void removeServicesForProcess(ProcessRecord process) {
        synchronized (services) {
            for (Iterator<ServiceRecord> iterator = services.iterator(); iterator.hasNext(); ) {
                ServiceRecord next = iterator.next();
                if (next.processRecord.userId == process.userId &&
                        next.processRecord.processName.equals(process.processName)) {
                    iterator.remove();
                }
            }
        }
    }

    Set<ServiceRecord> getServices() {
        synchronized (services) {
            return new HashSet<>(services);
        }
    }

    /**
     * Compares serviceInfo.packageName exactly and case-sensitively, collecting matches into a new
     * set that the caller owns.
     */
    Set<ServiceRecord> getServicesByPackage(String packageName) {
        Set<ServiceRecord> set = new HashSet<>();
        synchronized (services) {
            for (ServiceRecord service : services) {
                if (service.serviceInfo.packageName.equals(packageName))
                    set.add(service);
            }
            return set;
        }
    }

    /**
     * One binder maps to one service, and adding the same binder again replaces the earlier
     * record. removeServiceByBinder returns null for a binder it does not know.
     */
    void addServiceByBinder(IBinder binder, ServiceRecord r) {
        synchronized (servicesByBinder) {
            servicesByBinder.put(binder, r);
        }
    }

    ServiceRecord removeServiceByBinder(IBinder binder) {
        synchronized (servicesByBinder) {
            return servicesByBinder.remove(binder);
        }
    }

    /**
     * For example, uid 10123 and "com.example" give "10123:com.example".
     */
    private String makeKey(int uid, String processName) {
        return uid + ":" + processName;
    }
}
