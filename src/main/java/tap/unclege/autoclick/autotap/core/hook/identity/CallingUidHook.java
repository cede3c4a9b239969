/*
 * Swaps the caller's own uid for the launcher's fake uid before the intercepted call proceeds. The
 * last argument whose class is exactly Integer is taken as the uid, and it is replaced only when
 * it equals this process's uid or the current Binder caller's uid.
 */
package tap.unclege.autoclick.autotap.core.hook.identity;

import android.content.Context;
import android.os.Binder;
import android.os.Process;

import java.lang.reflect.Method;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.hook.ProxyInvocationHook;

public class CallingUidHook extends ProxyInvocationHook {

	public CallingUidHook(Context context) {
		super(context);
	}

	@Override
	protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Scanning from the end means that with two Integer arguments, for example (5, 10010),
		// index 1 is chosen.
		int uidIndex = indexOfArgType(args, Integer.class);
		if (uidIndex != -1) {
			int uid = (Integer) args[uidIndex];
			// Any other uid, such as one belonging to a different app, passes through unchanged.
			if (uid == Process.myUid() || uid == Binder.getCallingUid()) {
				args[uidIndex] = ActivityLauncher.INSTANCE.getFakeUid();
			}
		}
		return super.invoke(proxy, method, args);
	}

	private <T> boolean isEmptyArgs(T[] args) {
		return (args == null || args.length == 0);
	}

	// Index of the last argument of exactly the given type, or -1
	private int indexOfArgType(Object[] args, Class<?> type) {
		if (!isEmptyArgs(args)) {
			int pos = args.length;
			while (pos > 0) {
				Object arg = args[pos - 1];
				// Because classes are compared exactly, only boxed Integer values match, and null
				// entries are skipped.
				if (arg != null && arg.getClass() == type) {
					return pos - 1;
				}
				--pos;
			}
		}
		return -1;
	}

}
