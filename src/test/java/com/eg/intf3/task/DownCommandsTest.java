/*
 * Sends down commands through one shared Console that ConsoleFixture starts with controller D
 * connected. Each test checks the returned Task and the packets that the DoorController records in
 * its commands map by keyword. complete() dispatches synchronously and requires completion with
 * RESULTCODE_OK. Further tests cover PutPopedoms split into groups, the upgrade download, error
 * bytes, silence and timeouts, rejected messages, per-message listeners, controllers that come
 * online after dispatch, and wake-up by SMS. The fixture is static, so a test that changes the
 * popedom limit or the SMS sender restores it before returning.
 */
package com.eg.intf3.task;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eg.intf3.Console;
import com.eg.intf3.ConsoleFixture;
import com.eg.intf3.EgIntf3Config;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.listener.OneTaskStateChangeAdapter;
import com.eg.intf3.listener.SMSSender;
import com.eg.intf3.msg.*;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;

import standin.DoorController;

/** Jobs D1-D12: down commands through Console to the controller stand-in. */
public class DownCommandsTest {
	private static ConsoleFixture fixture;
	private static Console console;
	private static DoorController ctrl;

	@BeforeClass
	public static void start() throws Exception {
		// One valid modem entry gives the console a working SMS sender for the GPRS wake-up test.
		fixture = ConsoleFixture.startWith("D", "GsmModemValid.txt", "COM1=SN-0001\n");
		console = fixture.console;
		ctrl = fixture.ctrl;
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	/**
	 * The XML form must also report state 4, the same value the app port shows for finished tasks.
	 */
	private static Task complete(BasicMsg msg) {
		Task task = console.dispatchTaskSync(msg);
		assertEquals(Task.STATE_COMPLETE, task.getState());
		assertEquals(Task.RESULTCODE_OK, task.getResultCode());
		assertTrue(task.toXml().contains("<state>4</state>"));
		return task;
	}

	@Test
	public void d1QueryStatus() {
		LockStatusInfo status = (LockStatusInfo) complete(new QueryStatus(101, "D")).getResult();
		assertEquals(1, status.getRoomState());
	}

	@Test
	public void d2SetupDevice() {
		SetupDevice msg = new SetupDevice("D");
		msg.addDeviceSetupInfo(1, 101, 1, "25500");
		complete(msg);
		// Only checks that a packet with keyword 20 reached the controller, not its content.
		assertNotNull(ctrl.commands.get(20));
	}

	@Test
	public void d3SetupParameter() {
		ControllerParameter parameter = new ControllerParameter();
		parameter.setMatchCode("mySystemKey");
		complete(new SetupParameter("D", 0, parameter));
		LockParameter lockParameter = new LockParameter();
		lockParameter.setOpenDelay(5);
		complete(new SetupParameter("D", 101, lockParameter));
	}

	@Test
	public void d4SetupKeyWrappedWithKey0() {
		byte[] key = ByteUtils.hexToByteArray("00112233445566778899AABBCCDDEEFF");
		SetupKey msg = new SetupKey("D", 0);
		msg.addKeyInfo(new DESKeyInfo(1, 2, key));
		complete(msg);
		// Tag 23 inside tag 118 must decrypt, with 3DES-CBC under KeyIVManager.getKey(2, 0) and
		// getIV(2), to the plain key. Tag 24 must hold that key's CRC32.
		List<TLV> keyInfo = TLV.convertArrayToTLVList(ctrl.commands.get(21).findTLVByTag(118).getValue());
		assertArrayEquals(key, Des2Utils.do3DesCBC(TLV.findTLVByTag(keyInfo, 23).getValue(), KeyIVManager.getKey(2, 0), KeyIVManager.getIV(2), Des2Utils.OPER_DECRYPT));
		assertEquals(CrcUtils.crc32(key), ByteUtils.getIntFromArray(TLV.findTLVByTag(keyInfo, 24).getValue()));
	}

	@Test
	public void d5PutPopedomsSplitIntoAGroup() throws Exception {
		// With 2 per packet, 5 popedoms need 3 packets (2 + 2 + 1). dispatchTask returns one group
		// ID, and the limit is restored right after dispatch, before the group finishes.
		console.setMaxPopedomCountPerPacket(2);
		PutPopedoms msg = new PutPopedoms("D", 101);
		for (int i = 1; i <= 5; i++)
			msg.addPopedom(new Popedom(1000L + i));
		long groupID = console.dispatchTask(msg);
		console.setMaxPopedomCountPerPacket(20);
		// Waits up to 5 s for a change with the group ID, and findFirst().get() throws if none
		// arrived.
		for (int i = 0; i < 100 && fixture.taskChanges.stream().noneMatch(t -> t.getTaskID() == groupID); i++)
			Thread.sleep(50);
		// The group must be reported as one complete task whose message still holds all 5
		// popedoms.
		Task last = fixture.taskChanges.stream().filter(t -> t.getTaskID() == groupID).findFirst().get();
		assertEquals(Task.STATE_COMPLETE, last.getState());
		assertEquals(5, ((PutPopedoms) last.getMsg()).sizePopedom());
		assertEquals(22, ctrl.commands.get(22).getKeyword());

		// Three popedoms at 2 per packet give 2 packets, and the synchronous call must return the
		// whole group complete.
		console.setMaxPopedomCountPerPacket(2);
		msg = new PutPopedoms("D", 101);
		for (int i = 1; i <= 3; i++)
			msg.addPopedom(new Popedom(2000L + i));
		Task sync = console.dispatchTaskSync(msg);
		console.setMaxPopedomCountPerPacket(20);
		assertEquals(Task.STATE_COMPLETE, sync.getState());
		assertEquals(3, ((PutPopedoms) sync.getMsg()).sizePopedom());
	}

	@Test
	public void d6GetPopedom() {
		GetPopedom msg = new GetPopedom("D", 101);
		msg.setCardNoLong(1001);
		complete(msg);
	}

	@Test
	public void d7RemoteControlAndOpenLock() {
		complete(new RemoteControl("D", 101, 1));
		complete(new RemoteOpenLock("D", 101, 1));
		assertEquals(1, ctrl.commands.get(26).findTLVByTag(46).getValue()[0]);
	}

	@Test
	public void d8UpgradeNotifyThenDownload() throws Exception {
		// A varying byte pattern, with i * 3 wrapping past 255, makes a wrong offset in the
		// downloaded chunks show up in the byte-for-byte comparison.
		byte[] content = new byte[1100];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 3);
		File file = new File(fixture.dir, "ctrl_0102.bin");
		Files.write(file.toPath(), content);
		complete(new UpgradeNotify("D", 0, file));
		Packet notify = ctrl.commands.get(19);
		// Tag 18 of the keyword 19 packet must carry the CRC32 of the file content.
		assertEquals(CrcUtils.crc32(content), ByteUtils.getIntFromArray(notify.findTLVByTag(18).getValue()));
		// The controller fetches the file after the notify completes, so its arrival is polled.
		for (int i = 0; i < 100 && !ctrl.downloads.containsKey("ctrl_0102.bin"); i++)
			Thread.sleep(50);
		assertArrayEquals(content, ctrl.downloads.get("ctrl_0102.bin"));
	}

