package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

/**
 * Answers a method with whether its int argument at argIndex equals expectedValue, instead of
 * making the real call.
 */
public class ArgValueMatchHook extends ProxyInvocationHook {
	private int		argIndex;
	private int		expectedValue;

	public ArgValueMatchHook(Context context, int argIndex, int expectedValue) {
		super(context);
		this.argIndex = argIndex;
		this.expectedValue = expectedValue;
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Answers with the comparison result; falls back to the real call if the argument is unusable
		try {
			// A null, out-of-range or non-Integer argument throws here, and the catch then
			// forwards the call unchanged.
			return ((Integer) args[argIndex]) == expectedValue;
		} catch (Exception e) {
			return super.invoke(proxy, method, args);
		}
	}
}
