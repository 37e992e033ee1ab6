/*
 * Abstract base for card images. toWriteCardArray frames the bytes from the subclass's gnrUserData
 * as leader 0xAA, card type, 2-byte user-data length, user data, checksum, end 0x55. Subclasses
 * build their user data, usually starting with gnrSystemCode. Only subclasses that override
 * addPopedom and sizeOfPopedom keep popedoms.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.ToCtrlAndCardSystemKeyGnr;

public abstract class WriteCard {

	public static final byte CardType_PopedomSetCard = 0x01;
	public static final byte CardType_SystemKeySetCard = 0x02;
	public static final byte CardType_RegionSetCard = 0x03;
	public static final byte CardType_TotalControlCard = 0x04;
	public static final byte CardType_EmergencyCard = 0x05;
	public static final byte CardType_CleanCard = 0x06;
	public static final byte CardType_TimeClockSetCard = 0x07;
	
	private final byte leaderCode = (byte)0xAA;
	private final byte endCode = (byte)0x55;
	protected byte cardType;
	protected String systemKey;
	
	public WriteCard(byte cardType, String systemKey) {
		this.cardType = cardType;
		this.systemKey = systemKey;
	}
	
	public byte[] toWriteCardArray() {
		
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(this.leaderCode);
		buffer.add(this.cardType);
		byte[] userData = gnrUserData();
		// The length counts only the user-data bytes, not the framing or the checksum.
		byte[] lenArray = ByteUtils.getArrayFromLong(userData.length, 2);
		buffer.add(lenArray);
		buffer.add(userData);
		buffer.add(checkSum(this.cardType, lenArray, userData));
		buffer.add(this.endCode);
		return buffer.toArrayAndClose();
	}
	
	/**
	 * Adds the b2i value of the card type, both length bytes and every user-data byte, then keeps
	 * the low 8 bits; the leader and end codes are not included. For example, type 7 + length
	 * bytes 0 and 8 + data summing 300 = 315, stored as 0x3B.
	 */
	private byte checkSum(byte cardType, byte[] lenArray, byte[] userData) {
		
		int sum = ByteUtils.b2i(cardType);
		for (int i=0; i<lenArray.length; i++) {
			sum += ByteUtils.b2i(lenArray[i]);
		}
		for (int i=0; i<userData.length; i++) {
			sum += ByteUtils.b2i(userData[i]);
		}
		return (byte)sum;
	}
	
	protected abstract byte[] gnrUserData();
	
	public byte getCardType() {
		return this.cardType;
	}
	
	public String getSystemKey() {
		return this.systemKey;
	}
	
	protected byte[] gnrSystemCode(String aSystemKey) {
		
		ToCtrlAndCardSystemKeyGnr keyGnr = new ToCtrlAndCardSystemKeyGnr(aSystemKey);
		return keyGnr.getToCardPass();
	}
	
	protected byte[] gnrSystemCode() {
		
		return gnrSystemCode(this.systemKey);
	}
	
	/**
	 * The current time in whole seconds since the epoch, as 4 bytes.
	 */
	protected byte[] gnrCreateNowTime() {
		
		long time = System.currentTimeMillis()/1000;
		return ByteUtils.getArrayFromLong(time, 4);
	}

	/**
	 * Does nothing here; PopedomSetCard overrides this to store popedoms.
	 */
	public void addPopedom(WCardPopedom popedom) {
	}
	
	public int sizeOfPopedom() {
		return 0;
	}
}
