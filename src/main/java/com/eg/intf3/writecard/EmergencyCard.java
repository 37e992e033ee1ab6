/*
 * Emergency card whose user data is the system code, then a 2-byte CRC16 of the creation time,
 * then that 4-byte time.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;

public class EmergencyCard extends WriteCard {

	public EmergencyCard(String systemKey) {
		super(WriteCard.CardType_EmergencyCard, systemKey);
	}

	@Override
	protected byte[] gnrUserData() {

		ByteBuffer buffer = new ByteBuffer();
		// UserData 系统暗码
		buffer.add(gnrSystemCode());
		// Crc 2字节
		byte[] timeBytes = gnrCreateNowTime();
		// The time is read once, so the CRC and the stored time always cover the same bytes.
		byte[] crcBytes = ByteUtils.getArrayFromLong(CrcUtils.crc16(timeBytes), 2);
		buffer.add(crcBytes);
		// CreateTime 4字节
		buffer.add(timeBytes);
		
		return buffer.toArrayAndClose();
	}
}
