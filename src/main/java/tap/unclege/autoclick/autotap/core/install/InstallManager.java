/*
 * Installs packages into a per-package plugin environment, one at a time, and runs a later
 * post-install phase that copies native libraries and optimizes dex code through a bound service.
 * enqueue and postInstall each add an entry to their own list, freeze the package and send an
 * enqueue event to InstallStateMachine. From DisconnectedState the machine always prefers the
 * install queue: InstallingState runs a whole install synchronously and returns. Post-install work
 * goes Binding, Connected, PostInstall, back to Disconnected, then Unbinding. The two lists are
 * locked on their own monitors, while the machine keeps the flags deactivated and postInstallDone
 * and the field currentPostInstall.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.account.AccountService;
import tap.unclege.autoclick.autotap.core.activity.BroadcastDispatcher;
import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.state.StateFlag;
import tap.unclege.autoclick.autotap.core.gms.GmsCompatManager;
import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.install.plugin.PluginPackage;
import tap.unclege.autoclick.autotap.core.pkg.ApkAbiChecker;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache.PackageSetting;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.pkg.result.InstallResultCode;
import tap.unclege.autoclick.autotap.core.service.DexOptimizationService;
import tap.unclege.autoclick.autotap.core.service.InstallationServiceImpl;

class InstallManager {
    private static final String TAG = InstallManager.class.getSimpleName();
    /**
     * Used to parse packages, bind and unbind the dex service, and dispatch broadcasts.
     */
    private Context context;

    private InstallStateMachine stateMachine;

    /**
     * The entry at index 0 is the one being installed; it stays in the list until its completion
     * callbacks have run. Its monitor also guards boundService in onServiceDisconnected.
     */
    private final List<PackageInstallData> installQueue = new ArrayList<>();
    /**
     * Post-install settings waiting their turn; PostInstallState removes the head when it starts
     * it.
     */
    private final List<PackageSetting> postInstallQueue = new ArrayList<>();
    /**
     * Holds the setting taken off postInstallQueue until its dex callback finishes or fails;
     * absent otherwise.
     */
    private Optional<PackageSetting> currentPostInstall = Optional.absent();

    /**
     * Created in the constructor and used for the copy and signature steps.
     */
    private InstallationService installer;
    /**
     * Binder proxy set in onServiceConnected and cleared by unbindService, so it is usable only
     * while the service is bound.
     */
    private IDexOptimizationService dexOptimizer;

    /**
     * The connection object of the current bind; unbindService releases it and makes it absent.
     */
    private Optional<InstallServiceConnection> boundService = Optional.absent();

    /**
     * The machine is started here, so it handles queued events as soon as the manager exists.
     */
    InstallManager(Context context) {
        this.context = context;
        installer = new InstallationServiceImpl(context);
        stateMachine = new InstallStateMachine(TAG);
        stateMachine.start();
    }

    /**
     * Returns InstallResultCode.ALREADY_EXISTS when the name is already in installQueue, including
     * the one being installed, since it stays at the head until done. postInstallQueue is not
     * checked.
     */
    int enqueue(String packageName, String backupPath, InstallationCallback observer) {
        synchronized (installQueue) {
            for (PackageInstallData data : installQueue) {
                if (packageName.equals(data.packageName)) {
                    AppLog.debug(TAG, "package [%s] already in install queue, ignore", packageName);
                    return InstallResultCode.ALREADY_EXISTS;
                }
            }
            AppLog.debug(TAG, "request to install %s", packageName);

            // The package stays frozen until InstallCallback's onInstallFinished or
            // onInstallFailed unfreezes it.
            VirtualActivityManager.getInstance().freezePackage(packageName);

            // backupPath is stored as apkPath; InstallingState parses that file as the package.
            installQueue.add(new PackageInstallData(packageName, backupPath, observer));
            // Progress 0 is broadcast at once, before the machine starts the install.
            sendInstallingBroadcast(packageName, 0);
        }
        // Sent after the lock is released; the machine picks it up on its own thread.
        stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_ENQUEUED);
        return InstallResultCode.SUCCESS;
    }

    /**
     * Names without a PackageSetting are logged and ignored, and nothing is frozen. Duplicate
     * names are not checked, so one package can be queued more than once.
     */
    void postInstall(String packageName) {
        PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
        if (setting == null) {
            AppLog.info(TAG, "unable to post install package %s", packageName);
            return;
        }
        AppLog.debug(TAG, "postInstall: %s", packageName);
        // Unfrozen by the InstallCallback that PostInstallState creates for this setting, on
        // success or failure.
        VirtualActivityManager.getInstance().freezePackage(packageName);
        synchronized (postInstallQueue) {
            postInstallQueue.add(setting);
        }
        stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_ENQUEUED);
    }

    /**
     * Checked in order: the running post-install, queued post-installs, then the install queue. An
     * install entry counts as pending until its callback has reported 100. One not yet started has
     * no callback and is pending. An entry at 100 whose completion hooks are still running gives
     * false.
     */
    boolean isPending(final String packageName) {
        Preconditions.checkNotNull(packageName);
        if (currentPostInstall.isPresent() && packageName.equals(currentPostInstall.get().packageName)) {
            return true;
        }
        synchronized (postInstallQueue) {
            for (PackageSetting setting : postInstallQueue) {
                if (packageName.equals(setting.packageName)) {
                    return true;
                }
            }
        }
        synchronized (installQueue) {
            for (PackageInstallData data : installQueue) {
                if(data.packageName.equals(packageName)) {
                    return (data.callback == null || data.callback.lastProgress != 100);
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 for a package in neither phase. A queued post-install gives 0, and the running
     * one gives its callback's last progress. An install entry gives 0 until started, then its
     * live progress.
     */
    int getInstallProgress(String packageName) {
        if (currentPostInstall.isPresent()) {
            PackageSetting setting = currentPostInstall.get();
            if (packageName.equals(setting.packageName)) {
                // PostInstallState stores an InstallCallback in this field, which is what the cast
                // relies on.
                return setting.installCallback == null ? 0 : ((InstallCallback) setting.installCallback).lastProgress;
            }
        }
        synchronized (postInstallQueue) {
            for (PackageSetting setting : postInstallQueue) {
                if (packageName.equals(setting.packageName)) {
                    return 0;
                }
            }
        }
        synchronized (installQueue) {
            for (PackageInstallData data : installQueue) {
                if(data.packageName.equals(packageName)) {
                    return data.callback == null ? 0 : data.callback.lastProgress;
                }
            }
        }
        return -1;
    }

    /**
     * One query per queued name through ApkVerifier's PackageManager. Names the manager cannot
     * find are skipped, so the list can be shorter than the queue.
     */
    List<PackageInfo> getPackageInfos(int flags) {
        List<PackageInfo> infos = new LinkedList<>();
        PackageManager packageManager = ApkVerifier.getInstance().getPackageManager();
        synchronized (installQueue) {
            for (PackageInstallData data : installQueue) {
                String packageName = data.packageName;
                try {
                    infos.add(packageManager.getPackageInfo(packageName, flags));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        return infos;
    }

    // public: EventBus calls onMainProcessActive by reflection
    public class InstallStateMachine extends StateMachine {
        /**
         * EVENT_INSTALL_ENQUEUED also serves as the resume signal sent by resumeRunnable.
         */
        private static final int EVENT_INSTALL_ENQUEUED = 8001;
        private static final int EVENT_SERVICE_CONNECTED = 8002;
        private static final int EVENT_INSTALL_FAILED = 8003;
        private static final int EVENT_SERVICE_CONNECT_TIMEOUT = 8004;
        private static final int EVENT_SERVICE_DISCONNECTED = 8005;
        /**
         * Sent by pauseRunnable right after it sets deactivated.
         */
        private static final int DEACTIVATE = 8006;

        private RootState rootState = new RootState();
        private DisconnectedState disconnectedState = new DisconnectedState();
        private BindingState bindingState = new BindingState();
        private InstallingState installingState = new InstallingState();
        private ConnectedState connectedState = new ConnectedState();
        private UnbindingState unbindingState = new UnbindingState();
        private PostInstallState postInstallState = new PostInstallState();

        /**
         * Checked on entering DisconnectedState, InstallingState, ConnectedState and
         * PostInstallState.
         */
        private boolean deactivated;
        /**
         * Set when a post-install callback completes, so DisconnectedState goes on to
         * UnbindingState; unbindService resets it.
         */
        private boolean postInstallDone;

        /**
         * Timeouts and the pause/resume delay all run on the main looper, and each posts a message
         * back to the machine.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Posted when BindingState starts a bind and removed when ConnectedState is entered. If it
         * fires first, BindingState releases the bind and returns to DisconnectedState.
         */
        private Runnable bindTimeout = new Runnable() {
            @Override
            public void run() {
                sendMessage(EVENT_SERVICE_CONNECT_TIMEOUT);
            }
        };
        /**
         * Posted by unbindService, so the machine leaves UnbindingState after 2 s even if no
         * disconnect arrives. RootState cancels it when a disconnect message is handled first.
         */
        private Runnable unbindTimeout = new Runnable() {
            @Override
            public void run() {
                sendMessage(EVENT_SERVICE_DISCONNECTED);
            }
        };

        // Installing is paused while the main process is active and resumed once it goes inactive.
        private Runnable pauseRunnable = new Runnable() {
            @Override
            public void run() {
                // Set before the message is sent, so any state entered afterwards sees the pause.
                deactivated = true;
                AppLog.debug(TAG, "pauseInstallRunnable");
                sendMessage(DEACTIVATE);
            }
        };
        private Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before the enqueue event so DisconnectedState.enter goes on to the
                // queues.
                deactivated = false;
                AppLog.debug(TAG, "resumeInstallRunnable");
                sendMessage(EVENT_INSTALL_ENQUEUED);
            }
        };

        /**
         * All six states are children of rootState, so any message a state does not handle falls
         * through to RootState. Registering with EventBus here delivers StateFlag events from
         * construction on.
         */
        private InstallStateMachine(String name) {
            super(name);
            addState(disconnectedState, rootState);
            addState(bindingState, rootState);
            addState(installingState, rootState);
            addState(connectedState, rootState);
            addState(unbindingState, rootState);
            addState(postInstallState, rootState);
            setInitialState(disconnectedState);
            EventBus.getDefault().register(this);
        }

        /**
         * dexOptimizer is cleared even if unbinding throws. postInstallDone is reset so the next
         * DisconnectedState entry processes the queues instead of unbinding again. The delayed
         * disconnect message moves the machine out of its current state.
         */
        private void unbindService() {
            try {
                if (boundService.isPresent()) {
                    context.unbindService(boundService.get());
                    boundService = Optional.absent();
                }
            } catch (Exception e) {
                AppLog.warn(TAG, "disconnect error %s", e);
            } finally {
                dexOptimizer = null;
            }
            postInstallDone = false;
            handler.postDelayed(unbindTimeout, 2_000);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMainProcessActive(StateFlag stateFlag) {
            if (stateFlag.getEnabled()) {
                handler.removeCallbacks(resumeRunnable);
                handler.removeCallbacks(pauseRunnable);
                handler.postDelayed(pauseRunnable, 2_000);
            } else {
                handler.removeCallbacks(resumeRunnable);
                handler.removeCallbacks(pauseRunnable);
                handler.postDelayed(resumeRunnable, 2_000);
            }
        }

        /**
         * EVENT_INSTALL_FAILED comes from the step helpers when a remote call throws, and it
         * unbinds the service. EVENT_SERVICE_DISCONNECTED comes from binderDied or the unbind
         * timer.
         */
        private class RootState extends State {
            @Override
            public boolean processMessage(Message message) {
                switch (message.what) {
                    case EVENT_INSTALL_FAILED: {
                        unbindService();
                        return true;
                    }
                    case EVENT_SERVICE_DISCONNECTED: {
                        handler.removeCallbacks(unbindTimeout);
                        // Transitions only when another state is current, such as UnbindingState
                        // after an unbind.
                        if (getCurrentState() != disconnectedState) {
                            transitionTo(disconnectedState);
                        }
                        return true;
                    }
                    default: {
                        IState current = getCurrentState();
                        AppLog.info(TAG, "unhandled message %d in state %s", message.what, current == null ? "unknown" : current.getName());
                        // Returning false hands the message to the machine's unhandled-message
                        // path.
                        return false;
                    }
                }
            }
        }

        private class DisconnectedState extends State {
            @Override
            public void enter() {
                // After a finished post-install the service is released first. The queues are
                // looked at again once UnbindingState returns here, because unbindService has
                // reset the flag by then.
                if (postInstallDone) {
                    transitionTo(unbindingState);
                } else {
                    if (deactivated) {
                        AppLog.info(TAG, "Ignore installing due to deactivate in DisconnectedState");
                    } else if (!installQueue.isEmpty()) {
                        startInstalling();
                    } else if (!currentPostInstall.isPresent() && !postInstallQueue.isEmpty()) {
                        AppLog.debug(TAG, "post installation queue is not empty (%d)", postInstallQueue.size());
                        transitionTo(bindingState);
                    }
                }
            }

            @Override
            public boolean processMessage(Message message) {
                switch (message.what) {
                    case EVENT_INSTALL_ENQUEUED:
                        // Each enqueue while idle re-runs the same decision as entering the state.
                        enter();
                        return true;
                }
                return false;
            }

            private void startInstalling() {
                transitionTo(installingState);
            }
        }

        private class BindingState extends State {
            @Override
            public boolean processMessage(Message msg) {
                // Only the connected and timeout events are handled; anything else goes to
                // RootState.
                switch (msg.what) {
                    case EVENT_SERVICE_CONNECTED:
                        transitionTo(connectedState);
                        return true;
                    case EVENT_SERVICE_CONNECT_TIMEOUT:
                        // The binding that never connected is released before a new bind
                        // replaces it.
                        context.unbindService(boundService.get());
                        transitionTo(disconnectedState);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void enter() {
                // A new connection object each time, so boundService always names the bind that
                // unbindService must release.
                boundService = Optional.of(new InstallServiceConnection());
                context.bindService(new Intent(context, DexOptimizationService.class),
                        boundService.get(), Context.BIND_AUTO_CREATE);
                // bindTimeout is cancelled in ConnectedState.enter; otherwise it fires after 2 s.
                handler.postDelayed(bindTimeout, 2_000);
            }
        }

        /**
         * The whole install runs inside enter on the machine thread, then returns to
         * DisconnectedState, which starts the next queued entry. Progress runs 0, 10, 15, 20, then
         * 20–60 for the APK copy, 60–70 for the signature and 70–75 for OBB files, then 95 and
         * 100. A base APK jumps from 20 to 50 instead of copying.
         */
        private class InstallingState extends State {
            @Override
            public void enter() {
                if (deactivated) {
                    transitionTo(disconnectedState);
                    AppLog.debug(TAG, "Ignore installing due to deactivate in ConnectedState");
                    return;
                }
                PackageInstallData data;
                synchronized (installQueue) {
                    if (installQueue.isEmpty()) {
                        transitionTo(disconnectedState);
                        return;
                    }
                    // The head is read but not removed, so enqueue, isPending and
                    // getInstallProgress keep seeing it during the install.
                    data = installQueue.get(0);
                }
                final String packageName = data.packageName;
                final InstallCallback callback = new InstallCallback(data.observer);
                // Stored on the entry so isPending and getInstallProgress read this install's live
                // progress.
                data.callback = callback;
                boolean succeeded = false;
                int resultCode = InstallResultCode.FAILED;
                callback.reportProgress(packageName, 0);

                PluginPackage pluginPackage = PluginRegistry.getInstance().parsePackage(context, new File(data.apkPath), true);
                if (pluginPackage != null) {
                    ApplicationInfo info = null;
                    try {
                        info = pluginPackage.getApplicationInfo(PackageManager.GET_META_DATA);
                    } catch (Exception e) {
                        AppLog.error(TAG, "installPackage but invalid apk: %s", packageName);
                        resultCode = InstallResultCode.INVALID_APK;
                    }
                    if (info != null) {
                        callback.reportProgress(packageName, 10);
                        PluginFiles.makePluginEnvironment(packageName);
                        callback.reportProgress(packageName, 15);
                        // True when the parsed APK already sits at the plugin's base APK path.
                        // Then the copy, signature and OBB steps are skipped and dex optimization
                        // runs inline below.
                        boolean isBaseApk = info.sourceDir.equals(PluginFiles.getBaseApkFile(info.packageName).getPath());
                        boolean is64Bit;
                        // The bitness comes from the file itself for a base APK, from
                        // GmsCompatManager for GMS shared-uid packages, and from the file
                        // otherwise. A forced 32-bit setting below overrides all three.
                        if (isBaseApk) {
                            is64Bit = ApkAbiChecker.is64Bit(info.sourceDir);
                            AppLog.debug(TAG, "[%s] is run in %s bits (plugin file)", info.packageName, (is64Bit ? "64" : "32"));
                        } else if (GmsCompatManager.getGmsSharedUidPackages().contains(info.packageName)) {
                            is64Bit = GmsCompatManager.canRunGmsIn64Bit();
                            AppLog.debug(TAG, "[%s] is run in %s bits (GMS)", info.packageName, (is64Bit ? "64" : "32"));
                        } else {
                            is64Bit = ApkAbiChecker.is64Bit(info.sourceDir);
                            AppLog.debug(TAG, "[%s] is run in %s bits (system file)", info.packageName, (is64Bit ? "64" : "32"));
                        }
                        if (PackageEnvironment.isForce32Bit(context, info.packageName)) {
                            AppLog.debug(TAG, "[%s] is run in 32 bits (force)", info.packageName);
                            is64Bit = false;
                        }
                        // True only when metadata exists and contains the Play Games application
                        // id key.
                        boolean dependPlayGames = info.metaData != null && info.metaData.containsKey("com.google.android.gms.games.APP_ID");
                        AppLog.debug(TAG, "installPackage (%s, %s): is64Bit=%b, dependPlayGames=%b", packageName, info.sourceDir, is64Bit, dependPlayGames);
                        callback.reportProgress(packageName, 20);

                        if (!isBaseApk) {
                            // Sub-step progress is scaled into this range: a copy reporting 50
                            // shows as 20 + 40 * 50 / 100 = 40.
                            callback.setRange(20, 60);
                            succeeded = copyApk(installer, packageName, callback);
                        } else {
                            succeeded = true;
                            callback.reportProgress(packageName, 50);
                        }
                        // Each step runs only if the previous one returned true. A failed step
                        // leaves resultCode at -110.
                        if (succeeded && !isBaseApk) {
                            callback.setRange(60, 70);
                            succeeded = saveSignature(installer, packageName, callback);
                        }
                        if (succeeded && !isBaseApk) {
                            callback.setRange(70, 75);
                            succeeded = copyObbFiles(installer, packageName, callback);
                        }
                        if (succeeded) {
                            // Cached environment data for the package is dropped before it is
                            // registered again.
                            PackageEnvironment.removeCache(packageName);
                            if (isBaseApk) {
                                AppLog.debug(TAG, "is plugin file and need do dex optimization");
                                IOHook.startDexOverride(packageName);
                                DexOptimizationService.doDexOptimization(context, packageName);
                            }
                            callback.reportProgress(packageName, 95);
                            PluginRegistry.getInstance().registerPackage(packageName, pluginPackage);
                            // Records the package with its source path, the bitness chosen above
                            // and the Play Games flag.
                            InstalledPackageCache.getInstance(context).addPackageInfo(packageName, !isBaseApk, true, info.sourceDir, is64Bit, dependPlayGames, 0L, "");

                            // Released only after the package has been registered and recorded.
                            pluginPackage.release();
                            resultCode = InstallResultCode.SUCCESS;
                            callback.reportProgress(packageName, 100);
                        }
                    }
                } else {
                    AppLog.error(TAG, "createPackageParser is failed: %s", packageName);
                }

                try {
                    // resultCode is 1 only when every step succeeded. In that case the
                    // observer's onInstallFinished hook runs the completion path: dex override,
                    // account refresh, broadcasts and unfreeze. Any other value is passed on
                    // through onInstallFailed. That value is -2 when the application info could
                    // not be read, and -110 when loading the package or a copy step failed.
                    if (InstallResultCode.SUCCESS == resultCode) {
                        callback.onInstallFinished(packageName);
                    } else {
                        callback.onInstallFailed(packageName, resultCode);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "install callback exception", e);
                }

                // Removed only after the callbacks, so the package shows as queued until its
                // completion hooks have run.
                synchronized (installQueue) {
                    installQueue.remove(data);
                }

                // DisconnectedState.enter then starts the next install or moves on to post-install
                // work.
                transitionTo(disconnectedState);
            }
        }

        /**
         * Entered once the dex service connects. With work queued it moves to PostInstallState,
         * otherwise it releases the service at once. While deactivated it stays here, still bound.
         */
        private class ConnectedState extends State {
            @Override
            public void enter() {
                handler.removeCallbacks(bindTimeout);
                if (deactivated) {
                    AppLog.info(TAG, "Ignore installing due to deactivate in ConnectedState");
                } else if (postInstallQueue.size() > 0) {
                    transitionTo(postInstallState);
                } else {
                    unbindService();
                }
            }

            @Override
            public boolean processMessage(Message message) {
                switch (message.what) {
                    case EVENT_INSTALL_ENQUEUED:
                        // InstallingState.enter goes straight back to DisconnectedState if the
                        // install queue is empty.
                        transitionTo(installingState);
                        return true;
                }
                return false;
            }
        }

        /**
         * Reached from DisconnectedState after a post-install finished. The machine stays here
         * until EVENT_SERVICE_DISCONNECTED, real or from the 2 s timer, reaches RootState.
         */
        private class UnbindingState extends State {
            @Override
            public void enter() {
                PluginPackageManager.getInstance().cleanInvalidPackages();
                unbindService();
            }
        }

        /**
         * Handles one setting per entry. Progress runs 0, then 10 after parsing, 10–30 for native
         * libraries, 90 when dex optimization finishes, then 100.
         */
        private class PostInstallState extends State {
            @Override
            public void enter() {
                // When deactivated, this returns without a transition, so the machine stays in
                // this state until the resume's enqueue event enters it again.
                if (deactivated) {
                    AppLog.info(TAG, "ignore dex optimization due to deactivate");
                    return;
                }
                if (postInstallQueue.isEmpty()) {
                    transitionTo(disconnectedState);
                    return;
                }
                final PackageSetting setting;
                synchronized (postInstallQueue) {
                    setting = postInstallQueue.remove(0);
                }
                currentPostInstall = Optional.of(setting);

                final InstallCallback callback = new InstallCallback(null);
                // Stored on the setting so getInstallProgress can read this callback's progress.
                setting.installCallback = callback;
                callback.reportProgress(setting.packageName, 0);

                PluginFiles.makePluginEnvironment(setting.packageName);
                File dexSrcFile = PluginFiles.getBaseApkFile(setting.packageName);
                // Parsed from the plugin's base APK; it is registered only on the success path
                // below.
                final PluginPackage pluginPackage = PluginRegistry.getInstance().parsePackage(context, dexSrcFile, true);
                callback.reportProgress(setting.packageName, 10);

                // Example: the library copy reporting 50 shows as 10 + 20 * 50 / 100 = 20.
                callback.setRange(10, 30);
                boolean libsCopied = copyNativeLibs(installer, setting.packageName, callback);

                // Completion arrives through the callback. onInstallFinished is the success path: it
                // registers the package, records the dex result, reports 90 and then 100.
                // onInstallFailed is the failure path. Both set postInstallDone and clear
                // currentPostInstall before returning to DisconnectedState, which then goes on to
                // UnbindingState. A failed native library copy skips dex optimization, and a dex
                // optimization that could not be started reports nothing: both take the failure
                // path here.
                InstallationCallback.Stub dexCallback = new InstallationCallback.Stub() {
                    @Override
                    public void onInstallProgress(String packageName, int progress) {
                    }

                    @Override
                    public void onInstallFinished(String packageName) {
                        PluginRegistry.getInstance().registerPackage(setting.packageName, pluginPackage);
                        ApkVerifier.getInstance().setInstallState(setting.packageName, null);
                        callback.reportProgress(setting.packageName, 90);

                        AppLog.debug(TAG, "finish post installation: %s", setting.packageName);
                        InstalledPackageCache.getInstance(context).onDexOat(setting.packageName);

                        callback.reportProgress(setting.packageName, 100);
                        callback.onInstallFinished(setting.packageName);
                        postInstallDone = true;
                        currentPostInstall = Optional.absent();
                        transitionTo(disconnectedState);
                    }

                    @Override
                    public void onInstallFailed(String packageName, int errorCode) {
                        ApkVerifier.getInstance().setInstallState(setting.packageName, null);
                        AppLog.debug(TAG, "failed post installation: %s, %d", setting.packageName, errorCode);
                        callback.onInstallFailed(setting.packageName, errorCode);
                        postInstallDone = true;
                        currentPostInstall = Optional.absent();
                        transitionTo(disconnectedState);
                    }
                };
                // The || short-circuits, so dex optimization is not attempted when the library
                // copy failed.
                if (!libsCopied || !runDexOptimization(dexOptimizer, setting.packageName, dexCallback)) {
                    try {
                        // Called directly on the local stub. The catch is needed because the
                        // stub's declared method throws RemoteException.
                        dexCallback.onInstallFailed(setting.packageName, InstallResultCode.FAILED);
                    } catch (RemoteException ignored) {
                    }
                }
            }

            @Override
            public boolean processMessage(Message message) {
                // Resuming re-sends the enqueue event. It starts the next post-install only when
                // the machine stayed here while deactivated, with none running or finishing.
                if (message.what == EVENT_INSTALL_ENQUEUED && !currentPostInstall.isPresent() && !postInstallDone) {
                    enter();
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * The four step helpers below share one pattern. They return true only for
     * InstallResultCode.SUCCESS. A RemoteException also queues EVENT_INSTALL_FAILED, which makes
     * RootState unbind. Any other result is logged and returns false.
     */
    private boolean copyApk(InstallationService service, String packageName, InstallationCallback callback) {
        int result = InstallResultCode.FAILED;
        try {
            AppLog.debug(TAG, "start copyApk: %s", packageName);
            result = service.copyApk(packageName, callback);
            if (InstallResultCode.SUCCESS == result) {
                AppLog.debug(TAG, "finish copyApk: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            AppLog.error(TAG, "copyApk exception", e);
            // The message is only queued, so the caller still gets false and runs its own failure
            // path.
            stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_FAILED);
        }
        AppLog.error(TAG, "copyApk failed: %d (%s)", result, packageName);
        return false;
    }

    /**
     * Runs only after copyApk succeeded, and only for APKs that are not already the base APK.
     */
    private boolean saveSignature(InstallationService service, String packageName, InstallationCallback callback) {
        int result = InstallResultCode.FAILED;
        try {
            AppLog.debug(TAG, "start saveSignature: %s", packageName);
            result = service.saveSignatures(packageName, callback);
            if (InstallResultCode.SUCCESS == result) {
                AppLog.debug(TAG, "finish saveSignature: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            AppLog.error(TAG, "saveSignature exception", e);
            stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_FAILED);
        }
        AppLog.error(TAG, "saveSignature failed: %d (%s)", result, packageName);
        return false;
    }


    /**
     * Used by PostInstallState before dex optimization; its sub-progress lands in the 10–30 range.
     */
    private boolean copyNativeLibs(InstallationService service, String packageName, InstallationCallback callback) {
        int result = InstallResultCode.FAILED;
        try {
            AppLog.debug(TAG, "start copyNativeLibs: %s", packageName);
            result = service.copyNativeLibs(packageName, callback);
            if (InstallResultCode.SUCCESS == result) {
                AppLog.debug(TAG, "finish copyNativeLibs: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            AppLog.error(TAG, "copyNativeLibs exception", e);
            stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_FAILED);
        }
        AppLog.error(TAG, "copyNativeLibs failed: %d (%s)", result, packageName);
        return false;
    }

    /**
     * The last of the install copy steps; its sub-progress lands in the 70–75 range.
     */
    private boolean copyObbFiles(InstallationService service, String packageName, InstallationCallback callback) {
        int result = InstallResultCode.FAILED;
        try {
            AppLog.debug(TAG, "start copyObbFiles: %s", packageName);
            result = service.copyObbFiles(packageName, callback);
            if (InstallResultCode.SUCCESS == result) {
                AppLog.debug(TAG, "finish copyObbFiles: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            AppLog.error(TAG, "copyObbFiles exception", e);
            stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_FAILED);
        }
        AppLog.error(TAG, "copyObbFiles failed: %d (%s)", result, packageName);
        return false;
    }

    /**
     * Calls the bound dex service. Success here only means the call returned
     * InstallResultCode.SUCCESS; PostInstallState then waits for the passed callback to report
     * completion.
     */
    private boolean runDexOptimization(IDexOptimizationService service, String packageName, InstallationCallback callback) {
        int result = InstallResultCode.FAILED;
        try {
            AppLog.debug(TAG, "start dexOptimization: %s", packageName);
            result = service.optimizeDex(packageName, callback);
            if (InstallResultCode.SUCCESS == result) {
                return true;
            }
        } catch (RemoteException e) {
            AppLog.error(TAG, "dexOptimization exception", e);
            stateMachine.sendMessage(InstallStateMachine.EVENT_INSTALL_FAILED);
        }
        AppLog.error(TAG, "dexOptimization failed: %d (%s)", result, packageName);
        return false;
    }

    /**
     * Limited to this app's own package with setPackage, and dispatched for the current user id.
     * Sent once on enqueue and again for every progress report.
     */
    private void sendInstallingBroadcast(String packageName, int progress) {
        AppLog.debug(TAG, "sendInstallingBroadcast (%s): %d", packageName, progress);
        Intent intent = new Intent(BroadcastRedirect.actionPackageInstalling);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ExtraKeys.progressKey, progress);
        intent.putExtra(ExtraKeys.packageKey, packageName);
        intent.setData(Uri.parse("package://" + packageName));
        ActivityLauncher.INSTANCE.dispatchBroadcast(context, intent, UserIdUtil.getUserId());
    }

    /**
     * callback stays null until InstallingState starts the entry, which is how isPending and
     * getInstallProgress tell queued entries from running ones.
     */
    private static class PackageInstallData {
        String packageName;
        String apkPath;
        InstallationCallback observer;
        InstallCallback callback;

        PackageInstallData(String packageName, String apkPath, InstallationCallback observer) {
            this.packageName = packageName;
            this.apkPath = apkPath;
            this.observer = observer;
        }

        @Override
        public String toString() {
            return "PackageInstallData{" + "packageName='" + packageName + '\'' + ", apkPath='" + apkPath + '\'' + '}';
        }
    }

    /**
     * Wraps an optional observer. Absolute reports from reportProgress and scaled sub-step reports
     * both update lastProgress and broadcast. Observer exceptions are logged and swallowed, so a
     * failing observer does not stop the install.
     */
    private class InstallCallback extends InstallationCallback.Stub {
        private int lastProgress;
        private InstallationCallback observer;
        private int rangeStart;
        private int rangeEnd;

        private InstallCallback(InstallationCallback observer) {
            this.observer = observer;
        }

        // Progress reported by a sub-step (0-100) is scaled into [rangeStart, rangeEnd].
        private void setRange(int start, int end) {
            rangeStart = start;
            rangeEnd = end;
        }

        /**
         * Reads the uid from the registered plugin package, so registerPackage has to run first.
         * InstallingState and PostInstallState both register before calling onInstallFinished.
         */
        private void sendInstalledBroadcast(String packageName) {
            int uid = PluginRegistry.getInstance().getPluginPackage(packageName).getUid();
            AppLog.debug(TAG, "sendInstalledBroadcast (%s, %d)", packageName, uid);
            Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null));
            intent.putExtra(Intent.EXTRA_UID, uid);
            intent.putExtra("android.intent.extra.user_handle", UserIdUtil.getUserId());
            ActivityLauncher.INSTANCE.dispatchBroadcast(context, intent, UserIdUtil.getUserId());
        }

        void reportProgress(String packageName, int progress) {
            AppLog.debug(TAG, "onProgress (%s): %d", packageName, progress);
            lastProgress = progress;
            sendInstallingBroadcast(packageName, progress);
            if (observer != null) {
                try {
                    observer.onInstallProgress(packageName, progress);
                } catch (Exception e) {
                    AppLog.error(TAG, "onProgress callback exception", e);
                }
            }
        }

        @Override
        public void onInstallProgress(String packageName, int progress) {
            // Multiplying before dividing keeps integer precision: range 70–75 with 99 gives 70 +
            // 5 * 99 / 100 = 70 + 4 = 74.
            int realProgress = rangeStart + (rangeEnd - rangeStart) * progress / 100;
            AppLog.debug(TAG, "onProgress (%s): %d -> %d", packageName, progress, realProgress);
            lastProgress = realProgress;
            sendInstallingBroadcast(packageName, realProgress);
            if (observer != null) {
                try {
                    observer.onInstallProgress(packageName, realProgress);
                } catch (Exception e) {
                    AppLog.error(TAG, "onProgress callback exception", e);
                }
            }
        }

        @Override
        public void onInstallFinished(String packageName) {
            AppLog.debug(TAG, "installation is finish: %s", packageName);
            IOHook.startDexOverride(packageName);
            AccountService.getInstance().refresh(null, UserIdUtil.getUserId());

            VirtualActivityManager.getInstance().onPackageInstalled(packageName);

            if (AppInfo.isBroadcastSystem()) {
                AppLog.debug(TAG, "installed and start broadcast system: %s", packageName);
                BroadcastDispatcher.getInstance().sendPackageAdded(packageName);
            } else {
                AppLog.debug(TAG, "installed and not start broadcast system: %s", packageName);
            }

            sendInstalledBroadcast(packageName);
            // Unfrozen before the observer hears of it, so it may start the package at once.
            VirtualActivityManager.getInstance().unfreezePackage(packageName);
            if (observer != null) {
                try {
                    observer.onInstallFinished(packageName);
                } catch (Exception e) {
                    AppLog.error(TAG, "onFinished callback exception", e);
                }
            }
        }

        @Override
        public void onInstallFailed(String packageName, int error) {
            if (observer != null) {
                try {
                    observer.onInstallFailed(packageName, error);
                } catch (Exception e) {
                    AppLog.error(TAG, "onFailed callback exception", e);
                }
            }
            VirtualActivityManager.getInstance().unfreezePackage(packageName);
        }
    }

    private class InstallServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.debug(TAG, "onServiceConnected: %s, %s", name, service);
            // Set before the connected event is sent, so PostInstallState finds the proxy ready.
            dexOptimizer = IDexOptimizationService.Stub.asInterface(service);
            stateMachine.sendMessage(InstallStateMachine.EVENT_SERVICE_CONNECTED);
            try {
                // If the service process dies, the disconnect event returns the machine to
                // DisconnectedState through RootState.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        AppLog.debug(TAG, "binderDied");
                        stateMachine.sendMessage(InstallStateMachine.EVENT_SERVICE_DISCONNECTED);
                    }
                }, 0);
            } catch (RemoteException e) {
                AppLog.error(TAG, "linkToDeath exception", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.debug(TAG, "onServiceDisconnected: %s", name);
            // boundService is cleared under the installQueue monitor, and waiters on that monitor
            // are notified. No state transition happens here; it comes from binderDied or the
            // unbind timer.
            synchronized (installQueue) {
                boundService = Optional.absent();
                installQueue.notify();
            }
        }
    }
}
