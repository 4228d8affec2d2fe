/*
 * Converts between plain data and compressed bytes in memory, using zlib or raw deflate streams
 * through Deflater and InflaterInputStream, and single-entry zip archives through ZipInputStream
 * and ZipOutputStream. Output is gathered in ByteArrayOutputStreams in 8192-byte chunks. Errors
 * are printed and reported as a null result. Text goes in and comes out through the platform
 * default charset.
 */
package com.elrevio.deliveryalarm.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

	/**
	 * Produces zlib-wrapped output (with header), which is the form Decompress reads back.
	 */
	public static byte[] Compress(String sInput){
		byte[] btInput = sInput.getBytes();
		return Compress(btInput, false);
	}

	/**
	 * bNoHeader true produces raw deflate data with no zlib header or checksum; the result is null
	 * only if an IOException is caught.
	 */
	public static byte[] Compress(byte[] btInput, boolean bNoHeader){
		byte[] btCompress = null;
		int nOutSize = 0;
		byte[] btOutput = new byte[8192];
			
		try {
			Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, bNoHeader);
			def.setInput(btInput);
			def.finish();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    
			// finish() was called first, so the loop drains every remaining output through the
			// fixed buffer until the deflater reports that it is finished.
			while(false == def.finished()){
				nOutSize = def.deflate(btOutput);
		        baos.write(btOutput, 0, nOutSize);
		    }
			def.end();

			btCompress = baos.toByteArray(); 
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return btCompress;
	}
	
	/**
	 * Inflates zlib-wrapped data and decodes the result as a String using the default charset;
	 * returns null if reading fails.
	 */
	public static String Decompress(byte[] btCompress){
		int nReadSize = 0;
		byte[] btRead = new byte[8192];
		String sDecompress = null;
		
		InflaterInputStream infis = new InflaterInputStream(new ByteArrayInputStream(btCompress));

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			do{
				nReadSize = infis.read(btRead);
				if(nReadSize > 0){
					baos.write(btRead, 0, nReadSize);
				}
			}while(nReadSize > 0);
			
			infis.close();
			
			sDecompress = baos.toString();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sDecompress;
	}

	
	public static byte[] DecompressZip_XMLFile(byte[] btCompress){
		return DecompressZip_SingleFile(btCompress);
	}
	
	/**
	 * Returns the bytes of the last entry in the archive, null if the archive has no entries or
	 * contains any directory entry, and whatever was read before the error if a zip error occurs.
	 */
	public static byte[] DecompressZip_SingleFile(byte[] btCompress){
		ZipEntry ze = null;
		int nReadSize = 0;
		byte[] btRead = new byte[8192];
		byte[] btDecompress = null;
		
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(btCompress));
		
		try {
			while ((ze = zin.getNextEntry()) != null) {
		        if (ze.isDirectory()) {
		        	zin.close();
		        	return null;
		        }

				nReadSize = 0;
				btRead = new byte[8192];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				do{
					nReadSize = zin.read(btRead);
					if(nReadSize > 0){
						baos.write(btRead, 0, nReadSize);
					}
				}while(nReadSize > 0);
				
				btDecompress = baos.toByteArray();
				baos.close();
			}
			
			zin.close();
		} 
		catch (ZipException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return btDecompress;
	}
	
	public static byte[] CompressZip_SingleFile(byte[] btPlain, String sFileName){
		// The raw-deflate pass over the input supplies the entry's compressed size; the bytes
		// written to the archive come from the plain input.
		byte[] btCompress = Compress(btPlain, true); // 무형식 압축
		if(null == btCompress) return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			CRC32 crc = new CRC32();
			// The CRC is computed over the uncompressed input, as a zip entry's checksum requires.
			crc.update(btPlain);
			
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baos));
			
			ZipEntry entry = new ZipEntry(sFileName);
			entry.setMethod(ZipEntry.DEFLATED);
			entry.setCompressedSize(btCompress.length);
			entry.setCrc(crc.getValue());
			
			zos.putNextEntry(entry);
			
			zos.write(btPlain);
			zos.closeEntry();
			zos.close();
			baos.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// The archive bytes are read only after the zip and buffered streams are closed, so all
		// pending output has been flushed into baos.
		btCompress = baos.toByteArray();
		return btCompress;
	}
	
}
