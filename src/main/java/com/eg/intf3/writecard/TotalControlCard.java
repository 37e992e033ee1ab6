/*
 * Total-control card with the same layout as the emergency card: system code, a CRC16 of the
 * creation time, then the 4-byte time.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;

public class TotalControlCard extends WriteCard {

	public TotalControlCard(String systemKey) {
		super(WriteCard.CardType_TotalControlCard, systemKey);
	}

	@Override
	protected byte[] gnrUserData() {

		ByteBuffer buffer = new ByteBuffer();
		// UserData 系统暗码
		buffer.add(gnrSystemCode());
		// Crc 2字节
		byte[] timeBytes = gnrCreateNowTime();
		// The time is captured once, so the CRC is computed over exactly the bytes appended next.
		byte[] crcBytes = ByteUtils.getArrayFromLong(CrcUtils.crc16(timeBytes), 2);
		buffer.add(crcBytes);
		// CreateTime 4字节
		buffer.add(timeBytes);
		
		return buffer.toArrayAndClose();
	}
}
