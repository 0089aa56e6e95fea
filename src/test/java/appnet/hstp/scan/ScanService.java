/*
 * An annotated service class named "named" by @ServiceName, whose one method answers /scan with
 * "scan".
 */
package appnet.hstp.scan;

import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRequestMapping;

@ServiceName("named")
@ServiceRequestMapping
public class ScanService {
    @ServiceRequestMapping("/scan")
    public String scan() {
        return "scan";
    }
}
