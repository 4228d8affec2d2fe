/*
 * Checks CompressUtil's text compression and single-file zip helpers, using zips built with
 * java.util.zip. Text goes through Compress and Decompress, and a byte array through
 * CompressZip_SingleFile and both zip readers. The other tests pin down what the readers give for
 * several entries, a folder-only zip, bytes that are not a zip, and a stored entry.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressUtilTest {
	@Test
	public void compressesTextAndZipsASingleFile() throws Exception {
		// Korean text inside XML-like tags checks that non-ASCII characters survive the round
		// trip.
		String sText = "<T0>배달 알람 delivery alarm</T0>";
		assertEquals(sText, CompressUtil.Decompress(CompressUtil.Compress(sText)));

		byte[] btPlain = "line one of the orders file\nline two of the orders file\n".getBytes(StandardCharsets.UTF_8);
		// The given name becomes the zip entry's name, as the read below checks.
		byte[] btZip = CompressUtil.CompressZip_SingleFile(btPlain, "orders.txt");
		assertArrayEquals(btPlain, CompressUtil.DecompressZip_SingleFile(btZip));
		assertArrayEquals(btPlain, CompressUtil.DecompressZip_XMLFile(btZip));
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(btZip))) {
			assertEquals("orders.txt", zin.getNextEntry().getName());
		}
	}

	@Test
	public void zipOfSeveralEntriesGivesTheLastAndAFolderGivesNull() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			zos.putNextEntry(new ZipEntry("a.txt"));
			zos.write('a');
			zos.putNextEntry(new ZipEntry("b.txt"));
			zos.write('b');
		}
		// With two entries the reader returns the last entry's data, "b".
		assertArrayEquals(new byte[] { 'b' }, CompressUtil.DecompressZip_SingleFile(baos.toByteArray()));

		baos.reset();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			// A zip holding only a folder entry gives null, as do three bytes that are not a zip
			// at all.
			zos.putNextEntry(new ZipEntry("dir/"));
		}
		assertNull(CompressUtil.DecompressZip_SingleFile(baos.toByteArray()));
		assertNull(CompressUtil.DecompressZip_SingleFile(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void storedEntryIsReadAsStored() throws Exception {
		byte[] btPlain = "stored, not deflated".getBytes(StandardCharsets.UTF_8);
		// A STORED entry must carry its size and CRC before putNextEntry, or ZipOutputStream
		// throws a ZipException.
		CRC32 crc = new CRC32();
		crc.update(btPlain);
		ZipEntry entry = new ZipEntry("plain.txt");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(btPlain.length);
		entry.setCrc(crc.getValue());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			zos.putNextEntry(entry);
			zos.write(btPlain);
		}

		assertArrayEquals(btPlain, CompressUtil.DecompressZip_SingleFile(baos.toByteArray()));
	}
}
