/*
 * Tests SQLiteHandler against a one-table database, items.db, opened with CREATE_DDL and DROP_DDL
 * before each test and closed after it. Every data call takes the database handle plus an
 * errorValues bag and returns a boolean. On failure the error code is read either from
 * GetLastError or from the "Error" key of that bag. Beyond insert, update, fetch, raw query and
 * delete, the tests cover the handle's use count, a version change that drops and recreates
 * tables, a create script that fails, and a database placed on external storage.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHandlerTest {
	/**
	 * Name is declared not null, which sqlErrorsGiveFalseWithSqlException uses to force an SQL
	 * error; Photo holds the blob checked after a round trip.
	 */
	private static final String[] CREATE_DDL = { "CREATE TABLE Item(Id int primary key, Name text not null, Photo blob)" };
	private static final String[] DROP_DDL = { "DROP TABLE IF EXISTS Item" };

	private SQLiteHandler mHandler = null;
	private SQLiteDatabase mDB = null;

	private static ContentValues Item(int nId, String sName) {
		ContentValues values = new ContentValues();
		values.put("Id", nId);
		values.put("Name", sName);
		return values;
	}

	/**
	 * Passes false as the last argument, so the file stays on internal storage; the handle from
	 * GetDB is kept for the test and released in Close.
	 */
	private void Open(int nDBVer) {
		mHandler = new SQLiteHandler();
		assertTrue(mHandler.Initialize(RuntimeEnvironment.getApplication(), "items.db", nDBVer, CREATE_DDL, DROP_DDL, false));
		mDB = mHandler.GetDB(true);
	}

	/**
	 * The handle is released before the handler, the reverse of the order in which Open took them.
	 */
	private void Close() {
		mHandler.ReleaseDB(mDB);
		mHandler.Release();
	}

	@Before
	public void setUp() {
		Open(1);
	}

	@After
	public void tearDown() {
		Close();
	}

	@Test
	public void insertsUpdatesFetchesQueriesAndDeletes() {
		ContentValues errorValues = new ContentValues();
		ContentValues values = Item(1, "cup");
		values.put("Photo", new byte[] { 1, 2, 3 });
		assertTrue(mHandler.InsertORUpdate(mDB, "Item", null, values, errorValues));
		// With a where clause and no matching row, InsertORUpdate inserts; the next call matches
		// Id=2 and updates the name from pan to pot, so only two rows exist.
		assertTrue(mHandler.InsertORUpdate(mDB, "Item", "Id=2", Item(2, "pan"), errorValues));
		assertTrue(mHandler.InsertORUpdate(mDB, "Item", "Id=2", Item(2, "pot"), errorValues));
		assertTrue(mHandler.Update(mDB, "Item", "Id=1", Item(1, "mug"), errorValues));

		ArrayList<ContentValues> alValues = new ArrayList<ContentValues>();
		// Ordered by Id, row 0 is Id 1, renamed to mug and still holding its blob, and row 1 is Id
		// 2 with the name pot.
		assertTrue(mHandler.Fetch(mDB, "Item", new String[] { "Id", "Name", "Photo" }, null, null, "Id", null, alValues, errorValues));
		assertEquals(2, alValues.size());
		assertEquals("mug", alValues.get(0).getAsString("Name"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, alValues.get(0).getAsByteArray("Photo"));
		assertEquals("pot", alValues.get(1).getAsString("Name"));

		ContentValues first = new ContentValues();
		// This overload fills one ContentValues from the first matching row instead of a list.
		assertTrue(mHandler.Fetch(mDB, "Item", new String[] { "Name" }, "Id=2", first, errorValues));
		assertEquals("pot", first.getAsString("Name"));

		alValues.clear();
		assertTrue(mHandler.RawQuery(mDB, "select Name, Photo from Item where Id=1", alValues, errorValues));
		assertArrayEquals(new byte[] { 1, 2, 3 }, alValues.get(0).getAsByteArray("Photo"));

		assertTrue(mHandler.Delete(mDB, "Item", "Id=1", errorValues));
		alValues.clear();
		assertTrue(mHandler.Fetch(mDB, "Item", new String[] { "Id" }, null, alValues, errorValues));
		assertEquals(1, alValues.size());
	}

	@Test
	public void noMatchingRowIsReportedAsNoData() {
		ContentValues errorValues = new ContentValues();

		// Updating or fetching when no row matches returns false with ERR_NO_DATA, not an SQL
		// error.
		assertFalse(mHandler.Update(mDB, "Item", "Id=9", Item(9, "none"), errorValues));
		assertEquals(SQLiteHandler.ERR_NO_DATA, mHandler.GetLastError());
		assertFalse(mHandler.Fetch(mDB, "Item", new String[] { "Id" }, null, new ArrayList<ContentValues>(), errorValues));
		assertEquals(SQLiteHandler.ERR_NO_DATA, mHandler.GetLastError());
		assertFalse(mHandler.RawQuery(mDB, "select * from Item", new ArrayList<ContentValues>(), errorValues));
		// RawQuery also puts the same code under "Error" in errorValues.
		assertEquals(SQLiteHandler.ERR_NO_DATA, (int) errorValues.getAsInteger("Error"));
	}

	@Test
	public void sqlErrorsGiveFalseWithSqlException() {
		ContentValues errorValues = new ContentValues();
		ContentValues noName = new ContentValues();
		noName.put("Id", 1);

		// Leaving out the not-null Name makes SQLite reject the insert, which is reported as
		// ERR_SQL_EXCEPTION.
		assertFalse(mHandler.InsertORUpdate(mDB, "Item", null, noName, errorValues));
		assertEquals(SQLiteHandler.ERR_SQL_EXCEPTION, (int) errorValues.getAsInteger("Error"));
		errorValues.clear();
		// A missing table gives ERR_SQL_EXCEPTION both for a query and for a delete.
		assertFalse(mHandler.RawQuery(mDB, "select * from Missing", new ArrayList<ContentValues>(), errorValues));
		assertEquals(SQLiteHandler.ERR_SQL_EXCEPTION, mHandler.GetLastError());
		assertFalse(mHandler.Delete(mDB, "Missing", null, errorValues));
		assertEquals(SQLiteHandler.ERR_SQL_EXCEPTION, mHandler.GetLastError());
	}

	@Test
	public void handleClosesOnlyWhenItsLastUserReleasesIt() {
		// A second GetDB returns the same open database and raises its use count; only the release
		// that brings the count to zero closes it.
		SQLiteDatabase second = mHandler.GetDB(true);
		assertSame(mDB, second);
		mHandler.ReleaseDB(second);
		assertTrue(mDB.isOpen());
		mHandler.ReleaseDB(mDB);
		assertFalse(mDB.isOpen());

		// Reassigned so that tearDown releases the newly opened handle instead of the closed one.
		mDB = mHandler.GetDB(true);
		assertNotSame(second, mDB);
	}

	@Test
	public void newVersionDropsAndRecreatesTheTables() {
		// Close, then Open with version 2, runs DROP_DDL and CREATE_DDL, so the row inserted under
		// version 1 is gone.
		assertTrue(mHandler.InsertORUpdate(mDB, "Item", null, Item(1, "cup"), new ContentValues()));
		Close();
		Open(2);

		assertFalse(mHandler.Fetch(mDB, "Item", new String[] { "Id" }, null, new ArrayList<ContentValues>(), new ContentValues()));
		assertEquals(SQLiteHandler.ERR_NO_DATA, mHandler.GetLastError());
	}

	@Test
	public void failedCreateDdlRunsAgainAtTheNextOpen() {
		SQLiteHandler handler = new SQLiteHandler();
		// The truncated CREATE statement makes the first GetDB throw SQLException.
		handler.Initialize(RuntimeEnvironment.getApplication(), "retry.db", 1, new String[] { "CREATE TABLE Item(Id int," }, null, false);
		assertThrows(SQLException.class, () -> handler.GetDB(true));
		handler.Release();

		// Reopening the same file at the same version runs the create script again, so the failed
		// open left version 1 unrecorded.
		handler.Initialize(RuntimeEnvironment.getApplication(), "retry.db", 1, CREATE_DDL, DROP_DDL, false);
		SQLiteDatabase db = handler.GetDB(true);
		assertTrue(handler.InsertORUpdate(db, "Item", null, Item(1, "cup"), new ContentValues()));
		handler.ReleaseDB(db);
		handler.Release();
	}

	@Test
	public void externalStorageDatabaseNeedsMountedStorage() {
		SQLiteHandler handler = new SQLiteHandler();

		// With true as the last argument, Initialize returns false here, where the test expects
		// external storage not to be mounted.
		assertFalse(handler.Initialize(RuntimeEnvironment.getApplication(), "ext.db", 1, CREATE_DDL, DROP_DDL, true));
	}
}
