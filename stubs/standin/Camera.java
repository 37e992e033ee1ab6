// Stand-in for a camera (a device we don't have): uploads a clip X.h264 and its X.h264.md5 to the video upload
// server, each on its own connection, as packets of type (4 bytes) + length (4 bytes) + payload: type 2 the
// 152-byte header (user 12, password 12, path 64, file name 64, zero padded), then type 0 the data.
// Run: java standin.Camera host port localFile A/B   (e.g. 127.0.0.1 5014 clip.h264 20261217/CAM01)
package standin;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.Des2Utils;

public class Camera {

	public static void main(String[] args) throws Exception {
		File file = new File(args[2]);
		upload(args[0], Integer.parseInt(args[1]), file.getName(), Files.readAllBytes(file.toPath()), args[3]);
		System.out.println("uploaded " + file.getName() + " and its .md5");
	}

	/** uploads the clip as name (ending in .h264) and its MD5 as name.md5 */
	public static void upload(String host, int port, String name, byte[] clip, String path) throws Exception {
		send(host, port, name, clip, path);
		send(host, port, name + ".md5", ByteUtils.byteArrayToHex(Des2Utils.doMD5(clip)).getBytes(), path);
	}

	/** one file on one connection: the header packet, the data packets, then close */
	public static void send(String host, int port, String name, byte[] content, String path) throws Exception {
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] header = new byte[152];
			System.arraycopy("camera".getBytes(), 0, header, 0, 6);
			System.arraycopy("secret".getBytes(), 0, header, 12, 6);
			System.arraycopy(path.getBytes(), 0, header, 24, path.length());
			System.arraycopy(name.getBytes(), 0, header, 88, name.length());
			out.writeInt(2);
			out.writeInt(header.length);
			out.write(header);
			for (int offset = 0; offset < content.length; offset += 4096) {
				int length = Math.min(4096, content.length - offset);
				out.writeInt(0);
				out.writeInt(length);
				out.write(content, offset, length);
			}
			out.flush();
			Thread.sleep(200);
		}
	}
}
