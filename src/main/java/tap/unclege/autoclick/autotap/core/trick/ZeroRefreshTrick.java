/*
 * Tells the caller to skip a received intent whose action is the zero refresh-token action,
 * logging the skip. Any other action returns false.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.Intent;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * skips the facebook zero rating refresh broadcast
 */
class ZeroRefreshTrick extends Trick {
    private static final String TAG = ZeroRefreshTrick.class.getSimpleName();

    private static final String ACTION_REFRESH = "com.facebook.zero.ACTION_ZERO_REFRESH_TOKEN";

    @Override
    public boolean interceptIntent(Intent intent) {
        // Calling equals on the constant keeps a null action false instead of throwing.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppLog.debug(TAG, "onPerformReceive skip: %s", ACTION_REFRESH);
            return true;
        }
        return false;
    }
}
