/*
 * Rewrites at most one argument of an intercepted call, scanning from index 0 for a String that
 * ApkVerifier reports as a plugin package and replacing it with the host context's package name,
 * before handing the arguments to the inherited invoke.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class FirstPackageArgHook extends ProxyInvocationHook {

	public FirstPackageArgHook(Context context) {
		super(context);
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Replaces only the first plugin package name among the arguments
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; ++i) {
				if (args[i] == null || !(args[i] instanceof String)) continue;
				String pkg = (String) args[i];
				if (ApkVerifier.getInstance().isPluginPackage(pkg)) {
					args[i] = context.getPackageName();
					// Stopping here leaves any later plugin name, for example a second one at
					// index 3, untouched.
					break;
				}
			}
		}

		return super.invoke(proxy, method, args);
	}
}
