/*
 * A value object whose identity is the service name and path only, so two descriptions of one path
 * with different texts are equal.
 */
package appnet.hstp;

import java.util.Objects;

/**
 * What the hstp-doc protocol serves for one path of a service. Equal on name and path.
 */
public class ServiceDescription {

    public String serviceName;
    public String servicePath;
    public String description;
    public String requestSchema;
    public String responseSchema;

    public ServiceDescription(String serviceName, String servicePath, String description, String requestSchema, String responseSchema) {
        this.serviceName = serviceName;
        this.servicePath = servicePath;
        this.description = description;
        this.requestSchema = requestSchema;
        this.responseSchema = responseSchema;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes a null name or path match only null.
        if (o instanceof ServiceDescription that) {
            return Objects.equals(serviceName, that.serviceName) && Objects.equals(servicePath, that.servicePath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so a set or map key holds one
        // description per name and path.
        return Objects.hash(serviceName, servicePath);
    }
}
