/*
 * Drives a ReaderTcpServer through the per-reader client object it keeps, checking its replies.
 * The reader side is either the CardReader class, which answers requests itself, or a plain
 * TcpClient that the test answers by hand. Every request is followed by polling for its result, so
 * requests and checks run strictly one after another.
 */
package com.eg.intf3.cardreader.server;

import static org.junit.Assert.*;

import org.junit.Test;

import com.eg.intf3.TcpClient;

import standin.CardReader;

/** Job L2: ReaderTcpServer as a caller uses it, the reader played by its stand-in. */
public class ReaderTcpServerTest {

	/**
	 * Polls up to 5 s for a result and fails if none arrives.
	 */
	private static TcpClientObj awaitResult(TcpClientObj client) throws InterruptedException {
		for (int i = 0; i < 100 && !client.hasResult(); i++)
			Thread.sleep(50);
		assertTrue(client.hasResult());
		return client;
	}

	@Test
	public void readNumberWriteAndReadData() throws Exception {
		ReaderTcpServer server = new ReaderTcpServer();
		server.start();
		// The CardReader connects to port 4016; findClient finds it by address only after the
		// server has registered the connection, hence the polling loop.
		CardReader reader = new CardReader("127.0.0.1", 4016);
		TcpClientObj client = null;
		for (int i = 0; i < 100 && (client = server.findClient("127.0.0.1")) == null; i++)
			Thread.sleep(50);

		client.requestReadCardNo();
		assertTrue(awaitResult(client).isResultSucc());
		// The card number the CardReader reports must come back as 3001002003.
		assertEquals(Long.valueOf(3001002003L), client.getCardNo());

		client.requestWriteCardData(4, new byte[] { 1, 2, (byte) 0xAB });
		assertTrue(awaitResult(client).isResultSucc());
		client.requestReadCardData(3, 5);
		// Reading 5 bytes from offset 3 returns the byte before the write, the 3 written bytes and
		// the byte after it. This shows the write landed at offset 4 and that unwritten bytes read
		// as 0.
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xAB, 0 }, awaitResult(client).getReadData());

		client.requestReadCardData(60, 10);
		// A read of 10 bytes from offset 60 must fail and leave no read data.
		assertFalse(awaitResult(client).isResultSucc());
		assertNull(client.getReadData());
		client.requestReadCardData(4, 2);
		// A good read after the failure succeeds, so a failed request leaves the client usable.
		assertArrayEquals(new byte[] { 1, 2 }, awaitResult(client).getReadData());
		reader.close();
		server.stop();
	}

	/** the pkgId of the n-th request the reader received */
	private static String pkgId(TcpClient reader, int n) throws InterruptedException {
		// Index 0 of the split is the text before the first pkgId tag, so part n follows the n-th
		// request's tag and runs up to the '<' of its closing tag.
		for (int i = 0; i < 100 && reader.received.toString().split("<pkgId>").length <= n; i++)
			Thread.sleep(50);
		String part = reader.received.toString().split("<pkgId>")[n];
		return part.substring(0, part.indexOf('<'));
	}

	private static String response(String pkgId, String cardNo) {
		return "<EgCardReader name=\"Response\"><pkgId>" + pkgId + "</pkgId><request>ReadCardNo</request><succ>true</succ><cardNo>"
				+ cardNo + "</cardNo></EgCardReader>";
	}

	@Test
	public void lateAndUnreadableRepliesAreNotTheAnswer() throws Exception {
		ReaderTcpServer server = new ReaderTcpServer();
		server.start();
		// A plain socket, so the test chooses which reply is sent and when.
		TcpClient reader = new TcpClient(4016); // a reader answering by hand
		TcpClientObj client = null;
		for (int i = 0; i < 100 && (client = server.findClient("127.0.0.1")) == null; i++)
			Thread.sleep(50);

		client.requestReadCardNo();
		String first = pkgId(reader, 1);
		client.requestReadCardNo();
		String second = pkgId(reader, 2);
		// A reply that carries the first request's pkgId, arriving after the second request was
		// sent, must not count as the answer.
		reader.send(response(first, "1"));
		Thread.sleep(300);
		assertFalse(client.hasResult());

		// A reply to the current request with a non-numeric card number must end that request as a
		// failure.
		reader.send(response(second, "12x"));
		assertFalse(awaitResult(client).isResultSucc());
		reader.send("no start tag here");
		Thread.sleep(300);
		// After text with no start tag, the queue must hold less than the length of the start tag,
		// so such text is not kept.
		assertTrue(client.getXmlQueue().getXmlString().length() < "<EgCardReader".length());
		client.requestReadCardNo();
		// The third request's pkgId is taken from the third tag the reader received and is sent
		// back with it.
		reader.send(response(pkgId(reader, 3), "42"));
		assertEquals(Long.valueOf(42), awaitResult(client).getCardNo());
		reader.socket.close();
		Thread.sleep(200); // the reader closes first, so no TIME_WAIT holds the port for the next start
		server.stop();
	}
}
