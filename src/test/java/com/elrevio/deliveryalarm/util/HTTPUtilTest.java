/*
 * Runs the HTTP helpers against a local HttpPeer that is started before each test and stopped
 * after it, with one served path per case. The handlers echo what arrived, either the reqxml form
 * field or the BP_ headers. Each assert therefore checks what the helper sent and how it turned
 * the response into a string, bytes, a file or null. Further cases cover a response without a
 * length, error statuses kept in the static g_LastResponseCode, and bad local paths or URLs.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPUtilTest {
	private HttpPeer mPeer = null;

	@Before
	public void setUp() throws Exception {
		mPeer = new HttpPeer();
	}

	@After
	public void tearDown() {
		mPeer.Stop();
	}

	@Test
	public void requestsDocsDataBinaryAndFiles() throws Exception {
		// RequestDoc posts the document as the URL-encoded form field reqxml; the peer decodes it,
		// so "a b&c" arrives intact, while the reply's newline is absent from the string
		// RequestDoc returns.
		mPeer.Serve("/doc", 200, (exchange, sBody) -> "<res got=\"" + HttpPeer.RequestXML(sBody) + "\"/>\n<end/>");
		mPeer.Serve("/data", 200, (exchange, sBody) -> "data:" + HttpPeer.RequestXML(sBody));
		// RequestBinaryPut sends module, method, byte length and key as BP_ headers with the raw
		// bytes as the body; the 3 in the expected text is the length of "abc".
		mPeer.Serve("/put", 200, (exchange, sBody) -> exchange.getRequestHeaders().getFirst("BP_Module") + "."
				+ exchange.getRequestHeaders().getFirst("BP_Method") + " " + exchange.getRequestHeaders().getFirst("BP_Length")
				+ " " + exchange.getRequestHeaders().getFirst("BP_Key") + " " + sBody);
		mPeer.Serve("/file", 200, (exchange, sBody) -> "file body");

		assertEquals("<res got=\"a b&c\"/><end/>", HTTPUtil.RequestDoc(mPeer.URL("/doc"), "a b&c", 5, 5));
		assertArrayEquals("data:<q/>".getBytes(StandardCharsets.UTF_8), HTTPUtil.RequestData(mPeer.URL("/data"), "<q/>", 5, 5));
		assertEquals("Photo.Put 3 k1 abc", HTTPUtil.RequestBinaryPut(mPeer.URL("/put"), "Photo", "Put", "req", "k1",
				"abc".getBytes(StandardCharsets.UTF_8), 5, 5));

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "down.txt");
		assertTrue(HTTPUtil.RequestFile(mPeer.URL("/file"), file.getAbsolutePath(), 5, 5));
		assertEquals("file body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(ctx.getFilesDir().getAbsolutePath() + "/img/host.a.b.png",
				HTTPUtil.ConvertURLToLocalPath(ctx, "http://host/a/b.png", "img"));
	}

	@Test
	public void dataWithoutContentLengthIsReadToItsEnd() {
		mPeer.Serve("/chunked", 200, (exchange, sBody) -> {
			// A length of 0 makes the JDK server send the body chunked, with no Content-Length, so
			// RequestData has to read until the stream ends.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("chunked data".getBytes(StandardCharsets.UTF_8));
			}
			// Null tells the peer this handler has already sent the headers and the body.
			return null;
		});

		assertArrayEquals("chunked data".getBytes(StandardCharsets.UTF_8), HTTPUtil.RequestData(mPeer.URL("/chunked"), "<q/>", 5, 5));
	}

	@Test
	public void errorStatusGivesNullAndKeepsTheStatus() {
		// Any status other than 200 makes the peer send the headers with no body.
		mPeer.Serve("/gone", 404, (exchange, sBody) -> "");

		assertNull(HTTPUtil.RequestDoc(mPeer.URL("/gone"), "<q/>", 5, 5));
		// The status is still readable in the static field after the call has returned null.
		assertEquals(404, HTTPUtil.g_LastResponseCode);
		assertNull(HTTPUtil.RequestData(mPeer.URL("/gone"), "<q/>", 5, 5));
		assertNull(HTTPUtil.RequestBinaryPut(mPeer.URL("/gone"), "m", "m", "r", "k", new byte[1], 5, 5));
		assertFalse(HTTPUtil.RequestFile(mPeer.URL("/gone"), new File(RuntimeEnvironment.getApplication().getFilesDir(), "x").getAbsolutePath(), 5, 5));
	}

	@Test
	public void failuresGiveNullOrFalse() {
		mPeer.Serve("/file", 200, (exchange, sBody) -> "file body");
		Context ctx = RuntimeEnvironment.getApplication();

		// Parent directories are not created, so a path under missing folders gives false.
		assertFalse(HTTPUtil.RequestFile(mPeer.URL("/file"), new File(ctx.getFilesDir(), "no/such/dir/f").getAbsolutePath(), 5, 5));
		assertNull(HTTPUtil.RequestDoc(mPeer.URL("/file"), null, 5, 5));
		// A string with no scheme or path gives null instead of a local path.
		assertNull(HTTPUtil.ConvertURLToLocalPath(ctx, "x", "img"));
	}
}
