/*
 * Callback run on the delivery thread for each queued event.
 */
package appnet.util.event;

public interface EventListener {
  void onEvent(Event event);
}
