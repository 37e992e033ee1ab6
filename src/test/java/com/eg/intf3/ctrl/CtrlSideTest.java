/*
 * Runs controller-side checks against one Console, started once for the whole class with a file
 * that maps IMSI numbers to cell numbers in its working folder. Each test connects a
 * DoorController on port 2013 under its own id. The tests share the Console and the fixture's
 * records, yet tell their own uploads apart by that id. Results are read back through Console
 * queries and the connection and upload events the fixture records.
 */
package com.eg.intf3.ctrl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eg.intf3.ConsoleFixture;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.msg.ControllerStatusInfo;
import com.eg.intf3.msg.LockStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.security.UpgradFileManager;
import com.eg.intf3.statistic.StatisticConsole;

import standin.DoorController;

/** Jobs C1-C8: the controller stand-in against a Console started as the program starts it. */
public class CtrlSideTest {
	private static ConsoleFixture fixture;

	@BeforeClass
	public static void start() throws Exception {
		// Each line pairs an IMSI with a cell number; the tests below expect the Console to look
		// these up for connecting controllers.
		fixture = ConsoleFixture.start("IMSITellNoInfo.txt", "460001111111111,13800000001\n460002222222222,13800000002\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	private DoorController connect(String ctrlUUID) throws Exception {
		DoorController ctrl = new DoorController("127.0.0.1", 2013, ctrlUUID);
		// This IMSI is on the first line of the mapping file, so the session is expected to get
		// cell number 13800000001.
		ctrl.imsi = "460001111111111";
		assertEquals(0, ctrl.connect());
		return ctrl;
	}

	@Test
	public void c1SessionInitialisedWithSimNumberAndHeartbeat() throws Exception {
		DoorController ctrl = connect("C1");
		assertTrue(ctrl.serverAuthOK);
		assertTrue(fixture.console.isCtrlOnline("C1"));
		assertTrue(fixture.opened.contains("C1"));
		assertEquals("13800000001", fixture.console.getCtrlSIMInfo("C1").getCellNo());
		// These two bytes are the frame Shared.isHeartbeat accepts; the DoorController counts the
		// echo the server sends back.
		ctrl.send(new byte[] { 0x00, 0x02 });
		Thread.sleep(300);
		assertEquals(1, ctrl.heartbeatEchoes);
		ctrl.close();
	}

	@Test
	public void c1WrongAuthDataAndMissingTag() throws Exception {
		DoorController ctrl = new DoorController("127.0.0.1", 2013, "C1BAD");
		ctrl.wrongAuth = true;
		// With wrong auth data, connect must return 2 and the controller must stay offline.
		assertEquals(2, ctrl.connect());
		assertFalse(fixture.console.isCtrlOnline("C1BAD"));
		// an uninitialised session is refused, and a handshake without its tags gets error 22
		assertEquals(1, DoorController.errorOf(ctrl.request(1)));
		assertEquals(22, DoorController.errorOf(ctrl.request(7, new TLV(5, new byte[] { 1 }))));
		ctrl.close();
	}

	@Test
	public void c2TimeSynchronise() throws Exception {
		DoorController ctrl = connect("C2");
		// The synchronized time, in whole seconds, must be within 5 of the local clock.
		assertEquals(System.currentTimeMillis() / 1000, ctrl.timeSync(), 5);
		ctrl.close();
	}

	@Test
	public void c3OnlineNotify() throws Exception {
		DoorController ctrl = connect("C3");
		assertEquals(0, ctrl.onlineNotify());
		// One online notify must produce two uploads for this controller, one of them with device
		// code 101.
		List<OnlineNotify> notifies = fixture.uploadsOf(OnlineNotify.class, "C3", 2);
		assertEquals(2, notifies.size());
		assertTrue(notifies.stream().anyMatch(notify -> notify.getDeviceCode() == 101));
		ctrl.close();
	}

	@Test
	public void c4UploadStatus() throws Exception {
		DoorController ctrl = connect("C4");
		assertEquals(0, ctrl.uploadStatus());
		// One status upload must reach the listener both as a ControllerStatusInfo and as a
		// LockStatusInfo for this controller.
		assertEquals(25, fixture.uploadsOf(ControllerStatusInfo.class, "C4", 1).get(0).getGsmSignal());
		LockStatusInfo lock = fixture.uploadsOf(LockStatusInfo.class, "C4", 1).get(0);
		assertEquals(90, lock.getBattery());
		assertEquals(1, lock.getRoomState());
		ctrl.close();
	}

	@Test
	public void c5UploadRecords() throws Exception {
		DoorController ctrl = connect("C5");
		assertEquals(0, ctrl.uploadRecord());
		UploadOpenRecord open = fixture.uploadsOf(UploadOpenRecord.class, "C5", 1).get(0);
		assertEquals(101, open.getDeviceCode());
		// The card number must come back as the unsigned long value 0x12345678.
		assertEquals(0x12345678L, open.getCardNoL());
		UploadAlertRecord alert = fixture.uploadsOf(UploadAlertRecord.class, "C5", 1).get(0);
		assertEquals(3, alert.getAlertType());
		ctrl.close();
	}

	@Test
	public void c6DownloadUpgradeFile() throws Exception {
		byte[] content = new byte[1300];
		// Byte i holds i*7 truncated to 8 bits, so a chunk placed at a wrong offset would not
		// match.
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		File file = new File(fixture.dir, "ctrl_0102.bin");
		Files.write(file.toPath(), content);
		// Registered under the same name the DoorController asks for when it downloads.
		UpgradFileManager.put("ctrl_0102.bin", file);
		DoorController ctrl = connect("C6");
		assertArrayEquals(content, ctrl.download("ctrl_0102.bin", content.length));
		// Keyword 5 for an unregistered file, with tag 15 holding four zero bytes and tag 16
		// holding 512 big-endian, must give error 38.
		assertEquals(38, DoorController.errorOf(ctrl.request(5, new TLV(14, "unknown.bin".getBytes()),
				new TLV(15, new byte[4]), new TLV(16, new byte[] { 0, 0, 2, 0 }))));
		ctrl.close();
	}

	@Test
	public void c7DataChangedNotifyNewImsi() throws Exception {
		DoorController ctrl = connect("C7");
		// Changing the IMSI must update both the stored IMSI and the cell number from the second
		// mapping line.
		assertEquals(0, ctrl.dataChanged("460002222222222"));
		assertEquals("460002222222222", fixture.console.getCtrlSIMInfo("C7").getImsi());
		assertEquals("13800000002", fixture.console.getCtrlSIMInfo("C7").getCellNo());
		ctrl.close();
	}

	@Test
	public void c8Disconnect() throws Exception {
		DoorController ctrl = connect("C8");
		Thread.sleep(100);
		ctrl.close();
		// Closing is handled asynchronously, hence the wait before checking.
		Thread.sleep(500);
		assertFalse(fixture.console.isCtrlOnline("C8"));
		assertTrue(fixture.closed.contains("C8"));
		// Statistics live in a process-wide singleton, so they are still there after the session
		// ends.
		assertTrue(StatisticConsole.getInstance().getCtrlStatistic("C8").getTotalConnTimes() > 0);
	}
}
