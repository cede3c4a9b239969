/*
 * A runtime-retained field annotation that AutoSafeParcelable looks up by reflection. Its id, not
 * the field's name or position, pairs written values with fields.
 */
package tap.unclege.autoclick.autotap.core.gms.parcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an AutoSafeParcelable that is parcelled, under its id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SafeField {
    int id();
}
