/*
 * Hooks two native path calls, fstatat and faccessat, for proc paths once the I/O hook starts.
 */
package tap.unclege.autoclick.autotap.core.trick;

import tap.unclege.autoclick.autotap.core.procfs.ProcPathHook;

class AccessHookTrick extends ProcPathHook {

    @Override
    public void onStartIOHook() {
        hookProcPaths("fstatat");
        hookProcPaths("faccessat");
    }
}
