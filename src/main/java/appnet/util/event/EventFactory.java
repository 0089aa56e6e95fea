/*
 * Asynchronous event bus: fire() queues events, and one daemon thread started at class load takes
 * them in order and passes each to the single registered listener, ignoring anything it throws. A
 * bit mask records which event kinds are wanted; fire() does not check it, so callers query
 * listened() themselves.
 */
package appnet.util.event;

import java.util.concurrent.LinkedBlockingQueue;

public final class EventFactory {
  private static EventListener _listener;
  private static final LinkedBlockingQueue<Event> _eventQueue = new LinkedBlockingQueue<Event>();
  /**
   * Starts as ERROR | WARNING, the two top bits.
   */
  private static volatile long _events = 0xC000000000000000L;
  // Background thread that delivers queued events to the current listener; a daemon, so that it
  // lets the program end
  static {
    Thread thread = new Thread(() -> {
      for(;;) {
        try {
          var event = _eventQueue.take();
          try {
            if(_listener != null) {
              _listener.onEvent(event);
            }
          } catch(Throwable e) {}
        } catch(InterruptedException e) {
          // An interrupt is reported as an event with code -1, all bits set, and the loop keeps
          // taking.
          try {
            if(_listener != null) {
              _listener.onEvent(new Event(-1L, e));
            }
          } catch(Throwable e1) {}
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }
  public static void fire(long code, Object... data) {
    // With no listener nothing is queued, so events fired before setEventListener are dropped.
    if(_listener != null) {
      _eventQueue.add(new Event(code, data));
    }
  }
  public static synchronized void listen(long events) {
    _events |= events;
  }
  public static synchronized void unlisten(long events) {
    _events &= ~events;
  }
  public static boolean listened(long events) {
    // True only if every requested bit is set, so ERROR|SOCKET_ACCEPT with only ERROR enabled
    // gives false.
    return (_events & events) == events;
  }
  public static long events() {
    return _events;
  }
  public static void setEventListener(EventListener listener) {
    _listener = listener;
  }
  public static EventListener getListener() {
    return _listener;
  }
}
