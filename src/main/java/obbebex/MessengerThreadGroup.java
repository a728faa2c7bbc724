package obbebex;

/**
 * Thread group of the background threads; an exception a thread does not catch is sent to the
 * broker as an UnexpectedMessengerError event.
 */
public class MessengerThreadGroup extends ThreadGroup {
    private final EventBroker broker;

    public MessengerThreadGroup(String name, EventBroker broker)
    {
        super(name);
        this.broker = broker;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        if (broker == null) {
            super.uncaughtException(t, e);
            return;
        }
        broker.notifyEvent(Events.UnexpectedMessengerError, e);
    }
}
