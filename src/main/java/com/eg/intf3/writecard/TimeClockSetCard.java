/*
 * Clock-set card whose user data is the system code followed by the current time as 4 bytes of
 * seconds, with no CRC.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;

public class TimeClockSetCard extends WriteCard {

	public TimeClockSetCard(String systemKey) {
		super(WriteCard.CardType_TimeClockSetCard, systemKey);
	}

	@Override
	protected byte[] gnrUserData() {

		ByteBuffer buffer = new ByteBuffer();
		// UserData 系统暗码
		buffer.add(gnrSystemCode());
		buffer.add(gnrCreateNowTime());
		
		return buffer.toArrayAndClose();
	}

}
