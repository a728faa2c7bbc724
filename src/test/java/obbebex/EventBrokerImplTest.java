/*
 * Checks EventBrokerImpl: listeners for an event name run in first-registration order, once each
 * even if added twice, until removed; and an event raised on a background thread for an SWT
 * listener returns without waiting for the UI thread, the handler running later on that thread.
 */
package obbebex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import obbebex.swt.logic.AbstractSWTEventListener;

public class EventBrokerImplTest
{
    private static EventListener recorder(final List calls, final String name)
    {
        return new EventListener() {
            public void listen(String eventName, Object event)
            {
                calls.add(name + ":" + eventName + ":" + event);
            }
        };
    }

    @Test
    public void listenersRunOnceInRegistrationOrderUntilRemoved()
    {
        List calls = new ArrayList();
        EventBroker broker = new EventBrokerImpl();
        EventListener a = recorder(calls, "a");
        EventListener b = recorder(calls, "b");
        broker.addListener("E", b);
        broker.addListener("E", a);
        // b is added twice for "E", but the expected calls show it runs once, before a, as first
        // registered.
        broker.addListener("E", b);
        broker.addListener("F", a);
        broker.notifyEvent("E", "1");
        broker.notifyEvent("none", "2");
        broker.removeListener("E", b);
        // Removing from an event with no listeners does nothing.
        broker.removeListener("none", b);
        broker.notifyEvent("E", "3");
        broker.notifyEvent("F", null);
        assertEquals("[b:E:1, a:E:1, a:E:3, a:F:null]", calls.toString());
    }

    /**
     * A background event for a UI listener must not hold the broker's lock until the UI thread is
     * free: the UI thread may itself be waiting for that lock.
     */
    @Test
    public void backgroundEventForTheUserInterfaceDoesNotHoldTheBroker() throws Exception
    {
        final List calls = new ArrayList();
        final EventBroker broker = new EventBrokerImpl();
        broker.addListener("E", new AbstractSWTEventListener() {
            protected void handleEvent(String eventName, Object event)
            {
                calls.add(eventName + ":" + Thread.currentThread().getName());
            }
        });
        // Display.getDefault makes this test thread the UI thread, which handleEvent is expected
        // to run on.
        Display display = Display.getDefault();
        Thread background = new Thread("background") {
            public void run()
            {
                broker.notifyEvent("E", null);
            }
        };
        background.start();
        // This thread does not dispatch while it waits, so the background call can finish only if
        // it does not wait for the handler.
        background.join(3000); // the UI thread is busy meanwhile
        boolean returned = !background.isAlive();
        // Dispatches until the queue is empty and the background thread has ended, which runs the
        // queued handler.
        while (display.readAndDispatch() || background.isAlive()) {
            // lets a waiting call end
        }
        assertTrue(returned);
        assertEquals("[E:" + Thread.currentThread().getName() + "]", calls.toString());
    }
}
