package com.eg.intf3.cardreader.server;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.CardReader;

/** Job L2: ReaderTcpServer as a caller uses it, the reader played by its stand-in. */
public class ReaderTcpServerTest {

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
		CardReader reader = new CardReader("127.0.0.1", 4016);
		TcpClientObj client = null;
		for (int i = 0; i < 100 && (client = server.findClient("127.0.0.1")) == null; i++)
			Thread.sleep(50);

		client.requestReadCardNo();
		assertTrue(awaitResult(client).isResultSucc());
		assertEquals(Long.valueOf(3001002003L), client.getCardNo());

		client.requestWriteCardData(4, new byte[] { 1, 2, (byte) 0xAB });
		assertTrue(awaitResult(client).isResultSucc());
		client.requestReadCardData(3, 5);
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xAB, 0 }, awaitResult(client).getReadData());

		client.requestReadCardData(60, 10);
		assertFalse(awaitResult(client).isResultSucc());
		assertNull(client.getReadData());
		client.requestReadCardData(4, 2);
		assertArrayEquals(new byte[] { 1, 2 }, awaitResult(client).getReadData());
		reader.close();
		server.stop();
	}
}