	@Test
	public void d9ReadDataWithTagsAbove0x80() {
		ReadData msg = new ReadData("D", 0);
		// As a byte, 0x8B is -117, and the expected "value139" shows it must be handled as tag
		// 139, not a negative tag.
		msg.addReadTag((byte) 51);
		msg.addReadTag((byte) 0x8B);
		ReadDataResult result = (ReadDataResult) complete(msg).getResult();
		assertEquals("value51", result.getIMSI());
		assertArrayEquals("value139".getBytes(), result.getDoorComState());
	}

	@Test
	public void d10ReadFile() {
		ReadFile msg = new ReadFile("D", 0);
		msg.setFileUUID("log.txt");
		msg.setSize(100);
		ReadFileResult result = (ReadFileResult) complete(msg).getResult();
		assertEquals("file content of the controller", new String(result.getContent()));
	}

	@Test
	public void d11ListFile() {
		ListFile msg = new ListFile("D", 0);
		msg.setPattern("*.log");
		assertEquals("a.log,b.log", ((ListFileResult) complete(msg).getResult()).getResultValue());
	}

	@Test
	public void d12ErrorByteAndNoReply() throws Exception {
		// A second controller on the same console port, so its error and silence settings leave D
		// untouched.
		DoorController bad = new DoorController("127.0.0.1", 2013, "DERR");
		bad.connect();
		// A nonzero error byte in the reply still completes the task, but with RESULTCODE_ERROR
		// and the byte as result.
		bad.errorByte = 9;
		Task task = console.dispatchTaskSync(new QueryStatus(0, "DERR"));
		assertEquals(Task.STATE_COMPLETE, task.getState());
		assertEquals(Task.RESULTCODE_ERROR, task.getResultCode());
		assertEquals((byte) 9, task.getResult());
		// With no reply, the 500 ms limit must end the task in STATE_TIMEOUT with RESULTCODE_FAIL.
		bad.silent = true;
		task = console.dispatchTaskSync(new RemoteOpenLock("DERR", 101, 1), 500);
		assertEquals(Task.STATE_TIMEOUT, task.getState());
		assertEquals(Task.RESULTCODE_FAIL, task.getResultCode());
		// the 500 ms were that dispatch's only
		assertEquals(EgIntf3Config.tasktimeout, console.getTaskInfo(console.dispatchTask(new QueryStatus(0, "DERR"))).getTimeout());
		bad.close();
	}

