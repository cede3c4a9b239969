package tap.unclege.autoclick.autotap.core.install;

/**
 * Install progress and result, reported from the installer or the dex optimization process.
 * onInstallProgress reports progress (0-100), onInstallFinished reports success and
 * onInstallFailed reports a failure with its code.
 */
interface InstallationCallback {
    void onInstallProgress(String packageName, int progress);

    void onInstallFinished(String packageName);

    void onInstallFailed(String packageName, int errorCode);
}
