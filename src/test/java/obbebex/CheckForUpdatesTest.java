/*
 * Drives CheckForUpdates and SWTCheckForUpdates end to end against a local HTTPS server serving a
 * version file and an archive from an in-memory map. startServer sets up the certificate, server,
 * tunnelling proxy, proxy selector and client socket factory once; stopServer puts the JVM-wide
 * selector and factory back. Each test publishes a version file, builds fresh preferences with
 * their own update directory, and records UpdateDownloaded events through a stub broker.
 */
package obbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import obbebex.swt.logic.SWTCheckForUpdates;

/**
 * The update check against a local HTTPS server. The URL is fixed to https://downloads.example/,
 * so a proxy selector sends that host (and no other) through a small CONNECT tunnel to the server,
 * whose certificate (made with keytool) the test trusts: name resolution is left alone.
 */
public class CheckForUpdatesTest {

	private static final String BASE = "https://downloads.example/obbebex/";
	/**
	 * The archive bytes from which the published hashes are computed.
	 */
	private static final byte[] ARCHIVE = "the new version".getBytes();

	/**
	 * Maps request paths to response bodies; synchronized because server threads read it while the
	 * test thread replaces entries.
	 */
	private static final Map files = Collections.synchronizedMap(new HashMap());
	private static File tmp;
	private static HttpsServer server;
	private static ServerSocket proxy;
	private static ProxySelector oldSelector;
	private static SSLSocketFactory oldFactory;

