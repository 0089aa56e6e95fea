/*
 * Runtime annotation for methods and parameters. It carries a text value, whether a null principal
 * passes, and integer roles, which default to empty, false and empty.
 */
package appnet.hstp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface ServiceRequestAuthentication {

    String value() default "";

    /**
     * Whether a null principal is let through.
     */
    boolean anonymous() default false;

    int[] role() default {};
}
