/*
 * A per-method hook for HookBase proxies. Its default invoke forwards the call to the original
 * object that HookBase binds through setOriginal, so a subclass that overrides nothing behaves
 * like the unhooked method.
 */
package tap.unclege.autoclick.autotap.core.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles one method of an object hooked by HookBase. Subclasses rewrite the arguments or the
 * result and call super.invoke, which makes the real call on the original object.
 */
public class ProxyInvocationHook {
	protected Context	context;

	/**
	 * Null until HookBase binds it, and package-private access means only code in this package can
	 * set it; calling invoke before that targets null.
	 */
	private Object		original;

	public ProxyInvocationHook(Context context) {
		this.context = context;
	}

	// Set by HookBase when it wraps the original object
	void setOriginal(Object original) {
		this.original = original;
	}

	/**
	 * Calls the method on the original object with the (possibly rewritten) args. An exception of
	 * the real method is rethrown as itself, not wrapped, so callers can catch and retry.
	 */
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Invokes on the original, never on the proxy, so the call does not come back through
			// the hook.
			return method.invoke(original, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
