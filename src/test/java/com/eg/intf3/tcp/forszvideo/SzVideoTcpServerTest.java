/*
 * Starts SzVideoTcpServer on a temporary directory with a callback that collects saved files, then
 * uploads to it on port 5014 with Camera. A clip must be saved intact, with its path argument's
 * two parts swapped into the directory path. A clip whose .md5 does not match must not be saved.
 * On a raw connection, a frame with a negative length must be skipped so that the frame after it
 * and a later upload still save.
 */
package com.eg.intf3.tcp.forszvideo;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.eg.intf3.ConsoleFixture;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.Des2Utils;

import standin.Camera;

/** Job L3: SzVideoTcpServer as a caller uses it, the camera played by its stand-in. */
public class SzVideoTcpServerTest {

	@Test
	public void clipAndMd5UploadedAndSaved() throws Exception {
		File saveDir = Files.createTempDirectory("video").toFile();
		final List<File> saved = new CopyOnWriteArrayList<File>();
		// The callback runs on server threads, so a copy-on-write list is used.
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

		// a header whose length is -8 takes only its 8 bytes; the upload after it on the same link is saved
		try (Socket socket = new Socket("::1", 5014)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Each frame is two ints, the second a payload length, then the payload.
			out.writeInt(0);
			out.writeInt(-8);
			out.flush();
			Thread.sleep(200);
			// A 152-byte header with the path at offset 24 and the file name at offset 88, 14
			// bytes each.
			byte[] header = new byte[152];
			System.arraycopy("20261217/CAM02".getBytes(), 0, header, 24, 14);
			System.arraycopy("clip3.h264.md5".getBytes(), 0, header, 88, 14);
			out.writeInt(2);
			out.writeInt(header.length);
			out.write(header);
			out.writeInt(0);
			// 32 bytes are the clip's MD5 as 32 hex characters, matching the clip sent next.
			out.writeInt(32);
			out.write(ByteUtils.byteArrayToHex(Des2Utils.doMD5(clip)).getBytes());
			out.flush();
			Thread.sleep(200);
		}
		// The clip arrives on a new connection after its .md5, and must still match it and be
		// saved as the second file.
		Camera.send("::1", 5014, "clip3.h264", clip, "20261217/CAM02");
		ConsoleFixture.await(saved, 2);
		assertTrue(new File(saveDir, "CAM02/20261217/clip3.h264").exists());
		server.stop();
	}
}
