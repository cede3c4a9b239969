/*
 * Adds an insert-specific rewrite on top of the generic provider hooks. Because it is built in
 * plugin mode, the base hooks only swap a plugin package held in the first argument. The insert
 * hook registered here does that same swap, then adjusts the destination, notification package and
 * hint values of the first ContentValues argument before the call proceeds.
 */
package tap.unclege.autoclick.autotap.core.hook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;

import java.io.File;
import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.pkg.NameFilter;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class InsertProviderHook extends ProviderHookBase {

	private static final String	TAG	= InsertProviderHook.class.getSimpleName();

	public InsertProviderHook(Context context, ProviderInfo providerInfo) {
		super(context, providerInfo, true);
	}

	@Override
	protected void installHooks() {
		// This must run first so that the insert entry put below lands after, and over, the
		// generic insert entry set by the base class.
		super.installHooks();

		methodHooks.put("insert", new InsertArgsHook(context));
	}

	private class InsertArgsHook extends ProxyInvocationHook {

		private InsertArgsHook(Context context) {
			super(context);
		}

		@Override
		protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			replacePackageArg(args);

			// Only the first ContentValues argument is rewritten
			for (Object argObj : args) {
				if (!(argObj instanceof ContentValues)) continue;
				ContentValues values = (ContentValues) argObj;

				// Only a destination equal to 5 becomes 2; any other value, or a missing key, is
				// left alone.
				Integer dest = values.getAsInteger("destination");
				if (dest != null && dest == 5) {
					AppLog.debug(TAG, "change insert destination: %d -> %d", 5, 2);

					values.put("destination", 2);
				}

				String notificationPackage = values.getAsString("notificationpackage");
				// The check uses the value read before rewriting, so a package that is not a
				// plugin is kept as it is.
				if (ApkVerifier.getInstance().isPluginPackage(notificationPackage)) {
					values.put("notificationpackage", ApkVerifier.getInstance().getContext()
							.getPackageName());
				}

				// The hint is rewritten against the original notification package rather than the
				// host name just stored, so the matched paths are the plugin's.
				if (values.containsKey("hint")
						&& !NameFilter.isWhitelisted(notificationPackage)) {
					String hint = values.getAsString("hint");
					values.put("hint", fixDownloadPath(hint, notificationPackage));
				}
				break;
			}
			return super.invoke(proxy, method, args);
		}

		// Maps paths under the shared Android external directories to the plugin's own directories
		private String fixDownloadPath(String hint, String pkg) {
			String result = hint;
			String[] dirs = PluginFiles.EXTERNAL_DIRS;
			int len = dirs.length;

			// For each external dir name d and package p, two prefixes are tried, the Android
			// directory path and /sdcard/Android, each followed by d and then p, and either is
			// mapped to the plugin's external directory for d.
			for (int i = 0; i < len; ++i) {
				String dir = dirs[i];
				String androidDataDir = PluginFiles.getAndroidDir() + File.separator + dir
						+ File.separator + pkg;
				String androidSdcardDir = File.separator + "sdcard" + File.separator + "Android"
						+ File.separator + dir + File.separator + pkg;
				String pluginDataDir = PluginFiles.getExternalAppDir(pkg, dir).getPath();

				try {
					// The test reads the original hint while replacements accumulate in result, so
					// several directories can be rewritten in one pass. replaceAll treats the
					// prefix as a regular expression, and the catch keeps one failing directory
					// from stopping the rest.
					if (hint.contains(androidDataDir)) {
						result = result.replaceAll(androidDataDir, pluginDataDir);
					} else if (hint.contains(androidSdcardDir)) {
						result = result.replaceAll(androidSdcardDir, pluginDataDir);
					}
				} catch (Throwable e) {
					AppLog.error(TAG, "fixDownloadPath (" + dir + ", " + pkg + ") exception", e);
				}
			}
			return result;
		}
	}
}
