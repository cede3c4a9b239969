/*
 * Minimal contract for a crash-report backend: set-up, exceptions, log lines and string keys.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.content.Context;

interface AnalyticsTracker
{
    void init(Context context);
    void logException(Throwable throwable);
    void log(String text);
    void setKeyValue(String key, String value);
}
