package appnet.port;

/**
 * Idle time of one direction of a port, in seconds; an interval of 0 never triggers.
 */
public interface PortIdle {

    void setInterval(int seconds);

    void reset();

    int getInterval();

    /**
     * Returns seconds, the same unit as setInterval.
     */
    int idle();
}
