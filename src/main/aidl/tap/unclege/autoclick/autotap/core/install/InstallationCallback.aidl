package tap.unclege.autoclick.autotap.core.install;

/**
 * Install progress and result, reported from the installer or the dex optimization process.
 * The names do not follow the meaning: onInstallFinished reports progress (0-100),
 * onInstallFailed reports success and onInstallProgress reports a failure with its code.
 */
interface InstallationCallback {
    void onInstallFinished(String packageName, int progress);

    void onInstallFailed(String packageName);

    void onInstallProgress(String packageName, int errorCode);
}
