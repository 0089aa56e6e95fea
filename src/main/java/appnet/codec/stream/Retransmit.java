/*
 * Implemented by what the stream transmitter resends; returning true keeps it scheduled.
 */
package appnet.codec.stream;

public interface Retransmit {
    boolean resend(StreamTransmitter transmitterContext);
}
