/*
 * Overwrites the String argument at a configured index with the host context's package name,
 * regardless of its value, then passes the arguments on.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class PackageNameArgHook extends ProxyInvocationHook {
	private int	argIndex;

	public PackageNameArgHook(Context context, int argIndex) {
		super(context);
		this.argIndex = argIndex;
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// A short array, or a null or non-String value at that index, leaves the arguments
		// unchanged instead of failing.
		if (args != null && args.length > argIndex) {
			if (args[argIndex] != null && args[argIndex] instanceof String) {
				args[argIndex] = context.getPackageName();
			}
		}
		return super.invoke(proxy, method, args);
	}

}
