/*
 * Starts the alarm server script as a child java process with port argument 0, reads the port back
 * from the first line the process prints, and gives tests a tcp address for that port and a way to
 * end the process.
 */
package com.elrevio.deliveryalarm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs stubs/AlarmServer.java in its own process on a free loopback port, as the README does.
 */
class AlarmStub {
	private final Process mProcess;
	private final int mnPort;

	AlarmStub(File alarmFile, int nIntervalMs, int nDelayMs) throws IOException {
		mProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AlarmServer.java", "0",
				alarmFile.getPath(), String.valueOf(nIntervalMs), String.valueOf(nDelayMs))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line; the port is the text after the last
		// colon, so a line ending in ":51234" gives 51234.
		String sLine = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
		mnPort = Integer.parseInt(sLine.substring(sLine.lastIndexOf(':') + 1));
	}

	String Address() {
		return "tcp:127.0.0.1:" + mnPort;
	}

	void Stop() {
		mProcess.destroy();
	}
}
