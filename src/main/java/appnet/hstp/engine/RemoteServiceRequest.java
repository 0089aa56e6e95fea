/*
 * Incoming request that acknowledges receipt and gathers its request blocks.
 */
package appnet.hstp.engine;

import appnet.codec.Data;
import appnet.hstp.ServiceRequest;

public  interface RemoteServiceRequest extends ServiceRequest {
    void requestAcknowledge() ;
    void appendUsl(Data data);
}
