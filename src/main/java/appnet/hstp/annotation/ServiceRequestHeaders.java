package appnet.hstp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface ServiceRequestHeaders {

    /**
     * Empty binds the whole ServiceHeaders, a name that header's values.
     */
    String value() default "";
}
