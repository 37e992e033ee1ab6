// Stand-in for a door controller (a device we don't have): connects to the server's controller port, does the
// keyword 7 handshake, sends the uploads (keywords 1-6), keeps the link with heartbeats and answers every down
// command. Built on the project's own Packet, TLV, KeyIVManager, CrcUtils and Des2Utils.
// Run: java standin.DoorController [host] [port] [ctrlUUID]   (default 127.0.0.1 2013 CTRL0001)
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.eg.intf3.datapkg.Forward;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;

public class DoorController {
	private final String host;
	private final int port;
	private final String ctrlUUID;
	private final byte[] uuid8 = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private final byte[] random8 = { 8, 7, 6, 5, 4, 3, 2, 1 };
	private Socket socket;
	private OutputStream out;
	private int taskID = 1;

	/** IMSI sent in the handshake (tag 51), when set */
	public String imsi;
	/** send wrong auth data in the handshake */
	public boolean wrongAuth;
	/** non-zero: answer every down command with this error byte */
	public byte errorByte;
	/** answer no down command */
	public boolean silent;
	/** the server's auth data checked out */
	public volatile boolean serverAuthOK;
	/** down commands received, by keyword */
	public final Map<Integer, Packet> commands = new ConcurrentHashMap<Integer, Packet>();
	/** upgrade files downloaded through keyword 5, by file UUID */
	public final Map<String, byte[]> downloads = new ConcurrentHashMap<String, byte[]>();
	public volatile int heartbeatEchoes;
	private final BlockingQueue<Packet> responses = new LinkedBlockingQueue<Packet>();
	private final List<Packet> welcomes = new CopyOnWriteArrayList<Packet>();

	public DoorController(String host, int port, String ctrlUUID) {
		this.host = host;
		this.port = port;
		this.ctrlUUID = ctrlUUID;
	}

	public static void main(String[] args) throws Exception {
		DoorController ctrl = new DoorController(args.length > 0 ? args[0] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 2013, args.length > 2 ? args[2] : "CTRL0001");
		System.out.println("handshake result " + ctrl.connect() + ", server auth ok " + ctrl.serverAuthOK);
		System.out.println("time sync: " + ctrl.timeSync());
		System.out.println("online notify: " + ctrl.onlineNotify());
		System.out.println("upload status: " + ctrl.uploadStatus());
		System.out.println("upload record: " + ctrl.uploadRecord());
		System.out.println("data changed: " + ctrl.dataChanged("460001234567890"));
		while (true) {
			Thread.sleep(20000);
			ctrl.send(new byte[] { 0x00, 0x02 });
		}
	}

	/** connects, answers the welcome with keyword 7; returns the error byte of the reply (0 = initialised) */
	public int connect() throws Exception {
		socket = new Socket(host, port);
		out = socket.getOutputStream();
		Thread reader = new Thread(this::readLoop, "DoorController-" + ctrlUUID);
		reader.setDaemon(true);
		reader.start();
		for (int i = 0; i < 100 && welcomes.isEmpty(); i++)
			Thread.sleep(50);
		byte[] serverRandom8 = welcomes.get(0).findTLVByTag(50).getValue();
		byte[] authData = authData(serverRandom8, random8, (byte) 0x13);
		if (wrongAuth)
			authData[0] ^= 0x01;
		Packet reply = request(7, new TLV(5, new byte[] { 0, 1 }), new TLV(50, random8), new TLV(94, uuid8),
				new TLV(4, ctrlUUID.getBytes()), new TLV(84, authData), imsi == null ? null : new TLV(51, imsi.getBytes()));
		TLV serverAuth = reply.findTLVByTag(84);
		serverAuthOK = serverAuth != null
				&& ByteUtils.isTwoArrayEquals(serverAuth.getValue(), authData(serverRandom8, random8, (byte) 0x14));
		return errorOf(reply);
	}

	// as the server computes it: MD5(3DES(random + flag + 6 zero bytes + DUID, temporary key))
	private byte[] authData(byte[] serverRandom8, byte[] ctrlRandom8, byte flag) {
		byte[] tmp = new byte[16];
		for (int i = 0; i < 8; i++)
			tmp[i] = (byte) (serverRandom8[i] ^ ctrlRandom8[i]);
		tmp[8] = 0x12;
		tmp[9] = 0x28;
		byte[] tmpKey16 = Des2Utils.do3DesCBC(tmp, KeyIVManager.getKey(2, 0), null, Des2Utils.OPER_ENCRYPT);
		byte[] plain = new byte[24];
		System.arraycopy(flag == 0x13 ? serverRandom8 : ctrlRandom8, 0, plain, 0, 8);
		plain[8] = flag;
		plain[9] = (byte) (flag == 0x13 ? 0x29 : 0x30);
		System.arraycopy(uuid8, 0, plain, 16, 8);
		return Des2Utils.doMD5(Des2Utils.do3DesCBC(plain, tmpKey16, null, Des2Utils.OPER_ENCRYPT));
	}

	/** keyword 1; returns the server time (seconds) */
	public long timeSync() throws Exception {
		return ByteUtils.getLongFromArray(request(1).findTLVByTag(6).getValue());
	}

	/** keyword 2 for the controller and lock 101 */
	public int onlineNotify() throws Exception {
		return errorOf(request(2, new TLV(112, tlvs(new TLV(1, code(0)), new TLV(76, new byte[] { 0 }))),
				new TLV(112, tlvs(new TLV(1, code(101)), new TLV(76, new byte[] { 0 })))));
	}

	/** keyword 3 for the controller and lock 101 */
	public int uploadStatus() throws Exception {
		return errorOf(request(3, new TLV(113, statusOf(0)), new TLV(113, statusOf(101))));
	}

