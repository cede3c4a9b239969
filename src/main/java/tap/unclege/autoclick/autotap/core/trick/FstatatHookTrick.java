/*
 * Hooks only the fstatat call for proc paths when the I/O hook starts.
 */
package tap.unclege.autoclick.autotap.core.trick;

import tap.unclege.autoclick.autotap.core.procfs.ProcPathHook;

class FstatatHookTrick extends ProcPathHook {
    @Override
    public void onStartIOHook() {
        hookProcPaths("fstatat");
    }
}
