/*
 * Drives DAClient and MsgRequestor against an AlarmStub server process, or against a port with
 * nothing listening. Caller plays the app: it hands DAClient the address, timeouts and ids it asks
 * for, and records each reported alarm as one line of text. DAClient is used through static calls,
 * so each test initializes it with its own caller, and tearDown releases it before ending any
 * server process.
 */
package com.elrevio.deliveryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAClientTest {
	/** The app's side: its address, timeouts and ids, and the alarms it was told of. */
	static class Caller implements DAClient.CallerInterface {
		/**
		 * Plain mutable fields, so a test can change the address or login id between Start calls,
		 * as the last two tests do.
		 */
		String msAddress = null;
		String msLoginId = "rider01";
		/**
		 * Synchronized because AlarmReceived runs on DAClient's polling thread while Await reads
		 * the list from the test thread.
		 */
		final List<String> marAlarms = Collections.synchronizedList(new ArrayList<String>());

		Caller(String sAddress) {
			msAddress = sAddress;
		}

		public String GetServerAddress() { return msAddress; }
		public int GetConnectTimeout() { return 5; }
		public int GetRecvTimeout() { return 5; }
		public String GetAppId() { return "7"; }
		public String GetLoginId() { return msLoginId; }

		public void AlarmReceived(int nTotalCnt, int nIndex, int nSeq, int nAlarmType, int nOrderId, int nDeliveryState,
				int nSelfAssign, String sServerTime, String sLaunchingTime) {
			// One line per alarm: total/index, then seq, type, order id, delivery state, self
			// assign, server time and launching time, separated by spaces; empty times leave two
			// trailing spaces, as in "1/1 1004 3 0 0 1  ".
			marAlarms.add(nTotalCnt + "/" + nIndex + " " + nSeq + " " + nAlarmType + " " + nOrderId + " " + nDeliveryState + " "
					+ nSelfAssign + " " + sServerTime + " " + sLaunchingTime);
		}

		/**
		 * Polls every 25 ms for at most 120 rounds (about 3 seconds) until nCount alarms are in,
		 * then waits 600 ms more so that an extra, unexpected alarm would also show up in the
		 * copy.
		 */
		List<String> Await(int nCount) throws InterruptedException {
			for (int i = 0; i < 120 && marAlarms.size() < nCount; ++i)
				Thread.sleep(25);
			Thread.sleep(600);
			// A copy, so the asserts see a fixed list while the polling thread may still add to
			// the original.
			return new ArrayList<String>(marAlarms);
		}
	}

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private AlarmStub mStub = null;

	/**
	 * Writes each argument as one UTF-8 line of a new temporary file, which AlarmStub passes to
	 * the server.
	 */
	private File AlarmFile(String... arLines) throws IOException {
		File file = mFolder.newFile();
		Files.write(file.toPath(), Arrays.asList(arLines), StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket at once, leaving an
	 * address where nothing listens.
	 */
	private static String FreeAddress() throws IOException {
		try (ServerSocket sock = new ServerSocket(0)) {
			return "tcp:127.0.0.1:" + sock.getLocalPort();
		}
	}

	@After
	public void tearDown() {
		// Runs even when a test never called Initialize; mStub stays null in tests that start no
		// server.
		DAClient.Release();
		if (mStub != null)
			mStub.Stop();
	}

	@Test
	public void reportsEachAlarmOfItsLoginOnce() throws Exception {
		// Fields are app id|login|seq|type|order id|delivery state|self assign|server
		// time|launching time, as the expected strings below show; the rider02 line is for another
		// login, so only two alarms count and the total is 2.
		File file = AlarmFile("7|rider01|1001|1|50001|0|1|2026-12-16 10:00:00|2026-12-16 10:05:00",
				"7|rider02|1003|1|50003|0|1|2026-12-16 10:02:00|2026-12-16 10:07:00",
				"7|rider01|1002|2|50002|3|0|2026-12-16 10:01:00|2026-12-16 10:06:00");
		mStub = new AlarmStub(file, 200, 0);
		Caller caller = new Caller(mStub.Address());

		assertTrue(DAClient.Initialize(caller));
		assertTrue(DAClient.Start());
		assertEquals(Arrays.asList("2/1 1001 1 50001 0 1 2026-12-16 10:00:00 2026-12-16 10:05:00",
				"2/2 1002 2 50002 3 0 2026-12-16 10:01:00 2026-12-16 10:06:00"), caller.Await(2));

		// Appends a rider01 alarm with empty order, state, self assign and times; the next round
		// must report only it, as 1 of 1, with order and state 0, self assign 1 and empty times.
		Files.write(file.toPath(), "7|rider01|1004|3|||||\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		assertEquals("1/1 1004 3 0 0 1  ", caller.Await(3).get(2));
		// Exactly three after the wait: the two earlier alarms are not reported again in later
		// rounds.
		assertEquals(3, caller.marAlarms.size());
	}

	@Test
	public void serverErrorCodeComesInTheHeader() throws Exception {
		mStub = new AlarmStub(AlarmFile(), 200, 0);
		MsgRequestor requestor = new MsgRequestor();
		requestor.Initialize(5, 5);
		StringBuilder sErrMsg = new StringBuilder();
		StringBuilder sReqMsg = new StringBuilder();
		StringBuilder sResponseMsg = new StringBuilder();

		assertEquals(MsgRequestor.ERR_SUCCESS, requestor.Connect(mStub.Address(), sErrMsg));
		// A request for module "Other"; the reply carries error code -1 and the module name in its
		// header and an empty body, and ParseResponseMsg still returns success because the error
		// travels in the header.
		assertEquals(MsgRequestor.ERR_SUCCESS, requestor.MakeRequestMsg("Other", "exp_Alarm", "<T5/>", sReqMsg, sErrMsg));
		assertEquals(MsgRequestor.ERR_SUCCESS, requestor.SendRequest(sReqMsg.toString(), sResponseMsg, sErrMsg));
		MsgRequestor.ResponseHeader header = new MsgRequestor.ResponseHeader();
		StringBuilder sBody = new StringBuilder();
		assertEquals(MsgRequestor.ERR_SUCCESS, requestor.ParseResponseMsg(sResponseMsg.toString(), header, sBody, sErrMsg));
		requestor.Disconnect();

		assertEquals(-1, header.nErrorCode);
		assertEquals("Other", header.sModuleName);
		assertEquals("", sBody.toString());
		// A reply holding only a T0 root with one T3 element is not accepted and gives
		// ERR_FAIL_XML_PARSE.
		assertEquals(MsgRequestor.ERR_FAIL_XML_PARSE, requestor.ParseResponseMsg("<T0><T3 A1='DeliveryAlarm'/></T0>", header, sBody, sErrMsg));
	}

	@Test
	public void workerStoppedDuringARoundLeavesTheNextOneRegistered() throws Exception {
		// The second Start must succeed right after Stop even if the first worker is still inside
		// its round, and 1500 ms later Start is refused, so the second worker is still registered
		// as running.
		mStub = new AlarmStub(AlarmFile(), 200, 1000);
		DAClient.Initialize(new Caller(mStub.Address()));

		assertTrue(DAClient.Start());
		Thread.sleep(300);
		DAClient.Stop();
		assertTrue(DAClient.Start());
		Thread.sleep(1500);
		assertFalse(DAClient.Start());
	}

	@Test
	public void badAddressesFailToConnect() throws Exception {
		MsgRequestor requestor = new MsgRequestor();
		requestor.Initialize(1, 1);
		StringBuilder sErrMsg = new StringBuilder();

		// Only "tcp:host:port" passes the address check: another scheme, no scheme or no port give
		// ERR_UNKNOWN_COMMTYPE, while a non-numeric port or a port with no listener get past it
		// and fail with ERR_FAIL_CONNECT.
		assertEquals(MsgRequestor.ERR_UNKNOWN_COMMTYPE, requestor.Connect("http:127.0.0.1:80", sErrMsg));
		assertEquals(MsgRequestor.ERR_UNKNOWN_COMMTYPE, requestor.Connect("127.0.0.1", sErrMsg));
		assertEquals(MsgRequestor.ERR_UNKNOWN_COMMTYPE, requestor.Connect("tcp:127.0.0.1", sErrMsg));
		assertEquals(MsgRequestor.ERR_FAIL_CONNECT, requestor.Connect("tcp:127.0.0.1:port", sErrMsg));
		assertEquals(MsgRequestor.ERR_FAIL_CONNECT, requestor.Connect(FreeAddress(), sErrMsg));
	}

	@Test
	public void noServerMeansNoAlarmsAndStartStopStillWork() throws Exception {
		// Nothing listens here, yet Start succeeds and no alarm arrives; Stop and a new Start
		// still work, and after switching to a udp address Start is accepted too but also yields
		// nothing.
		Caller caller = new Caller(FreeAddress());
		DAClient.Initialize(caller);

		assertTrue(DAClient.Start());
		assertEquals(0, caller.Await(1).size());
		DAClient.Stop();
		assertTrue(DAClient.Start());
		DAClient.Stop();
		caller.msAddress = "udp:127.0.0.1:9";
		assertTrue(DAClient.Start());
		assertEquals(0, caller.Await(1).size());
	}

	@Test
	public void startIsRefusedWhileRunningOrWithoutIds() throws Exception {
		Caller caller = new Caller(FreeAddress());
		// Start before any Initialize is refused.
		assertFalse(DAClient.Start());
		DAClient.Initialize(caller);

		assertTrue(DAClient.Start());
		// A second Start while the worker runs is refused; after Stop, a null login id also makes
		// Start refuse.
		assertFalse(DAClient.Start());
		DAClient.Stop();
		caller.msLoginId = null;
		assertFalse(DAClient.Start());
	}
}
