/*
 * Runtime-retained annotation for types that carries an array of classes, read through reflection.
 */
package tap.unclege.autoclick.autotap.core.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@interface ClassArrayAnnotation {
  /** Retrieves the types of the annotation. */
  Class<?>[] types();
}
