/*
 * An annotation kept at run time and allowed only on methods; its code is the transaction code the
 * marked method takes over.
 */
package tap.unclege.autoclick.autotap.core.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a BinderProxyFactory that handles the transaction {@link #code()} for its
 * proxies itself: {@code boolean method(int code, Parcel data, Parcel reply, int flags)}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@interface ProxyMethod {
    int code();
}
