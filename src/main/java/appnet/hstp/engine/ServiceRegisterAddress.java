/*
 * Parses and holds a listener's service address made of an engine id, a service domain and a
 * service name, where "*" in any field accepts every value. parse() splits text of the form
 * [prefix=][name@]domain[:engineId] from the right. match() compares each field case-insensitively
 * against an incoming registration event. The ":engineId" form leaves domain and name null.
 */
package appnet.hstp.engine;

import appnet.hstp.exception.ServiceEngineException;

import java.util.Objects;

class ServiceRegisterAddress {

	public final String engineId;

	public final String serviceDomain;

	public final String serviceName;

	public ServiceRegisterAddress(String engineId, String domainName, String serviceName) {
		this.engineId = engineId;
		this.serviceDomain = domainName;
		this.serviceName = serviceName;
	}

	/**
	 * All three fields must agree; a stored null domain or name accepts a null argument.
	 */
	public boolean match(String engineId, String domainName, String serviceName) {
		return equalEngineId(engineId) && equalServiceDomain(domainName) && equalServiceName(serviceName);
	}

	public boolean equalServiceName(String serviceName) {
		return (serviceName == null && this.serviceName == null) || "*".equals(this.serviceName) || serviceName.equalsIgnoreCase(this.serviceName);
	}

	public boolean equalEngineId(String engineId) {
		return "*".equals(this.engineId) || engineId.equalsIgnoreCase(this.engineId);
	}

	public boolean equalServiceDomain(String serviceDomain) {
		return (serviceDomain == null && this.serviceDomain == null) || "*".equals(this.serviceDomain) || serviceDomain.equalsIgnoreCase(this.serviceDomain);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) return false;
		ServiceRegisterAddress that = (ServiceRegisterAddress) o;
		return Objects.equals(engineId, that.engineId) && Objects.equals(serviceDomain, that.serviceDomain) && Objects.equals(serviceName, that.serviceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(engineId, serviceDomain, serviceName);
	}

	public static ServiceRegisterAddress parse(String serviceAddress) throws ServiceEngineException {
		var s = serviceAddress;
		// Spaces are removed and case is lowered before splitting, so parsed fields are stored in
		// lowercase.
		serviceAddress = serviceAddress.replaceAll(" ", "").toLowerCase();

		// An empty address becomes the all-wildcard address, which matches every event.
		if (serviceAddress.isEmpty())
			return new ServiceRegisterAddress("*", "*", "*");

		// A single leading colon, as in ":e1", names only an engine and leaves domain and name
		// null.
		if (serviceAddress.length() > 1 && serviceAddress.lastIndexOf(":") == 0) {
			return new ServiceRegisterAddress(serviceAddress.substring(1), null, null);
		}

		var engineId = "*";
		var serviceName = "*";
		try {
			// "x=svc@dom:e1" drops "x", then yields name "svc", domain "dom" and engine "e1"; a
			// bare "dom" yields domain "dom" with engine and name left as "*".
			var i = lastIndexOf(serviceAddress, "=");

			if (i > 0)
				serviceAddress = substring(serviceAddress, i + 1);

			i = lastIndexOf(serviceAddress, "@");
			if (i > 0) {
				serviceName = substring(serviceAddress, 0, i);
				serviceAddress = substring(serviceAddress, i + 1);
			}

			i = lastIndexOf(serviceAddress, ":");
			String domainName;
			if (i > 0) {
				domainName = substring(serviceAddress, 0, i);
				engineId = substring(serviceAddress, i + 1);
			} else {
				domainName = serviceAddress;
			}
			return new ServiceRegisterAddress(engineId, domainName, serviceName);
		} catch (Exception e) {
			// The message quotes the address as passed in, before spaces were removed and case was
			// lowered.
			throw new ServiceEngineException("invalid ServiceAddress : " + s);
		}
	}

	private static int lastIndexOf(String src, String str) throws ServiceEngineException {
		var i = src.lastIndexOf(str);
		// A separator at index 0 leaves nothing before it and is rejected, while -1 for an absent
		// separator passes through.
		if (i == 0)
			throw new ServiceEngineException("invalid ServiceAddress : " + src);
		return i;
	}

	private static String substring(String src, int b) throws ServiceEngineException {
		var s = src.substring(b).trim();
		// An empty part after trimming is rejected, so "svc@" fails because nothing follows the at
		// sign.
		if (s.isEmpty())
			throw new ServiceEngineException("invalid ServiceAddress : " + src);
		return s;
	}

	private static String substring(String src, int b, int e) throws ServiceEngineException {
		var s = src.substring(b, e).trim();
		if (s.isEmpty())
			throw new ServiceEngineException("invalid ServiceAddress : " + src);
		return s;
	}

}
