/*
 * Starts a Console in a new temporary working folder that holds a config file. It then checks the
 * three listening ports, the log file and the task timeout taken from the config, checks that stop
 * closes every port, and checks that a second start on the same object serves the app side again.
 */
package com.eg.intf3;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import com.eg.intf3.msg.QueryStatus;
import com.eg.intf3.smscat.SmsCatConsole;

public class ConsoleStartTest {

	@Test
	public void startsOnDefaultPortsWithConfigAndStops() throws Exception {
		File dir = Files.createTempDirectory("egintf3").toFile();
		try (FileWriter writer = new FileWriter(new File(dir, EgIntf3Config.Config_File_Name))) {
			writer.write("task.timeout=4321\n");
		}
		// Set before the Console is built, because the config file is written into this folder and
		// the log file is expected there.
		System.setProperty("user.dir", dir.getPath());

		// as Console.main does it
		Console console = new Console();
		console.useAppTcpServer();
		SmsCatConsole sms = new SmsCatConsole();
		sms.init();
		console.setMySMSSender(sms);
		console.start();
		Thread.sleep(1000);
		// Each port must accept a connection; a refused one throws and fails the test.
		for (int port : new int[] { 2013, 2014, 3014 })
			new Socket("127.0.0.1", port).close();
		assertTrue(new File(dir, "FileLog4jMgr/EgIntf3_Default.log").exists());

		// The controller never connects, yet the task still gets the timeout of 4321 written to
		// the config file.
		long taskID = console.dispatchTask(new QueryStatus(1, "OFFLINE-CTRL"));
		assertEquals(4321, console.getTaskInfo(taskID).getTimeout());

		console.stop();
		// Each port must now refuse connections; a successful connect fails the test.
		for (int port : new int[] { 2013, 2014, 3014 }) {
			try {
				new Socket("127.0.0.1", port).close();
				fail("port " + port + " still open");
			} catch (ConnectException expected) {
			}
		}

		// started again: the servers, the task processor and the app side listener work again
		console.start();
		Thread.sleep(1000);
		TcpClient app = new TcpClient(2014);
		app.await("Welcome");
		app.send("<egintf3 name=\"QueryStatus\"><pkgId>7</pkgId><ctrlUUID>OFFLINE-CTRL</ctrlUUID><deviceCode>0</deviceCode></egintf3>");
		// The request to the controller that never connected must be acknowledged, with state 2 in
		// the reply.
		app.await("RequestOK", "<state>2</state>");
		console.stop();
	}
}
