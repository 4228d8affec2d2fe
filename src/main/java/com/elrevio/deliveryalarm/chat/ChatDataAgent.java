/*
 * Keeps one shared LocalStorageManager for the chat messages on the device and offers static calls
 * over it, plus builders that only format stored-procedure command strings for a server and run
 * nothing. Initialize must run before the local-database calls; until then, and after Release,
 * they put ERR_NOT_INITIALIZE into errorValues and return false. Messages come in through
 * InsertChatMsg, come back as pages or counts through raw SQL text, and are marked read per room
 * by UpdateReadYN. Every caller-given string is passed through EscapeSQL before it is placed
 * inside quotes.
 */
package com.elrevio.deliveryalarm.chat;

import android.content.ContentValues;
import android.content.Context;

import com.elrevio.deliveryalarm.LibGlobal;

import java.util.ArrayList;
import java.util.Locale;

public class ChatDataAgent 
{
	private static LocalStorageManager mLocalStorageManager = null;
	/**
	 * Builds a new manager on every call and returns its Initialize result; the field stays set
	 * even when that result is false.
	 */
	public static boolean Initialize(Context ctx)
	{
		mLocalStorageManager = new LocalStorageManager();
		return mLocalStorageManager.Initialize(ctx);
	}
	/**
	 * A second call finds the field null and does nothing.
	 */
	public static void Release()
	{
		if(mLocalStorageManager != null)
		{
			mLocalStorageManager.Release();
			mLocalStorageManager = null;
		}
	}
	// doubles single quotes so a value cannot end its SQL string literal
	private static String EscapeSQL(String sValue)
	{
		// For example, O'Neil becomes O''Neil; null stays null, and String.format then writes the
		// text null into the quoted slot.
		return sValue == null ? null : sValue.replace("'", "''");
	}
	/**
	 * The command strings put the action word first (Reg, Get, Ack) and fill each value into its
	 * own quoted slot; RequestChatMsgAck pads the three middle slots with '0' so app id and login
	 * id keep the same positions as in Reg and Get.
	 */
	public static String RequestRegChatMsg(String sRoomType, String sCallcenterId,String sAgencyId, String sAppId, String sLoginId, String sMsg) 
	{
		return String.format(Locale.KOREA,"exec fds_spDeliveryChat 'Reg', '%s', '%s', '%s', '%s', '%s', '%s'",EscapeSQL(sRoomType), EscapeSQL(sCallcenterId),EscapeSQL(sAgencyId), EscapeSQL(sAppId),EscapeSQL(sLoginId), EscapeSQL(sMsg));
	}
	public static String RequestChatMsg(String sRoomType, String sCallcenterId,String sAgencyId, String sAppId, String sLoginId) 
	{
		return String.format(Locale.KOREA,"exec fds_spDeliveryChat 'Get', '%s', '%s', '%s', '%s', '%s'",EscapeSQL(sRoomType), EscapeSQL(sCallcenterId), EscapeSQL(sAgencyId), EscapeSQL(sAppId), EscapeSQL(sLoginId));
	}
	public static String RequestChatMsgAck(String sAppId, String sLoginId, String sMsgIdSet) 
	{
		return String.format(Locale.KOREA,"exec fds_spDeliveryChat 'Ack', '0', '0', '0', '%s', '%s', '%s'",EscapeSQL(sAppId), EscapeSQL(sLoginId), EscapeSQL(sMsgIdSet));
	}
	
	public static String RequestChatUseYNUpdate(String sCallcenterId,String sAppId, String sLoginId, String sUseYN) 
	{
		return String.format(Locale.KOREA,"exec fds_spDeliveryChatUseYN '%s', '%s', '%s', '%s'",EscapeSQL(sCallcenterId), EscapeSQL(sAppId), EscapeSQL(sLoginId), EscapeSQL(sUseYN));
	}
	


