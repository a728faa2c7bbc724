package obbebex;

/**
 * One running messenger, started for one launch configuration.
 */
public interface Messenger {
    Protocol getProtocol();

    void setAppPreferences(AppPreferences pref);

    /**
     * @throws LaunchException when the configuration cannot start, as when its port is in use
     */
    void start(LaunchConfiguration conf, ServerListener listener, EventBroker broker) throws LaunchException;

    /**
     * Announces this user, with the current absence state, to the peers.
     */
    void sendRegister();

    /**
     * @return true when the message was sent; a message with send-check waits for the peer's
     *         receipt
     */
    boolean send(Message message, Destination destination);

    /**
     * Tells the sender of a sealed message that it has been opened.
     */
    void sendOpenNotice(Message message);

    void quit();
}
