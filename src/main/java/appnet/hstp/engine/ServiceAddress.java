/*
 * Parsed service address of the form alias=name@domain:engineId, where alias, name and engine id
 * are optional, plus matching helpers. parse trims and lowercases the text, then splits at the
 * last '=', '@' and ':' in turn, each step cutting off the part it consumed. equals and hashCode
 * use all four fields, so two addresses are equal only when every part matches exactly.
 */
package appnet.hstp.engine;

import appnet.hstp.exception.ServiceEngineException;

import java.util.Objects;

public  class  ServiceAddress
{

    public final String engineId;
    public final String serviceDomain;
    public final String serviceName; //  * 代表所有service
    public final String serviceAlias; //  alias = service


    public  ServiceAddress(String engineId, String domainName, String serviceName, String serviceAlias)
    {
        this.engineId = engineId;
        this.serviceDomain = domainName;
        // A missing name becomes "*", which equalServiceName treats as matching every name.
        this.serviceName = serviceName == null? "*" : serviceName;
        this.serviceAlias = serviceAlias;
    }


    public boolean equalServiceName(String serviceName)
    {
        return "*".equals(this.serviceName) || serviceName.equalsIgnoreCase(this.serviceName);
    }

    public boolean equalDomainName(String domainName)
    {
        return domainName.equalsIgnoreCase(this.serviceDomain);
    }

    public boolean equalsEngineId(String engineId)
    {
        // "*" matches any engine; a null engine id, which parse leaves when no ':' is given,
        // matches none, since equalsIgnoreCase(null) is false.
        return "*".equals(this.engineId) || engineId.equalsIgnoreCase(this.engineId);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceAddress route = (ServiceAddress) o;
        return Objects.equals(engineId, route.engineId)
                && Objects.equals(serviceDomain, route.serviceDomain)
                && Objects.equals(serviceName, route.serviceName)
                && Objects.equals(serviceAlias, route.serviceAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(engineId, serviceDomain, serviceName, serviceAlias);
    }



    public static ServiceAddress parse(String serviceAddress) throws ServiceEngineException
    {
        String original = serviceAddress;

        serviceAddress = serviceAddress.trim().toLowerCase();

        String engineId = null;
        String serviceName = null;
        String serviceAlias = null; // alias = service

        try
        {
            // For "Foo=bar@dom:e1": '=' at 3 gives alias "foo" and rest "bar@dom:e1", then '@'
            // gives name "bar", then ':' gives domain "dom" and engine id "e1". A missing
            // separator gives -1 and skips its step.
            int i = lastIndexOf(serviceAddress, "=" );

            if(i > 0)  // 有别名
            {
              serviceAlias =  substring(serviceAddress, 0 ,i).trim();
              serviceAddress =  substring(serviceAddress, i + 1);
            }
            //=============检测是否有服务名
            i = lastIndexOf(serviceAddress, "@" );
            if(i > 0)
            {
                serviceName = substring(serviceAddress, 0 ,i);
                serviceAddress =  substring(serviceAddress, i + 1);
            }


            i = lastIndexOf(serviceAddress, ":" );

            String domainName;

            if(i > 0) // 含引擎ID
            {
                domainName = substring(serviceAddress, 0 ,i);
                engineId = substring(serviceAddress, i + 1);
            }
            else  // 仅域名
            {
                domainName = serviceAddress;
            }

            // An alias needs a service name, so "x=dom" is rejected.
            if(serviceAlias != null && serviceName == null) throw new Exception();


            return new ServiceAddress(engineId, domainName, serviceName, serviceAlias);
        }
        catch (Exception e)
        {
            // Every failure, including those raised by the helpers, is reported with the untouched
            // input.
            throw new ServiceEngineException("invalid ServiceAddress : " + original);
        }

    }


    private static int lastIndexOf(String src, String str) throws ServiceEngineException {
        int i = src.lastIndexOf(str);
        // A separator at index 0 means an empty part before it, so it is rejected; -1 for an
        // absent separator is returned as is.
        if(i == 0)
            throw new ServiceEngineException("invalid ServiceAddress : " + src);

        return i;
    }

    private static String substring(String src, int b) throws ServiceEngineException {
        String s =  src.substring(b).trim();
        // Parts that are empty after trimming are rejected: in "a@" the name "a" is kept, but the
        // empty domain after '@' throws.
        if(s.isEmpty())
            throw new ServiceEngineException("invalid ServiceAddress : " + src);

        return s;
    }

    private static String substring(String src, int b, int e ) throws ServiceEngineException {
       String s = src.substring(b, e).trim();
        if(s.isEmpty())
            throw new ServiceEngineException("invalid ServiceAddress : " + src);

        return s;
    }
}
