/*
 * Drives the app port of a shared Console from ConsoleFixture with plain TCP XML. Each request is
 * one egintf3 element with a name and pkgId, and App.request waits for a reply echoing that pkgId.
 * Tests cover the welcome and authorisation, one request per task kind answered with task info
 * that later reaches state 4, WriteCardData card images and errors, device description lookups,
 * ConsoleOperation settings, and controller uploads pushed to every connected app. Controller A
 * and the console are static, so settings changed by a5 stay in effect apart from the key number
 * it resets.
 */
package com.eg.intf3.tcp.forapp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eg.intf3.ConsoleFixture;
import com.eg.intf3.TcpClient;
import com.eg.intf3.listener.DeviceDescriptionMatcher;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.msg.DeviceDescription;
import com.eg.intf3.msg.PutPopedoms;
import com.eg.intf3.security.KeyIVManager;

import standin.DoorController;

/** Jobs A1-A6: a plain TCP client on the app port of a Console started as the program starts it. */
public class AppServerTest {
	private static ConsoleFixture fixture;
	private static DoorController ctrl;

	/** an app client on the app port */
	static class App extends TcpClient {
		/**
		 * Blocks until the greeting arrives, so received already holds the session ID when the
		 * constructor returns.
		 */
		App() throws Exception {
			super(2014);
			await("Welcome");
		}

		/**
		 * Returns this so it chains straight after the constructor.
		 */
		App authorised() throws Exception {
			send("<egintf3 name=\"Authorise\"><pkgId>1</pkgId><username>u</username><password>p</password></egintf3>");
			await("AuthoriseOK");
			return this;
		}

