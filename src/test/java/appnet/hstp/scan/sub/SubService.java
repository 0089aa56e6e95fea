/*
 * A service class without @ServiceName, whose one method answers /sub with "sub".
 */
package appnet.hstp.scan.sub;

import appnet.hstp.annotation.ServiceRequestMapping;

@ServiceRequestMapping
public class SubService {
    @ServiceRequestMapping("/sub")
    public String sub() {
        return "sub";
    }
}
