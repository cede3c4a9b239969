/*
 * Maps usage-statistics service method names to ConstantResultHook instances in the methodHooks
 * table inherited from HookBase, filled when installHooks runs.
 */
package tap.unclege.autoclick.autotap.core.hook.service;

import android.content.Context;

import tap.unclege.autoclick.autotap.core.hook.HookBase;
import tap.unclege.autoclick.autotap.core.hook.identity.ConstantResultHook;

public class UsageStatsHook extends HookBase {
    /**
     * The context goes to HookBase, and installHooks later passes that inherited context to every
     * ConstantResultHook.
     */
    public UsageStatsHook(Context context) {
        super(context);
    }

    @Override
    protected void installHooks() {
        // Each hooked call returns a fixed value
        methodHooks.put("queryUsageStats", new ConstantResultHook(context, null));
        
        // queryConfigurations and queryEvents get the same null result as queryUsageStats.
        methodHooks.put("queryConfigurations", new ConstantResultHook(context, null));
        
        methodHooks.put("queryEvents", new ConstantResultHook(context, null));
        
        // All apps are active
        methodHooks.put("isAppInactive", new ConstantResultHook(context, false));
        // setAppInactive is given null, while isAppInactive above is given false.
        methodHooks.put("setAppInactive", new ConstantResultHook(context, null));
        
        methodHooks.put("whitelistAppTemporarily", new ConstantResultHook(context, null));
        
        // Both remaining entries also pass null as their result.
        methodHooks.put("onCarrierPrivilegedAppsChanged", new ConstantResultHook(context, null));
    }
}
