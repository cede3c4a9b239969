/*
 * Binder-capable listener interface with a single method that reports a package event by package
 * name and user id.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.os.IInterface;
import android.os.RemoteException;

public interface PackageCallback extends IInterface {

    void onPackageEvent(String packageName, int userId) throws RemoteException;
}
