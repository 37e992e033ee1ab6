/*
 * Tests that each write-card type builds a frame that decodes back to the expected fields. A
 * helper checks the frame envelope and returns the user data. Each test then checks the card code
 * derived from the system key, the CRC16 over the bytes that follow it, and the payload layout.
 */
package com.eg.intf3.writecard;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.Test;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.ToCtrlAndCardSystemKeyGnr;

/** Job L5: write-card frames decoded back field by field. */
public class WriteCardTest {

	private static byte[] code(String systemKey) {
		return new ToCtrlAndCardSystemKeyGnr(systemKey).getToCardPass();
	}

	/** checks lead, type, length, checksum and end; returns the user data */
	private static byte[] userData(byte[] frame, byte cardType) {
		assertEquals((byte) 0xAA, frame[0]);
		assertEquals(cardType, frame[1]);
		int len = ByteUtils.getIntFromArray(new byte[] { frame[2], frame[3] });
		// The six bytes around the user data are the lead, the type, two length bytes, the
		// checksum and the end byte.
		assertEquals(len + 6, frame.length);
		int sum = 0;
		// The checksum sums the bytes from the type up to the last data byte, truncated to one
		// byte, so the lead, checksum and end bytes are left out.
		for (int i = 1; i < frame.length - 2; i++)
			sum += frame[i] & 0xFF;
		assertEquals((byte) sum, frame[frame.length - 2]);
		assertEquals((byte) 0x55, frame[frame.length - 1]);
		return ByteUtils.gnrNewArray(frame, 4, len);
	}

	@Test
	public void totalControlCardFrame() {
		byte[] data = userData(new TotalControlCard("mySystemKey").toWriteCardArray(), WriteCard.CardType_TotalControlCard);
		assertEquals(10, data.length);
		assertArrayEquals(code("mySystemKey"), ByteUtils.gnrNewArray(data, 0, 4));
		assertEquals(CrcUtils.crc16(ByteUtils.gnrNewArray(data, 6, 4)), ByteUtils.getShortFromArray(ByteUtils.gnrNewArray(data, 4, 2)));
		// The card time is in seconds and may differ from now by up to 5 seconds.
		assertEquals(System.currentTimeMillis() / 1000, ByteUtils.getLongFromArray(ByteUtils.gnrNewArray(data, 6, 4)), 5);
	}

	@Test
	public void systemKeySetCardWithAndWithoutOldKey() {
		byte[] data = userData(new SystemKeySetCard("new", "old").toWriteCardArray(), WriteCard.CardType_SystemKeySetCard);
		// The old key's code comes first, then the new key's code.
		assertArrayEquals(ByteUtils.hexToByteArray(ByteUtils.byteArrayToHex(code("old")) + ByteUtils.byteArrayToHex(code("new"))), data);
		data = userData(new SystemKeySetCard("new").toWriteCardArray(), WriteCard.CardType_SystemKeySetCard);
		// Without an old key, its four bytes are zero.
		assertArrayEquals(ByteUtils.gnrNewArray(data, 0, 4), new byte[4]);
	}

	@Test
	public void popedomSetCardWithEachTimeMode() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		WCardPopedom unlimited = new WCardPopedom();
		unlimited.setUnlimitedTime(true);
		unlimited.setTargetIDs(new int[] { 7 });
		WCardPopedom continuous = new WCardPopedom();
		continuous.setContinuousTime(format.parse("2024-03-15 08:30"), format.parse("2024-03-16 18:00"));
		continuous.setTargetType(WCardPopedom.CardOperTargetType_Building);
		continuous.setTargetIDs(new int[] { 1, 2 });
		WCardPopedom weekly = new WCardPopedom();
		weekly.setStartEndTime(9, 0, 17, 30);
		weekly.setWeekDays(false, true, false, false, false, true, false);
		weekly.setTargetIDs(new int[] { 3 });
		PopedomSetCard card = new PopedomSetCard("k1");
		card.addPopedom(unlimited);
		card.addPopedom(continuous);
		card.addPopedom(weekly);

		byte[] data = userData(card.toWriteCardArray(), WriteCard.CardType_PopedomSetCard);
		assertArrayEquals(code("k1"), ByteUtils.gnrNewArray(data, 0, 4));
		byte[] covered = ByteUtils.gnrNewArray(data, 6, data.length - 6);
		assertEquals(CrcUtils.crc16(covered), ByteUtils.getShortFromArray(ByteUtils.gnrNewArray(data, 4, 2)));
		String popedoms = ByteUtils.byteArrayToHex(ByteUtils.gnrNewArray(covered, 4, covered.length - 4));
		// length, control byte (target type, except, guest, not continuous, week, time, date), fields, target IDs
		String day15 = String.format("%04X", (24 * 12 + 3) * 31 + 15), day16 = String.format("%04X", (24 * 12 + 3) * 31 + 16);
		// Each length byte counts the control byte plus the fields. For example 0x11 = 1 + two
		// 2-byte dates + 4 time bytes + two 4-byte IDs = 17. Dates pack as shown in day15:
		// 2024-03-15 gives 291*31+15 = 9036 = 0x234C. Times are hour and minute bytes (08:30 gives
		// 081E). The weekday flags in positions 1 and 5 give 0x22.
		assertEquals("05" + "08" + "00000007"
				+ "11" + "43" + day15 + day16 + "081E1200" + "00000001" + "00000002"
				+ "0A" + "0E" + "0900111E" + "22" + "00000003", popedoms);
	}
}
