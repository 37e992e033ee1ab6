/*
 * Checks CryptOperation for each name that getSupportedAlgorithms returns. It encrypts an 11-byte
 * hex value with the default key and IV, then hands the ciphertext, key, IV and padding to a
 * second instance that must decrypt it back. MD5 is a one-way hash, so its output is compared with
 * Des2Utils.doMD5 instead of being decrypted. The other tests pin AES-CBC output to
 * Des2Utils.doAesCBC for a given key and IV, and expect an 8-byte DESede key to be refused with an
 * exact message.
 */
package com.eg.intf3.security;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job L6: CryptOperation with each supported algorithm. */
public class CryptOperationTest {

	@Test
	public void roundTripWithEachAlgorithm() {
		for (String name : CryptOperation.getSupportedAlgorithms()) {
			// valueOf needs every supported name to match a CryptAlgorithmEnum constant exactly,
			// or it throws IllegalArgumentException.
			CryptOperation encrypt = new CryptOperation(CryptAlgorithmEnum.valueOf(name));
			// At 11 bytes the data fills no 8- or 16-byte block, so block modes cannot work on it
			// unpadded.
			encrypt.setPlainDataHex("0102030405060708090A0B");
			encrypt.useDefaultKey();
			encrypt.useDefaultIV();
			assertTrue(name + ": " + encrypt.getError(), encrypt.doEncrypt());
			// For CBC modes, the default IV must not appear as the start of the default key.
			if (name.contains("CBC"))
				assertFalse(name + ": the default key is the IV", encrypt.getKeyHex().startsWith(encrypt.getInitVectorHex()));
			if (name.equals("MD5")) {
				assertEquals(ByteUtils.byteArrayToHex(Des2Utils.doMD5(ByteUtils.hexToByteArray("0102030405060708090A0B"))), encrypt.getCipherDataHex());
				continue;
			}
			assertNotEquals(name, "0102030405060708090A0B", encrypt.getCipherDataHex());
			CryptOperation decrypt = new CryptOperation(CryptAlgorithmEnum.valueOf(name));
			decrypt.setCipherDataHex(encrypt.getCipherDataHex());
			decrypt.setKeyHex(encrypt.getKeyHex());
			decrypt.setInitVectorHex(encrypt.getInitVectorHex());
			// The decryptor gets every setting the encryptor ended with, so a failure here points
			// at the algorithm path and not at mismatched inputs.
			decrypt.setPadding(encrypt.getPadding());
			assertTrue(name + ": " + decrypt.getError(), decrypt.doDecrypt());
			assertEquals(name, "0102030405060708090A0B", decrypt.getPlainDataHex());
		}
	}

	@Test
	public void givenKeyAndIv() {
		CryptOperation operation = new CryptOperation(CryptAlgorithmEnum.AES_CBC_NoPadding);
		operation.setPlainDataHex("00112233445566778899AABBCCDDEEFF");
		operation.setKeyHex("000102030405060708090A0B0C0D0E0F");
		operation.setInitVectorHex("0F0E0D0C0B0A09080706050403020100");
		assertTrue(operation.doEncrypt());
		assertArrayEquals(operation.getCipherData(), Des2Utils.doAesCBC(ByteUtils.hexToByteArray("00112233445566778899AABBCCDDEEFF"),
				ByteUtils.hexToByteArray("000102030405060708090A0B0C0D0E0F"), ByteUtils.hexToByteArray("0F0E0D0C0B0A09080706050403020100"), Des2Utils.OPER_ENCRYPT));
	}

	@Test
	public void wrongKeyLengthRefused() {
		CryptOperation operation = new CryptOperation(CryptAlgorithmEnum.DESede_CBC_NoPadding);
		operation.setPlainDataHex("01");
		// 16 hex digits is 8 bytes, and the expected message allows only 16 or 24.
		operation.setKeyHex("0102030405060708");
		operation.useDefaultIV();
		assertFalse(operation.doEncrypt());
		assertEquals("Key length of DESede_CBC_NoPadding must =16 or =24", operation.getError());
	}
}
