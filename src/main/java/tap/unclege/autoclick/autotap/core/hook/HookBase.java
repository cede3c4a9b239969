/*
 * Builds a java.lang.reflect.Proxy around a service object. Calls to a method whose name has a
 * hook in methodHooks go to that hook, and every other call goes to the original object.
 * installHooks is the subclass hook point and is run by createProxy before the proxy exists, so
 * the hooks can be handed the original object. Exceptions from the original are unwrapped on both
 * paths, so callers see the real exception type.
 */
package tap.unclege.autoclick.autotap.core.hook;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a service object in a proxy whose methods, by name, go to the ProxyInvocationHook
 * registered for them in methodHooks; methods without a hook go to the original object unchanged.
 * One instance wraps one object, since its hooks keep that object.
 */
public abstract class HookBase {
	protected Context									context;

	/**
	 * Keyed by method name only, so all overloads of a name share one hook.
	 */
	protected final Map<String, ProxyInvocationHook>	methodHooks	= new HashMap<>();

	public HookBase(Context context) {
		this.context = context;
	}

	/**
	 * Fills methodHooks. Subclasses that only change some entries call super first.
	 */
	protected void installHooks() {
	}

	/**
	 * Returns a proxy implementing every interface of the original object, with the hooks of
	 * installHooks applied.
	 */
	public Object createProxy(final Object original) {
		// Runs on every createProxy call, and the loop below then binds each hook to this
		// particular original object.
		installHooks();
		for (ProxyInvocationHook hook : methodHooks.values()) {
			hook.setOriginal(original);
		}

		Set<Class<?>> interfaces = new LinkedHashSet<>();
		// Collects interfaces from the whole class chain, because getInterfaces lists only those a
		// class declares itself. The LinkedHashSet drops repeats, which Proxy would reject. The
		// proxy implements only these interfaces, so a cast to the original's concrete class
		// fails.
		for (Class<?> c = original.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				interfaces.add(i);
			}
		}

		return Proxy.newProxyInstance(original.getClass().getClassLoader(), interfaces.toArray(new Class[0]),
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						ProxyInvocationHook hook = methodHooks.get(method.getName());
						if (hook != null) {
							return hook.invoke(proxy, method, args);
						}
						try {
							return method.invoke(original, args);
						} catch (InvocationTargetException e) {
							// Rethrows the real method's exception instead of the reflection
							// wrapper, so the proxy throws what the original would have.
							throw e.getTargetException();
						}
					}
				});
	}
}
