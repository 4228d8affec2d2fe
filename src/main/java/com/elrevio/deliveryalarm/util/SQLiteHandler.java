/*
 * Keeps one SQLite database file open through reference-counted read and write handles, and offers
 * row helpers that report failures both in a caller-supplied ContentValues (keys "Error" and
 * "ErrorMsg") and in last-error fields. Initialize must run first: it fixes the path and version
 * and copies the DDL arrays that the inner helper runs when the file is created or upgraded.
 * Callers get a handle from GetDB, pass it to InsertORUpdate, Update, Delete, Fetch or RawQuery,
 * and then return it through ReleaseDB, which closes the matching helper once its count falls to
 * zero. Release tears everything down regardless of outstanding handles.
 */
package com.elrevio.deliveryalarm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;

@SuppressWarnings("nls")
public class SQLiteHandler {
	private static final String	TAG								= "SQLiteHandler";

	/**
	 * Passed to both helpers; when it is higher than the version stored in the file, opening runs
	 * onUpgrade.
	 */
	private int								mnDBVer							= 0;
	private String						msDBPath						= null;
	/**
	 * Run in array order by onCreate, and again after marDropDDL on upgrade; null skips that step.
	 */
	private String[]					marCreateDDL				= null;
	private String[]					marDropDDL					= null;

	/**
	 * Two helpers over the same file, so the read and write handles are opened and closed
	 * independently of each other.
	 */
	private DBHelper					mReadDBHelper				= null;
	private DBHelper					mWriteDBHelper			= null;

	private SQLiteDatabase		mReadDB							= null;
	private SQLiteDatabase		mWriteDB						= null;

	/**
	 * Number of GetDB calls of each kind not yet matched by ReleaseDB; the helper is closed only
	 * when its count returns to zero.
	 */
	private int									mnReadDBRefCnt			= 0;
	private int									mnWriteDBRefCnt			= 0;

	/**
	 * Reset to ERR_SUCCESS at the start of each row operation, while msLastErrorMsg keeps the
	 * message of the latest SQLException until another one replaces it.
	 */
	private int									mnLastError					= 0;
	private String							msLastErrorMsg			= null;

	public int GetLastError() {
		return mnLastError;
	}

	public String GetLastErrorMsg() {
		return msLastErrorMsg;
	}

	/**
	 * ERR_NO_DATA is positive, unlike ERR_SQL_EXCEPTION, and Fetch and RawQuery also write -1 into
	 * errorValues for a null or closed cursor, which is not one of these constants.
	 */
	public static final int		ERR_NO_DATA					= 1;
	public static final int		ERR_SUCCESS					= 0;
	public static final int		ERR_SQL_EXCEPTION		= -200;

	/**
	 * Synchronized so that the handle fields and both counts change together across threads. A
	 * readable open is skipped without counting when no read handle exists yet and the write
	 * handle is locked by any thread, so GetDB(false) then returns null. On close, the count drops
	 * and at zero the helper is closed and the handle cleared.
	 */
	private synchronized void Handle_Connect(boolean bOpen, boolean bWritable) {
		if (bOpen) {
			if (bWritable) {
				if (mWriteDB == null) {
					mWriteDB = mWriteDBHelper.getWritableDatabase();
				}
				mnWriteDBRefCnt++;
			}
			else {
				if (mReadDB == null) {
					if (mWriteDB != null) {
						if (mWriteDB.isDbLockedByCurrentThread() || mWriteDB.isDbLockedByOtherThreads()) {
							Log.e(TAG, "get readable. writedb locked: " + mWriteDB.isDbLockedByCurrentThread() + ":"
									+ mWriteDB.isDbLockedByOtherThreads());
							return;
						}
					}
					if (mReadDBHelper != null) {
						mReadDB = mReadDBHelper.getReadableDatabase();
					}
				}
				mnReadDBRefCnt++;
				// These checks only log; they do not stop a read handle from being handed out
				// while others are open.
				if (mnWriteDBRefCnt > 0) {
					Log.e(TAG, "get readable. mnWriteDBRefCnt : " + mnWriteDBRefCnt);
				}
				if (mnReadDBRefCnt > 1) {
					Log.e(TAG, "get readable. mnReadDBRefCnt : " + mnReadDBRefCnt);
				}
			}
		}
		else {
			if (bWritable) {
				mnWriteDBRefCnt--;
				if (mnWriteDBRefCnt == 0) {
					if (mWriteDBHelper != null) mWriteDBHelper.close();
					mWriteDB = null;
				}
			}
			else {
				mnReadDBRefCnt--;
				if (mnReadDBRefCnt == 0) {
					if (mReadDBHelper != null) mReadDBHelper.close();
					mReadDB = null;
				}
			}
		}
	}

