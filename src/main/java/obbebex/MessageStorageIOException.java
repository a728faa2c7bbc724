package obbebex;

/**
 * The message storage could not be read or written.
 */
public class MessageStorageIOException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageStorageIOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
