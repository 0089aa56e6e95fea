package appnet.hstp;

/**
 * Where services are scanned: a package (or a class, with "$"), under a service name and a base
 * path, each of which may be null.
 */
public class ServiceLocation {

    public final String serviceName;
    public final String servicePackage;
    public final String servicePath;

    /**
     * Built from "[name@]package[/path]"; the path keeps its leading "/".
     */
    public ServiceLocation(String serviceName, String servicePackage, String servicePath) {
        this.serviceName = serviceName;
        this.servicePackage = servicePackage;
        this.servicePath = servicePath;
    }
}
