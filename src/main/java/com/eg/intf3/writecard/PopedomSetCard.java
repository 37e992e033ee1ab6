/*
 * Card that carries a list of popedoms. Its user data is the system code, then a CRC16 over the
 * creation time plus the serialised popedoms, then those time and popedom bytes themselves.
 * Subclasses reuse this layout with their own card type through the protected constructor.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;

import java.util.ArrayList;
import java.util.List;

public class PopedomSetCard extends WriteCard {

	private List<WCardPopedom> popedoms = new ArrayList<WCardPopedom>();
	
	public PopedomSetCard(String systemKey) {
		super(WriteCard.CardType_PopedomSetCard, systemKey);
	}
	
	protected PopedomSetCard(byte cardType, String systemKey) {
		super(cardType, systemKey);
	}
	
	@Override
	public void addPopedom(WCardPopedom popedom) {
		
		this.popedoms.add(popedom);
	}
	
	@Override
	public int sizeOfPopedom() {
		return popedoms.size();
	}
	
	/**
	 * Each popedom's toArray starts with its own length byte, so the concatenation can be split
	 * again; an empty list yields no bytes.
	 */
	private byte[] getPopedomsArray() {
		
		ByteBuffer buffer = new ByteBuffer();
		for (WCardPopedom tmp : popedoms) {
			buffer.add(tmp.toArray());
		}
		return buffer.toArrayAndClose();
	}
	
	@Override
	protected byte[] gnrUserData() {

		ByteBuffer buffer = new ByteBuffer();
		// UserData 系统暗码
		buffer.add(gnrSystemCode());
		// 4字节 创建时间
		byte[] timeBytes = gnrCreateNowTime();
		// 子项权限
		byte[] popedomBytes = getPopedomsArray();
		// Crc 2字节
		ByteBuffer tmpBuffer = new ByteBuffer();
		tmpBuffer.add(timeBytes);
		tmpBuffer.add(popedomBytes);
		// The CRC input is the time followed by the popedoms, the same order in which they are
		// written after the CRC.
		short crc = CrcUtils.crc16(tmpBuffer.toArrayAndClose());
		byte[] crcByte = ByteUtils.getArrayFromLong(crc, 2);
		buffer.add(crcByte);
		
		buffer.add(timeBytes);
		buffer.add(popedomBytes);
		
		return buffer.toArrayAndClose();
	}
}