	@BeforeClass
	public static void startServer() throws Exception {
		tmp = Files.createTempDirectory("updates").toFile();
		File keys = new File(tmp, "keys.p12");
		// Makes a two-day RSA key whose subject alternative name is the download host, so the
		// client's host name check passes through the tunnel.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-validity", "2",
				"-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
				.redirectErrorStream(true).start();
		// Reading keytool's merged output keeps it from blocking on a full pipe before it exits.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The client trusts the certificate in this key store, and the server presents the key
		// from it.
		tmf.init(ks);
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		serverCtx.init(kmf.getKeyManagers(), null, null);
		SSLContext clientCtx = SSLContext.getInstance("TLS");
		clientCtx.init(null, tmf.getTrustManagers(), null);

		// Port 0 takes any free port on the loopback address.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverCtx));
		server.createContext("/", CheckForUpdatesTest::serve);
		server.start();

		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept loop runs on a daemon thread so it never keeps the JVM alive.
		daemon(CheckForUpdatesTest::acceptTunnels);

		oldSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List select(URI uri) {
				if ("downloads.example".equals(uri.getHost())) {
					// An HTTP-type proxy makes HttpsURLConnection open the tunnel with CONNECT.
					return List.of(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
				}
				// Other hosts go to the previous selector unchanged.
				return oldSelector.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Replaces the JVM-wide default factory so the HTTPS client accepts the generated
		// certificate; stopServer restores it.
		HttpsURLConnection.setDefaultSSLSocketFactory(clientCtx.getSocketFactory());
		// Matches the gtk.64 keys written by publish.
		Os.setPlatform("gtk.64");
	}

	@AfterClass
	public static void stopServer() throws IOException {
		ProxySelector.setDefault(oldSelector);
		HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
		proxy.close();
		server.stop(0);
	}

	@Test
	public void updateIsAnnouncedOnlyWhenTheArchiveMatchesItsHashes() throws Exception {
		publish(101, "obbebex-101.tgz", hash("MD5", ARCHIVE), hash("SHA1", ARCHIVE));
		// Preferences asking for a check every 2 days, with last check time 0.
		AppPreferences pref = newPreferences(2, 0);
		List events = new ArrayList();
		// run works on the calling thread, so its event is already recorded when it returns.
		new CheckForUpdates(pref, null, recorder(events)).run();
		assertEquals(1, events.size());
		Version v = (Version) events.get(0);
		assertEquals("101", v.getBuildNumberStr());
		// The archive is saved under the policy's update directory, named after the last part of
		// its URL.
		assertEquals(new File(pref.getPolicy().getUpdateDirectoryPath(), "obbebex-101.tgz"), v.getFile());
		assertArrayEquals(ARCHIVE, Files.readAllBytes(v.getFile().toPath()));
		assertTrue(pref.getLastCheckTime() > 0);

		// the archive kept by Later is offered again, but no more once this build is as new
		pref.merge(Version.PREFIX, v.getProperties());
		new CheckForUpdates(pref, null, recorder(events)).run();
		assertEquals(2, events.size());
		publish(100, "obbebex-101.tgz", hash("MD5", ARCHIVE), hash("SHA1", ARCHIVE));
		new CheckForUpdates(pref, null, recorder(events)).run();
		assertEquals(2, events.size());

		// a wrong SHA1, then an archive the server does not have
		publish(101, "obbebex-101.tgz", hash("MD5", ARCHIVE), hash("SHA1", "other".getBytes()));
		events.clear();
		// Fresh preferences each time, so no archive kept from the earlier runs can be offered.
		new CheckForUpdates(newPreferences(2, 0), null, recorder(events)).run();
		// The URL now names a path missing from the map, so the download gets a 404.
		publish(101, "missing.tgz", hash("MD5", ARCHIVE), hash("SHA1", ARCHIVE));
		new CheckForUpdates(newPreferences(2, 0), null, recorder(events)).run();
		assertEquals(0, events.size());
	}

	@Test
	public void checkStartsOnlyWhenTheSetDaysHavePassed() throws Exception {
		publish(101, "obbebex-101.tgz", hash("MD5", ARCHIVE), hash("SHA1", ARCHIVE));
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		List never = new ArrayList();
		// An interval of 0 days is expected never to start a check.
		new SWTCheckForUpdates(newPreferences(0, 0), null, recorder(never)).scheduleVersionCheck();
		List early = new ArrayList();
		// Last check one day ago against a 2-day interval: not yet due.
		new SWTCheckForUpdates(newPreferences(2, System.currentTimeMillis() - day), null, recorder(early)).scheduleVersionCheck();
		List due = new ArrayList();
		// Three days ago is past the interval; this check is started through the "Resumed" event
		// rather than scheduleVersionCheck.
		new SWTCheckForUpdates(newPreferences(2, System.currentTimeMillis() - 3 * day), null, recorder(due)).listen("Resumed", null);

		// Polls up to 300 times at 100 ms, about 30 seconds.
		for (int i = 0; i < 300 && due.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Waits for every thread named CheckForUpdates, so any other check that did start has
		// finished before the counts are read.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("CheckForUpdates")) {
				t.join(30000);
			}
		}
		assertEquals(1, due.size());
		assertEquals(0, never.size());
		assertEquals(0, early.size());
	}

	private static void publish(int build, String archive, String md5, String sha1) {
		// The archive is always served at obbebex-101.tgz; the archive argument only sets the URL
		// written into the version file.
		files.put("/obbebex/obbebex-101.tgz", ARCHIVE);
		files.put("/obbebex/version.properties", ("build.number=" + build + "\nversion.text=1.0.1\n"
				+ "download.gtk.64.url=" + BASE + archive + "\ndownload.gtk.64.type=0\n"
				+ "download.gtk.64.md5=" + md5 + "\ndownload.gtk.64.sha1=" + sha1 + "\n").getBytes());
	}

	private static String hash(String algorithm, byte[] data) throws Exception {
		// Hashes are written as "{ALGORITHM}" followed by the hex digest.
		return "{" + algorithm + "}" + Tool.bytesToHexString(MessageDigest.getInstance(algorithm).digest(data));
	}

	private static AppPreferences newPreferences(int days, long lastCheck) throws IOException {
		// A new home directory under tmp for each call keeps runs apart.
		File dir = Files.createTempDirectory(tmp.toPath(), "home").toFile();
		AppPreferences pref = new AppPreferences(dir);
		pref.load();
		Properties policy = new Properties();
		policy.setProperty("update.directory.path", new File(dir, "update").getAbsolutePath());
		pref.setPolicy(new Policy(policy));
		pref.getProperties().setProperty(AppPreferences.CHECK_FOR_UPDATES, Integer.toString(days));
		pref.setLastCheckTime(lastCheck);
		return pref;
	}

	private static EventBroker recorder(final List events) {
		return new EventBroker() {
			public void addListener(String eventName, EventListener listener) {
			}
			public void removeListener(String eventName, EventListener listener) {
			}
			public void notifyEvent(String eventName, Object event) {
				// Only UpdateDownloaded events are recorded; the others are dropped.
				if (eventName.equals(Events.UpdateDownloaded)) {
					events.add(event);
				}
			}
		};
	}

	private static void serve(HttpExchange ex) throws IOException {
		byte[] data = (byte[]) files.get(ex.getRequestURI().getPath());
		// A length of -1 sends no body for a 404; otherwise the exact length is announced.
		ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (data != null) {
				out.write(data);
			}
		}
	}

	/** Answers each CONNECT and joins the client to the HTTPS server. */
	private static void acceptTunnels() {
		while (true) {
			final Socket client;
			try {
				client = proxy.accept();
			} catch (IOException e) {
				// Closing the proxy socket in stopServer makes accept throw, which ends the loop.
				return;
			}
			daemon(() -> {
				try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
					InputStream in = c.getInputStream();
					// skip the request up to its blank line
					for (int n = 0; n < 4;) {
						int b = in.read();
						if (b < 0) {
							return;
						}
						n = (b == '\r' || b == '\n') ? n + 1 : 0;
					}
					c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// Client-to-server bytes flow on a second thread while this thread copies
					// server-to-client; the join keeps both sockets open until each direction
					// ends.
					Thread up = daemon(() -> pipe(in, s));
					pipe(s.getInputStream(), c);
					up.join();
				} catch (Exception e) {
					// the connection ends
				}
			});
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void pipe(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			// Half-closes the destination so the far side sees end of stream while the other
			// direction can still finish.
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}
}
