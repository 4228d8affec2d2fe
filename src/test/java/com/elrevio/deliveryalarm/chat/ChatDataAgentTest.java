/*
 * Exercises ChatDataAgent's local chat store under Robolectric: setUp initializes it on the test
 * application and tearDown releases it, so each test opens the store itself. Helpers build a
 * message row as ContentValues, insert rows, and read counts and pages back for app id 7 and a
 * given room type and login. The tests pin down row order, paging, read marking, replacement by
 * message id, quotes in values, failure codes, dropping of old rows and the text of server
 * requests.
 */
package com.elrevio.deliveryalarm.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatDataAgentTest
{
	/**
	 * Every column an insert needs: room number 1, app id 7, reg name "kim", text "msg " plus the
	 * id, and IsMy "N"; AppId and LoginId go in under literal keys.
	 */
	private static ContentValues Msg(String sMsgId, String sRoomType, String sLoginId, String sRegDT)
	{
		ContentValues values = new ContentValues();
		values.put(ChatDataAgent.NAME_MsgId, sMsgId);
		values.put(ChatDataAgent.NAME_RoomType, sRoomType);
		values.put(ChatDataAgent.NAME_RoomNo, "1");
		values.put("AppId", "7");
		values.put("LoginId", sLoginId);
		values.put(ChatDataAgent.NAME_RegName, "kim");
		values.put(ChatDataAgent.NAME_Msg, "msg " + sMsgId);
		values.put(ChatDataAgent.NAME_RegDT, sRegDT);
		values.put(ChatDataAgent.NAME_IsMy, "N");
		return values;
	}

	private static void Insert(ContentValues... arValues)
	{
		ContentValues errorValues = new ContentValues();
		// The assert makes any failed insert end the test; errorValues is thrown away.
		assertTrue(ChatDataAgent.InsertChatMsg(new ArrayList<ContentValues>(Arrays.asList(arValues)), errorValues));
	}

	private static String TotalCnt(String sRoomType, String sLoginId)
	{
		StringBuilder sbCnt = new StringBuilder();
		// The count comes back as text in sbCnt, so tests compare strings such as "2".
		assertTrue(ChatDataAgent.GetTotalCntFromLocalDB(sRoomType, "7", sLoginId, sbCnt, new ContentValues()));
		return sbCnt.toString();
	}

	private static String NoreadCnt(String sLoginId)
	{
		StringBuilder sbCnt = new StringBuilder();
		assertTrue(ChatDataAgent.GetNoreadChatMsgCntFromLocalDB("7", sLoginId, sbCnt, new ContentValues()));
		return sbCnt.toString();
	}

	private static ArrayList<ContentValues> Page(String sRoomType, String sLoginId, int nOffset, int nRowCnt)
	{
		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();
		// The return value isn't checked, so a failed read shows up only as an empty list.
		ChatDataAgent.GetChatMsgFromLocalDB(sRoomType, "7", sLoginId, nOffset, nRowCnt, alValues, new ContentValues());
		return alValues;
	}

	@Before
	public void setUp()
	{
		assertTrue(ChatDataAgent.Initialize(RuntimeEnvironment.getApplication()));
	}

	@After
	public void tearDown()
	{
		ChatDataAgent.Release();
	}

	@Test
	public void storesPagesCountsAndMarksMessagesRead()
	{
		// Two messages in room 5501 and one in 5502, all for login rider and all unread.
		Insert(Msg("1", "5501", "rider", "2026-12-13 13:05:00"), Msg("2", "5501", "rider", "2026-12-14 09:00:00"),
				Msg("3", "5502", "rider", "2026-12-14 10:00:00"));

		ArrayList<ContentValues> alValues = Page("5501", "rider", 0, 20);
		assertEquals(2, alValues.size());
		// A room's rows come oldest first; RegDT comes back reformatted, so 13:05 shows as "오후
		// 01:05" and RegDTDetail holds the date with its weekday.
		assertEquals("1", alValues.get(0).getAsString(ChatDataAgent.NAME_MsgId));
		assertEquals("msg 1", alValues.get(0).getAsString(ChatDataAgent.NAME_Msg));
		assertEquals("오후 01:05", alValues.get(0).getAsString(ChatDataAgent.NAME_RegDT));
		assertEquals("2026년12월13일 일요일", alValues.get(0).getAsString(ChatDataAgent.NAME_RegDTDetail));
		assertEquals("2", alValues.get(1).getAsString(ChatDataAgent.NAME_MsgId));

		assertEquals("2", TotalCnt("5501", "rider"));
		// The unread count spans every room of the login (3) while TotalCnt covers one room (2);
		// marking room 5501 read leaves only the 5502 message unread.
		assertEquals("3", NoreadCnt("rider"));
		assertTrue(ChatDataAgent.UpdateReadYN("5501", "7", "rider", new ContentValues()));
		assertEquals("1", NoreadCnt("rider"));

		ArrayList<ContentValues> alRooms = new ArrayList<ContentValues>();
		assertTrue(ChatDataAgent.GetChatRoomFromLocalDB("7", "rider", alRooms, new ContentValues()));
		// Rooms come back with 5501 first and 5502 second.
		assertEquals("5501", alRooms.get(0).getAsString(ChatDataAgent.NAME_RoomType));
		assertEquals("5502", alRooms.get(1).getAsString(ChatDataAgent.NAME_RoomType));
	}

	@Test
	public void pagesCountOnlyTheRowsOfTheRoomAndUser()
	{
		// Message 3 belongs to another login and message 5 to another room, so room 5501 for rider
		// holds messages 1, 2 and 4.
		Insert(Msg("1", "5501", "rider", "2026-12-10 08:00:00"), Msg("2", "5501", "rider", "2026-12-11 08:00:00"),
				Msg("3", "5501", "other", "2026-12-12 08:00:00"), Msg("4", "5501", "rider", "2026-12-13 08:00:00"),
				Msg("5", "5502", "rider", "2026-12-14 08:00:00"));

		// A page of 2 at offset 0 holds the two newest rows, 2 and 4, listed oldest first; offset
		// 2 gives the one left, message 1, so the offset counts back from the newest row.
		ArrayList<ContentValues> alValues = Page("5501", "rider", 0, 2);
		assertEquals(2, alValues.size());
		assertEquals("2", alValues.get(0).getAsString(ChatDataAgent.NAME_MsgId));
		assertEquals("4", alValues.get(1).getAsString(ChatDataAgent.NAME_MsgId));

		alValues = Page("5501", "rider", 2, 2);
		assertEquals(1, alValues.size());
		assertEquals("1", alValues.get(0).getAsString(ChatDataAgent.NAME_MsgId));
	}

	@Test
	public void regTimeShowsAsTwelveHourClock()
	{
		// 00:30 shows as "오전 00:30" and 12:10 as "오후 12:10": the midnight hour stays 00 and the
		// noon hour stays 12.
		Insert(Msg("1", "5501", "rider", "2026-12-14 00:30:00"), Msg("2", "5501", "rider", "2026-12-14 12:10:00"));

		ArrayList<ContentValues> alValues = Page("5501", "rider", 0, 20);
		assertEquals("오전 00:30", alValues.get(0).getAsString(ChatDataAgent.NAME_RegDT));
		assertEquals("2026년12월14일 월요일", alValues.get(0).getAsString(ChatDataAgent.NAME_RegDTDetail));
		assertEquals("오후 12:10", alValues.get(1).getAsString(ChatDataAgent.NAME_RegDT));
	}

	@Test
	public void sameMsgIdReplacesTheStoredRow()
	{
		// Inserting message id 1 twice leaves one row whose text is the second one, "edited".
		Insert(Msg("1", "5501", "rider", "2026-12-14 08:00:00"));
		ContentValues values = Msg("1", "5501", "rider", "2026-12-14 08:00:00");
		values.put(ChatDataAgent.NAME_Msg, "edited");
		Insert(values);

		assertEquals("1", TotalCnt("5501", "rider"));
		assertEquals("edited", Page("5501", "rider", 0, 20).get(0).getAsString(ChatDataAgent.NAME_Msg));
	}

	@Test
	public void quotesInValuesAreKeptAsText()
	{
		// A login with an apostrophe is stored, counted, paged and marked read as plain text; its
		// unread count then drops to 0.
		Insert(Msg("1", "5501", "o'neil", "2026-12-14 08:00:00"));

		assertEquals("1", TotalCnt("5501", "o'neil"));
		assertEquals("1", Page("5501", "o'neil", 0, 20).get(0).getAsString(ChatDataAgent.NAME_MsgId));
		assertTrue(ChatDataAgent.UpdateReadYN("5501", "7", "o'neil", new ContentValues()));
		assertEquals("0", NoreadCnt("o'neil"));
	}

	@Test
	public void rowWithoutRequiredColumnStopsTheInsertAndKeepsEarlierRows()
	{
		// Message 2 lacks RegName: the insert returns false with -200 under "error", message 1
		// inserted before it stays, and message 3 after it is never stored.
		ContentValues bad = Msg("2", "5501", "rider", "2026-12-14 08:00:00");
		bad.remove(ChatDataAgent.NAME_RegName);
		ArrayList<ContentValues> arValues = new ArrayList<ContentValues>(Arrays.asList(
				Msg("1", "5501", "rider", "2026-12-14 08:00:00"), bad, Msg("3", "5501", "rider", "2026-12-14 09:00:00")));
		ContentValues errorValues = new ContentValues();

		assertFalse(ChatDataAgent.InsertChatMsg(arValues, errorValues));
		assertEquals(-200, (int) errorValues.getAsInteger("error"));
		assertEquals("1", TotalCnt("5501", "rider"));
	}

	@Test
	public void initializeDropsMessagesOlderThanThirtyDays()
	{
		// One row stamped long ago and one stamped now; after Release and a new Initialize only
		// the recent row is left.
		Insert(Msg("1", "5501", "rider", "2000-01-01 08:00:00"),
				Msg("2", "5501", "rider", com.elrevio.deliveryalarm.util.StringUtil.getCurrentDateTime()));
		ChatDataAgent.Release();
		assertTrue(ChatDataAgent.Initialize(RuntimeEnvironment.getApplication()));

		assertEquals("1", TotalCnt("5501", "rider"));
	}

	@Test
	public void everyStoreCallFailsBeforeInitialize()
	{
		// After Release, insert fails with error -2, every read and update returns false, and
		// sbCnt stays empty.
		ChatDataAgent.Release();
		ContentValues errorValues = new ContentValues();
		StringBuilder sbCnt = new StringBuilder();

		assertFalse(ChatDataAgent.InsertChatMsg(new ArrayList<ContentValues>(), errorValues));
		assertEquals(-2, (int) errorValues.getAsInteger("error"));
		assertFalse(ChatDataAgent.GetChatMsgFromLocalDB("5501", "7", "rider", 0, 20, new ArrayList<ContentValues>(), errorValues));
		assertFalse(ChatDataAgent.GetTotalCntFromLocalDB("5501", "7", "rider", sbCnt, errorValues));
		assertFalse(ChatDataAgent.GetNoreadChatMsgCntFromLocalDB("7", "rider", sbCnt, errorValues));
		assertFalse(ChatDataAgent.UpdateReadYN("5501", "7", "rider", errorValues));
		assertEquals("", sbCnt.toString());
	}

	@Test
	public void requestTextsQuoteEachArgument()
	{
		// Each argument is wrapped in single quotes and joined by ", ", with a quote inside
		// doubled, so "it's here" becomes 'it''s here'.
		assertEquals("exec fds_spDeliveryChat 'Reg', '5501', '10', '20', '7', 'rider', 'it''s here'",
				ChatDataAgent.RequestRegChatMsg("5501", "10", "20", "7", "rider", "it's here"));
		assertEquals("exec fds_spDeliveryChat 'Get', '5501', '10', '20', '7', 'rider'",
				ChatDataAgent.RequestChatMsg("5501", "10", "20", "7", "rider"));
		// The Ack request puts '0' in the three room fields before app id, login and the id list.
		assertEquals("exec fds_spDeliveryChat 'Ack', '0', '0', '0', '7', 'rider', '1,2,3'",
				ChatDataAgent.RequestChatMsgAck("7", "rider", "1,2,3"));
		assertEquals("exec fds_spDeliveryChatUseYN '10', '7', 'o''neil', 'Y'",
				ChatDataAgent.RequestChatUseYNUpdate("10", "7", "o'neil", "Y"));
	}
}
