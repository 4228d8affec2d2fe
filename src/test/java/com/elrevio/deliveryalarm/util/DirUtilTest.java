/*
 * Checks DirUtil's folder and file helpers under Robolectric: making and clearing folders, writing
 * files, copying assets into the database and external files folders, unzipping those whose names
 * end in .zip, and writing to external storage once it is mounted. The assets used are expected to
 * hold "alpha", "beta" and "seed rows", with seed.db.zip 123 bytes long and bad.db.zip unusable as
 * a zip.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirUtilTest {
	private Application mApp = null;

	private static String Read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Tests that skip this call see external storage writes refused; mkdirs makes sure the storage
	 * root exists for the files written there.
	 */
	private static void MountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void makesWritesAndClearsFolders() throws IOException {
		String sDir = mApp.getFilesDir().getAbsolutePath() + "/cache";
		// Creates cache and cache/sub, which the writes into sub below need; no x.txt file is
		// made, as the later listing of sub shows.
		assertTrue(DirUtil.MakeDirectory(mApp, sDir + "/sub/x.txt", true));
		assertTrue(DirUtil.WriteToFile(sDir + "/a.txt", "a".getBytes(StandardCharsets.UTF_8)));
		assertTrue(DirUtil.WriteToFile(sDir + "/sub/keep.txt", "k".getBytes(StandardCharsets.UTF_8)));
		assertTrue(DirUtil.WriteToFile(sDir + "/sub/drop.txt", "d".getBytes(StandardCharsets.UTF_8)));

		// Removes files under sDir, sub included, except names in the keep list: a.txt and
		// drop.txt go, keep.txt and the sub folder stay.
		DirUtil.ClearDirectoryPersistent(mApp, sDir, new ArrayList<String>(Arrays.asList("keep.txt")));
		assertEquals(Arrays.asList("keep.txt"), Arrays.asList(new File(sDir, "sub").list()));
		assertFalse(new File(sDir, "a.txt").exists());

		// The path is relative to the files folder, and this call empties sub, keep.txt included.
		DirUtil.ClearDirectory(mApp, "cache/sub");
		assertEquals(0, new File(sDir, "sub").list().length);
	}

	@Test
	public void copiesAssetsAndUnzipsCompressedOnes() throws IOException {
		assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8), DirUtil.GetDataFromASSET(mApp, "docs/a.txt"));

		File dir = new File(mApp.getFilesDir(), "docs");
		dir.mkdirs();
		// Copies each asset under docs into dir, so b.txt holds "beta".
		assertTrue(DirUtil.MoveAssetFilesToDirectory(mApp, "docs", dir.getAbsolutePath()));
		assertEquals("beta", Read(new File(dir, "b.txt")));

		// The .zip asset is unzipped into the database folder under the given name.
		assertTrue(DirUtil.CopyAssetFileToDatabaseFolder(mApp, "seed.db.zip", "seed.db"));
		assertEquals("seed rows", Read(mApp.getDatabasePath("seed.db")));

		// With true the zip is unpacked; with false it is copied as is, keeping the asset's 123
		// bytes.
		assertTrue(DirUtil.CopyAssetFileToExternalFilesFolder(mApp, "seed.db.zip", "db", "seed.db", true));
		assertEquals("seed rows", Read(new File(mApp.getExternalFilesDir("db"), "seed.db")));
		assertTrue(DirUtil.CopyAssetFileToExternalFilesFolder(mApp, "seed.db.zip", "db", "seed.zip", false));
		assertEquals(123, new File(mApp.getExternalFilesDir("db"), "seed.zip").length());
	}

	@Test
	public void writesToMountedExternalStorage() throws IOException {
		MountExternalStorage();
		File root = Environment.getExternalStorageDirectory();

		// Returns the absolute path of the written file under the storage root.
		assertEquals(new File(root, "out.bin").getAbsolutePath(), DirUtil.WriteToSDCard("out.bin", new byte[] { 7 }));
		assertTrue(DirUtil.WriteLogToSDCard("app.log", "started"));
		assertTrue(DirUtil.WriteLogToSDCard("app.log", "stopped"));
		// Each call appends one line: a "yyyy-MM-dd HH:mm:ss" time stamp, a tab, the message and a
		// newline.
		assertTrue(Read(new File(root, "app.log")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tstarted\n"
				+ "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tstopped\n"));

		assertTrue(DirUtil.CopyAssetFileToDatabaseFolder(mApp, "seed.db", "plain.db"));
		assertTrue(DirUtil.CopyDatabaseFolderFileToSDCard(mApp, "plain.db"));
		assertEquals("seed rows", Read(new File(root, "plain.db")));
	}

	@Test
	public void nothingIsWrittenWithoutStorageOrSource() throws IOException {
		// Without mounted storage, storage writes give null or false; missing assets or database
		// files give false; and WriteToFile does not create missing parent folders.
		assertNull(DirUtil.WriteToSDCard("out.bin", new byte[] { 7 }));
		assertFalse(DirUtil.WriteLogToSDCard("app.log", "started"));
		assertNull(DirUtil.GetDataFromASSET(mApp, "docs/none.txt"));
		assertFalse(DirUtil.CopyAssetFileToDatabaseFolder(mApp, "none.db", "none.db"));
		assertFalse(DirUtil.CopyDatabaseFolderFileToSDCard(mApp, "none.db"));
		assertTrue(DirUtil.CopyAssetFileToDatabaseFolder(mApp, "seed.db", "plain.db"));
		assertFalse(DirUtil.CopyDatabaseFolderFileToSDCard(mApp, "plain.db"));
		assertFalse(DirUtil.WriteToFile(mApp.getFilesDir() + "/no/dir/f", new byte[1]));
	}

	@Test
	public void existingDatabaseIsNotReplaced() throws IOException {
		File db = mApp.getDatabasePath("seed.db");
		db.getParentFile().mkdirs();
		Files.write(db.toPath(), "mine".getBytes(StandardCharsets.UTF_8));

		// An existing database file is kept, and the call still returns true.
		assertTrue(DirUtil.CopyAssetFileToDatabaseFolder(mApp, "seed.db.zip", "seed.db"));
		assertEquals("mine", Read(db));
	}

	@Test
	public void failedUnzipLeavesNoFileThatLaterPassesAsCopied() {
		// A zip that fails to unpack returns false and leaves no file behind, so a second external
		// copy fails again instead of finding a file and passing.
		assertFalse(DirUtil.CopyAssetFileToDatabaseFolder(mApp, "bad.db.zip", "bad.db"));
		assertFalse(mApp.getDatabasePath("bad.db").exists());
		assertFalse(DirUtil.CopyAssetFileToExternalFilesFolder(mApp, "bad.db.zip", "db", "bad.db", true));
		assertFalse(DirUtil.CopyAssetFileToExternalFilesFolder(mApp, "bad.db.zip", "db", "bad.db", true));
	}

	@Test
	public void onlyATrailingZipCountsAsCompressed() {
		// Only a lowercase ".zip" at the very end, after at least one character, counts; null is
		// refused rather than throwing.
		assertTrue(DirUtil.IsCompressFileName("db.zip"));
		assertFalse(DirUtil.IsCompressFileName("db.zip.bak"));
		assertFalse(DirUtil.IsCompressFileName("db.ZIP"));
		assertFalse(DirUtil.IsCompressFileName(".zip"));
		assertFalse(DirUtil.IsCompressFileName(null));
	}
}