		/**
		 * pkgId ties the reply to the request, and the text returned is whatever await yields once
		 * that echo appears.
		 */
		String request(String name, int pkgId, String body) throws Exception {
			send("<egintf3 name=\"" + name + "\"><pkgId>" + pkgId + "</pkgId>" + body + "</egintf3>");
			return await("<pkgId>" + pkgId + "</pkgId>");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		fixture = ConsoleFixture.startWith("A");
		ctrl = fixture.ctrl;
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	@Test
	public void a1WelcomeAndAuthorise() throws Exception {
		App app = new App();
		// The greeting must carry a numeric sessionId.
		assertTrue(app.received.toString().matches("(?s).*<sessionId>\\d+</sessionId>.*"));
		app.authorised();
		fixture.console.setAppConnUsernamePassword("u", "p");
		App other = new App();
		// Before authorising, a second connection's requests are answered with this error rather
		// than run.
		assertTrue(other.request("QueryStatus", 5, "<ctrlUUID>A</ctrlUUID><deviceCode>0</deviceCode>")
				.contains("Without Authorization Information."));
		// Wrong password gets its own message, and the connection stays usable for a correct
		// retry.
		other.send("<egintf3 name=\"Authorise\"><pkgId>6</pkgId><username>u</username><password>x</password></egintf3>");
		other.await("Authorization Information is not corrected.");
		other.authorised();
		// The IPv6 loopback must be greeted too, so the port listens on both address families.
		new TcpClient("::1", 2014).await("Welcome");
	}

	@Test
	public void a2TaskRequestsAnsweredWithTaskInfo() throws Exception {
		// 700 zero bytes give UpgradeNotify a file to announce.
		Files.write(new File(fixture.dir, "ctrl_0102.bin").toPath(), new byte[700]);
		String[][] requests = {
				{ "QueryStatus", "<deviceCode>101</deviceCode>" },
				{ "ListFile", "<deviceCode>0</deviceCode><pattern>*.log</pattern>" },
				{ "PutPopedoms", "<deviceCode>101</deviceCode><popedom useNumber=\"1\"><operate>1</operate><type>1</type><cardNo>1001</cardNo><useUnlimitedTime/></popedom>" },
				{ "ReadData", "<deviceCode>0</deviceCode><readTag>0x33</readTag>" },
				{ "ReadFile", "<deviceCode>0</deviceCode><fileUUID>log.txt</fileUUID><offset>0</offset><size>100</size>" },
				{ "RemoteControl", "<deviceCode>101</deviceCode><controlAction>1</controlAction><controlParam>5</controlParam>" },
				{ "RemoteOpenLock", "<deviceCode>101</deviceCode><openMode>1</openMode>" },
				{ "SetupDevice", "<DeviceSetupInfo><deviceType>1</deviceType><deviceCode>101</deviceCode><operate>1</operate><addr>25500</addr></DeviceSetupInfo>" },
				{ "SetupKey", "<deviceCode>0</deviceCode><keyInfo><keyNo>1</keyNo><keyType>2</keyType><keyPlain>00112233445566778899AABBCCDDEEFF</keyPlain></keyInfo>" },
				{ "SetupParameter", "<deviceCode>101</deviceCode><lock><openDelay>5</openDelay></lock>" },
				{ "UpgradeNotify", "<deviceCode>0</deviceCode><fileUUID>ctrl_0102.bin</fileUUID><version>258</version>" } };
		App app = new App().authorised();
		// pkgIds 100 to 110. Each first answer must not be a RequestError, and a later message
		// with the same pkgId must show state 4 within 5 s.
		for (int i = 0; i < requests.length; i++) {
			String answer = app.request(requests[i][0], 100 + i, "<ctrlUUID>A</ctrlUUID>" + requests[i][1]);
			String done = "(?s).*<pkgId>" + (100 + i) + "</pkgId><taskID>\\d+</taskID><createTime>[^<]*</createTime><state>4</state>.*";
			for (int t = 0; t < 100 && !app.received.toString().matches(done); t++)
				Thread.sleep(50);
			assertTrue(requests[i][0] + ": " + app.received, app.received.toString().matches(done));
			assertFalse(requests[i][0] + ": " + answer, answer.contains("RequestError"));
		}
		// ReadFile without its fields, and an unknown request name, are both rejected.
		assertTrue(app.request("ReadFile", 200, "<ctrlUUID>A</ctrlUUID>").contains("RequestError"));
		assertTrue(app.request("NoSuchRequest", 201, "").contains("RequestError"));
	}

	@Test
	public void a3WriteCardData() throws Exception {
		App app = new App().authorised();
		String answer = app.request("WriteCardData", 300, "<systemKey>k1</systemKey><TotalControlCard/><EmergencyCard/>"
				+ "<PopedomSetCard isCleanCard=\"true\"><WCardPopedom><targetType>1</targetType><targetIDs>1,2</targetIDs><useUnlimitedTime/></WCardPopedom></PopedomSetCard>"
				+ "<RegionSetCard><buildingID>1</buildingID></RegionSetCard>");
		// Card images come back as hex with fixed leading bytes and a trailing 55, matched by
		// pattern only.
		assertTrue(answer, answer.matches("(?s).*<TotalControlCard>AA04000A[0-9A-F]+55</TotalControlCard>.*"));
		assertTrue(answer, answer.matches("(?s).*<PopedomSetCard isCleanCard=\"true\">AA06[0-9A-F]+55</PopedomSetCard>.*"));
		// A missing floorID only adds an error line, and the card is still built with 0.
		assertTrue(answer, answer.contains("<error>RegionSetCard lack of floorID, use default 0</error>"));
		assertTrue(app.request("WriteCardData", 301, "<TotalControlCard/>").contains("<error>systemKey must be specified</error>"));
	}

	@Test
	public void a4QueryDeviceDescription() throws Exception {
		App app = new App().authorised();
		// Before a matcher is set, the lookup is expected to report none.
		assertTrue(app.request("QueryDeviceDescription", 400, "").contains("<count>0</count>"));
		final DeviceDescription lock = new DeviceDescription("25500", 101, "A", "door");
		fixture.console.setDeviceDescriptionMatcher(new DeviceDescriptionMatcher() {
			public DeviceDescription findByAddr(String deviceAddr) {
				return "25500".equals(deviceAddr) ? lock : null;
			}

			public DeviceDescription findByCtrlUUIDandCode(String ctrlUUID, int deviceCode) {
				return null;
			}

			public List<DeviceDescription> findAll() {
				return Arrays.asList(lock);
			}
		});
		String answer = app.request("QueryDeviceDescription", 401, "<addr>25500</addr>");
		assertTrue(answer, answer.contains("<count>1</count><DeviceDescription addr=\"25500\" ctrlUUID=\"A\" deviceCode=\"101\""));
	}

	@Test
	public void a5ConsoleOperation() throws Exception {
		App app = new App().authorised();
		// One request sets several console-wide values, and each is read back below from its own
		// place.
		String answer = app.request("ConsoleOperation", 500, "<setMaxPopedom>7</setMaxPopedom><setCurUseKeyNum>2</setCurUseKeyNum>"
				+ "<addSecurityKeys><key keyNo=\"2\">0102030405060708090A0B0C0D0E0F10</key></addSecurityKeys>"
				+ "<setCtrlSIMInfo><simInfo ctrlUUID=\"A\">13700000001</simInfo></setCtrlSIMInfo><setTaskTimeout>60</setTaskTimeout>");
		assertTrue(answer, answer.contains("RequestOK"));
		assertEquals(7, PutPopedoms.MAX_Popedom_SET_COUNT);
		assertEquals(2, KeyIVManager.getCurUseKeyNum());
		assertEquals("0102030405060708090A0B0C0D0E0F10", com.eg.intf3.security.ByteUtils.byteArrayToHex(KeyIVManager.getKey(2, 2)));
		CtrlSIMInfo sim = fixture.console.getCtrlSIMInfo("A");
		assertEquals("13700000001", sim.getCellNo());
		// An offline controller keeps the task listed, so its timeout can be read: 60 s becomes
		// 60000 ms.
		long taskID = fixture.console.dispatchTask(new com.eg.intf3.msg.QueryStatus(0, "NOT-ONLINE"));
		assertEquals(60000, fixture.console.getTaskInfo(taskID).getTimeout());
		// Puts the key number back to 0 so later tests encrypt as before.
		fixture.console.setCurUseKeyNum(0);
	}

	@Test
	public void a6PushesToEveryApp() throws Exception {
		App first = new App().authorised();
		App second = new App().authorised();
		// The three uploads must produce four pushed messages on each app, with open and alert
		// records both coming from uploadRecord.
		ctrl.uploadStatus();
		ctrl.uploadRecord();
		ctrl.onlineNotify();
		for (App app : new App[] { first, second })
			app.await("name=\"DeviceStatusInfo\"", "name=\"UploadOpenRecord\"", "name=\"UploadAlertRecord\"", "name=\"OnlineNotify\"");
	}
}
