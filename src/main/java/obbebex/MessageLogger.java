package obbebex;

/**
 * Keeps a record of sent and received messages.
 */
public interface MessageLogger {
    void log(Message message);
}