	private byte[] statusOf(int deviceCode) {
		if (deviceCode == 0)
			return tlvs(new TLV(1, code(0)), new TLV(36, new byte[] { 25 }), new TLV(5, new byte[] { 0, 1 }),
					new TLV(76, new byte[] { 0 }), new TLV(6, ByteUtils.getArrayFromLong(System.currentTimeMillis() / 1000, 4)));
		return tlvs(new TLV(1, code(deviceCode)), new TLV(28, new byte[] { 3 }), new TLV(26, new byte[] { (byte) 0x90 }),
				new TLV(0x89, new byte[] { 1 }), new TLV(68, code(12)));
	}

	/** keyword 4: one open and one alert record of lock 101, inner part encrypted as a Forward */
	public int uploadRecord() throws Exception {
		Forward record = new Forward(0, 101);
		byte[] time = ByteUtils.getArrayFromLong(System.currentTimeMillis() / 1000, 4);
		record.addUserData(new TLV(0x47, new byte[] { 1, 0, time[0], time[1], time[2], time[3], 0, 0, 0x02, 4, 0x12, 0x34, 0x56, 0x78 }));
		record.addUserData(new TLV(0x48, new byte[] { 3, time[0], time[1], time[2], time[3], 0, 9, 9 }));
		return errorOf(request(4, new TLV(114, TLV.convertTLVListToArray(record.toTLVList()))));
	}

	/** keyword 6: the controller reports a new IMSI */
	public int dataChanged(String newImsi) throws Exception {
		return errorOf(request(6, new TLV(1, code(0)), new TLV(87, new byte[] { 51 }), new TLV(89, newImsi.getBytes())));
	}

	/** keyword 5 block by block, each block checked with its CRC32; returns the file, null on a failed block */
	public byte[] download(String fileUUID, int fileLen) throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		while (file.size() < fileLen) {
			Packet reply = request(5, new TLV(14, fileUUID.getBytes()), new TLV(15, code(file.size())), new TLV(16, code(512)));
			if (errorOf(reply) != 0)
				return null;
			byte[] block = reply.findTLVByTag(17).getValue();
			if (CrcUtils.crc32(block) != ByteUtils.getIntFromArray(reply.findTLVByTag(18).getValue()))
				return null;
			file.write(block);
		}
		downloads.put(fileUUID, file.toByteArray());
		return file.toByteArray();
	}

	/** sends a request (tag 80 = keyword + task ID, then the TLVs) and waits for the server's reply */
	public Packet request(int keyword, TLV... tlvs) throws Exception {
		Packet packet = new Packet();
		packet.addUserData(new TLV(80, new byte[] { (byte) keyword, 0, 0, 0, (byte) taskID++ }));
		for (TLV tlv : tlvs)
			if (tlv != null)
				packet.addUserData(tlv);
		send(packet.toArray());
		return responses.poll(5, TimeUnit.SECONDS);
	}

	public static int errorOf(Packet reply) {
		byte[] response = reply.findTLVByTag(81).getValue();
		return response[response.length - 1];
	}

	public synchronized void send(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}

	private void readLoop() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int len = in.readUnsignedShort();
				if (len == 2) {
					heartbeatEchoes++;
					continue;
				}
				byte[] data = new byte[len];
				data[0] = (byte) (len >> 8);
				data[1] = (byte) len;
				in.readFully(data, 2, len - 2);
				Packet packet = new Packet();
				packet.fromArray(data);
				if (packet.findTLVByTag(81) != null)
					responses.offer(packet);
				else if (packet.getKeyword() == 16)
					welcomes.add(packet);
				else
					answer(packet);
			}
		} catch (Exception e) {
			// link closed
		}
	}

	// answers a down command: 17 status, 29 the requested tags, 30 file content, 31 a list, others the plain ack
	private void answer(Packet command) throws Exception {
		byte[] request = command.findTLVByTag(80).getValue();
		int keyword = request[0];
		commands.put(keyword, command);
		if (silent)
			return;
		Packet reply = new Packet();
		reply.addUserData(new TLV(81, new byte[] { (byte) keyword, request[1], request[2], request[3], request[4], errorByte }));
		if (errorByte == 0) {
			if (keyword == 17) {
				int deviceCode = ByteUtils.getIntFromArray(command.findTLVByTag(1).getValue());
				reply.addUserData(new TLV(113, statusOf(deviceCode)));
			} else if (keyword == 29) {
				for (byte tag : command.findTLVByTag(87).getValue())
					reply.addUserData(new TLV(tag & 0xFF, ("value" + (tag & 0xFF)).getBytes()));
			} else if (keyword == 30) {
				byte[] content = "file content of the controller".getBytes();
				reply.addUserData(new TLV(17, content));
				reply.addUserData(new TLV(18, ByteUtils.getArrayFromLong(CrcUtils.crc32(content), 4)));
				reply.addUserData(new TLV(16, code(content.length)));
			} else if (keyword == 31) {
				reply.addUserData(new TLV(104, "a.log,b.log".getBytes()));
			}
		}
		send(reply.toArray());
		if (keyword == 19 && errorByte == 0) {
			final String fileUUID = new String(command.findTLVByTag(14).getValue());
			final int fileLen = ByteUtils.getIntFromArray(command.findTLVByTag(16).getValue());
			new Thread(() -> {
				try {
					download(fileUUID, fileLen);
				} catch (Exception e) {
					// download failed: nothing stored
				}
			}).start();
		}
	}

	private static byte[] code(int value) {
		return ByteUtils.getArrayFromLong(value, 4);
	}

	private static byte[] tlvs(TLV... tlvs) {
		return TLV.convertTLVListToArray(java.util.Arrays.asList(tlvs));
	}
}
