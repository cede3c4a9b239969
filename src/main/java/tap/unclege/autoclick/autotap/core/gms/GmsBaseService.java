package tap.unclege.autoclick.autotap.core.gms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.ForegroundService;

public abstract class GmsBaseService extends Service {

    private static final String TAG = GmsBaseService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        if (isForeground()) {
            AppLog.debug(TAG, "onCreate (foreground)");
            // The notification id must be non-zero, because startForeground rejects zero.
            startForeground(500520, ForegroundService.buildNotification(this));
        } else {
            AppLog.debug(TAG, "onCreate");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // These services are only started, never bound, so binding fails.
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    // Whether the service is started in the foreground
    protected abstract boolean isForeground();
}
