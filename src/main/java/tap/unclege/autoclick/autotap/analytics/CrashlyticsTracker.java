/*
 * Forwards log lines, key values and exceptions to Crashlytics, first making sure Fabric is set up
 * with the context from ApkVerifier, so calls work in processes where init was never called.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import tap.unclege.autoclick.autotap.core.install.ApkVerifier;

class CrashlyticsTracker implements AnalyticsTracker
{
    @Override
    public void init(Context context)
    {
        if (!initialized)
        {
            Fabric.with(context.getApplicationContext(), new Crashlytics());
            initialized = true;
        }
    }

    private void refreshUser()
    {
        Context context = ApkVerifier.getInstance().getContext();
        init(context);
    }

    @Override
    public void logException(Throwable throwable)
    {
        refreshUser();
        Crashlytics.logException(throwable);
    }

    @Override
    public void log(String text)
    {
        refreshUser();
        Crashlytics.log(text);
    }

    @Override
    public void setKeyValue(String key, String value)
    {
        refreshUser();
        Crashlytics.setString(key, value);
    }

    /**
     * Static, so instances in one process share the flag and skip Fabric.with after the first
     * set-up.
     */
    private static boolean initialized = false;
}
