package com.eg.intf3.writecard;

import static org.junit.Assert.*;

import org.junit.Test;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.ToCtrlAndCardSystemKeyGnr;

public class WriteCardTest {

	@Test
	public void totalControlCardFrame() {
		byte[] frame = new TotalControlCard("mySystemKey").toWriteCardArray();
		assertEquals((byte) 0xAA, frame[0]);
		assertEquals(WriteCard.CardType_TotalControlCard, frame[1]);
		int len = ByteUtils.getIntFromArray(new byte[] { frame[2], frame[3] });
		assertEquals(10, len);
		assertEquals(len + 6, frame.length);
		int sum = 0;
		for (int i = 1; i < frame.length - 2; i++)
			sum += frame[i] & 0xFF;
		assertEquals((byte) sum, frame[frame.length - 2]);
		assertEquals((byte) 0x55, frame[frame.length - 1]);
		assertArrayEquals(new ToCtrlAndCardSystemKeyGnr("mySystemKey").getToCardPass(), ByteUtils.gnrNewArray(frame, 4, 4));
	}
}
