package appnet.hstp.engine.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers one service over mDNS and reports resolved engines of the same type to subclasses.
 */
public abstract class MDNS implements ServiceListener,ServiceTypeListener {
	
	private static final Logger LOG = LoggerFactory.getLogger("appnet.hstp.ServiceEngine.mDNS");		

	@Override
	public void serviceAdded(ServiceEvent event) {
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		LOG.debug("serviceRemoved({})",event);
	}

	@Override
	public void serviceResolved(ServiceEvent event) {

		LOG.debug("serviceResolved({})",event);

		var info = event.getInfo();

		Inet4Address addr = null;

	    // Takes the first IPv4 address of the resolved service; addr stays null when it has none.
	    for (var ip : info.getHostAddresses()) {
	        try {
	            var ia = InetAddress.getByName(ip);
	            if (ia instanceof Inet4Address) {
	                addr = (Inet4Address) ia;
	                break;
	            }
	        } catch (UnknownHostException e) {
				e.printStackTrace();
	        }	        
	    }

		// The TXT record bytes are passed as the hub id, decoded with the platform default
		// charset.
		onServiceEngineResolved(info.getName(), addr, info.getPort(), new String(info.getTextBytes()));
	}

	public abstract void onServiceEngineResolved(String name, Inet4Address addr, int port, String hubId);

	@Override
	public void serviceTypeAdded(ServiceEvent event) {
	}

	@Override
	public void subTypeForServiceTypeAdded(ServiceEvent event) {
	}

	
	private JmDNS jmDNS;

	private InetAddress jmDNSAddr;

	private final Thread thread;

	private volatile boolean closed;

	/**
	 * The polling thread runs until close(); a failed attempt is logged and retried on the next
	 * pass.
	 */
	public MDNS(String serviceType,String serviceName,int servicePort,String text)
	{
		// Poll the local address and re-register the service whenever it changes
		thread = new Thread(()->{			
			while (!closed)
			{
				try
				{	
					// Only IPv4 addresses that are neither loopback nor link-local (169.254.x.x)
					// are used.
					var hostaddrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
					
					InetAddress defaultAddress = null;
	
					for (var address : hostaddrs) 
					{
						if (address instanceof Inet4Address)  // Check for IPv4
						{
							if (!address.isLoopbackAddress())  // Ensures it's not a loopback address
							{
								var h = address.getHostAddress();
	
								if (!h.startsWith("169.254.") && !h.startsWith("127.")) {
									defaultAddress = address;
									break;
								}
							}
						}
					}
	
					// Re-registration happens only when a usable address is found and it differs
					// from the one bound, so a lost address keeps the old registration.
					if ((defaultAddress!=null) && (!defaultAddress.equals(jmDNSAddr)))
					{				
						// The old instance is unregistered and closed first, so the service is not
						// left announced on the stale address.
						if (jmDNS!=null)
						{
							jmDNS.unregisterAllServices();
							jmDNS.close(); // Close the old JmDNS instance
							LOG.info("unregisterAllServices({})",jmDNSAddr);
						}
	
						jmDNS = JmDNS.create(defaultAddress,InetAddress.getLocalHost().getHostName());
						jmDNS.addServiceListener(serviceType,this);
						var info = ServiceInfo.create(serviceType, serviceName,servicePort, text);
						jmDNS.registerService(info);
						// recorded once registered, so a failed pass is tried again
						jmDNSAddr = defaultAddress;
						LOG.info("registerService({},{})",jmDNSAddr,info);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
	
				try 
				{
	                Thread.sleep(3000);
	            } 
				catch (InterruptedException e)
				{
					closed = true;
				}
			}
			if (jmDNS != null)
			{
				jmDNS.unregisterAllServices();
				try {
					jmDNS.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();


		// Add a shutdown hook to ensure jmDNS is closed properly on JVM exit
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// jmDNS may be swapped by the polling thread while this runs, and stays null if no
			// address was ever found.
			if (jmDNS != null) {
				jmDNS.unregisterAllServices();
				try {
					jmDNS.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}));	
	}

	/** Stops the polling and takes the service off the network. */
	public void close()
	{
		closed = true;
		thread.interrupt();
	}
}
