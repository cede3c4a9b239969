/*
 * A Binder that answers for one or more GMS location entries by passing each transaction, with its
 * code, parcels and flags unchanged, to the binder it was built with. The entries are used only in
 * log output and toString.
 */
package tap.unclege.autoclick.autotap.core.gms.location;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;

import tap.unclege.autoclick.autotap.core.gms.common.model.ComponentEntry;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * One binder standing for several GMS location services (the entries). Every transaction goes on
 * to the original GMS binder it was created with.
 */
public class MultiServiceBinder extends Binder {
    private static final String TAG = MultiServiceBinder.class.getSimpleName();

    private final Context context;
    /**
     * May be null; onTransact then falls back to Binder's own handling of the standard codes.
     */
    private final IBinder origin;
    private final ComponentEntry[] entries;

    public MultiServiceBinder(Context context, IBinder origin, ComponentEntry... entries) {
        this.context = context;
        this.origin = origin;
        this.entries = entries;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Without an original binder there is nothing to serve, so only the Binder basics answer.
        if (origin == null) {
            AppLog.warn(TAG, "no origin binder for %s, code=%d", Arrays.toString(entries), code);
            return super.onTransact(code, data, reply, flags);
        }
        // The caller's parcels go straight through, so the reply is exactly what the original
        // service wrote, and the return value tells whether that service knew the code.
        return origin.transact(code, data, reply, flags);
    }

    @Override
    public String toString() {
        // The original binder's own toString is printed, which keeps the two binders apart in
        // logs.
        return "MultiServiceBinder" + Arrays.toString(entries) + " -> " + origin;
    }
}
