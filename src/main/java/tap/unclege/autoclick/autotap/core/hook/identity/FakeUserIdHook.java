/*
 * Replaces the Integer argument at a configured index with the launcher's fake uid, then defers to
 * FirstPackageArgHook, which also swaps the first plugin package name among the arguments for the
 * host's.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;

public class FakeUserIdHook extends FirstPackageArgHook {
	private int	argIndex;

	public FakeUserIdHook(Context context, int argIndex) {
		super(context);
		this.argIndex = argIndex;
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Calls with too few arguments, or with a non-Integer at that index, skip the uid swap but
		// still get the package rewrite.
		if (args != null && args.length > argIndex) {
			if (args[argIndex] instanceof Integer) {
				args[argIndex] = ActivityLauncher.INSTANCE.getFakeUid();
			}
		}
		return super.invoke(proxy, method, args);
	}
}
