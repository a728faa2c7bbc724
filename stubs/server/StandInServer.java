/*
 * Stand-in server. It replaces the outside hosts that Obbebex names and that cannot be reached
 * from here:
 *
 *  - the quality feedback form, POST http://feedback-server.example/qualityfeedback/feedback.cgi
 *    (SWTQualityFeedbackSendAction): it logs the fields it received to stdout and answers with them;
 *  - the update server, https://downloads.example/obbebex/version.properties and the archive that
 *    file names (Version.loadFromInternet, CheckForUpdates), over HTTPS with a certificate that this
 *    server makes for itself with the JDK's keytool;
 *  - the download page that CheckForUpdates.main reads,
 *    http://www.vector.co.jp/download/file/winnt/net/fh605556.html (a file in the folder holding
 *    a <META HTTP-EQUIV="Refresh" CONTENT="0;URL=..."> to the archive);
 *  - any other file of the folder (for example a forecast text polled over HTTP).
 *
 * Every host name is served from the one folder, over HTTP and HTTPS alike: the URL path is the
 * file's path under the folder (https://downloads.example/obbebex/version.properties is
 * FOLDER/obbebex/version.properties).
 *
 * Run (JDK 11 or later, no build needed):
 *   java stubs/server/StandInServer.java FOLDER [HTTP_PORT [HTTPS_PORT]]     (80 and 443 by default)
 * Point the host names at this machine with this line in /etc/hosts (or, for one Java program,
 * the same line in a file given as -Djdk.net.hosts.file=FILE, which then must also name localhost
 * and this machine's host name):
 *   127.0.0.1 feedback-server.example downloads.example www.vector.co.jp
 * On its first start the server makes FOLDER/.keys/server.p12 (its key and certificate for these
 * names) and FOLDER/.keys/truststore.p12 (the certificate alone). Start the program with
 *   -Djavax.net.ssl.trustStore=FOLDER/.keys/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * The update version file names the archive for the platform (Os.getPlatform(), e.g. gtk.64):
 *   build.number=101
 *   version.text=1.0.1
 *   download.gtk.64.url=https://downloads.example/obbebex/obbebex-101.tgz
 *   download.gtk.64.type=0            (1: the url is a page whose META refresh names the archive)
 *   download.gtk.64.md5={MD5}<hex of md5sum>
 *   download.gtk.64.sha1={SHA1}<hex of sha1sum>
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer {

	static final String PASSWORD = "changeit";
	static final String NAMES = "dns:downloads.example,dns:feedback-server.example,dns:www.vector.co.jp,dns:localhost,ip:127.0.0.1";

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/StandInServer.java FOLDER [HTTP_PORT [HTTPS_PORT]]");
			System.exit(2);
		}
		File folder = new File(args[0]).getCanonicalFile();
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		InetAddress loopback = InetAddress.getLoopbackAddress();

		HttpHandler files = exchange -> serveFile(folder, exchange);
		HttpHandler feedback = StandInServer::feedback;

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", files);
		http.createContext("/qualityfeedback/feedback.cgi", feedback);
		http.setExecutor(Executors.newCachedThreadPool());

		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(folder, ".keys"))));
		https.createContext("/", files);
		https.createContext("/qualityfeedback/feedback.cgi", feedback);
		https.setExecutor(Executors.newCachedThreadPool());

		http.start();
		https.start();
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + http.getAddress().getPort()
				+ " and https://127.0.0.1:" + https.getAddress().getPort());
		System.out.println("Trust store: " + new File(folder, ".keys/truststore.p12") + " (password " + PASSWORD + ")");
	}

	/** Makes the key and trust stores with keytool when they are missing. */
	static SSLContext sslContext(File dir) throws Exception {
		File server = new File(dir, "server.p12");
		File trust = new File(dir, "truststore.p12");
		if (!server.isFile()) {
			dir.mkdirs();
			File cert = new File(dir, "server.cer");
			keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=downloads.example", "-ext", "SAN=" + NAMES,
					"-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool("-exportcert", "-alias", "server", "-keystore", server.getPath(), "-storepass", PASSWORD,
					"-file", cert.getPath());
			trust.delete();
			keytool("-importcert", "-noprompt", "-alias", "downloads.example", "-file", cert.getPath(),
					"-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(server.toPath())) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + String.join(" ", cmd));
		}
	}

	/** The feedback form: logs the fields and answers with them. */
	static void feedback(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			reply(ex, 405, "text/plain; charset=UTF-8", "POST only\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
		out.println("Received feedback:");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			out.println(name + "=" + value);
		}
		byte[] answer = buf.toByteArray();
		synchronized (System.out) {
			System.out.println("POST " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
			System.out.write(answer, 0, answer.length);
			System.out.flush();
		}
		reply(ex, 200, "text/plain; charset=UTF-8", answer);
	}

	/** A file of the folder; names with a segment starting with a dot are not served. */
	static void serveFile(File folder, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 404;
		byte[] data = "Not found\n".getBytes(StandardCharsets.UTF_8);
		String type = "text/plain; charset=UTF-8";
		if (!path.contains("/.") && !path.contains("\\")) {
			File f = new File(folder, path);
			if (f.isFile()) {
				status = 200;
				data = Files.readAllBytes(f.toPath());
				type = contentType(f.getName());
			}
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + status);
		reply(ex, status, type, data);
	}

	static String contentType(String name) {
		if (name.endsWith(".html") || name.endsWith(".htm")) {
			return "text/html";
		}
		if (name.endsWith(".txt") || name.endsWith(".properties")) {
			return "text/plain";
		}
		return "application/octet-stream";
	}

	static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) {
				out.write(data);
			}
		}
	}
}
