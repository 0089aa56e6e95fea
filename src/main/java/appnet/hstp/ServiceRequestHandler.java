/*
 * Called with the ServiceRequest of each call it handles; it may throw.
 */
package appnet.hstp;

public interface ServiceRequestHandler {

    void onRequest(ServiceRequest request) throws Exception;
}
