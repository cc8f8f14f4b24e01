/*
 * Starts one embedded Tomcat on a free port to serve src/main/webapp, fetches both pages over HTTP
 * and checks their status, content type, session cookie and markup layout. It then calls each
 * page's _jspService directly against mocked JSP objects to check how the page handles a failure.
 * The static tomcat is started before all tests and stopped and destroyed after them. Each failure
 * case installs a mock as the process-wide default JspFactory, and the original is restored in a
 * finally block.
 */
package cynovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.ws.jsp.runtime.HttpJspBase;

/** Both pages served by an embedded Tomcat from src/main/webapp, and the error path of their _jspService. */
public class PagesTest {
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// Port 0 lets the system pick a free port; get reads the real one back through
		// getLocalPort.
		tomcat.setPort(0);
		// Calling getConnector creates the default connector, so start opens an HTTP listener.
		tomcat.getConnector();
		tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** GETs the page, checks status, type and session, and returns its body. */
	private static String get(String path) throws Exception {
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		assertEquals(200, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("text/html"));
		// A JSESSIONID cookie on this fresh connection shows that the page created a session.
		assertTrue(connection.getHeaderField("Set-Cookie").startsWith("JSESSIONID="));
		try (InputStream in = connection.getInputStream()) {
			// ISO-8859-1 maps each byte to one char, so the text and CRLF checks compare byte for
			// byte whatever charset the page declares.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void kmsLoginWritesBreakCommentThenPanelAndScript() throws Exception {
		String body = get("/KMSLogin.jsp");
		assertTrue(body.startsWith("\r\n<!--\r\nHistory\r\n"));
		// Index just past the first "-->", so the next check begins right after the history
		// comment; if "-->" were missing, indexOf gives -1 and commentEnd becomes 2, which fails
		// the check.
		int commentEnd = body.indexOf("-->") + 3;
		assertTrue(body.startsWith("\r\n\r\n<hx:panelBox id=\"kms_login_page\"", commentEnd));
		int script = body.indexOf("<exfaces:script type=\"text/javascript\" id=\"script_kms_login\"");
		assertTrue(script > body.indexOf("</hx:panelBox>\r\n"));
		assertTrue(body.endsWith("initKMSScreen();\r\n  \r\n\"></exfaces:script>"));
	}

	@Test
	public void accountOpensGridThenClosesIt() throws Exception {
		String body = get("/account.jsp");
		assertTrue(body.startsWith("\r\n\r\n<h:panelGrid id=\"panelAccount\""));
		int widgetEnd = body.indexOf("</usmc:navigatorWidget>\r\n    ");
		assertTrue(widgetEnd > 0);
		// "\r\n</h:panelGrid>" is 16 chars, so the sum equals the body length only when that tag
		// ends the body; if it is not found, -1 + 16 = 15 and the check fails.
		assertEquals(body.length(), body.indexOf("\r\n</h:panelGrid>", widgetEnd) + "\r\n</h:panelGrid>".length());
	}

	@Test
	public void failureWhileWritingIsHandledAndContextReleased() throws Exception {
		JspFactory defaultFactory = JspFactory.getDefaultFactory();
		try {
			// Each page runs all three cases in order, each with a fresh fixture, because
			// failWhileWriting installs a new mock factory every time.
			for (HttpJspBase page : new HttpJspBase[] { new _KMSLogin(), new _account() }) {
				// Buffered writer: cleared, then handled.
				Throwable failure = new IllegalStateException("write failed");
				// The buffer size reported by the mock writer decides the expectation: 8192
				// expects clearBuffer, and 0 expects no clear.
				Fixture fixture = failWhileWriting(page, failure, 8192);
				verify(fixture.out).clearBuffer();
				verify(fixture.context).handlePageException(failure);
				verify(fixture.factory).releasePageContext(fixture.context);

				// Unbuffered writer: nothing to clear, still handled.
				failure = new Error("write failed");
				fixture = failWhileWriting(page, failure, 0);
				verify(fixture.out, never()).clearBuffer();
				verify(fixture.context).handlePageException(failure);
				verify(fixture.factory).releasePageContext(fixture.context);

				// Skip: neither cleared nor handled, still released.
				fixture = failWhileWriting(page, new SkipPageException(), 8192);
				verify(fixture.out, never()).clearBuffer();
				verify(fixture.context, never()).handlePageException(any(Throwable.class));
				verify(fixture.factory).releasePageContext(fixture.context);
			}
		} finally {
			// Puts back the factory that was in place before the test, so later tests do not get a
			// mock.
			JspFactory.setDefaultFactory(defaultFactory);
		}
	}

	private static final class Fixture {
		final JspFactory factory = mock(JspFactory.class);
		final PageContext context = mock(PageContext.class);
		final JspWriter out = mock(JspWriter.class);
	}

	private static Fixture failWhileWriting(HttpJspBase page, Throwable failure, int bufferSize)
			throws Exception {
		Fixture fixture = new Fixture();
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Matchers cover all seven arguments, so the page receives the mock context whatever
		// request, response and flags it passes.
		when(fixture.factory.getPageContext(any(), any(), any(), any(), anyBoolean(), anyInt(), anyBoolean()))
				.thenReturn(fixture.context);
		when(fixture.context.getOut()).thenReturn(fixture.out);
		when(fixture.out.getBufferSize()).thenReturn(bufferSize);
		// The page fails at its first write of a char array, and the given Throwable, whether an
		// Error or an exception, is thrown as it is.
		doAnswer(invocation -> { throw failure; }).when(fixture.out).write(any(char[].class));
		JspFactory.setDefaultFactory(fixture.factory);
		// Expected to return normally in all three cases; if the page rethrew, the test would fail
		// here.
		page._jspService(request, response);
		return fixture;
	}
}
