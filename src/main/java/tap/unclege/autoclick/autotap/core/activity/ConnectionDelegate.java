/*
 * Acts as the Binder a client holds for a delegated plugin service: lookups, liveness checks and
 * every transaction are forwarded to a proxy that BinderProxyFactory builds over the service's
 * real binder. The interface descriptor is read once from the real binder at construction and
 * reported from then on. isDelegateService decides by descriptor whether a connection gets this
 * wrapper.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;

/**
 * What a bound client gets instead of a delegated service's own binder: transactions go through a
 * BinderProxyFactory proxy over the service's binder, built with the plugin's class loader, so an
 * interface asked for in this process turns the service's exceptions into default values.
 */
class ConnectionDelegate extends Binder {
    /**
     * Interface descriptors of the services whose connections are delegated.
     */
    private static final Set<String> delegateDescriptors = new HashSet<>();

    private final String descriptor;
    private final IBinder proxy;

    static boolean isDelegateService(String descriptor) {
        // A null descriptor never counts as delegated.
        return descriptor != null && delegateDescriptors.contains(descriptor);
    }

    ConnectionDelegate(ComponentName component, IBinder binder) {
        String name = null;
        // If the service's binder cannot be reached here, the descriptor stays null, and both
        // getDescription and getInterfaceDescriptor then return null.
        try {
            name = binder.getInterfaceDescriptor();
        } catch (RemoteException ignored) {
        }
        descriptor = name;
        // The anonymous factory's getDescription returns the descriptor field, which is already
        // assigned at this point.
        proxy = new BinderProxyFactory() {
            @Override
            public String getDescription() {
                return descriptor;
            }
        }.newProxy(PackageEnvironment.getClassLoader(component.getPackageName()), binder, component);
    }

    @Override
    public String getInterfaceDescriptor() {
        return descriptor;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Lookups go to the proxy rather than Binder's own table, which this class never fills
        // through attachInterface.
        return proxy.queryLocalInterface(descriptor);
    }

    @Override
    public boolean pingBinder() {
        return proxy.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return proxy.isBinderAlive();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Every incoming transaction is forwarded unchanged, and the proxy's return value becomes
        // this binder's answer.
        return proxy.transact(code, data, reply, flags);
    }
}
