package appnet.hstp;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * The parameters of a mapped method, as a @ServiceRequestBefore method sees them.
 */
public interface ServiceRequestMethodDescription {

    /**
     * The three arrays line up by index, one entry per parameter.
     */
    Class<?>[] getParameterClasses();

    Type[] getGenericParameterTypes();

    /**
     * The binding annotation of each parameter, or null.
     */
    Annotation[] getParameterAnnotations();
}
