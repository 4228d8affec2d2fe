/*
 * Manages the on-device SQLite store for chat messages, the single table fds_ChatMsg, through
 * SQLiteHandler. Initialize hands the create and drop DDL to the handler and then removes messages
 * older than 30 days. RawQuery and InsertChatMsg each open a database handle from the handler, run
 * one statement or one insert, and release the handle before returning, copying the handler's last
 * error into errorValues on failure.
 */
package com.elrevio.deliveryalarm.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elrevio.deliveryalarm.LibGlobal;
import com.elrevio.deliveryalarm.util.SQLiteHandler;

import java.util.ArrayList;

/**
 * Owns the SQLiteHandler behind the chat table. Initialize must succeed before RawQuery or
 * InsertChatMsg, which otherwise report ERR_FAIL.
 */
public final class LocalStorageManager 
{
	public  static final String		DATABASE_NAME			= "Chat.db";
	private static final int		DATABASE_VERSION		= 1;	
	private static final boolean 	mbSDCard				= false;
	private static final String[] 	marDropDDL 				= { 
																"DROP TABLE IF EXISTS fds_ChatMsg" 
															};	
	public static final String TABLE_CHATMSG = "fds_ChatMsg";
	/**
	 * ReadYN defaults to N, so a stored message counts as unread until UpdateReadYN in
	 * ChatDataAgent sets it; MsgId as primary key allows one row per message id.
	 */
	private static final String[] marCreateDDL = 
			{ 
	//1. fds_ChatMsg : 채팅전송 Table
				"CREATE TABLE " + TABLE_CHATMSG + "("
					//Data						//Type					Null Check
					+ "MsgId\t\tint\t\t\t\tnot null,"  //0
					+ "RoomType\tint\t\t\t\tnot null," //1
					+ "RoomNo \t\tint\t\t\t\tnot null,"  //2
					+ "AppId\t\tint\t\t\t\tnot null,"    //3
					+ "LoginId\t\tvarchar(255)\tnot null,"  //4
					+ "RegName\t\tvarchar(255)\tnot null,"  //5
					+ "RegContent\ttext\t\t\tnot null,"    //6
					+ "RegDT\t\tdatetime\t\tnot null,"  //7
					+ "IsMy\t\tvarchar(1)\t\tnot null," //8
					+ "ReadYN\t\tvarchar(1)\t\tnot null default 'N',"  //9
					+ "PRIMARY KEY (MsgId)"
				+ ");"
			};
	private SQLiteHandler 			mSQLiteHandler      	= null;	
	/**
	 * Matches by name suffix only; no column of fds_ChatMsg ends in Image, so it is false for this
	 * table.
	 */
	public static boolean IsFieldTypeBLOB(String sName)
	{
		return (sName.endsWith("Image"));
	}
	
	public boolean Initialize(final  Context ctx)
	{

		mSQLiteHandler = new SQLiteHandler(); 
		 if(false == mSQLiteHandler.Initialize(ctx, DATABASE_NAME, DATABASE_VERSION, marCreateDDL, marDropDDL, mbSDCard))
		 {
			 return false;
		 }
		 //delete old data
		SQLiteDatabase db = mSQLiteHandler.GetDB(true);
		ContentValues errorValues = new ContentValues();
		// Runs on each successful Initialize, comparing RegDT against the current time; its result
		// is not checked, so a cleanup failure still lets Initialize return true.
		mSQLiteHandler.Delete(db, TABLE_CHATMSG,"RegDT < datetime('now', '-30 day')", errorValues);
		mSQLiteHandler.ReleaseDB(db);
		return true;
	}
	
	public void Release() 
	{
		if(mSQLiteHandler  != null )
		{
			mSQLiteHandler.Release();
			mSQLiteHandler = null;
		}
	}

	/**
	 * Returns true on success or when the last error is ERR_NO_DATA, and only other failures fill
	 * errorValues. The finally block releases the handle on every path.
	 */
	public boolean RawQuery(final String sSQL, ArrayList<ContentValues> alValues, ContentValues errorValues) 
	{
		if(mSQLiteHandler == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_FAIL);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "mSQLiteHandler is null");
			return false;
		}
		boolean bRet =  false;
		SQLiteDatabase db = null;
		try {
			db = mSQLiteHandler.GetDB(false);
			if(db == null)
			{
				errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_FAIL);
				errorValues.put(LibGlobal.KEY_ERRORMSG, " mSQLiteHandler.GetDB fail");
				return false;
			}
			bRet = mSQLiteHandler.RawQuery( db, sSQL, alValues,errorValues );			 
			if(bRet == true)	return bRet;
			// a query without rows is treated as success
			if(SQLiteHandler.ERR_NO_DATA == mSQLiteHandler.GetLastError()){
				return true;
			}
			errorValues.put(LibGlobal.KEY_ERROR, mSQLiteHandler.GetLastError());
			errorValues.put(LibGlobal.KEY_ERRORMSG, mSQLiteHandler.GetLastErrorMsg());		} 
		finally {
			mSQLiteHandler.ReleaseDB(db);
		}
		return false;
	}
	
	/**
	 * Each call wraps one InsertORUpdate in its own transaction. Returning false from inside the
	 * try skips setTransactionSuccessful, so endTransaction in the finally block rolls the change
	 * back; an exception is recorded as ERR_SQL_EXCEPTION with its message.
	 */
	public boolean InsertChatMsg(ContentValues values, String sCondition, ContentValues errorValues) 
	{
		if(mSQLiteHandler == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_FAIL);
			errorValues.put(LibGlobal.KEY_ERRORMSG, "mSQLiteHandler is null");
			return false;
		}
		SQLiteDatabase db = mSQLiteHandler.GetDB(true);
		if(db == null)
		{
			errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_FAIL);
			errorValues.put(LibGlobal.KEY_ERRORMSG, " mSQLiteHandler.GetDB fail");
			return false;
		}
		boolean bRet =  false;
		try {
				db.beginTransaction();			
				if(!mSQLiteHandler.InsertORUpdate(db, TABLE_CHATMSG,sCondition,values, errorValues))
				{
					errorValues.put(LibGlobal.KEY_ERROR, mSQLiteHandler.GetLastError());			
					errorValues.put(LibGlobal.KEY_ERRORMSG, mSQLiteHandler.GetLastErrorMsg());	
					return false;
				}
				db.setTransactionSuccessful();
				bRet = true;				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				errorValues.put(LibGlobal.KEY_ERROR, LibGlobal.ERR_SQL_EXCEPTION);
				errorValues.put(LibGlobal.KEY_ERRORMSG, e.getMessage());
				bRet = false;					
			}
			finally 
			{
				// endTransaction comes before ReleaseDB so the transaction is closed on the same
				// handle it began on.
				db.endTransaction();
				mSQLiteHandler.ReleaseDB(db);
			}
		return bRet;
	}
}
