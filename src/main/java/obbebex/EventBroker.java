/*
 * Publish-subscribe contract keyed by event name for registering listeners and notifying events.
 */
package obbebex;

public interface EventBroker {
    void addListener(String eventName, EventListener listener);

    void removeListener(String eventName, EventListener listener);

    void notifyEvent(String eventName, Object event);
}
