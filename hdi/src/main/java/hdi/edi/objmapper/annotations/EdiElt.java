/*
 * Declares a runtime annotation for fields or methods that holds element names, an optional
 * segment type and a position defaulting to -1, plus a nested Exclude marker annotation.
 */
package hdi.edi.objmapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EdiElt {
    String[] value() default "";

    String segType() default "";

    int pos() default -1;

    @Target({ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @interface Exclude {

    }
}
