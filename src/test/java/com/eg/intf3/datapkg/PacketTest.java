/*
 * Round-trips packets through toArray and fromArray for each encode method and checks that
 * flipping a bit in the last byte makes the result invalid. It also builds a Forward inside an
 * outer packet and decodes the inner part by hand with the slot 0 AES key and IV, checking its
 * padding and CRC16.
 */
package com.eg.intf3.datapkg;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;

public class PacketTest {

	private Packet gnrPacket(int encodeMethod) {
		Packet packet = new Packet();
		packet.setHeadSPIEncodeMethod(encodeMethod);
		// After decoding, getKeyword must return 17, the first value byte of this tag.
		packet.addUserData(new TLV(0x50, new byte[] { 17, 0, 0, 0, 9 }));
		packet.addUserData(new TLV(0x89, new byte[] { 1, 2, 3 }));
		return packet;
	}

	@Test
	public void encryptedPacketsGoThroughAndBack() {
		// Method 0 is tested alongside 1, 2 and 5, the three methods KeyIVManager has keys for.
		for (int method : new int[] { 0, 1, 2, 5 }) {
			byte[] array = gnrPacket(method).toArray();
			Packet back = new Packet();
			back.fromArray(array);
			assertTrue("method " + method, back.isValid());
			assertEquals(method, back.getHeadSPIEncodeMethod());
			assertEquals(17, back.getKeyword());
			assertArrayEquals(new byte[] { 1, 2, 3 }, back.findTLVByTag(0x89).getValue());

			byte[] altered = array.clone();
			altered[array.length - 1] ^= 0x01;
			// Reusing the same object also checks that the earlier valid decode does not linger.
			back.fromArray(altered);
			assertFalse("altered, method " + method, back.isValid());
		}
	}

	@Test
	public void forwardInsidePacketDecodesBack() {
		Forward forward = new Forward(0x01020304L, 7);
		forward.addUserData(new TLV(0x50, new byte[] { 12 }));
		forward.addUserData(new TLV(0x20, new byte[] { 9, 8, 7, 6, 5 }));
		Packet packet = new Packet();
		packet.addUserData(new TLV(0x50, new byte[] { 22 }));
		packet.setForward(forward);

		Packet back = new Packet();
		back.fromArray(packet.toArray());
		assertTrue(back.isValid());
		// The second 0x50 tag holds 0x16, the same 22 as the outer tag, followed by the four bytes
		// of 0x01020304 given to Forward.
		assertArrayEquals(new byte[] { 0x16, 1, 2, 3, 4 }, back.findTLVsByTag(0x50).get(1).getValue());
		// Tag 0x01 carries the 7 given to Forward, as a big-endian number.
		assertEquals(7, ByteUtils.getIntFromArray(back.findTLVByTag(0x01).getValue()));

		byte[] head = back.findTLVByTag(0x52).getValue();
		assertEquals(5, head[0] & 0x07); // AES
		// The body in tag 0x53 is decrypted with the default slot 0 AES key and IV, since method 5
		// was found in the header.
		byte[] plain = Des2Utils.doAesCBC(back.findTLVByTag(0x53).getValue(), KeyIVManager.getKey(5, 0),
				KeyIVManager.getIV(5), Des2Utils.OPER_DECRYPT);
		// head[1] is the number of padding bytes to strip, and head[2] and head[3] hold the
		// big-endian CRC16 of the remaining plain data.
		plain = Arrays.copyOf(plain, plain.length - head[1]);
		assertEquals(ByteUtils.getShortFromArray(new byte[] { head[2], head[3] }), CrcUtils.crc16(plain));
		assertArrayEquals(new byte[] { 9, 8, 7, 6, 5 }, TLV.findTLVByTag(TLV.convertArrayToTLVList(plain), 0x20).getValue());
	}
}
