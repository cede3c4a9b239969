package tap.unclege.autoclick.autotap.core.install;

import android.os.RemoteException;

/**
 * The install steps InstallManager runs for one package, each identified by its package name. The
 * names do not follow the meaning: install copies the APK, update saves its signatures, remove
 * copies the native libraries and check copies the OBB files. Each step reports its own progress
 * (0-100) through the callback's onInstallProgress and returns 1 on success.
 */
public interface InstallationService {
    int install(String packageName, InstallationCallback callback) throws RemoteException;

    int update(String packageName, InstallationCallback callback) throws RemoteException;

    int remove(String packageName, InstallationCallback callback) throws RemoteException;

    int check(String packageName, InstallationCallback callback) throws RemoteException;
}
