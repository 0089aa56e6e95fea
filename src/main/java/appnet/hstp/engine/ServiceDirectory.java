/*
 * Directory of service engine delegates: it selects a delegate by USL or by protocol, service and
 * owner, and registers and unregisters engines by protocol and domain, remote connections by
 * token, domain, tag and codec, services by domain and alias, and service address lists. It also
 * exposes the service endpoint, engine public keys and a reset.
 */
package appnet.hstp.engine;

import appnet.hstp.USL;
import appnet.hstp.exception.ServiceEngineException;

public interface ServiceDirectory
{

    ServiceEngineDelegate select(USL usl);

    ServiceEngineDelegate select(String protocol, String service, String owner, boolean local);

    ServiceEngineDelegate getDocServiceEngineDelegate();

   boolean register(String protocol, String domain) throws IllegalArgumentException; // 引擎注册

   boolean unregister(String protocol, String domain) throws IllegalArgumentException;// 引擎注销

 void register(String token, String domainName, long tag, String remoteAddress, ServiceEndpointCodec cnn);

  boolean unregister(String token, String domainName, long tag, ServiceEndpointCodec cnn ) throws IllegalArgumentException;// 引擎注销

  boolean unregister( ServiceEndpointCodec cnn ) throws IllegalArgumentException;// 引擎注销

    void reset();

    ServiceEndpoint getServiceEndpoint();

  String  getServiceEnginePublicKey(String engineId);

 void registerService(String domainName, String alias, Object service) throws ServiceEngineException;

 Object unregisterService( String serviceaddr, String serviceName ) ;

  void registerServiceAddress(String serviceAddrList) throws ServiceEngineException;
   void unregisterServiceAddress(String serviceAddrList) throws ServiceEngineException;

}
