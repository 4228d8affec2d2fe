/*
 * Tests CommunicationManager, which sends each agent's request document to a served path and
 * reports back through a Handler. RequestDocs queues the agents; each response is parsed and its
 * response tags are passed to ProcessResponseTag. A WHAT_FINISH_COMMUNICATION message is then
 * posted, and its data bundle holds the caller, caller detail, user data, last error and message,
 * and whether the response was processed. The handler copies each message into marMessages, and
 * Await idles the main looper until enough messages have arrived. The static helpers for network
 * state, Wi-Fi scans and Wi-Fi configuration are tested against Robolectric's shadow services.
 */
package com.elrevio.deliveryalarm.util.inheritance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elrevio.deliveryalarm.util.HttpPeer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
	/** The calling app's agent: it sends its own document and keeps the name of each response. */
	static class NameAgent extends CommunicationBaseDataAgent {
		/**
		 * The name attribute of each response tag, in document order.
		 */
		final ArrayList<String> marNames = new ArrayList<String>();
		/**
		 * Set only by the test that queues a loopback request; Loopback blocks on it so that later
		 * requests stay queued behind it.
		 */
		CountDownLatch mLoopbackGate = null;

		NameAgent(String sCaller, String sRequestDoc) {
			super(RuntimeEnvironment.getApplication(), sCaller);
			msRequestDoc = sRequestDoc;
		}

		@Override
		protected boolean ProcessResponseTag(XmlPullParser parser) {
			marNames.add(parser.getAttributeValue(null, "name"));
			return true;
		}

		@Override
		public boolean Loopback() {
			// Waits at most five seconds, so a missing countDown cannot hang the run, then reports
			// success.
			try {
				mLoopbackGate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return false;
			}
			mnLastError = ERR_SUCCESS;
			return true;
		}
	}

	private final ArrayList<Message> marMessages = new ArrayList<Message>();
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper may recycle msg once handleMessage returns, so a copy is kept instead.
			Message copy = Message.obtain(msg);
			marMessages.add(copy);
		}
	};
	private HttpPeer mPeer = null;
	private CommunicationManager mManager = null;

	private static String Reply(String sError, String sBody) {
		return "<res><reshead module='m' method='x' error='" + sError + "' errormsg='msg" + sError + "'/><resbody>" + sBody
				+ "</resbody></res>";
	}

	/**
	 * Polls up to 500 times, 10 ms apart, idling the main looper so posted messages are delivered.
	 * It returns the data of the nCount-th message, counted from 1, and fails if fewer have
	 * arrived after about five seconds.
	 */
	private Bundle Await(int nCount) throws InterruptedException {
		for (int i = 0; i < 500 && marMessages.size() < nCount; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(marMessages.size() >= nCount);
		return marMessages.get(nCount - 1).getData();
	}

	@Before
	public void setUp() throws Exception {
		mPeer = new HttpPeer();
		// The reply depends on the decoded request: fail gives error 7, empty gives error 0 with
		// no responses, and noerror omits the error attribute. Any other request gives a response
		// named after the document with <, > and / removed, followed by one named two.
		mPeer.Serve("/svc/doc", 200, (exchange, sBody) -> {
			String sReq = HttpPeer.RequestXML(sBody);
			if (sReq.contains("fail")) return Reply("7", "");
			if (sReq.contains("empty")) return Reply("0", "");
			if (sReq.contains("noerror")) return "<res><reshead module='m' method='x'/><resbody/></res>";
			return Reply("0", "<response name='" + sReq.replaceAll("[<>/]", "") + "'/><response name='two'/>");
		});
		mPeer.Serve("/svc/bin", 200, (exchange, sBody) -> "bin:" + HttpPeer.RequestXML(sBody));
		mManager = new CommunicationManager(mHandler, false);
		// The paths are joined to the address from SetServerAddress, which here is the peer's base
		// URL with an empty path.
		mManager.Initialize("/svc/doc", "/svc/bin");
		mManager.SetServerAddress(mPeer.URL(""));
		mManager.SetTimeout(5, 5);
	}

	@After
	public void tearDown() {
		mManager.Release();
		mPeer.Stop();
	}

	@Test
	public void requestsDocsOverHttpAndPostsEachResult() throws Exception {
		NameAgent agent = new NameAgent("orders", "<list/>");
		agent.SetCallerDetail("tab1");
		agent.SetUserData("u");

		// RequestDocs only queues the work and returns true; the result comes later as a handler
		// message.
		assertTrue(mManager.RequestDocs(agent));
		Bundle b = Await(1);
		assertEquals(CommunicationManager.WHAT_FINISH_COMMUNICATION, marMessages.get(0).what);
		assertEquals("orders", b.getString(CommunicationManager.KEY_CALLER));
		assertEquals("tab1", b.getString(CommunicationManager.KEY_CALLER_DETAIL));
		assertEquals("u", b.getString(CommunicationManager.KEY_USERDATA));
		assertEquals(0, b.getInt(CommunicationManager.KEY_LASTERROR));
		assertTrue(b.getBoolean(CommunicationManager.KEY_PROCESSRESPONSE));
		// "<list/>" stripped of its markup becomes list, followed by two.
		assertEquals(Arrays.asList("list", "two"), agent.marNames);

		// RequestBinary posts to the binary path and returns the reply bytes directly, with no
		// handler message.
		assertArrayEquals("bin:<img/>".getBytes(StandardCharsets.UTF_8), mManager.RequestBinary("<img/>"));
	}

	@Test
	public void serverErrorsAndMissingResponsesAreReported() throws Exception {
		assertTrue(mManager.RequestDocs(new NameAgent("a", "<fail/>")));
		assertTrue(mManager.RequestDocs(new NameAgent("b", "<empty/>")));
		assertTrue(mManager.RequestDocs(new NameAgent("c", "<noerror/>")));
		// The messages arrive in queue order, so the first, second and third belong to a, b and c.
		Bundle b = Await(1);
		assertEquals(7, b.getInt(CommunicationManager.KEY_LASTERROR));
		assertEquals("msg7", b.getString(CommunicationManager.KEY_LASTERRORMSG));
		assertFalse(b.getBoolean(CommunicationManager.KEY_PROCESSRESPONSE));

		b = Await(2);
		// A reply with error 0 but no responses, and a reply with no error attribute, both end as
		// -1 and unprocessed.
		assertEquals(-1, b.getInt(CommunicationManager.KEY_LASTERROR));
		assertFalse(b.getBoolean(CommunicationManager.KEY_PROCESSRESPONSE));

		b = Await(3);
		assertEquals(-1, b.getInt(CommunicationManager.KEY_LASTERROR));
		assertFalse(b.getBoolean(CommunicationManager.KEY_PROCESSRESPONSE));
	}

	@Test
	public void equalRequestIsRefusedWhileQueued() throws Exception {
		NameAgent first = new NameAgent("orders", "<list/>");
		CountDownLatch gate = new CountDownLatch(1);
		first.mLoopbackGate = gate;
		// The gate holds the first request in Loopback, so the next two requests meet it while it
		// is still queued.
		first.SetLoopback(true, new android.content.ContentValues());

		assertTrue(mManager.RequestDocs(first));
		// The same caller with the same document in other letter case counts as equal and is
		// refused; a different document is accepted.
		assertFalse(mManager.RequestDocs(new NameAgent("orders", "<LIST/>")));
		assertTrue(mManager.RequestDocs(new NameAgent("orders", "<other/>")));
		gate.countDown();

		assertTrue(Await(1).getBoolean(CommunicationManager.KEY_PROCESSRESPONSE));
		Await(2);
		// Once both have finished, the same request is accepted again.
		assertTrue(mManager.RequestDocs(new NameAgent("orders", "<list/>")));
		Await(3);
	}

	@Test
	public void isConnectedMatchesTheActiveNetworkType() {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// Set by reflection because the type name is what IsConnected compares; lowercase "wifi"
		// matches WIFI, and null accepts the connected network whatever its type.
		ReflectionHelpers.setField(ni, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(ni);
		assertTrue(CommunicationManager.IsConnected(ctx, "wifi"));
		assertTrue(CommunicationManager.IsConnected(ctx, null));
		assertFalse(CommunicationManager.IsConnected(ctx, "mobile"));

		shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// A disconnected network, or none at all, is not counted as connected.
		assertFalse(CommunicationManager.IsConnected(ctx, ""));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(CommunicationManager.IsConnected(ctx, ""));
	}

	@Test
	public void scanPostsEachAccessPointOnce() {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		ScanResult home = new ScanResult();
		home.SSID = "home";
		ScanResult shop = new ScanResult();
		shop.SSID = "shop";
		shadowOf(wm).setScanResults(Arrays.asList(home, shop));

		// ScanAPList waits for the scan-results broadcast. After it arrives, one message with the
		// given what is posted, and its obj is a Bundle of ScanResults keyed by their index as a
		// string.
		CommunicationManager.ScanAPList(ctx, mHandler, 9);
		shadowOf(Looper.getMainLooper()).idle();
		ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, marMessages.size());
		assertEquals(9, marMessages.get(0).what);
		Bundle b = (Bundle) marMessages.get(0).obj;
		assertEquals(2, b.size());
		assertEquals("shop", ((ScanResult) b.getParcelable("1")).SSID);

		// With no results and no new broadcast, nothing further is posted.
		shadowOf(wm).setScanResults(new ArrayList<ScanResult>());
		CommunicationManager.ScanAPList(ctx, mHandler, 9);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, marMessages.size());
	}

	@Test
	public void wifiConnectAddsAndEnablesTheNetwork() {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		// For WPA both the SSID and the key are stored in quotes with WPA_PSK key management, and
		// the new network is enabled with the flag true.
		assertTrue(CommunicationManager.WifiConnect(ctx, "WPA", "home", "secret"));
		WifiConfiguration wc = wm.getConfiguredNetworks().get(0);
		assertEquals("\"home\"", wc.SSID);
		assertEquals("\"secret\"", wc.preSharedKey);
		assertTrue(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(wc.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertTrue(shadowOf(wm).getLastEnabledNetwork().second);

		// The lowercase names wep and none are accepted; the WEP key is stored unquoted in slot 0,
		// and the open network gets NONE with no key.
		assertTrue(CommunicationManager.WifiConnect(ctx, "wep", "cafe", "k1"));
		assertTrue(CommunicationManager.WifiConnect(ctx, "none", "open", null));
		// Configured networks are listed in the order they were added, so index 1 is cafe and
		// index 2 is the open network.
		wc = wm.getConfiguredNetworks().get(2);
		assertTrue(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(null, wc.preSharedKey);
		assertEquals("k1", wm.getConfiguredNetworks().get(1).wepKeys[0]);
	}
}
