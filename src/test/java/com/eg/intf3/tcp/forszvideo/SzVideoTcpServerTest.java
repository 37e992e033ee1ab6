package com.eg.intf3.tcp.forszvideo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.eg.intf3.ConsoleFixture;

import standin.Camera;

/** Job L3: SzVideoTcpServer as a caller uses it, the camera played by its stand-in. */
public class SzVideoTcpServerTest {

	@Test
	public void clipAndMd5UploadedAndSaved() throws Exception {
		File saveDir = Files.createTempDirectory("video").toFile();
		final List<File> saved = new CopyOnWriteArrayList<File>();
		SzVideoTcpServer server = new SzVideoTcpServer(saveDir, saved::add);
		server.start();
		byte[] clip = new byte[10000];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) (i * 13);
		Camera.upload("127.0.0.1", 5014, "clip1.h264", clip, "20261217/CAM01");
		ConsoleFixture.await(saved, 1);
		File file = new File(saveDir, "CAM01/20261217/clip1.h264");
		assertEquals(file, saved.get(0));
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));

		// an .md5 that does not match: nothing saved
		Camera.send("127.0.0.1", 5014, "clip2.h264", clip, "20261217/CAM01");
		Camera.send("127.0.0.1", 5014, "clip2.h264.md5", "00112233445566778899AABBCCDDEEFF".getBytes(), "20261217/CAM01");
		Thread.sleep(500);
		assertFalse(new File(saveDir, "CAM01/20261217/clip2.h264").exists());
		assertEquals(1, saved.size());
		server.stop();
	}
}
