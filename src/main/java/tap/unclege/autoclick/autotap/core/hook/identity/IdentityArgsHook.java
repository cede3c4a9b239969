/*
 * Overwrites two configured argument positions before the call proceeds: a String at one index
 * becomes the host package name, and an Integer at the other becomes the launcher's fake uid,
 * whatever their original values.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class IdentityArgsHook extends ProxyInvocationHook {
	private int	intArgIndex;
	private int	stringArgIndex;

	public IdentityArgsHook(Context context, int intArgIndex, int stringArgIndex) {
		super(context);
		this.intArgIndex = intArgIndex;
		this.stringArgIndex = stringArgIndex;
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// An index of -1 disables the corresponding replacement
		if (stringArgIndex != -1 && args.length > stringArgIndex) {
			if (args[stringArgIndex] instanceof String) {
				args[stringArgIndex] = context.getPackageName();
			}
		}
		// Precondition: when not -1, intArgIndex must be below args.length, because only the
		// string index is range-checked here. In addition, args must be non-null whenever either
		// index is set.
		if (intArgIndex != -1 && args[intArgIndex] instanceof Integer) {
			args[intArgIndex] = ActivityLauncher.INSTANCE.getFakeUid();
		}
		return super.invoke(proxy, method, args);
	}
}
