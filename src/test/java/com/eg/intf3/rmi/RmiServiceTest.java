/*
 * Starts an UpgradeFileServer in its own JVM on port 4015, serving one 1500-byte file, then starts
 * the shared RmiService with a processor that records each data id and answers with "done" and
 * that id. The tests call that server, call the service's own server role on 4014, and check that
 * failed sends marked to be kept go out after a later successful call to the same address while
 * unmarked ones do not. A last test runs an upgrade through a Console. The service and the
 * processed list are static and shared by all tests.
 */
package com.eg.intf3.rmi;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eg.intf3.ConsoleFixture;
import com.eg.intf3.msg.UpgradeNotify;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.task.Task;

import standin.DoorController;

/** Job L4: RmiService in both roles; the upgrade-file server module played by its stand-in in its own process. */
public class RmiServiceTest {
	private static Process upgradeFileServer;
	private static byte[] upgradeFile = new byte[1500];
	private static final List<String> processed = new CopyOnWriteArrayList<String>();
	private static RmiService rmi = RmiService.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		File folder = Files.createTempDirectory("upgrade").toFile();
		for (int i = 0; i < upgradeFile.length; i++)
			upgradeFile[i] = (byte) (i * 5);
		Files.write(new File(folder, "ctrl_0102.bin").toPath(), upgradeFile);
		// The child runs with this JVM's java binary and class path, so it loads the same classes.
		upgradeFileServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "standin.UpgradeFileServer", folder.getPath(), "4015").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(upgradeFileServer.getInputStream()));
		// Blocks until the child prints its start line, or its output ends, so no test connects
		// before it is ready.
		for (String line; (line = out.readLine()) != null && !line.startsWith("upgrade file server");)
			;
		// Makes exported remote objects give out the loopback address to callers.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		rmi.setLocalIP("127.0.0.1");
		rmi.setProcessor(data -> {
			processed.add(data.getDataUUID());
			return "done " + data.getDataUUID();
		});
		// Given the child's host and port before start.
		rmi.isClientRmiServer("127.0.0.1", 4015);
		rmi.start();
		assertTrue(rmi.isStarted());
	}

	@AfterClass
	public static void stop() {
		rmi.stop();
		upgradeFileServer.destroy();
	}

	@Test
	public void clientServerRoundTrip() {
		// The server must answer with the CRC32 of the file it serves, which must equal that of
		// the local copy.
		assertEquals("crc32=" + CrcUtils.crc32(upgradeFile), rmi.transToServer(rmi.gnrRmiTransData("GetFileCRC32", "ctrl_0102.bin".getBytes())));
		// Asking for 512 bytes from offset 1400 of the 1500-byte file returns only the last 100,
		// as hex.
		assertEquals("content=" + ByteUtils.byteArrayToHex(ByteUtils.gnrNewArray(upgradeFile, 1400, 100)),
				rmi.transToServer(rmi.gnrRmiTransData("GetFileContent", "ctrl_0102.bin|1400|512".getBytes())));
		// this service's own server role reached as another module would reach it
		assertEquals("done hello", rmi.transTo(rmi.gnrRmiTransData("hello", new byte[0]), "127.0.0.1", 4014));
	}

	@Test
	public void reSendQueueSentAfterTheNextSuccessfulCall() throws Exception {
		// Only the last argument differs: kept is built with true and is expected to be sent again
		// later, lost with false is not.
		RmiTransData kept = new RmiTransData("kept", new byte[0], "127.0.0.1", 4014, true);
		RmiTransData lost = new RmiTransData("lost", new byte[0], "127.0.0.1", 4014, false);
		// Nothing listens on 4018 yet, so both calls return error text.
		assertTrue(rmi.transTo(kept, "127.0.0.1", 4018).contains("error"));
		assertTrue(rmi.transTo(lost, "127.0.0.1", 4018).contains("error"));
		// A registry in this JVM now serves 4018, and the calls that reach it show up in the
		// processed list.
		Registry registry = LocateRegistry.createRegistry(4018);
		registry.bind("IRmiOper", new RmiOper());
		assertEquals("done now", rmi.transTo(rmi.gnrRmiTransData("now", new byte[0]), "127.0.0.1", 4018));
		// The successful call must also deliver the kept data, while the lost data never arrives.
		assertTrue(processed.toString(), processed.containsAll(java.util.Arrays.asList("now", "kept")));
		assertFalse(processed.contains("lost"));
	}

	@Test
	public void upgradeThroughRmi() throws Exception {
		ConsoleFixture fixture = ConsoleFixture.startWith("R");
		DoorController ctrl = fixture.ctrl;
		// The file exists only in the child's folder, so the CRC and content checked below must
		// come through RMI from that server.
		UpgradeNotify notify = new UpgradeNotify("R", 0, null, 0x0102, "ctrl_0102.bin");
		notify.setFileLen(upgradeFile.length);
		assertEquals(Task.STATE_COMPLETE, fixture.console.dispatchTaskSync(notify).getState());
		// The command the DoorController stored under 19 must carry, in tag 18, the same CRC32 as
		// the local copy.
		assertEquals(CrcUtils.crc32(upgradeFile), ByteUtils.getIntFromArray(ctrl.commands.get(19).findTLVByTag(18).getValue()));
		// The download can still be running when the task completes, so the test polls up to 5 s
		// for it.
		for (int i = 0; i < 100 && !ctrl.downloads.containsKey("ctrl_0102.bin"); i++)
			Thread.sleep(50);
		assertArrayEquals(upgradeFile, ctrl.downloads.get("ctrl_0102.bin"));
		fixture.stop();
	}
}
