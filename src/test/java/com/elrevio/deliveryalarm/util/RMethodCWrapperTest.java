/*
 * Tests RMethodCWrapper's call cycle: Initialize, SetConnectInfo, AppendData for name/value pairs,
 * SendRequest, then GetResult or ClearResult per name, and finally Release. The asserts expect
 * each result to equal the value appended under the same name. Success returns 0, and a name that
 * was cleared or never sent gives ERR_ADAPTER_DATA_NOTFOUND. Further cases cover a failed library
 * load, a second Initialize, and a copy made through a Parcel.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMethodCWrapperTest {
	private RMethodCWrapper mWrapper = null;

	/**
	 * Fills a new result for the name and asserts the return code, so callers check both the code
	 * and the filled fields.
	 */
	private RMethodCWrapper.RMethodResult Result(String sName, int nExpectedRet) {
		RMethodCWrapper.RMethodResult result = new RMethodCWrapper.RMethodResult();
		assertEquals(nExpectedRet, mWrapper.GetResult(sName, result));
		return result;
	}

	@Before
	public void setUp() {
		mWrapper = new RMethodCWrapper();
		// Every test starts from an initialized wrapper, and tearDown releases it afterwards.
		assertTrue(mWrapper.Initialize(1, 5, 5, 100, 0));
	}

	@After
	public void tearDown() {
		mWrapper.Release();
	}

	@Test
	public void callsAMethodAndReadsEachResult() {
		assertEquals(0, mWrapper.SetConnectInfo("http://127.0.0.1:8080/rmethod", "Order", "GetOrder"));
		assertEquals(0, mWrapper.AppendData("orderId", "50001"));
		// Non-ASCII text has to come back unchanged.
		assertEquals(0, mWrapper.AppendData("memo", "문 앞에 놓아 주세요"));
		// Names are kept in the order they were appended.
		assertEquals(Arrays.asList("orderId", "memo"), mWrapper.getNames());
		assertEquals(0, mWrapper.SendRequest());

		RMethodCWrapper.RMethodResult result = Result("orderId", 0);
		assertEquals("50001", result.m_sResult);
		assertEquals(0, result.m_nError);
		assertEquals("문 앞에 놓아 주세요", Result("memo", 0).m_sResult);
	}

	@Test
	public void longResultComesBackWholeThroughTheRetry() {
		// A value of 1000 characters and one of exactly 256 must both come back at full length.
		char[] arLong = new char[1000];
		Arrays.fill(arLong, 'x');
		mWrapper.SetConnectInfo("http://127.0.0.1:8080/rmethod", "Order", "GetOrder");
		mWrapper.AppendData("long", new String(arLong));
		mWrapper.AppendData("edge", new String(arLong, 0, 256));
		mWrapper.SendRequest();

		assertEquals(new String(arLong), Result("long", 0).m_sResult);
		assertEquals(256, Result("edge", 0).m_sResult.length());
	}

	@Test
	public void clearedDataAndResultsAreGone() {
		mWrapper.SetConnectInfo("http://127.0.0.1:8080/rmethod", "Order", "GetOrder");
		mWrapper.AppendData("a", "1");
		mWrapper.AppendData("b", "2");
		mWrapper.SendRequest();

		assertEquals(0, mWrapper.ClearResult("a"));
		// After ClearResult, the result text for the name is "Error=-3002", and clearing the same
		// name again also reports not found.
		assertEquals("Error=-3002", Result("a", RMethodCWrapper.ERR_ADAPTER_DATA_NOTFOUND).m_sResult);
		assertEquals("2", Result("b", 0).m_sResult);
		assertEquals(RMethodCWrapper.ERR_ADAPTER_DATA_NOTFOUND, mWrapper.ClearResult("a"));

		assertEquals(0, mWrapper.ClearData());
		assertTrue(mWrapper.getNames().isEmpty());
		// Sending with no data still returns 0, and the results from the earlier send are gone.
		assertEquals(0, mWrapper.SendRequest());
		Result("b", RMethodCWrapper.ERR_ADAPTER_DATA_NOTFOUND);
	}

	@Test
	public void secondInitializeAndRequestWithoutConnectInfoFail() {
		// A second Initialize on the same wrapper is refused, and SendRequest fails here because
		// SetConnectInfo was never called.
		assertFalse(mWrapper.Initialize(1, 5, 5, 100, 0));
		assertNotEquals(0, mWrapper.SendRequest());
	}

	@Test
	public void resultCallsGiveMinus18WhenTheLibraryDidNotLoad() throws Exception {
		// mbLibraryLoadFail is static, so it is set by reflection and reset in finally; otherwise
		// later tests in the same process would also get -18.
		Field loadFail = RMethodCWrapper.class.getDeclaredField("mbLibraryLoadFail");
		loadFail.setAccessible(true);
		loadFail.setBoolean(null, true);
		try {
			assertEquals(-18, mWrapper.GetResult("a", new RMethodCWrapper.RMethodResult()));
			assertEquals(-18, mWrapper.ClearResult("a"));
		} finally {
			loadFail.setBoolean(null, false);
		}
	}

	@Test
	public void parcelCopyReleasesWithoutFreeingTheOriginal() {
		mWrapper.SetConnectInfo("http://127.0.0.1:8080/rmethod", "Order", "GetOrder");
		mWrapper.AppendData("a", "1");
		mWrapper.SendRequest();
		Parcel parcel = Parcel.obtain();
		mWrapper.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		// The parcel is recycled at once, so the copy cannot depend on it. Releasing the copy
		// leaves it uninitialized, while the original still reads "1".
		RMethodCWrapper copy = RMethodCWrapper.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(Arrays.asList("a"), copy.getNames());
		assertEquals(0, copy.GetResult("a", new RMethodCWrapper.RMethodResult()));
		copy.Release();

		assertFalse(copy.IsInitialized());
		assertEquals("1", Result("a", 0).m_sResult);
	}
}
