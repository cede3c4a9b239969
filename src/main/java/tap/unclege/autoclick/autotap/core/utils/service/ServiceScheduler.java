/*
 * Static wrappers that cast the given IInterface to IApplicationThread and forward each lifecycle
 * step to that process. As in the system, the process finds the service by its token, so every
 * call for one service must pass the same token given to scheduleCreateService.
 */
package tap.unclege.autoclick.autotap.core.utils.service;

import android.app.IApplicationThread;
import android.app.ServiceStartArgs;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.content.pm.ServiceInfo;
import android.content.res.CompatibilityInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asks a plugin process to run the lifecycle of one of its services, the way the system's
 * activity manager does, through the hidden IApplicationThread of that process (API 35
 * signatures). The token is the ServiceRecord that stands for the service.
 */
public class ServiceScheduler {

    /**
     * Every bind request carries its own sequence number, as the system's do.
     */
    private static final AtomicLong bindSeq = new AtomicLong();

    /**
     * The default compatibility info is always sent; processState is passed through unchanged.
     */
    public static void scheduleCreateService(IInterface appThread, IBinder token, ServiceInfo info, int processState) throws RemoteException {
        ((IApplicationThread) appThread).scheduleCreateService(token, info, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO, processState);
    }

    public static void scheduleServiceArgs(IInterface appThread, IBinder token, boolean taskRemoved, int startId, int flags, Intent args) throws RemoteException {
        // Each call delivers a single start, wrapped in a one-item ParceledListSlice, because the
        // thread takes a list of ServiceStartArgs.
        ServiceStartArgs startArgs = new ServiceStartArgs(taskRemoved, startId, flags, args);
        ((IApplicationThread) appThread).scheduleServiceArgs(token, new ParceledListSlice<>(Collections.singletonList(startArgs)));
    }

    /**
     * incrementAndGet gives a new number on every call, even across threads: the first bind sends
     * 1, the next sends 2.
     */
    public static void scheduleBindService(IInterface appThread, IBinder token, Intent intent, boolean rebind, int processState) throws RemoteException {
        ((IApplicationThread) appThread).scheduleBindService(token, intent, rebind, processState, bindSeq.incrementAndGet());
    }

    public static void scheduleUnbindService(IInterface appThread, IBinder token, Intent intent) throws RemoteException {
        ((IApplicationThread) appThread).scheduleUnbindService(token, intent);
    }

    public static void scheduleStopService(IInterface appThread, IBinder token) throws RemoteException {
        ((IApplicationThread) appThread).scheduleStopService(token);
    }
}
