/*
 * Receives the events of a broadcast group joined through joinBroadcastGroup.
 */
package appnet.hstp;

public interface ServiceBroadcastListener {

    void onServiceBroadcastEvent(int event, USL group, String engineId, String message);
}
