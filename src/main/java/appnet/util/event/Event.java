/*
 * Pairs a 64-bit event code with an arbitrary payload, both held in final fields.
 */
package appnet.util.event;

public class Event {
  /**
   * Each constant is a single bit, so kinds can be OR-ed into one mask; ERROR and WARNING use the
   * two top bits.
   */
  public static final long ERROR                      = 0x8000000000000000L;
  public static final long WARNING                    = 0x4000000000000000L;
  public static final long BYTE_BUFFER_POOL           = 0x0000000000000001L;
  public static final long SOCKET_LISTEN              = 0x0000000000000002L;
  public static final long SOCKET_ACCEPT              = 0x0000000000000004L;
  public static final long SOCKET_CONNECT             = 0x0000000000000008L;
  public static final long SOCKET_CONNECTED           = 0x0000000000000010L;
  public static final long SOCKET_DISCONNECTED        = 0x0000000000000020L;
  public final long code;
  public final Object[] data;
  /**
   * The varargs array is stored as passed, without a copy.
   */
  public Event(long code, Object... data) {
    this.code = code;
    this.data = data;
  }
}
