/*
 * Returns true for one content-provider authority, logged as a provider to install later; every
 * other authority, null included, returns false.
 */
package tap.unclege.autoclick.autotap.core.trick;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

class ProviderInstallTrick extends Trick {
    private static final String TAG = ProviderInstallTrick.class.getSimpleName();

    @Override
    public boolean interceptProvider(String auth) {
        if ("com.cma.launcher.lite.settings".equals(auth)) {
            AppLog.debug(TAG, "post install provider: %s", auth);
            return true;
        }
        return false;
    }
}
