package com.elrevio.deliveryalarm.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The calling app's HTTP peer for tests, on 127.0.0.1: each path answers with what its Answer
 * returns for the request.
 */
public class HttpPeer {
	public interface Answer {
		String Reply(HttpExchange exchange, String sBody) throws IOException;
	}

	private final HttpServer mServer;

	public HttpPeer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.start();
	}

	/** nStatus other than 200 answers with an empty body; an Answer that returns null has sent its own. */
	public void Serve(String sPath, final int nStatus, final Answer answer) {
		mServer.createContext(sPath, exchange -> {
			String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String sReply = answer.Reply(exchange, sBody);
			if (sReply == null) return;
			byte[] btReply = sReply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(nStatus, nStatus == 200 ? btReply.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (nStatus == 200) out.write(btReply);
			}
		});
	}

	public String URL(String sPath) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + sPath;
	}

	public void Stop() {
		mServer.stop(0);
	}

	/** The request document of a form body "reqxml=…". */
	public static String RequestXML(String sBody) {
		return URLDecoder.decode(sBody.substring("reqxml=".length()), StandardCharsets.UTF_8);
	}
}
