/*
 * stopSelf(startId) stops the service only if no newer start has arrived meanwhile.
 * START_NOT_STICKY keeps the system from restarting it after it is killed, and onBind answers
 * null, so it cannot be bound.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the periodic poke that AppAnalytics schedules with a repeating alarm (before API 21), then
 * stops.
 */
public class PokeService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AppAnalytics.INSTANCE.trackPoke();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
