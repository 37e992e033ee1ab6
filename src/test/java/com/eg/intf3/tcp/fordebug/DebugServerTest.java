/*
 * Types line commands ending in CRLF on the debug port of a shared Console from ConsoleFixture and
 * waits for expected text in the reply. g1 covers help, dev, sessions, log on and off, and the use
 * filter on logged traffic, also over IPv6. g2 selects controller G with use and sends each
 * command kind, expecting "send <keyword> to G" and then "<keyword> success.". It also expects
 * errors for missing parameters, unknown keywords and a controller error byte.
 */
package com.eg.intf3.tcp.fordebug;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eg.intf3.ConsoleFixture;
import com.eg.intf3.TcpClient;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;

import standin.DoorController;

/** Jobs G1-G2: typed commands, one per line, on the debug port of a Console started as the program starts it. */
public class DebugServerTest {
	private static ConsoleFixture fixture;
	private static DoorController ctrl;

	@BeforeClass
	public static void start() throws Exception {
		fixture = ConsoleFixture.startWith("G");
		ctrl = fixture.ctrl;
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	private static TcpClient debug() throws Exception {
		TcpClient client = new TcpClient(3014);
		client.await("Welcome to Eg Interface Console.");
		return client;
	}

	/**
	 * The extra 100 ms lets trailing output arrive, so the next command's awaits do not match text
	 * from this one.
	 */
	private static String command(TcpClient client, String line, String... expected) throws Exception {
		client.send(line + "\r\n");
		String all = client.await(expected);
		Thread.sleep(100);
		return all;
	}

	@Test
	public void g1HelpDevLogUseSessions() throws Exception {
		TcpClient client = debug();
		command(client, "help", "setupParamServerIpAndPort", "cardPopedom");
		command(client, "dev", "logon=false");
		// The session list must include controller G on its own line.
		command(client, "sessions -l=1", "online controller size: 1", "\r\n G");
		command(client, "logon", "log is on");
		// Selecting another controller hides G's traffic from the log, so its timeSync must not
		// show.
		command(client, "use -addr=OTHER", "set current ctrl to OTHER");
		int before = client.received.length();
		ctrl.timeSync();
		Thread.sleep(300);
		assertFalse(client.received.substring(before).contains("TimeSynchronize"));
		// Clearing the selection shows G's traffic again.
		command(client, "use -clear=1", "set current ctrl to null");
		ctrl.timeSync();
		client.await("TimeSynchronize");
		command(client, "logoff", "log is off");
		command(client, "dev", "logon=false");

		TcpClient ipv6 = new TcpClient("::1", 3014);
		ipv6.await("Welcome to Eg Interface Console.");
		command(ipv6, "dev", "logon=false");
	}

	@Test
	public void g2CommandsToTheUsedController() throws Exception {
		TcpClient client = debug();
		// Without a selected controller, commands are refused.
		command(client, "queryStatus", "to send command, must use one controller");
		command(client, "use -addr=G", "set current ctrl to G");
		String[] commands = { "queryStatus -code=101", "remoteOpen -code=101 -mode=1", "resetNotify -code=0",
				"setupDeviceAdd -code=101 -addr=25500", "setupDeviceRemove -code=101", "setupDeviceRemove -all=true",
				"setupParamLocker -code=101 -openDelay=5", "setupParamServerIpAndPort -url=127.0.0.1:2013",
				"queryStatus -code=101", "queryStatus -code=101", "queryStatus -code=101", "queryStatus -code=101",
				// lines over 64 characters after 14 short reads, enough to halve an 8 KB read buffer down to 64 bytes
				"setupKey -keyNo=2 -keyType=2 -keyData=00112233445566778899AABBCCDDEEFF",
				"cardPopedom -code=101 -operate=1 -type=1 -cardNo=12345678 -endTime=10" };
		for (String line : commands) {
			// The keyword is the text before the first space, so every line in the array must
			// contain one.
			String keyword = line.substring(0, line.indexOf(' '));
			// Marks where this command's output starts, so the success check cannot match an
			// earlier reply.
			int before = client.received.length();
			command(client, line, "send " + keyword + " to G");
			client.await(keyword + " success.");
			assertTrue(line, client.received.substring(before).contains(keyword + " success."));
		}
		assertFalse(client.received.toString().contains("No such keyword"));
		// The same key-wrapping check as in DownCommandsTest d4, here for the setupKey typed
		// above.
		List<TLV> keyInfo = TLV.convertArrayToTLVList(ctrl.commands.get(21).findTLVByTag(118).getValue());
		assertArrayEquals(ByteUtils.hexToByteArray("00112233445566778899AABBCCDDEEFF"),
				Des2Utils.do3DesCBC(TLV.findTLVByTag(keyInfo, 23).getValue(), KeyIVManager.getKey(2, 0), KeyIVManager.getIV(2), Des2Utils.OPER_DECRYPT));
		command(client, "setupDeviceAdd -code=101", "no parameter addr");
		command(client, "setupKey -keyNo=1", "no parameter keyType");
		command(client, "noSuchCommand", "No such keyword: noSuchCommand");
		// Error byte 7 must make the command report failure, and resetting it keeps G answering
		// normally afterwards.
		ctrl.errorByte = 7;
		command(client, "remoteOpen -code=101", "remoteOpen fail.");
		ctrl.errorByte = 0;
	}
}
