/*
 * Short-circuits an intercepted call by returning the fixed result given at construction on every
 * invocation; the arguments are ignored and the inherited invoke is never reached.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class ConstantResultHook extends ProxyInvocationHook {
	private Object	fixedResult;

	public ConstantResultHook(Context context, Object fixedResult) {
		super(context);
		this.fixedResult = fixedResult;
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return fixedResult;
	}
}
