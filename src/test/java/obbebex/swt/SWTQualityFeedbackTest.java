/*
 * Checks that the feedback dialog posts its elements as a URL-encoded form and keeps the answer,
 * and that an unexpected error opens that dialog already filled in. The first test serves the form
 * on a JDK HttpServer bound to loopback, which records each body and answers with its length. The
 * second answers the error dialog from a timer, because listen blocks until that dialog closes.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import obbebex.swt.logic.UnexpectedErrorOccured;

public class SWTQualityFeedbackTest {

	@Test
	public void sendPostsTheElementsAndKeepsTheAnswer() throws Exception {
		final List bodies = new ArrayList();
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/qualityfeedback/feedback.cgi", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			bodies.add(body);
			// Answering with the body's length lets the test check that getSendResponse holds this
			// server's reply.
			byte[] answer = ("got " + body.length()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/qualityfeedback/feedback.cgi";

		SWTQualityFeedback feedback = new SWTQualityFeedback();
		feedback.initialize(true);
		try {
			// Added with false, this element is the editable Text that the typed comment goes
			// into.
			feedback.addElement("Comment", "", false);
			feedback.addElement("Stack trace", "a & b\nc");
			feedback.addSystemPropertyElement("java.version");
			// the user types the comment
			editableTexts(feedback.getShell()).get(0).setText("héllo = 1");
			feedback.send(url);

			Map fields = decode((String) bodies.get(0));
			// The key order shows that elements go out in the order they were added, and the
			// values show that '&', '=', newlines and non-ASCII text survive the encoding.
			assertEquals("[Comment, Stack trace, java.version]", fields.keySet().toString());
			assertEquals("héllo = 1", fields.get("Comment"));
			assertEquals("a & b\nc", fields.get("Stack trace"));
			assertEquals(System.getProperty("java.version"), fields.get("java.version"));
			assertEquals("got " + ((String) bodies.get(0)).length(), feedback.getSendResponse());

			// With the server stopped, a second send must throw IOException rather than pass
			// quietly.
			server.stop(0);
			try {
				feedback.send(url);
				fail("sent with the server down");
			} catch (IOException expected) {
			}
		} finally {
			server.stop(0);
			feedback.getShell().dispose();
		}
	}

	@Test
	public void unexpectedErrorOpensTheFeedbackDialog() {
		final Display display = Display.getDefault();
		final String[] seen = new String[2];
		// Polls every 200 for up to 50 tries; if the dialog never shows, every shell is disposed
		// so listen returns and the assertions fail instead of the test hanging.
		display.timerExec(200, new Runnable() {
			int tries;
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && "Unexpected error".equals(shell.getText())) {
						seen[0] = editableTexts(shell).get(0).getText();
						for (Control c : shell.getChildren()) {
							// The read-only Text carries the generated report; if there are
							// several, the last one read wins.
							if (c instanceof Text && (c.getStyle() & SWT.READ_ONLY) != 0) {
								seen[1] = ((Text) c).getText();
							}
						}
						// Closing the dialog is what lets listen return to the test.
						shell.close();
						return;
					}
				}
				if (++tries < 50) {
					display.timerExec(200, this);
				} else {
					for (Shell shell : display.getShells()) {
						shell.dispose();
					}
				}
			}
		});
		new UnexpectedErrorOccured().listen("UnexpectedErrorOccured", new IllegalStateException("boom"));

		assertEquals("Please write what you were doing when the error occurred.", seen[0]);
		assertNotNull(seen[1]);
		assertTrue(seen[1], seen[1].contains("Stack trace: java.lang.IllegalStateException: boom"));
		assertTrue(seen[1], seen[1].contains("java.version: " + System.getProperty("java.version")));
	}

	private static List<Text> editableTexts(Shell shell) {
		List<Text> texts = new ArrayList<Text>();
		for (Control c : shell.getChildren()) {
			if (c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0) {
				texts.add((Text) c);
			}
		}
		return texts;
	}

	/**
	 * Splits the body on '&' and each pair on its first '=', decoding both sides as UTF-8 into an
	 * insertion-ordered map; every pair needs an '=' or nv[1] fails.
	 */
	private static Map decode(String body) {
		Map fields = new LinkedHashMap();
		for (String pair : body.split("&")) {
			String[] nv = pair.split("=", 2);
			fields.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
		}
		return fields;
	}
}
