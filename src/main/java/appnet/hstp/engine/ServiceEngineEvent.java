/*
 * Event values passed to a ServiceEngineEventHandler: a numeric code with a message, plus
 * subclasses for service registration, peer connection and errors. The registration and peer
 * subclasses are built only through static factories, which pair each code with a fixed message,
 * while Error accepts any code and cause. Each type's toString includes its extra fields for
 * logging.
 */
package appnet.hstp.engine;

public class ServiceEngineEvent {

    /**
     * Peer codes share the 1001xx block and service codes the 1002xx block; unregister is the
     * lower of the two service codes.
     */
    public final static int CONNECT_ERROR = 100000;
    public final static int PEER_DISCONNECTED = 100100;
    public final static int PEER_CONNECTED = 100101;

    public final static int SERVICE_REGISTER = 100201;
    public final static int SERVICE_UNREGISTER = 100200;

    public final int code;
    public final String message;

    public ServiceEngineEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ServiceEngineEvent{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }

    public static class ServiceRegisterEvent extends ServiceEngineEvent {
        /**
         * domain holds the provider argument passed to the factories.
         */
        public final String domain, service, engineId;

        /**
         * Route address of the service, as supplied by the caller of the factory.
         */
        public final long routeAddress;

        private ServiceRegisterEvent(int code, String message, String provider, String service, String engineId, long routeAddress) {
            super(code, message);
            this.domain = provider;
            this.service = service;
            this.engineId = engineId;
            this.routeAddress = routeAddress;
        }

        @Override
        public String toString() {
            return "ServiceEngineEvent.Service{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    ", domain='" + domain + '\'' +
                    ", service='" + service + '\'' +
                    ", engineId='" + engineId + '\'' +
                    ", routeAddress='" + routeAddress + '\'' +
                    '}';
        }

        /**
         * Builds a SERVICE_REGISTER event with the message "registered"; unregistered below builds
         * SERVICE_UNREGISTER the same way.
         */
        public static ServiceRegisterEvent registered(String provider, String service, String engineId, long routeAddr) {
            return new ServiceRegisterEvent(SERVICE_REGISTER, "registered", provider, service, engineId, routeAddr);
        }

        public static ServiceRegisterEvent unregistered(String provider, String service, String engineId, long routeAddr) {
            return new ServiceRegisterEvent(SERVICE_UNREGISTER, "unregistered", provider, service, engineId, routeAddr);
        }
    }

    /**
     * Connection state change for the peer engine with the given id.
     */
    public static class Peer extends ServiceEngineEvent {
        public final String engineId;

        private Peer(int code, String message, String engineId) {
            super(code, message);
            this.engineId = engineId;
        }

        @Override
        public String toString() {
            return "Peer{" +
                    "engineId='" + engineId + '\'' +
                    ", code=" + code +
                    ", message='" + message + '\'' +
                    '}';
        }

        public static Peer disconnected(String engineId) {
            return new Peer(PEER_DISCONNECTED, "disconnected", engineId);
        }

        public static Peer connected(String engineId) {
            return new Peer(PEER_CONNECTED, "connected", engineId);
        }
    }

    /**
     * Wraps a failure with a caller-chosen code, such as CONNECT_ERROR.
     */
    public static class Error extends ServiceEngineEvent {

        public final Throwable error;

        public Error(int code, String message, Throwable exception) {
            super(code, message);
            this.error = exception;
        }

        @Override
        public String toString() {
            return "ServiceEngineEvent.Error{" +
                    "error=" + error +
                    ", code=" + code +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
}
