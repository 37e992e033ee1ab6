/*
 * Collects single bytes, byte arrays and the serialized form of TLV items into one growing array.
 * Null arrays, TLVs and TLV arrays are skipped. close only empties the buffer, so an instance can
 * still be used after toArrayAndClose.
 */
package com.eg.intf3.security;

import java.io.ByteArrayOutputStream;

import com.eg.intf3.datapkg.TLV;

/**
 * 字节缓冲：逐个追加字节、数组或TLV
 */
public class ByteBuffer {
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public void add(byte b) {
		baos.write(b);
	}

	public void add(byte[] array) {
		if (array != null)
			baos.write(array, 0, array.length);
	}

	public void add(TLV tlv) {
		if (tlv != null)
			add(tlv.toArray());
	}

	public void add(TLV[] tlvs) {
		if (tlvs != null)
			for (TLV tlv : tlvs)
				add(tlv);
	}

	public byte[] toArray() {
		return baos.toByteArray();
	}

	public void reset() {
		baos.reset();
	}

	public void close() {
		baos.reset();
	}

	public byte[] toArrayAndClose() {
		// The copy is taken before the buffer is emptied; swapping these two steps would return an
		// empty array.
		byte[] array = toArray();
		close();
		return array;
	}
}
