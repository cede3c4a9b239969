/*
 * Breaks installation into four calls, each taking the package name and a progress callback and
 * throwing RemoteException as binder calls do. The caller chooses the order in which they run.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.os.RemoteException;

/**
 * The install steps InstallManager runs for one package, each identified by its package name.
 * Each step reports its own progress (0-100) through the callback's onInstallProgress and returns
 * 1 on success.
 */
public interface InstallationService {
    int copyApk(String packageName, InstallationCallback callback) throws RemoteException;

    int saveSignatures(String packageName, InstallationCallback callback) throws RemoteException;

    int copyNativeLibs(String packageName, InstallationCallback callback) throws RemoteException;

    int copyObbFiles(String packageName, InstallationCallback callback) throws RemoteException;
}
