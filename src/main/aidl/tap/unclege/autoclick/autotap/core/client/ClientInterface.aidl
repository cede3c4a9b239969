package tap.unclege.autoclick.autotap.core.client;

import tap.unclege.autoclick.autotap.core.activity.PendingResultData;

/**
 * The client of one plugin process, handed to the activity manager by the slot's stub provider
 * (init_process) and called by it from SVR.
 */
interface ClientInterface {
    /**
     * The IApplicationThread of this process.
     */
    IBinder getAppThread();

    /**
     * Loads the plugin into this process; the client reports onClientAttached when done.
     */
    void attach();

    /**
     * The IContentProvider of the plugin's provider with this authority, or null.
     */
    IBinder getProviderClient(String name);

    /**
     * Runs the plugin's receiver with the broadcast, then hands the result to finishReceiver.
     */
    void scheduleReceiver(String processName, in ComponentName component, in Intent intent, in PendingResultData pending, long token);

    void onPackageInstalled(String packageName);

    /**
     * Another package of the same uid and process name now runs here too.
     */
    void addPackage(String packageName);

    String getProcessPackage();

    String[] getClientLogCache();

    /**
     * Ends this process after the call returns, finishing its activities first when asked.
     */
    void killProcess(boolean finishActivities);
}
