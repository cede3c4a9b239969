/*
 * Scans every argument of an intercepted call and replaces each String that ApkVerifier reports as
 * a plugin package with the host context's package name. The arguments are then passed to the
 * inherited invoke.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class CallerPackageArgsHook extends ProxyInvocationHook {

	public CallerPackageArgsHook(Context context) {
		super(context);
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Replaces every plugin package name among the arguments with the host package
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; ++i) {
				if (args[i] != null && args[i] instanceof String) {
					String pkg = (String) args[i];
					if (ApkVerifier.getInstance().isPluginPackage(pkg)) {
						// The array is changed in place, so super.invoke below receives the
						// substituted values; non-String and non-plugin arguments are kept as they
						// were.
						args[i] = context.getPackageName();
					}
				}
			}
		}

		return super.invoke(proxy, method, args);
	}

}
