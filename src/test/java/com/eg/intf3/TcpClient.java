/*
 * Opens a socket and starts a daemon thread that appends every chunk it reads to a thread-safe
 * StringBuffer. await polls that buffer for expected text. Each chunk is decoded with the platform
 * charset.
 */
package com.eg.intf3;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/** A plain TCP client on 127.0.0.1 (or ::1) collecting all the server sends. */
public class TcpClient {
	public final Socket socket;
	public final StringBuffer received = new StringBuffer();

	public TcpClient(int port) throws Exception {
		this("127.0.0.1", port);
	}

	public TcpClient(String host, int port) throws Exception {
		socket = new Socket(host, port);
		Thread reader = new Thread(() -> {
			try {
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop; an exception,
				// such as one from a closed socket, also ends the thread.
				for (int n; (n = in.read(buffer)) > 0;)
					received.append(new String(buffer, 0, n));
			} catch (Exception e) {
				// closed
			}
		});
		// A daemon thread, so a client that is never closed does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public void send(String text) throws Exception {
		// Text is sent as raw bytes with no framing, so the server decides where one message ends.
		socket.getOutputStream().write(text.getBytes());
	}

	/** waits up to 5 s for every text to be received */
	public String await(String... texts) throws InterruptedException {
		// Polls every 50 ms, at most 100 times, and stops early once all texts are present; the
		// asserts then report the first text still missing.
		for (int i = 0; i < 100 && !Arrays.stream(texts).allMatch(t -> received.indexOf(t) >= 0); i++)
			Thread.sleep(50);
		for (String text : texts)
			assertTrue("no " + text + " in " + received, received.indexOf(text) >= 0);
		return received.toString();
	}
}
