/*
 * Keeps broadcast listeners in groups keyed by group name and delivers an event to every listener
 * of a group when the group's audience mask covers the event's audience. The first addListener for
 * a name fixes the group's key and mask; later listeners join only with the same key, and removal
 * checks the key too.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceBroadcastListener;
import appnet.hstp.USL;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceBroadcastListenerHolder
{
    private final static Logger LOG = LoggerFactory.getLogger(ServiceBroadcastListenerHolder.class);

    static class Group
    {
        final String group;
        final int audiences;
        final String key;
        final Set<ServiceBroadcastListener> listeners = ConcurrentHashMap.newKeySet();
        Group(String group, int audiences, String key)
        {
            this.group = group;
            // A zero mask becomes 1, as does a zero event audience in fire, so both default to the
            // lowest bit.
            this.audiences = audiences == 0 ? 1 : audiences;
            this.key = key;
        }
    }

    private final ConcurrentHashMap<String, Group> _listeners = new ConcurrentHashMap<>();



    public void addListener(String groupName, String key, int audiences, ServiceBroadcastListener listener)
    {
        // An existing group keeps its own mask and key; the audiences passed here apply only when
        // the group is created.
        Group group = _listeners.computeIfAbsent(groupName, k -> new Group(groupName, audiences, key));
        if(group.key.equals(key))
            group.listeners.add(listener);
    }

    public String getGroupKey(String groupName)
    {
        Group group = _listeners.get(groupName);
        if(group != null) return group.key;

        return null;
    }


    public void removeListener(USL target,  String key, ServiceBroadcastListener listener)
    {
        // Groups are looked up by the USL's service address, so they must be added under that
        // string to be found here or in fire.
        Group group = _listeners.get(target.getServiceAddress());
        if(group != null && group.key.equals(key))
            group.listeners.remove(listener);
    }

    public void fire(int event, String engineId, USL groupUsl, String hash, int audience, String message)
    {
        if(audience == 0) audience = 1;

        Group group = _listeners.get(groupUsl.getServiceAddress());

        // Every bit of audience must be in the group mask: mask 3 accepts audience 2 (3 & 2 = 2)
        // but not 4 (3 & 4 = 0).
        boolean accepted = group != null &&  (group.audiences & audience) == audience;

        if(accepted)
        {
            for(ServiceBroadcastListener listener : group.listeners)
                listener.onServiceBroadcastEvent(event, groupUsl, engineId, message);

        }
    }

}
