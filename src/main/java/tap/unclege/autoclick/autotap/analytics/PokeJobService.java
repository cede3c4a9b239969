/*
 * onStartJob returns false: no work goes on in the background after it. onStopJob returns false:
 * the job asks not to be rescheduled.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the periodic poke job that AppAnalytics schedules (API 21 and later). The work is done
 * when onStartJob returns.
 */
public class PokeJobService extends JobService
{
    @Override
    public boolean onStartJob(JobParameters params)
    {
        AppAnalytics.INSTANCE.trackPoke();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