	/**
	 * Counts the rows matching the raw WHERE text, with no bind arguments, and returns true for a
	 * count above zero. A null condition counts the whole table, and a null, closed or empty
	 * cursor is treated as "no row". The count is read by index 0, so the alias is not used.
	 */
	private boolean IsExistRow(SQLiteDatabase db, String sTableName, String sCondition) {
		boolean bRet = false;
		Cursor cursor = null;

		cursor = db.query(sTableName, new String[] { "count(*) as Cnt" }
				, sCondition, null, null, null, null);

		if (cursor == null) {
			Log.w(TAG, "IsExistRow. cursor is null");
			return false;
		}

		if (cursor.isClosed()) {
			Log.w(TAG, "IsExistRow. cursor is closed");
			return false;
		}

		if (cursor.moveToFirst() == false) {
			cursor.close();
			Log.w(TAG, "IsExistRow. row not found. ambiguous error");
			return false;
		}

		bRet = cursor.getInt(0) != 0;

		cursor.close();

		return bRet;
	}

	/* ***************************** Public Methods ***************************** */
	public boolean Initialize(Context ctx, String sDBPath, int nDBVer, String[] arCreateDDL, String[] arDropDDL,
			boolean bSDCard) {
		// The version is stored before the storage check, so it is set even when false is
		// returned. With bSDCard, the external storage must be mounted, otherwise false comes back
		// and no helpers are created; a path such as "alarm/data.db" then becomes the external
		// root, a slash, and that path.
		mnDBVer = nDBVer;
		if (bSDCard) {
			boolean bExisted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			if (bExisted == false) return false;

			String sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			msDBPath = sPath + "/" + sDBPath;
		}
		else {
			msDBPath = sDBPath;
		}

		// The arrays are cloned so that later changes the caller makes to its own arrays do not
		// alter the DDL that runs.
		if (arCreateDDL != null) marCreateDDL = arCreateDDL.clone();
		if (arDropDDL != null) marDropDDL = arDropDDL.clone();

		// Must come after msDBPath and mnDBVer are set, because the DBHelper constructor reads
		// both.
		mReadDBHelper = new DBHelper(ctx);
		mWriteDBHelper = new DBHelper(ctx);

		return true;
	}

	/**
	 * Closes handles and helpers and zeroes both counts even while callers still hold handles from
	 * GetDB; Initialize must run again before the next GetDB.
	 */
	public void Release() {
		if (mReadDB != null) {
			mReadDB.close();
			mReadDB = null;
		}

		if (mWriteDB != null) {
			mWriteDB.close();
			mWriteDB = null;
		}

		if (marCreateDDL != null) marCreateDDL = null;

		if (marDropDDL != null) marDropDDL = null;

		mnReadDBRefCnt = 0;
		mnWriteDBRefCnt = 0;

		if (mReadDBHelper != null) {
			mReadDBHelper.close();
			mReadDBHelper = null;
		}

		if (mWriteDBHelper != null) {
			mWriteDBHelper.close();
			mWriteDBHelper = null;
		}
	}

