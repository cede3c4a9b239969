/*
 * Replaces the uid argument at a configured index with the launcher's fake uid, but only when it
 * equals this process's own uid, then passes the arguments to the inherited invoke.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;
import android.os.Process;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class OwnUidArgHook extends ProxyInvocationHook {
	private int	uidArgIndex;

	public OwnUidArgHook(Context context, int uidArgIndex) {
		super(context);
		this.uidArgIndex = uidArgIndex;
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Precondition: args must hold a non-null Integer at uidArgIndex, since this unboxing cast
		// is unguarded.
		int uid = (Integer) args[uidArgIndex];
		if (uid == Process.myUid()) {
			args[uidArgIndex] = ActivityLauncher.INSTANCE.getFakeUid();
		}
		return super.invoke(proxy, method, args);
	}

}
