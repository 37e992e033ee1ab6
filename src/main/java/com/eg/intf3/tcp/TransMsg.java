/*
 * Holds one raw TCP payload; the array is stored and returned without copying.
 */
package com.eg.intf3.tcp;

/**
 * 
 * @ 创建说明：TCP收发的一段数据
 */
public class TransMsg {
	private byte[] data;

	public TransMsg(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