	/**
	 * Each call must be matched by exactly one ReleaseDB with the returned object; all writable
	 * callers share the same handle.
	 */
	public SQLiteDatabase GetDB(boolean bWritable) {
		Handle_Connect(true, bWritable);
		return bWritable ? mWriteDB : mReadDB;
	}

	public void ReleaseDB(SQLiteDatabase db) {
		// Any handle other than the current mWriteDB is released as a read handle. A null one was
		// never counted by GetDB, so it releases nothing.
		if (db == null) return;
		Handle_Connect(false, db == mWriteDB);
	}

	/**
	 * With a condition, a row count decides between update and insert; true means insert returned
	 * a row id or update changed at least one row. Constraint failures from insertOrThrow land in
	 * the catch block, so errorValues must be non-null.
	 */
	public boolean InsertORUpdate(SQLiteDatabase db, String sTableName, String sCondition, ContentValues values,
			ContentValues errorValues) {
		boolean bRet = false;

		mnLastError = ERR_SUCCESS;

		try {
			// 조건이 없으면 무조건 insert
			if (sCondition == null) {
				// rowid 가 리턴된다.
				if (-1 != db.insertOrThrow(sTableName, null, values)) {
					bRet = true;
				}
			}
			else {
				// The same raw WHERE text is used for the count and for the update, with no bind
				// arguments.
				boolean bResult = IsExistRow(db, sTableName, sCondition);
				if (bResult) { // 데이터가 있을 경우
					if (db.update(sTableName, values, sCondition, null) > 0) {
						bRet = true;
					}
				}
				else { // 데이터가 없을 경우
					if (-1 != db.insertOrThrow(sTableName, null, values)) {
						bRet = true;
					}
				}
			}
		}
		catch (SQLException e) {
			errorValues.put("Error", ERR_SQL_EXCEPTION);
			errorValues.put("ErrorMsg", e.getMessage());
			mnLastError = ERR_SQL_EXCEPTION;
			e.printStackTrace();
			msLastErrorMsg = e.getMessage();

			bRet = false;
		}

		return bRet;
	}

	/**
	 * Unlike a plain update, no matching row is reported as ERR_NO_DATA. If a row matches but
	 * update reports zero changed rows, the result is false with mnLastError still ERR_SUCCESS.
	 */
	public boolean Update(SQLiteDatabase db, String sTableName, String sCondition, ContentValues values,
			ContentValues errorValues) {
		boolean bRet = false;

		mnLastError = ERR_SUCCESS;

		try {
			boolean bResult;

			bResult = IsExistRow(db, sTableName, sCondition);

			if (bResult == false) // 데이터가 없을 경우
			{
				errorValues.put("Error", ERR_NO_DATA);
				errorValues.put("ErrorMsg", "ERR_NO_DATA");
				mnLastError = ERR_NO_DATA;
				return false;
			}

			if (db.update(sTableName, values, sCondition, null) > 0) {
				bRet = true;
			}
		}
		catch (SQLException e) {
			errorValues.put("Error", ERR_SQL_EXCEPTION);
			errorValues.put("ErrorMsg", e.getMessage());
			mnLastError = ERR_SQL_EXCEPTION;
			e.printStackTrace();
			msLastErrorMsg = e.getMessage();

			bRet = false;
		}
		return bRet;
	}

