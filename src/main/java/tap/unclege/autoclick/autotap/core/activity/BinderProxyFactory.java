/*
 * Wraps an IBinder so that chosen transaction codes are handled by Java methods of a factory
 * subclass, while all other calls reach the real binder. A subclass marks public methods with
 * ProxyMethod, and each ProxyBinder collects them by code when it is built. transact then invokes
 * the method matching the incoming code with (code, data, reply, flags) and returns its boolean.
 * queryLocalInterface builds, once per wrapper, a dynamic proxy of the AIDL interface whose calls
 * go to the real interface and return defaults instead of throwing. The other IBinder methods
 * forward to the delegate.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.DefaultReturns;

public abstract class BinderProxyFactory {

  private static final boolean DEBUG = false;
  private final static String TAG = BinderProxyFactory.class.getSimpleName();

  /**
   * Each call builds a new wrapper with its own method table and its own cached interface proxy.
   */
  IBinder newProxy(ClassLoader classLoader, IBinder delegate, ComponentName component) {
    return new ProxyBinder(classLoader, delegate, component);
  }

  public abstract String getDescription();


  private class ProxyBinder implements IBinder {

    private ClassLoader classLoader;
    private IBinder delegate;
    private IInterface proxy;
    private ComponentName component;
    /**
     * Filled once in the constructor from the factory's methods annotated with ProxyMethod, keyed by
     * their code.
     */
    private SparseArray<Method> methodsByCode = new SparseArray<>();

    private ProxyBinder(ClassLoader classLoader, IBinder delegate, ComponentName component) {
      this.classLoader = classLoader;
      this.delegate = delegate;
      this.component = component;
      registerAnnotatedMethods();
    }

    @Override public String getInterfaceDescriptor() throws RemoteException {
      return delegate.getInterfaceDescriptor();
    }

    @Override public boolean pingBinder() {
      return delegate.pingBinder();
    }

    @Override public boolean isBinderAlive() {
      return delegate.isBinderAlive();
    }

    /**
     * Returns null until an AIDL interface can be found on the stack; once built, the proxy is
     * cached and returned for any descriptor.
     */
    @Override public IInterface queryLocalInterface(String descriptor) {
      if (proxy == null) {
        IInterface realInterface = null;
        InvocationHandler handler = null;
        Class<?> iClass = null;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack != null && stack.length > 1) {
          // Look on the call stack for a static method taking an IBinder and returning an
          // IInterface (the AIDL asInterface), and use it to build the real interface.
          for (StackTraceElement element : stack) {
            if (element.isNativeMethod()) {
              continue;
            }

            try {
              // Frames whose class this loader cannot load, or that have no single-IBinder
              // overload of that method name, are skipped without error.
              Class<?> clazz = classLoader.loadClass(element.getClassName());
              Method method;
              try {
                method = clazz.getDeclaredMethod(element.getMethodName(), IBinder.class);
              } catch (Exception ignored) {
                continue;
              }

              if ((method.getModifiers() & Modifier.STATIC) == 0) {
                continue;
              }

              method.setAccessible(true);
              Class<?> retClass = method.getReturnType();
              if (!retClass.isInterface() || !IInterface.class.isAssignableFrom(retClass)) {
                continue;
              }

              iClass = retClass;
              // asInterface receives the delegate, not this wrapper, so the real interface talks
              // to the original binder and does not come back into this method.
              realInterface = (IInterface) method.invoke(null, delegate);
            } catch (Exception ignored) {
            }
          }

          if (iClass != null && realInterface != null) {
            AppLog
                .debug(TAG, "createHandler for %s (aidl: %s)", descriptor, iClass.getSimpleName());

            handler = createHandler(iClass, realInterface);
            this.proxy = (IInterface) Proxy.newProxyInstance(classLoader, new Class[] {iClass}, handler);
          }
        }
      }

      return proxy;
    }

    /**
     * Passes every call straight to realInterface. When the real method throws, the exception is
     * logged and DefaultReturns.defaultValue(method) becomes the result. Reflection failures other
     * than InvocationTargetException propagate to the caller.
     */
    private InvocationHandler createHandler(Class<?> iClass, final IInterface realInterface) {
      return new InvocationHandler() {
        @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          Object result;
          try {
            result = method.invoke(realInterface, args);
          } catch (InvocationTargetException e) {
            String msg = "invoke exception: " + method.getName() + ", " + (args == null ? "null" : Arrays.toString(args));
            AppLog.error(TAG, msg, e);
            result = DefaultReturns.defaultValue(method);
          }
          return result;
        }
      };
    }



    @Override public void dump(FileDescriptor fd, String[] args) throws RemoteException {
      delegate.dump(fd, args);
    }

    @Override public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
      delegate.dumpAsync(fd, args);
    }

    @Override public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
        ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
      delegate.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    /**
     * Handles the call with the method registered for {@code code}, otherwise forwards it.
     *
     * @param reply 返回的数据，由client解析这部分数据
     */
    @Override public boolean transact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // A handler must be a public instance method taking (int, Parcel, Parcel, int) and returning
      // boolean; it reads data and fills reply itself. If the handler returns, the delegate never
      // sees the call. If invoke fails for any reason, the error is logged and the transaction
      // goes to the delegate. For example, a handler returning null fails unboxing and the call is
      // forwarded.
      Method method = methodsByCode.get(code);
      if (method != null) {
        try {
          return (boolean) method.invoke(BinderProxyFactory.this, code, data, reply, flags);
        } catch (Exception e) {
          AppLog.error(TAG, "transact exception", e);
        }
      }
      return delegate.transact(code, data, reply, flags);
    }

    @Override public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
      delegate.linkToDeath(recipient, flags);
    }

    @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
      return delegate.unlinkToDeath(recipient, flags);
    }

    private void registerAnnotatedMethods() {
      // getMethods sees only public methods of the factory and its supertypes. Bridge and
      // synthetic copies are skipped, so each method registers once. If two methods share a code,
      // the last one seen wins, and getMethods has no fixed order.
      for (Method method : BinderProxyFactory.this.getClass().getMethods()) {
        if (method.isBridge()) continue;
        if (method.isSynthetic()) continue;
        ProxyMethod methodCode = method.getAnnotation(ProxyMethod.class);
        if (methodCode != null) methodsByCode.put(methodCode.code(), method);
      }
    }

  }
}
