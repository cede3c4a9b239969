package tap.unclege.autoclick.autotap.core.gms;

public class GmsBackgroundServiceP00 extends GmsBaseService {

    @Override
    protected boolean isForeground() {
        // Runs in the foreground, so onCreate posts the shared notification.
        return true;
    }
}
