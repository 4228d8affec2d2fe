/*
 * Stand-in for the delivery alarm server, which can't be had: a small working replacement written
 * from the client's code (DAClient, MsgRequestor, SockUtil), for the tests and the example. It
 * listens on 127.0.0.1 only.
 *
 * Run:  java stubs/AlarmServer.java PORT ALARM_FILE [NEXT_INTERVAL_MS [REPLY_DELAY_MS]]
 * PORT 0 takes a free port; the first line printed names the port it listens on. NEXT_INTERVAL_MS
 * (default 1000) is the pause it asks the client to take between rounds; REPLY_DELAY_MS (default 0)
 * holds each answer back, as a busy server would.
 *
 * ALARM_FILE holds one alarm a line, read anew for each request, its fields separated by '|':
 *   appId|loginId|seq|alarmType|orderId|deliveryState|selfAssign|serverTime|launchingTime
 * A request gets the alarms of its own app id and login id. Blank lines and lines starting with #
 * are skipped.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlarmServer {
	static final String MODULE = "DeliveryAlarm";
	static final String METHOD = "exp_Alarm";
	// A3 for a module or method this server does not offer
	static final int ERR_UNKNOWN_METHOD = -1;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/AlarmServer.java PORT ALARM_FILE [NEXT_INTERVAL_MS [REPLY_DELAY_MS]]");
			System.exit(2);
		}
		Path alarmFile = Path.of(args[1]);
		int nInterval = args.length > 2 ? Integer.parseInt(args[2]) : 1000;
		int nDelay = args.length > 3 ? Integer.parseInt(args[3]) : 0;

		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
			System.out.flush();
			while (true) {
				Socket sock = server.accept();
				new Thread(() -> Serve(sock, alarmFile, nInterval, nDelay)).start();
			}
		}
	}

	/** One round, in the client's order: greeting, request frame, then status and response frame. */
	static void Serve(Socket sock, Path alarmFile, int nInterval, int nDelay) {
		try (Socket s = sock) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());

			in.readFully(new byte[2]);
			byte[] btRequest = new byte[in.readInt()];
			in.readFully(btRequest);

			String sRequest = new String(new InflaterInputStream(new ByteArrayInputStream(btRequest)).readAllBytes(), StandardCharsets.UTF_8);
			byte[] btResponse = Deflate(Answer(sRequest, alarmFile, nInterval));
			Thread.sleep(nDelay);

			out.writeInt(0);
			out.writeShort(0);
			out.writeInt(btResponse.length);
			out.write(btResponse);
			out.flush();
		} catch (Exception e) {
			System.err.println("round failed: " + e);
		}
	}

	static String Answer(String sRequest, Path alarmFile, int nInterval) throws Exception {
		Element root = Parse(sRequest);
		Element head = (Element) root.getElementsByTagName("T1").item(0);
		String sModule = head.getAttribute("A1");
		if (!MODULE.equals(sModule) || !METHOD.equals(head.getAttribute("A2")))
			return "<T0><T3 A1='" + Escape(sModule) + "' A3='" + ERR_UNKNOWN_METHOD + "' A4='false'/></T0>";

		String sBody = root.getElementsByTagName("T2").item(0).getTextContent();
		Element alarm = (Element) Parse(new String(Base64.getMimeDecoder().decode(sBody), StandardCharsets.UTF_8))
				.getElementsByTagName("T7").item(0);
		String sAppId = alarm.getAttribute("A6");
		String sLoginId = alarm.getAttribute("A7");

		StringBuilder sResponse = new StringBuilder("<T6 AC='").append(nInterval).append("'>");
		String[] arAttr = { "A8", "A9", "AA", "AB", "AD", "AE", "AF" };
		for (String sLine : Files.readAllLines(alarmFile, StandardCharsets.UTF_8)) {
			if (sLine.isBlank() || sLine.startsWith("#"))
				continue;
			String[] arField = sLine.split("\\|", -1);
			if (arField.length != 9 || !arField[0].equals(sAppId) || !arField[1].equals(sLoginId))
				continue;
			sResponse.append("<T7");
			for (int i = 0; i < arAttr.length; ++i)
				sResponse.append(' ').append(arAttr[i]).append("='").append(Escape(arField[i + 2])).append('\'');
			sResponse.append("/>");
		}
		sResponse.append("</T6>");

		return "<T0><T3 A1='" + MODULE + "' A3='0' A4='false'/><T4>"
				+ Base64.getEncoder().encodeToString(sResponse.toString().getBytes(StandardCharsets.UTF_8)) + "</T4></T0>";
	}

	static Element Parse(String sXml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(sXml.getBytes(StandardCharsets.UTF_8)));
		return doc.getDocumentElement();
	}

	static String Escape(String sText) {
		return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static byte[] Deflate(String sText) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(baos)) {
			out.write(sText.getBytes(StandardCharsets.UTF_8));
		}
		return baos.toByteArray();
	}
}
