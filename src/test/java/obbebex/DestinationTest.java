/*
 * Checks that Destination.writeXml writes its fields in a fixed element order with XML escaping,
 * and that a Destination built without arguments writes empty text, result 0 and port 0.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;

public class DestinationTest
{
    @Test
    public void xmlHoldsFieldsInFixedOrderEscaped() throws Exception
    {
        StringWriter w = new StringWriter();
        // The final true is written as result 1, and "<", ">" and "&" in the names are escaped.
        new Destination("L1", "ann", "PC<1>", "Ann & Co", "127.0.0.1", 2425, true).writeXml(w);
        new Destination().writeXml(w);
        assertEquals("<destination><destlaunchid>L1</destlaunchid><result>1</result><destloginname>ann</destloginname>"
                + "<destcomputername>PC&lt;1&gt;</destcomputername><destusername>Ann &amp; Co</destusername>"
                + "<ipaddress>127.0.0.1</ipaddress><port>2425</port></destination>"
                + "<destination><destlaunchid></destlaunchid><result>0</result><destloginname></destloginname>"
                + "<destcomputername></destcomputername><destusername></destusername><ipaddress></ipaddress>"
                + "<port>0</port></destination>", w.toString());
    }
}
