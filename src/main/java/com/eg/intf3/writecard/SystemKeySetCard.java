/*
 * Card that changes the system key. Its user data is the code for the old key, then the code
 * derived from the new key that the card was built with.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;

/**
 * 系统暗码设置卡类
 */
public class SystemKeySetCard extends WriteCard {

	private String oldSystemKey;
	
	public SystemKeySetCard(String systemKey) {
		super(WriteCard.CardType_SystemKeySetCard, systemKey);
	}
	
	public SystemKeySetCard(String systemKey, String oldSystemKey) {
		super(WriteCard.CardType_SystemKeySetCard, systemKey);
		this.oldSystemKey = oldSystemKey;
	}

	@Override
	protected byte[] gnrUserData() {

		ByteBuffer buffer = new ByteBuffer();
		// 旧系统暗码(未设置时使用默认暗码), 新系统暗码
		buffer.add(null == oldSystemKey? new byte[]{0x00, 0x00, 0x00, 0x00}: gnrSystemCode(oldSystemKey));
		buffer.add(gnrSystemCode());
		
		return buffer.toArrayAndClose();
	}

	public String getOldSystemKey() {
		return oldSystemKey;
	}

	public void setOldSystemKey(String oldSystemKey) {
		this.oldSystemKey = oldSystemKey;
	}

	
}
