/*
 * Installs a caller-identity hook on each listed provider method. In plugin mode the hook only
 * swaps a plugin package in args[0] for the host package. Otherwise it treats a String args[0] as
 * the calling package and a Uri args[1] as the target. It puts the package of the Binder calling
 * pid into args[0], and on failure retries once with the host package when that package is a
 * plugin's. In the end it either rethrows or returns a per-method default, depending on whether
 * the Uri's authority resolved to a provider.
 */
package tap.unclege.autoclick.autotap.core.hook.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.pkg.DefaultReturns;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.hook.HookBase;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class ProviderHookBase extends HookBase {
	private static final String	TAG	= ProviderHookBase.class.getSimpleName();

	private ProviderInfo		providerInfo;
	private boolean				pluginMode;

	public ProviderHookBase(Context context, ProviderInfo providerInfo, boolean pluginMode) {
		super(context);

		this.providerInfo = providerInfo;
		this.pluginMode = pluginMode;
	}

	@Override
	protected void installHooks() {
		// Each method gets its own new hook instance; subclasses call this first and may overwrite
		// entries afterwards, as InsertProviderHook does for insert.
		methodHooks.put("query", new CallerIdentityHook(context));
		methodHooks.put("getType", new CallerIdentityHook(context));
		methodHooks.put("insert", new CallerIdentityHook(context));
		methodHooks.put("bulkInsert", new CallerIdentityHook(context));
		methodHooks.put("delete", new CallerIdentityHook(context));
		methodHooks.put("update", new CallerIdentityHook(context));
		methodHooks.put("openFile", new CallerIdentityHook(context));
		methodHooks.put("openAssetFile", new CallerIdentityHook(context));
		methodHooks.put("applyBatch", new CallerIdentityHook(context));
		methodHooks.put("call", new CallerIdentityHook(context));
		methodHooks.put("createCancellationSignal", new CallerIdentityHook(context));
		methodHooks.put("canonicalize", new CallerIdentityHook(context));
		methodHooks.put("uncanonicalize", new CallerIdentityHook(context));
		methodHooks.put("getStreamTypes", new CallerIdentityHook(context));
		methodHooks.put("openTypedAssetFile", new CallerIdentityHook(context));
	}

	// Replaces a plugin package in the first argument with the host package
	boolean replacePackageArg(Object[] args) {
		// The method returns true only when a swap happened, and callers use that result to decide
		// whether to retry.
		if (args == null || args.length <= 0) return false;
		if (!(args[0] instanceof String)) return false;

		String pkg = (String) args[0];
		if (ApkVerifier.getInstance().isPluginPackage(pkg)) {
			args[0] = context.getPackageName();
			return true;
		}

		return false;
	}

	// Rethrows when no provider was resolved, otherwise returns a default value for the method
	private Object handleProviderFailure(ProviderInfo providerInfo, Method method, Throwable e)
			throws Throwable {
		// This parameter is the provider resolved from the call's Uri, not the field of the same
		// name. With no Uri, or an authority that does not resolve, it is null and the original
		// exception propagates.
		if (providerInfo == null) {
			AppLog.warn(TAG, "exception: " + method.getName(), e);
			throw e;
		} else {
			AppLog.warn(TAG, "exception, return fake result: " + method.getName() + ", "
					+ method.getReturnType(), e);
			// Otherwise the failure is swallowed and DefaultReturns supplies the value chosen for
			// this method.
			return DefaultReturns.defaultValue(method);
		}
	}

	private class CallerIdentityHook extends ProxyInvocationHook {
		private CallerIdentityHook(Context context) {
			super(context);
		}

		@Override
		protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// A call with no arguments has no package to swap, so it goes straight through with no
			// failure handling.
			if (args == null || args.length == 0) return super.invoke(proxy, method, args);

			// pluginMode is fixed per instance at construction, and InsertProviderHook always sets
			// it to true.
			if (pluginMode) {
				replacePackageArg(args);
				return super.invoke(proxy, method, args);
			}

			String name = method.getName();
			String pkg = null;
			Uri uri = null;
			// This local shadows the field: it describes the provider that the Uri names, while
			// the log lines use ProviderHookBase.this.providerInfo.
			ProviderInfo providerInfo = null;

			if (args[0] instanceof String) {
				pkg = (String) args[0];
			}
			if (args.length > 1 && args[1] instanceof Uri) {
				uri = (Uri) args[1];
				// When args[1] is not a Uri, resolution is skipped and providerInfo stays null, so
				// a later failure is rethrown.
				providerInfo = ApkVerifier.getInstance().resolveProvider(uri.getAuthority(), 0);
			}

			// Without a String in args[0], the arguments pass through unchanged, but failures
			// still go through handleProviderFailure.
			if (pkg == null) {
				AppLog.debug(TAG, "[%s] no need to change calling package: %s, %s", name, ProviderHookBase.this.providerInfo, Arrays.toString(args));

				try {
					return super.invoke(proxy, method, args);
				} catch (Throwable e) {
					return handleProviderFailure(providerInfo, method, e);
				}

			} else {
				// Report the package of the calling process, unless the authority resolves to no provider
				if (uri == null || providerInfo != null) {
					String callingPkg = ActivityLauncher.INSTANCE.getPackageNameForPid(Binder.getCallingPid());
					// An empty or null package for the calling pid leaves args[0] as the caller
					// sent it.
					if (TextUtils.isEmpty(callingPkg)) {
						AppLog.debug(TAG, "[%s] not change calling package (no package): %s, %s", name, ProviderHookBase.this.providerInfo, Arrays.toString(args));

					} else {
						AppLog.debug(TAG, "[%s] change calling package: %s, %s, %s", name, ProviderHookBase.this.providerInfo, callingPkg, Arrays.toString(args));

						args[0] = callingPkg;
					}
				} else {
					AppLog.debug(TAG, "[%s] not change calling package: %s", name, ProviderHookBase.this.providerInfo, Arrays.toString(args));
				}

				try {
					return super.invoke(proxy, method, args);
				} catch (Throwable e) {
					// Retry once with the host package if the caller was a plugin
					if (replacePackageArg(args)) {
						AppLog.warn(TAG, "provider hook exception (plugin): " + name, e);
						try {
							// Example: the pid maps to plugin package p and the first call fails,
							// so p is replaced by the host package and the call is tried again; a
							// second failure goes to handleProviderFailure.
							return super.invoke(proxy, method, args);
						} catch (Throwable retryError) {
							return handleProviderFailure(providerInfo, method, retryError);
						}
					} else {
						// A package that is not a plugin is not retried, so the first failure is
						// handled directly.
						return handleProviderFailure(providerInfo, method, e);
					}
				}
			}
		}
	}

}