	@Test
	public void d12InvalidMessageAndPerMessageListener() throws Exception {
		// A negative device code is rejected at dispatch with -5 instead of a task ID.
		assertEquals(-5, console.dispatchTask(new QueryStatus(-1, "D")));
		final List<String> calls = new CopyOnWriteArrayList<String>();
		console.dispatchTask(new QueryStatus(0, "D"), new OneTaskStateChangeAdapter() {
			public void onProcessing(Task task) {
				calls.add("processing");
			}

			public void onSuccess(Task task) {
				calls.add("success");
			}
		});
		// After both callbacks arrive, 300 ms more catches any extra callback before the exact
		// order is compared.
		ConsoleFixture.await(calls, 2);
		Thread.sleep(300);
		assertEquals("[processing, success]", calls.toString());
	}

	@Test
	public void d12OfflineControllerGetsTheMessageOnceOnline() throws Exception {
		// DOFF is not connected, so the task must wait rather than fail, then complete and leave
		// getTaskInfo once the controller connects.
		long taskID = console.dispatchTask(new QueryStatus(0, "DOFF"));
		Thread.sleep(300);
		assertEquals(Task.STATE_WAIT, console.getTaskInfo(taskID).getState());
		DoorController late = new DoorController("127.0.0.1", 2013, "DOFF");
		late.connect();
		for (int i = 0; i < 100 && console.getTaskInfo(taskID) != null; i++)
			Thread.sleep(50);
		assertTrue(fixture.taskChanges.stream().anyMatch(t -> t.getTaskID() == taskID && t.getState() == Task.STATE_COMPLETE));
		late.close();
	}

	@Test
	public void d12OfflineGprsControllerWokenBySms() throws Exception {
		final List<String> sent = new CopyOnWriteArrayList<String>();
		final SMSSender modems = console.getMySMSSender();
		// Wraps the modem sender: text sends are refused, and binary sends are recorded and
		// checked to carry a keyword 33 packet before being forwarded.
		console.setMySMSSender(new SMSSender() {
			public boolean sendSMS(String cellNumber, String msgContent) {
				return false;
			}

			public boolean sendSMS(String cellNumber, byte[] dataContent) {
				sent.add(cellNumber);
				Packet packet = new Packet();
				packet.fromArray(dataContent);
				assertEquals(33, packet.getKeyword());
				return modems.sendSMS(cellNumber, dataContent);
			}
		});
		// SIM info for an offline controller makes dispatch send the binary SMS to its number
		// while the task stays waiting.
		console.setCtrlSIMInfo(new CtrlSIMInfo("DGPRS", "13900000001"));
		long taskID = console.dispatchTask(new QueryStatus(0, "DGPRS"));
		ConsoleFixture.await(sent, 1);
		assertEquals("[13900000001]", sent.toString());
		assertEquals(Task.STATE_WAIT, console.getTaskInfo(taskID).getState());

		// With SMSSenderAdapter as sender, the same path must end in STATE_EXCEPTION with
		// RESULTCODE_EXCEPT_NOTIFY_CTRL_ONLINE. The list form of setCtrlSIMInfo must return true.
		console.setMySMSSender(new com.eg.intf3.listener.SMSSenderAdapter());
		assertTrue(console.setCtrlSIMInfo(java.util.Collections.singletonList(new CtrlSIMInfo("DGPRS2", "13900000002"))));
		taskID = console.dispatchTask(new QueryStatus(0, "DGPRS2"));
		final long failedID = taskID;
		for (int i = 0; i < 100 && fixture.taskChanges.stream().noneMatch(t -> t.getTaskID() == failedID); i++)
			Thread.sleep(50);
		Task failed = fixture.taskChanges.stream().filter(t -> t.getTaskID() == failedID).findFirst().get();
		assertEquals(Task.STATE_EXCEPTION, failed.getState());
		assertEquals(Task.RESULTCODE_EXCEPT_NOTIFY_CTRL_ONLINE, failed.getResultCode());
		// Restores the modem sender captured at the start for later tests.
		console.setMySMSSender(modems);
	}
}