	/**
	 * Stores the messages one at a time, each in its own transaction, and stops at the first
	 * failure, so rows before the failing one stay saved and errorValues holds that failure.
	 */
	public static boolean InsertChatMsg(ArrayList<ContentValues> arValues, ContentValues errorValues)
	{
		if(mLocalStorageManager == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_NOT_INITIALIZE);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "LocalStorageManager is null");
			return false;
		}
		boolean bRet = true;
		String sCondition = null;
		for(ContentValues values : arValues)
		{
			// The condition matches on MsgId, the table's primary key, so each row is keyed by its
			// message id when handed to InsertORUpdate.
			sCondition = NAME_MsgId + "='" + EscapeSQL(values.getAsString(NAME_MsgId)) + "'";
			if(mLocalStorageManager.InsertChatMsg(values, sCondition, errorValues) == false)
			{
				bRet = false;
				break;
			}
		}
		return bRet;
	}
	/**
	 * Keys used in the ContentValues rows; NAME_Msg maps to the RegContent column, RegDTDetail is
	 * a column alias produced by GetChatMsgFromLocalDB, and RoomName, RoomDesc and AgencyId appear
	 * only in the rows built by GetChatRoomFromLocalDB.
	 */
	public static String NAME_MsgId = "MsgId";
	public static String NAME_RoomType = "RoomType";
	public static String NAME_RoomNo = "RoomNo";
	public static String NAME_RegName = "RegName";
	public static String NAME_Msg = "RegContent";
	public static String NAME_RegDT = "RegDT";
	public static String NAME_IsMy = "IsMy";
	public static String NAME_RegDTDetail = "RegDTDetail";
	public static String NAME_DayboundaryYN = "DayboundaryYN";
	public static String NAME_RoomName = "RoomName";
	public static String NAME_RoomDesc = "RoomDesc";
	public static String NAME_AgencyId = "AgencyId";

	/**
	 * Returns one page for the room and user, oldest first. The inner select orders the MsgIds of
	 * the same room and user by RegDT descending. With nRowCnt 20 and nOffset 40 it skips their 40
	 * newest rows and takes the next 20.
	 */
	public static boolean GetChatMsgFromLocalDB(String sRoomType,String sAppId, String sLoginId, int nOffset,int nRowCnt,ArrayList<ContentValues> alValues, ContentValues errorValues) 
	{ 
		if(mLocalStorageManager == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_NOT_INITIALIZE);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "LocalStorageManager is null");
			return false;
		} 
		// Literal percent signs are doubled because String.format turns %% into the single % that
		// SQLite strftime needs. The first case gives a Korean AM/PM prefix with a 12-hour clock:
		// 15:30 becomes 오후 03:30, 12:05 stays 오후 12:05, and 00:10 becomes 오전 00:10. The second
		// case appends a weekday name chosen from strftime('%w'), where 0 is Sunday.
		String sSQL = String.format( "select MsgId, RegName, RegContent " 
								+ "," 
								+ "case when cast(strftime('%%H', RegDT) as integer) = 12 "
								+ "then '오후 '|| strftime('%%H:%%M', RegDT) "
								+ "\t\t when cast(strftime('%%H', RegDT) as integer) > 12 "
								+ "then '오후 '|| strftime('%%H:%%M', RegDT, '-12 hours')"
								+ "\t\t else '오전 '|| strftime('%%H:%%M', RegDT)  end as RegDT" 
								+ ", IsMy "
								+ ","
								+ "strftime('%%Y년%%m월%%d일', RegDT) || case when cast(strftime('%%w', RegDT) as integer)=0 then ' 일요일' " 
								+ "\t\t when cast(strftime('%%w', RegDT) as integer)=1 then ' 월요일' " 
								+ "\t\t when cast(strftime('%%w', RegDT) as integer)=2 then ' 화요일' " 
								+ "\t\t when cast(strftime('%%w', RegDT) as integer)=3 then ' 수요일'  " 
								+ "\t when cast(strftime('%%w', RegDT) as integer)=4 then ' 목요일' " 
								+ "\t\t when cast(strftime('%%w', RegDT) as integer)=5 then ' 금요일' " 
								+ "\t\t when cast(strftime('%%w', RegDT) as integer)=6 then ' 토요일' " 
								+ "\t\t else 'unknown'  end as RegDTDetail " 
								+ "from %s cm where RoomType='%s' and AppId='%s' and LoginId='%s' " 
								+ "\t\tand MsgId in (select MsgId from %s where RoomType=cm.RoomType and AppId=cm.AppId and LoginId=cm.LoginId order by RegDT desc limit %d offset %d " 
								+ "\t)order by cm.RegDT ASC", 
								LocalStorageManager.TABLE_CHATMSG,EscapeSQL(sRoomType),EscapeSQL(sAppId), EscapeSQL(sLoginId),LocalStorageManager.TABLE_CHATMSG,nRowCnt,nOffset); 
		// alValues receives the rows; a page past the end yields no rows and still returns true
		// when the handler reports ERR_NO_DATA.
		return mLocalStorageManager.RawQuery(sSQL, alValues, errorValues); 
	} 
	
	/**
	 * Fills two fixed rooms, 5501 and 5502, without reading the database, so it needs no
	 * Initialize and always returns true; the app and login ids are not used.
	 */
	public static boolean GetChatRoomFromLocalDB(String sAppId, String sLoginId,ArrayList<ContentValues> alValues, ContentValues errorValues) 
	{ 
		ContentValues values = new ContentValues();
		values.put(NAME_RoomType, "5501");
		values.put(NAME_RoomName,"센터 대화방");
		values.put(NAME_RoomDesc,"센터관리자 와 센터소속 라이더들의 대화방 입니다.");
		values.put(NAME_AgencyId,"0");
		alValues.add(values);
		
		values = new ContentValues();
		values.put(NAME_RoomType, "5502");
		values.put(NAME_RoomName,"공유센터 대화방");
		values.put(NAME_RoomDesc,"센터관리자 와 센터소속 라이더들, 공유센터들의 관리자와 공유센터소속 라이더들의 대화방 입니다.");
		values.put(NAME_AgencyId,"0");
		alValues.add(values);
		return true;
	}
	 
	public static boolean GetTotalCntFromLocalDB(String sRoomType,String sAppId, String sLoginId, StringBuilder sbCnt,ContentValues errorValues) 
	{ 
		if(mLocalStorageManager == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_NOT_INITIALIZE);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "LocalStorageManager is null");
			return false;
		} 
		// count(*) returns one row aliased Cnt, whose text value is appended to sbCnt; sbCnt is
		// appended to, not cleared.
		String sSQL = String.format( "select count(*) as Cnt from %s cm where RoomType ='%s' and AppId='%s' and LoginId='%s' ", 
							LocalStorageManager.TABLE_CHATMSG,EscapeSQL(sRoomType),EscapeSQL(sAppId), EscapeSQL(sLoginId)); 
		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();
		boolean bRet =  mLocalStorageManager.RawQuery(sSQL, alValues, errorValues);
		if(bRet)
		{
			sbCnt.append(alValues.get(0).getAsString("Cnt"));
		}
		return bRet;
	}	
	public static boolean GetNoreadChatMsgCntFromLocalDB(String sAppId, String sLoginId, StringBuilder sbCnt,ContentValues errorValues) 
	{ 
		if(mLocalStorageManager == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_NOT_INITIALIZE);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "LocalStorageManager is null");
			return false;
		} 
		// Unlike the total count, this spans every room of the user, counting rows whose ReadYN is
		// still the column default N.
		String sSQL = String.format( "select count(*) as Cnt from %s cm where AppId='%s' and LoginId='%s' and ReadYN='N' ", 
							LocalStorageManager.TABLE_CHATMSG,EscapeSQL(sAppId), EscapeSQL(sLoginId)); 
		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();
		boolean bRet =  mLocalStorageManager.RawQuery(sSQL, alValues, errorValues);
		if(bRet)
		{
			sbCnt.append(alValues.get(0).getAsString("Cnt"));
		}
		return bRet;
	}	

	public static boolean UpdateReadYN(String sRoomType,String sAppId, String sLoginId,ContentValues errorValues) 
	{ 
		if(mLocalStorageManager == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_NOT_INITIALIZE);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "LocalStorageManager is null");
			return false;
		} 
		// Marks every message of the room read in one statement; the update is sent through
		// RawQuery, and the unused list only satisfies its signature.
		String sSQL = String.format( "update %s set ReadYN='Y' where RoomType='%s' and AppId='%s' and LoginId='%s' ", 
							LocalStorageManager.TABLE_CHATMSG,EscapeSQL(sRoomType),EscapeSQL(sAppId),EscapeSQL(sLoginId)); 
		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();
		return mLocalStorageManager.RawQuery(sSQL, alValues, errorValues);
	}	
}
