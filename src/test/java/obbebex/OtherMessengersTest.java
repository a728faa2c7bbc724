/*
 * Checks the other messengers installed besides IP Messenger, reusing Peer on loopback ports.
 * PetaxMessenger and PetaMessenger peers each register with and message a partner of the same
 * kind. DenkiYohouClient is pointed at an in-process HTTP server whose text the test changes, and
 * each changed text is expected as a new message. A configuration without a usable URL must fail
 * to start with a LaunchException.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import obbebex.denki.DenkiYohouClient;
import obbebex.petarou.PetaMessenger;
import obbebex.petaroux.PetaxMessenger;

/**
 * The messengers BaseMain installs besides IP Messenger.
 */
public class OtherMessengersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void petarouProtocolsTalkToPeersOfTheirOwn() throws Exception
    {
        // Each row holds two instances of one messenger type, so each pair speaks a single
        // protocol.
        Messenger[][] pairs = { { new PetaxMessenger(), new PetaxMessenger() }, { new PetaMessenger(), new PetaMessenger() } };
        for (int i = 0; i < pairs.length; i++) {
            // Pair i uses ports 24641 + 2i and 24642 + 2i: 24641/24642 for the first pair, then
            // 24643/24644.
            Peer a = new Peer(tmp.newFolder(), "alice", pairs[i][0], 24641 + 2 * i, 24642 + 2 * i).start();
            Peer b = new Peer(tmp.newFolder(), "bob", pairs[i][1], 24642 + 2 * i, 24641 + 2 * i).start();
            try {
                // The Peer constructor stored the messenger's protocol signature as the
                // configuration's protocol.
                assertEquals(pairs[i][0].getProtocol().signature, a.conf.getProtocol());
                a.facade.sendRegister();
                Member bob = (Member)a.next("entry");
                assertEquals("bob", bob.userName);
                Message m = new Message();
                m.message = "hi";
                m.destinations.add(a.destinationOf(bob));
                assertTrue(a.facade.send(m));
                assertEquals("hi", ((Message)b.next("message")).message);
            } finally {
                a.facade.quit();
                b.facade.quit();
            }
        }
    }

    @Test
    public void denkiYohouHandsOnEachNewForecast() throws Exception
    {
        // A one-element array lets the anonymous handler read the text the test changes later.
        final String[] forecast = { "Sunny, 40% of the grid free" };
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forecast.txt", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException
            {
                byte[] body = forecast[0].getBytes(Charset.forName("UTF-8"));
                // The content length is the length of the UTF-8 byte array, not the number of
                // characters.
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        Peer p = new Peer(tmp.newFolder(), "alice", new DenkiYohouClient(), 0, 0);
        p.conf.getProperties().setProperty(DenkiYohouClient.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/forecast.txt");
        // A one-unit interval lets a second fetch happen within next()'s five-second wait.
        p.conf.getProperties().setProperty(DenkiYohouClient.INTERVAL_PROPERTY, "1");
        try {
            p.start();
            Message m = (Message)p.next("message");
            // A forecast arrives as a message from user "DenkiYohou" carrying this configuration's
            // launch id.
            assertEquals("DenkiYohou", m.userName);
            assertEquals(forecast[0], m.message);
            assertEquals(p.conf.getId(), m.launchId);
            forecast[0] = "Cloudy, 10% free";
            assertEquals(forecast[0], ((Message)p.next("message")).message); // an unchanged text is not repeated
        } finally {
            p.facade.quit();
            server.stop(0);
        }

        Peer bad = new Peer(tmp.newFolder(), "alice", new DenkiYohouClient(), 0, 0);
        // Every other property keeps its value from Peer.configure; only the URL is bad.
        bad.conf.getProperties().setProperty(DenkiYohouClient.URL_PROPERTY, "not a url");
        try {
            bad.start();
            fail("a configuration without a forecast URL cannot start");
        } catch (LaunchException e) {
            assertSame(bad.conf, e.getLaunchConfiguration());
        }
    }
}
