package tap.unclege.autoclick.autotap.core.install;

import tap.unclege.autoclick.autotap.core.install.InstallationCallback;

/**
 * The dex optimization service of the DEX process. optimizeDex returns 1 once the request is
 * queued; the outcome arrives later through the callback.
 */
interface IDexOptimizationService {
    int optimizeDex(String packageName, InstallationCallback callback);
}
