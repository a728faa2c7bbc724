package obbebex;

/**
 * Identifies a kind of messenger: the signature names it in launch configurations.
 */
public class Protocol {
    public final String signature;
    public final String name;
    public final int defaultPort;

    public Protocol(String signature, String name, int defaultPort)
    {
        this.signature = signature;
        this.name = name;
        this.defaultPort = defaultPort;
    }

    public String toString()
    {
        return name;
    }
}
