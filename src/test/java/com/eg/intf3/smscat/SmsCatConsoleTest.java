/*
 * Exercises SmsCatConsole and SmsGsmModemOne through files in a temporary working directory and
 * through log4j messages captured from the modem classes. workingDir writes the files and points
 * user.dir at that directory. From there init reads GsmModemValid.txt, or without it probes the
 * ports in GsmModemCandidate.txt and writes the valid file. Sending happens off the test thread,
 * so tests wait on captured log lines (ConsoleFixture.await, awaitLine) before asserting. With
 * neither file present, the console must stay not ready and refuse to send.
 */
package com.eg.intf3.smscat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.eg.intf3.ConsoleFixture;

import GSMModem.GSMModem_2;

/** Job L1: SmsCatConsole as the program joins it, the GSM modem driver played by its stand-in. */
public class SmsCatConsoleTest {

	/**
	 * Arguments alternate name and content, and an odd count fails at i + 1. user.dir is a
	 * process-wide property, so each call replaces the directory that earlier tests saw.
	 */
	private static File workingDir(String... fileNameAndContent) throws Exception {
		File dir = Files.createTempDirectory("sms").toFile();
		for (int i = 0; i < fileNameAndContent.length; i += 2)
			Files.write(new File(dir, fileNameAndContent[i]).toPath(), fileNameAndContent[i + 1].getBytes());
		System.setProperty("user.dir", dir.getPath());
		return dir;
	}

	@Test
	public void initFromValidFile() throws Exception {
		// Of three lines only the two key=value lines count, so "bad line" must be skipped without
		// failing init.
		workingDir("GsmModemValid.txt", "COM1=SN-A\nCOM2=SN-B\nbad line\n");
		SmsCatConsole sms = new SmsCatConsole();
		sms.init();
		assertTrue(sms.isReady());
		assertEquals(2, sms.sizeOfValidModem());
		sms.unInit();
	}

	@Test
	public void initByProbingCandidatesWritesValidFile() throws Exception {
		// Ports on the first line pair in order with serials on the second, and the written file
		// is expected to hold upper-cased ports.
		File dir = workingDir("GsmModemCandidate.txt", "com1,com2,com3\nSN-A,SN-B\n");
		SmsCatConsole sms = new SmsCatConsole();
		sms.init();
		assertTrue(sms.isReady());
		assertEquals("COM1=SN-A\nCOM2=SN-B\n", new String(Files.readAllBytes(new File(dir, "GsmModemValid.txt").toPath())));
		sms.unInit();
	}

	@Test
	public void withoutModemFilesNotReady() throws Exception {
		workingDir();
		SmsCatConsole sms = new SmsCatConsole();
		sms.init();
		assertFalse(sms.isReady());
		assertFalse(sms.sendSMS("13800000001", "hello"));
	}

	/** the messages logged by the classes from now on */
	private static List<String> log(Class<?>... classes) {
		// A copy-on-write list lets appender threads add while the test thread streams over it.
		final List<String> log = new CopyOnWriteArrayList<String>();
		for (Class<?> type : classes)
			org.apache.log4j.Logger.getLogger(type).addAppender(new AppenderSkeleton() {
				protected void append(LoggingEvent event) {
					log.add(event.getRenderedMessage());
				}

				public void close() {
				}

				// Only getRenderedMessage is kept, so no layout is needed.
				public boolean requiresLayout() {
					return false;
				}
			});
		return log;
	}

	/** waits up to 5 s for a line that starts with the text */
	private static void awaitLine(List<String> log, String start) throws InterruptedException {
		// Polls at most 100 times 50 ms, and returns quietly on timeout so the caller's assertions
		// report the failure.
		for (int i = 0; i < 100 && log.stream().noneMatch(l -> l.startsWith(start)); i++)
			Thread.sleep(50);
	}

	@Test
	public void sendTextAndBinaryThroughTheModems() throws Exception {
		final List<String> log = log(GSMModem_2.class);
		workingDir("GsmModemValid.txt", "COM1=SN-A\nCOM2=SN-B\n");
		SmsCatConsole sms = new SmsCatConsole();
		sms.init();
		// An empty number is accepted, but it must not reach a modem: the log size checked below
		// is exactly 2.
		assertTrue(sms.sendSMS("", "dropped"));
		assertTrue(sms.sendSMS("13800000001", "hello"));
		assertTrue(sms.sendSMS("13800000002", new byte[] { 0x12, 0x34 }));
		ConsoleFixture.await(log, 2);
		assertTrue(log.toString(), log.contains("GSMModem COM1 send SMS to 13800000001: hello"));
		// The binary message may go out on either modem, so only the prefix and the
		// space-separated hex tail are checked.
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("GSMModem COM") && l.endsWith("send binary SMS to 13800000002: 12 34")));
		assertEquals(2, log.size());
		sms.unInit();
	}

	@Test
	public void messageQueuedWhileDisconnectedIsSentOnReconnect() throws Exception {
		// SmsGsmModemOne's own logger is captured too, for the sleep message.
		List<String> log = log(GSMModem_2.class, SmsGsmModemOne.class);
		ExecutorService executor = Executors.newCachedThreadPool();
		SmsGsmModemOne modem = new SmsGsmModemOne(executor);
		modem.setDevicePort("COM7");
		modem.setAuthorSN("SN-A");
		modem.init();
		// Releasing the modem before queuing makes the sender sleep with "first" still pending.
		// Re-initialising it and queuing "second" must then deliver both.
		modem.getGsmModem().GSMModemRelease();
		modem.addSmsMessage(new SmsGsmMessage("13800000001", "first"));
		awaitLine(log, "SMS Message sender sleep...DevicePort=COM7");
		modem.getGsmModem().GSMModemInit();
		modem.addSmsMessage(new SmsGsmMessage("13800000002", "second"));
		// Only "second" is awaited, and "first" is checked afterwards, so the message queued while
		// disconnected must not be lost.
		awaitLine(log, "GSMModem COM7 send SMS to 13800000002: second");
		assertTrue(log.toString(), log.contains("GSMModem COM7 send SMS to 13800000001: first"));
		modem.unInit();
		executor.shutdown();
	}
}