	/**
	 * Returns true whenever no SQLException occurs, even if no row matched, because the deleted
	 * count is ignored; a null condition deletes every row of the table.
	 */
	public boolean Delete(SQLiteDatabase db, String sTableName, String sCondition, ContentValues errorValues) {
		boolean bRet = false;

		mnLastError = ERR_SUCCESS;

		try {
			db.delete(sTableName, sCondition, null);
			bRet = true;
		}
		catch (SQLException e) {
			errorValues.put("Error", ERR_SQL_EXCEPTION);
			errorValues.put("ErrorMsg", e.getMessage());
			mnLastError = ERR_SQL_EXCEPTION;
			msLastErrorMsg = e.getMessage();
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Appends one ContentValues per result row to alValues without clearing it first, keyed by the
	 * cursor's column names. Only arColName.length columns are read. No rows gives false with
	 * ERR_NO_DATA, while a null or closed cursor writes -1 into errorValues and leaves mnLastError
	 * at ERR_SUCCESS.
	 */
	public boolean Fetch(SQLiteDatabase db, String sTableName, String[] arColName, String sCondition, String sGroupBy,
			String sOrderBy, String sLimit, ArrayList<ContentValues> alValues, ContentValues errorValues) {
		boolean bRet = false;
		Cursor cursor = null;

		mnLastError = ERR_SUCCESS;

		try {
			cursor = db.query(sTableName, arColName, sCondition, null, sGroupBy, null, sOrderBy, sLimit);

			if (cursor == null) {
				errorValues.put("Error", -1);
				errorValues.put("ErrorMsg", "Fetch. cursor is null");
				Log.w(TAG, "Fetch. cursor is null");
				return false;
			}

			if (cursor.isClosed()) {
				errorValues.put("Error", -1);
				errorValues.put("ErrorMsg", "Fetch. cursor is closed");
				Log.w(TAG, "Fetch. cursor is closed");
				return false;
			}

			if (cursor.moveToFirst() == false) {
				errorValues.put("Error", ERR_NO_DATA);
				errorValues.put("ErrorMsg", "Fetch. ERR_NO_DATA");
				mnLastError = ERR_NO_DATA;
				cursor.close();
				return false;
			}

			do {
				ContentValues values = new ContentValues();

				for (int i = 0; i < arColName.length; i++) {
					// The type is checked per cell, so the same column can yield byte[] in one row
					// and a String in another.
					if (Cursor.FIELD_TYPE_BLOB == cursor.getType(i)) {
						values.put(cursor.getColumnName(i), cursor.getBlob(i));
					}
					else {
						values.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				alValues.add(values);

			} while (cursor.moveToNext());

			bRet = true;
		}
		catch (SQLException e) {
			errorValues.put("Error", ERR_SQL_EXCEPTION);
			errorValues.put("ErrorMsg", e.getMessage());
			mnLastError = ERR_SQL_EXCEPTION;
			e.printStackTrace();
			msLastErrorMsg = e.getMessage();
			bRet = false;
		}

		// Closes the cursor after a normal finish or a caught SQLException; the early returns
		// above close it themselves or have none open.
		if (cursor != null) cursor.close();

		return bRet;
	}

	/**
	 * Reads all matches and copies only the first into values; on false, values is left unchanged.
	 */
	public boolean Fetch(SQLiteDatabase db, String sTableName, String[] arColName, String sCondition,
			ContentValues values, ContentValues errorValues) {
		boolean bRet = false;

		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();
		bRet = Fetch(db, sTableName, arColName, sCondition, null, null, null, alValues, errorValues);
		if (bRet == true && alValues.isEmpty() == false) {
			values.putAll(alValues.get(0));
		}

		return bRet;
	}

	/**
	 * Same as the previous overload with an ORDER BY, so the first row in that order is the one
	 * copied. It differs from the sLimit overload below only in the type of the result container,
	 * which decides whether the fifth string is an ORDER BY or a LIMIT.
	 */
	public boolean Fetch(SQLiteDatabase db, String sTableName, String[] arColName, String sCondition, String sOrderBy,
			ContentValues values, ContentValues errorValues) {
		boolean bRet = false;

		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();

		bRet = Fetch(db, sTableName, arColName, sCondition, null, sOrderBy, null, alValues, errorValues);
		if (bRet == true && alValues.isEmpty() == false) {
			values.putAll(alValues.get(0));
		}

		return bRet;
	}

	public boolean Fetch(SQLiteDatabase db, String sTableName, String[] arColName, String sCondition,
			ArrayList<ContentValues> alValues, ContentValues errorValues) {
		return Fetch(db, sTableName, arColName, sCondition, null, null, null, alValues, errorValues);
	}

	public boolean Fetch(SQLiteDatabase db, String sTableName, String[] arColName, String sCondition, String sLimit,
			ArrayList<ContentValues> alValues, ContentValues errorValues) {
		return Fetch(db, sTableName, arColName, sCondition, null, null, sLimit, alValues, errorValues);
	}

	public boolean Fetch(SQLiteDatabase db, String sTableName, String[] arColName, String sCondition, String sGroupBy,
			String sLimit, ArrayList<ContentValues> alValues, ContentValues errorValues) {
		return Fetch(db, sTableName, arColName, sCondition, sGroupBy, null, sLimit, alValues, errorValues);
	}

	/**
	 * Runs arbitrary SQL text with no bind arguments. Column names come from the cursor, so every
	 * result column is captured, including computed ones. Row conversion and error reporting
	 * follow the main Fetch.
	 */
	public boolean RawQuery(SQLiteDatabase db, String sSQL, ArrayList<ContentValues> alValues, ContentValues errorValues) {
		boolean bRet = false;
		Cursor cursor = null;

		mnLastError = ERR_SUCCESS;

		try {
			cursor = db.rawQuery(sSQL, null);

			if (cursor == null) {
				errorValues.put("Error", -1);
				errorValues.put("ErrorMsg", "RawQuery. cursor is null");
				Log.w(TAG, "RawQuery. cursor is null");
				return false;
			}

			if (cursor.isClosed()) {
				errorValues.put("Error", -1);
				errorValues.put("ErrorMsg", "RawQuery. cursor is closed");
				Log.w(TAG, "RawQuery. cursor is closed");
				return false;
			}

			if (cursor.moveToFirst() == false) {
				mnLastError = ERR_NO_DATA;
				errorValues.put("Error", ERR_NO_DATA);
				errorValues.put("ErrorMsg", "ERR_NO_DATA");
				cursor.close();
				return false;
			}

			String[] arColName = cursor.getColumnNames();

			do {
				ContentValues values = new ContentValues();
				int nIndex = 0;
				for (String sName : arColName) {
					// nIndex is read by getType first and then incremented inside the put, so both
					// calls refer to the same column.
					if (Cursor.FIELD_TYPE_BLOB == cursor.getType(nIndex)) {
						values.put(sName, cursor.getBlob(nIndex++));
					}
					else {
						values.put(sName, cursor.getString(nIndex++));
					}
				}
				alValues.add(values);
			} while (cursor.moveToNext());

			bRet = true;
		}
		catch (SQLException e) {
			mnLastError = ERR_SQL_EXCEPTION;
			e.printStackTrace();

			msLastErrorMsg = e.getMessage();
			errorValues.put("Error", ERR_SQL_EXCEPTION);
			errorValues.put("ErrorMsg", e.getMessage());
			bRet = false;
		}

		if (cursor != null) cursor.close();

		return bRet;
	}

	/**
	 * Inner class, so each instance takes its file path and version from the enclosing handler
	 * when constructed.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, SQLiteHandler.this.msDBPath, null, SQLiteHandler.this.mnDBVer);
		}

		/**
		 * Execution stops at the first failing statement and the exception is passed on, so onCreate
		 * or onUpgrade fails, the version is not recorded and the next open runs the DDL again.
		 */
		private void ExecuteDDL(SQLiteDatabase db, String[] arDDL) {
			if (arDDL == null) return;

			try {
				for (String sDDL : arDDL) {
					db.execSQL(sDDL);
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}

		/**
		 * Runs only when the file is new, building the schema from the create DDL.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			ExecuteDDL(db, marCreateDDL);
		}

		/**
		 * Drops then recreates, so whatever the drop DDL removes is lost on every version
		 * increase.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, String.format("onUpgrade. oldVersion[%d] -> newVersion{%d]", oldVersion, newVersion));

			ExecuteDDL(db, marDropDDL);

			ExecuteDDL(db, marCreateDDL);

		}
	}
}
