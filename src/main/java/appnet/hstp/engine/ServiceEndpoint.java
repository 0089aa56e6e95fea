/*
 * Engine identity and keys, the plain and scheduled thread pools used to run work, and the service
 * directory.
 */
package appnet.hstp.engine;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public interface ServiceEndpoint
{
   //引擎ID
    String getEngineId();
   //引擎公钥
    String getEnginePublicKey();
   //引擎私钥
    String getEnginePrivateKey();

    ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor();

    ThreadPoolExecutor getThreadPoolExecutor();

     ServiceDirectory getServiceDirectory();
}
