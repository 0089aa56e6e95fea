package appnet.hstp.annotation;

import appnet.hstp.ServiceMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allowed on a class and on its methods, and read by reflection at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ServiceRequestMapping {

    String[] value() default {};

    String[] path() default {};

    /**
     * Names of the @ServiceRequestBefore, @ServiceRequestAfter and @ServiceResponseException
     * methods of the same class that wrap this mapping.
     */
    String before() default "";

    String after() default "";

    String exception() default "";

    String description() default "";

    // Without a mode given, a mapping runs in MESSAGE mode.
    ServiceMode serviceMode() default ServiceMode.MESSAGE;
}
