/*
 * Blocking TCP helpers: open a connection with a timeout, write raw or length-prefixed bytes, and
 * read either a fixed byte count or a length-prefixed message. The framed pair works together:
 * WriteDataToSock sends a 4-byte big-endian length followed by the payload, and ReadDataFromSock
 * decodes it the same way. Timeouts are given in seconds and multiplied by 1000. Failures return
 * null or false and append the exception message to the caller's StringBuilder, and data read
 * comes back as byte[] under KEY_VALUE.
 */
package com.elrevio.deliveryalarm.util;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SockUtil {
	public final static String	KEY_VALUE	= "value";

	private final static int	READ_CHUNK_SIZE	= 8192;

	/**
	 * Returns a connected socket, or null after appending the error; a timeout of 0 waits without
	 * limit, and a host that cannot be resolved fails at connect as an IOException.
	 */
	public static Socket PrepareCommunication(String sHost, int nPort, int nConnectTimeout, StringBuilder sErrMsg) {
		SocketAddress sockAddress = new InetSocketAddress(sHost, nPort);
		Socket sock = new Socket();

		try {
			sock.connect(sockAddress, nConnectTimeout * 1000);
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
			sock = null;
		}
		catch (SocketException e) {
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
			sock = null;
		}
		catch (IOException e) {
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
			sock = null;
		}

		return sock;
	}

	/**
	 * Sends the string's bytes in the platform default charset with no length prefix, so the
	 * receiver must know the size in advance.
	 */
	public static boolean WriteDataToSock_DataOnly(Socket sock, String sData, StringBuilder sErrMsg) {
		if (sock == null) return false;

		if (sData == null) return false;

		boolean bRet = false;

		try {
			OutputStream sender = sock.getOutputStream();
			sender.write(sData.getBytes());
			bRet = true;
		}
		catch (IOException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}

		return bRet;
	}

	/**
	 * A 300-byte payload is sent as the prefix 00 00 01 2C followed by the 300 bytes.
	 */
	public static boolean WriteDataToSock(Socket sock, byte[] btData, StringBuilder sErrMsg) {
		if (sock == null) return false;

		if (btData == null) return false;

		int nDataSize = btData.length;

		boolean bRet = false;

		try {
			OutputStream sender = sock.getOutputStream();

			// 4-byte big-endian length prefix, then the payload
			ByteBuffer buff = ByteBuffer.allocate(4);

			buff.order(ByteOrder.BIG_ENDIAN);
			buff.putInt(nDataSize);
			sender.write(buff.array());
			sender.write(btData);

			bRet = true;
		}
		catch (IOException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}

		return bRet;
	}

	/**
	 * Loops because a single read may return fewer bytes than requested; end of stream before
	 * nDataSize bytes gives false and stores nothing. The timeout applies to each blocking read,
	 * and the socket is left open.
	 */
	public static boolean ReadDataFromSock_DataOnly(Socket sock, int nRecvTimeout, int nDataSize, ContentValues values,
			StringBuilder sErrMsg) {
		if (sock == null) return false;

		if (values == null) return false;

		InputStream reader = null;

		boolean bRet = false;

		try {
			sock.setSoTimeout(nRecvTimeout * 1000);

			reader = sock.getInputStream();

			byte[] buff = new byte[nDataSize];

			int nReadSize = 0;
			int nOffset = 0;
			while (nOffset < nDataSize) {
				nReadSize = reader.read(buff, nOffset, nDataSize - nOffset);
				if (-1 == nReadSize) break;

				nOffset += nReadSize;
			}

			bRet = (nDataSize == nOffset);

			if (bRet == true) {
				values.put(KEY_VALUE, buff);
			}
		}
		catch (SocketTimeoutException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}
		catch (SocketException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}
		catch (IOException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}

		return bRet;
	}

	public static boolean ReadDataFromSock(Socket sock, int nRecvTimeout, ContentValues values, StringBuilder sErrMsg) {
		if (sock == null) return false;

		if (values == null) return false;

		InputStream reader = null;

		boolean bRet = false;

		try {
			sock.setSoTimeout(nRecvTimeout * 1000);

			reader = sock.getInputStream();

			// length

			int nReadSize = 0;

			byte[] btData = new byte[4];

			int nOffset = 0;

			while (nOffset < 4) {
				nReadSize = reader.read(btData, nOffset, 4 - nOffset);
				if (-1 == nReadSize) break;

				nOffset += nReadSize;
			}

			ByteBuffer buff = ByteBuffer.allocate(4);

			buff.put(btData);
			// Flip rewinds to position 0 so getInt reads the four bytes just stored, in
			// ByteBuffer's default big-endian order, matching the writer.
			buff.flip();

			// A prefix cut short by end of stream becomes -1, and a negative decoded length is
			// rejected the same way.
			int nDataSize = (nOffset == 4 ? buff.getInt() : -1);

			if (nDataSize < 0) {
				bRet = false;
				sErrMsg.append("invalid data size");
			}
			else {
				// value
				ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(nDataSize, READ_CHUNK_SIZE));
				btData = new byte[Math.min(nDataSize, READ_CHUNK_SIZE)];

				nOffset = 0;

				while (nOffset < nDataSize) {
					nReadSize = reader.read(btData, 0, Math.min(btData.length, nDataSize - nOffset));
					if (-1 == nReadSize) break;

					out.write(btData, 0, nReadSize);
					nOffset += nReadSize;
				}

				bRet = (nDataSize == nOffset);

				if (bRet == true) {
					values.put(KEY_VALUE, out.toByteArray());
				}
			}
		}
		catch (SocketTimeoutException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}
		catch (SocketException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}
		catch (IOException e) {
			bRet = false;
			e.printStackTrace();
			sErrMsg.append(e.getMessage());
		}
		finally {
			// Closing a socket's input stream closes the socket, so after this method the socket
			// cannot carry another exchange.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bRet;
	}

}
