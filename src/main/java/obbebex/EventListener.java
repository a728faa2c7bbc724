/*
 * Callback receiving each notified event object together with its event name.
 */
package obbebex;

public interface EventListener {
    public void listen(String eventName, Object event);
}
