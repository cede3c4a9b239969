/*
 * A thin entry point: the context and vpid are handed unchanged to GmsCompatManager, which makes
 * the decision.
 */
package tap.unclege.autoclick.autotap.core.gms;

import android.content.Context;

/**
 * Reacts to the stop of a plugin process. The GMS processes have the fixed vpids 0, 1 and 2
 * (persistent, gms, ui); when one of them stops, its keep-alive service is stopped as well. Any
 * other vpid has no keep-alive service and nothing happens.
 */
public class GmsProcessHelper {

    public static void onProcessStopped(Context ctx, int vpid) {
        GmsCompatManager.stopKeepAliveService(ctx, vpid);
    }
}
