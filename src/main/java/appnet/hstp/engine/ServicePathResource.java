/*
 * Pairs a resource of any type E with the ServicePathSpec it is bound to; getPath asks that spec
 * for its full path on every call.
 */
package appnet.hstp.engine;

/**
 * A resource bound to one path spec.
 */
public class ServicePathResource<E> {

    private final ServicePathSpec _pathSpec;
    private final E _resource;

    public ServicePathResource(ServicePathSpec pathSpec, E resource) {
        _pathSpec = pathSpec;
        _resource = resource;
    }

    public E getResource() {
        return _resource;
    }

    public String getPath() {
        return _pathSpec.getFullPath();
    }
}
