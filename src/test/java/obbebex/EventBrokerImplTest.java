package obbebex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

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
        broker.addListener("E", b);
        broker.addListener("F", a);
        broker.notifyEvent("E", "1");
        broker.notifyEvent("none", "2");
        broker.removeListener("E", b);
        broker.removeListener("none", b);
        broker.notifyEvent("E", "3");
        broker.notifyEvent("F", null);
        assertEquals("[b:E:1, a:E:1, a:E:3, a:F:null]", calls.toString());
    }
}
