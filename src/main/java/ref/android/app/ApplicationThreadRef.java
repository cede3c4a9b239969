/*
 * asInterface.call(binder) wraps an IBinder as the application thread interface. If the nested
 * class is absent, TYPE is null and the call answers null.
 */
package ref.android.app;

import android.os.IInterface;

import mirror.RefClass;
import mirror.RefStaticMethod;

/**
 * Mirror of the hidden android.app.IApplicationThread.Stub.
 */
public class ApplicationThreadRef {
    public static Class<?> TYPE = RefClass.load(ApplicationThreadRef.class, "android.app.IApplicationThread$Stub");
    public static RefStaticMethod<IInterface> asInterface;
}
