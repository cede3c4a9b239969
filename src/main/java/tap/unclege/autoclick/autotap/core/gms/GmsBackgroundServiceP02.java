package tap.unclege.autoclick.autotap.core.gms;

public class GmsBackgroundServiceP02 extends GmsBaseService {

    @Override
    protected boolean isForeground() {
        // Not foreground, so onCreate only logs and posts no notification.
        return false;
    }
}
