/*
 * Keeps listeners per event name in insertion-ordered sets and calls them synchronously on the
 * notifying thread in registration order; every method locks the same map.
 */
package obbebex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * イベントの通信企画のデフォルトの実装。
 * 登録した順にコールされるように、LinkedHashSetで保存される。
 */
public class EventBrokerImpl implements EventBroker {
    /**
     * Maps each event name to a LinkedHashSet of listeners; a set stays in the map even after its
     * last listener is removed.
     */
    private Map eventMap = new HashMap();

    public void addListener(String eventName, EventListener listener)
    {
        synchronized (eventMap) {
            if (eventMap.containsKey(eventName)) {
                Set listeners = (Set)eventMap.get(eventName);
                // Adding a listener already registered for that name changes nothing and keeps its
                // original position.
                listeners.add(listener);
            } else {
                Set listeners = new LinkedHashSet();
                listeners.add(listener);
                eventMap.put(eventName, listeners);
            }
        }
    }

    public void removeListener(String eventName, EventListener listener)
    {
        // Unknown event names and unregistered listeners are ignored.
        synchronized (eventMap) {
            Set listeners = (Set)eventMap.get(eventName);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    public void notifyEvent(String eventName, Object event)
    {
        // The lock is held while listeners run, so other threads cannot register, remove or notify
        // until every listener returns; a listener that adds or removes a listener for the same
        // name during the call changes the set being iterated, which LinkedHashSet's iterator
        // rejects with ConcurrentModificationException.
        synchronized (eventMap) {
            Set listeners = (Set)eventMap.get(eventName);
            if (listeners == null) {
                return;
            }

            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                EventListener listener = (EventListener)iter.next();
                listener.listen(eventName, event);
            }
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("EventBroker{");
        synchronized (eventMap) {
            for (Iterator iter = eventMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                sb.append("eventName=").append(entry.getKey());
                sb.append(", Set{");
                Set listeners = (Set)entry.getValue();
                for (Iterator listenersIter = listeners.iterator(); listenersIter.hasNext();) {
                    EventListener listener = (EventListener)listenersIter.next();
                    sb.append(listener);
                    if (listenersIter.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append('}');
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
