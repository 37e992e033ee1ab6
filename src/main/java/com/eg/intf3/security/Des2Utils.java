/*
 * Static helpers for block ciphers over raw byte arrays: DES, two- or three-key triple DES and
 * AES, each in ECB or CBC mode with no padding, plus 8-byte CBC MACs and an MD5 digest. Each
 * cipher method first checks its arguments by throwing, then builds a fresh Cipher for the call,
 * so calls share no cipher state. Any failure after those checks is logged and returned as null.
 * The MAC methods call the CBC encrypt methods and keep only the last ciphertext block, and the
 * retail MAC combines the single-DES and triple-DES MACs. Callers must pad input to the block size
 * themselves.
 */
package com.eg.intf3.security;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Des2Utils {
	private static final Logger log = LoggerFactory.getLogger(Des2Utils.class);

	/**
	 * Selector passed as oper to every cipher method. Any other value is logged and yields null
	 * rather than an exception, because the throw that rejects it sits inside each method's try
	 * block.
	 */
	public static final int OPER_ENCRYPT = 0;
	public static final int OPER_DECRYPT = 1;

	/**
	 * Only writes a log line; none of the static helpers depend on it being called.
	 */
	public static void initialize() {
		log.info("initializing Des2 utils.");
	}

	/**
	 * Set by the constructor. The static methods build their own Cipher on each call, so they work
	 * whether or not an instance has been created.
	 */
	static Cipher cipherDesCBC;
	static Cipher cipherDesECB;

	static Cipher cipher3DesCBC;
	static Cipher cipher3DesECB;

	/**
	 * Looks up the four no-padding transformations and terminates the JVM if the provider lacks
	 * any of them.
	 */
	public Des2Utils() {
		try {
			cipherDesCBC = Cipher.getInstance("DES/CBC/NoPadding");
			cipherDesECB = Cipher.getInstance("DES/ECB/NoPadding");

			cipher3DesCBC = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher3DesECB = Cipher.getInstance("DESede/ECB/NoPadding");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/*
	 * DES_ECB加、解密
	 * 
	 * input:输入数据 key:8 byte key oper:Des2Utils.OPER_ENCRYPT或Des2Utils.OPER_DECRYPT
	 * return: 返回byte[] 计算失败返回null
	 */
	public static byte[] doDesECB(byte[] input, byte[] key, int oper) {
		// Null input or key throws before the try, so the exception reaches the caller instead of
		// becoming null.
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		// Only the first 8 bytes of the key are used, so a 16-byte key is cut down to its first
		// half.
		if (key.length < 8) {
			throw new IllegalArgumentException();
		}

		// With NoPadding the input must be whole 8-byte blocks: 16 bytes passes, while 12 or 0 is
		// rejected.
		if (input.length == 0 || input.length % 8 != 0) {
			throw new IllegalArgumentException("des input length error");
		}

		try {
			if (oper == OPER_ENCRYPT) {
				Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding");
				SecretKeySpec desKey = new SecretKeySpec(key, 0, 8, "DES");// 8个字节的密钥

				desCipher.init(Cipher.ENCRYPT_MODE, desKey);
				return desCipher.doFinal(input);

			} else if (oper == OPER_DECRYPT) {
				Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding");
				SecretKeySpec desKey = new SecretKeySpec(key, 0, 8, "DES");// 8个字节的密钥

				desCipher.init(Cipher.DECRYPT_MODE, desKey);
				return desCipher.doFinal(input);
			} else {
				throw new IllegalArgumentException("bad oper");
			}

		} catch (Exception ex) {
			log.error(Des2Utils.class.toString(), ex);
			return null;
		}

	}

	/*
	 * DES_CBC加、解密
	 * 
	 * input:输入数据 key:8byte key initVector:8byte 向量 oper:Des2Utils.OPER_ENCRYPT或
	 * Des2Utils.OPER_DECRYPT return: 返回byte[] 计算失败返回null
	 */
	public static byte[] doDesCBC(byte[] input, byte[] key, byte[] initVector,
			int oper) {
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		if (key.length < 8) {
			throw new IllegalArgumentException();
		}

		if (input.length == 0 || input.length % 8 != 0) {
			throw new IllegalArgumentException("des input length error");
		}

		try {
			if (oper == OPER_ENCRYPT) {
				// A null initVector falls back to the shared default DES IV in KeyIVManager. An IV
				// whose length is not 8 makes init throw, which is caught and turned into null.
				IvParameterSpec ivSpec = new IvParameterSpec(initVector != null ? initVector
						: KeyIVManager.defaultIvSpecDESCBC);

				Cipher desCipher = Cipher.getInstance("DES/CBC/NoPadding");
				// As in the ECB variant, only key bytes 0-7 are used. doRetail3DesMac relies on
				// this to run single DES with the first half of a 16-byte key.
				SecretKeySpec desKey = new SecretKeySpec(key, 0, 8, "DES");

				desCipher.init(Cipher.ENCRYPT_MODE, desKey, ivSpec);
				return desCipher.doFinal(input);

			} else if (oper == OPER_DECRYPT) {
				IvParameterSpec ivSpec = new IvParameterSpec(initVector != null ? initVector
						: KeyIVManager.defaultIvSpecDESCBC);

				Cipher desCipher = Cipher.getInstance("DES/CBC/NoPadding");
				SecretKeySpec desKey = new SecretKeySpec(key, 0, 8, "DES");

				desCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
				return desCipher.doFinal(input);
			} else {
				throw new IllegalArgumentException("bad oper");
			}

		} catch (Exception ex) {
			log.error(Des2Utils.class.toString(), ex);
			return null;
		}
	}

	/**
	 * 
	 * @param input
	 *            : 输入数据
	 * @param key
	 *            : 16或24字节密钥
	 * @param oper
	 *            : OPER_ENCRYPT或OPER_DECRYPT
	 * @return 计算失败: null
	 */
	public static byte[] do3DesCBC(byte[] input, byte[] key, byte[] initVector,
			int oper) {
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		// Accepts two-key (16-byte) or three-key (24-byte) triple DES; any other length throws
		// before encryption.
		if (key.length != 16 && key.length != 24) {
			throw new IllegalArgumentException("key length error: "
					+ key.length);
		}

		if (input.length == 0 || input.length % 8 != 0) {
			throw new IllegalArgumentException("3des input length error: "
					+ input.length);
		}

		// A 16-byte key K1K2 is expanded to K1K2K1 by appending its first 8 bytes (bytes 0-15,
		// then 0-7), giving the 24 bytes DESedeKeySpec needs. A 24-byte key is used as given.
		byte[] key24 = key;
		if (key.length != 24) {
			key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
		}

		try {
			if (oper == OPER_ENCRYPT) {
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
				Key sk = kf.generateSecret(new DESedeKeySpec(key24));

				// Reuses the DES-CBC default IV, since triple DES also has an 8-byte block.
				IvParameterSpec ivSpec = new IvParameterSpec(initVector != null ? initVector
						: KeyIVManager.defaultIvSpecDESCBC);

				Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, sk, ivSpec);

				return c.doFinal(input, 0, input.length);

			} else if (oper == OPER_DECRYPT) {
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
				Key sk = kf.generateSecret(new DESedeKeySpec(key24));

				IvParameterSpec ivSpec = new IvParameterSpec(initVector != null ? initVector
						: KeyIVManager.defaultIvSpecDESCBC);

				Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
				c.init(Cipher.DECRYPT_MODE, sk, ivSpec);

				return c.doFinal(input, 0, input.length);

			} else {
				throw new IllegalArgumentException("bad oper");
			}

		} catch (Exception ex) {
			log.error(Des2Utils.class.toString(), ex);
			return null;
		}
	}

	public static byte[] do3DesECB(byte[] input, byte[] key, int oper) {
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		if (key.length != 16 && key.length != 24) {
			throw new IllegalArgumentException("key length error: "
					+ key.length);
		}

		if (input.length == 0 || input.length % 8 != 0) {
			throw new IllegalArgumentException("3des input length error: "
					+ input.length);
		}

		// Same K1K2K1 expansion as do3DesCBC, so 16- and 24-byte keys behave alike here.
		byte[] key24 = key;
		if (key.length != 24) {
			key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
		}

		try {
			if (oper == OPER_ENCRYPT) {
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
				Key sk = kf.generateSecret(new DESedeKeySpec(key24));

				Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, sk);

				return c.doFinal(input, 0, input.length);

			} else if (oper == OPER_DECRYPT) {
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
				Key sk = kf.generateSecret(new DESedeKeySpec(key24));

				Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(Cipher.DECRYPT_MODE, sk);

				return c.doFinal(input, 0, input.length);

			} else {
				throw new IllegalArgumentException("bad oper");
			}

		} catch (Exception ex) {
			log.error(Des2Utils.class.toString(), ex);
			return null;
		}

	}

	/**
	 * DES加密，并取最后8字节
	 * 
	 * @param input
	 *            入参数据
	 * @param key
	 *            key 8byte
	 * @param initVector
	 *            向量 8byte
	 * @return 计算失败返回null
	 */
	public static byte[] doDesMac(byte[] input, byte[] key, byte[] initVector) {
		// The last CBC ciphertext block depends on every input block, so it serves as the MAC.
		// Argument exceptions from doDesCBC propagate, and a null result passes through.
		byte cbcOutput[] = Des2Utils.doDesCBC(input, key, initVector,
				Des2Utils.OPER_ENCRYPT);

		// For 24 bytes of input the ciphertext is 24 bytes, and bytes 16-23 are copied out. An
		// 8-byte output already is the MAC and is returned as it is.
		if (cbcOutput != null && cbcOutput.length != 8) {
			byte result[] = new byte[8];
			System.arraycopy(cbcOutput, cbcOutput.length - 8, result, 0, 8);
			return result;
		}

		return cbcOutput;
	}

	public static byte[] do3DesMac(byte[] input, byte[] key, byte[] initVector) {
		// Same last-block extraction, but the encryption is triple DES under the 16- or 24-byte
		// key.
		byte cbcOutput[] = Des2Utils.do3DesCBC(input, key, initVector,
				Des2Utils.OPER_ENCRYPT);

		if (cbcOutput != null && cbcOutput.length != 8) {
			byte result[] = new byte[8];
			System.arraycopy(cbcOutput, cbcOutput.length - 8, result, 0, 8);
			return result;
		}

		return cbcOutput;
	}

	/**
	 * 
	 * @param input
	 *            入参
	 * @param key
	 *            16或24字节密钥
	 * @param initVector
	 *            向量 8byte
	 * @return 计算失败返回null
	 */
	public static byte[] doRetail3DesMac(byte[] input, byte[] key,
			byte[] initVector) {
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		if (key.length != 16 && key.length != 24) {
			throw new IllegalArgumentException("key length error");
		}

		if (input.length == 0 || input.length % 8 != 0) {
			throw new IllegalArgumentException("des input length error");
		}

		// A single block has no prefix, so the whole MAC is done with triple DES.
		if (input.length <= 8) {
			return Des2Utils.do3DesMac(input, key, initVector);
		} else {
			// 前面部分
			byte[] prefix = new byte[input.length - 8];
			// For 24 bytes of input, bytes 0-15 are MACed with single DES under key bytes 0-7.
			// That 8-byte result becomes the IV when triple DES encrypts bytes 16-23, so only the
			// final block costs a full triple-DES operation.
			System.arraycopy(input, 0, prefix, 0, input.length - 8);

			// 前面部分用DES_MAC
			byte[] mac = doDesMac(prefix, key, initVector);

			// 最后8字节
			byte[] lastBlock = new byte[8];
			System.arraycopy(input, input.length - 8, lastBlock, 0, 8);

			// 最后一块用3DES_MAC
			return do3DesMac(lastBlock, key, mac);
		}
	}

	/**
	 * 
	 * @param data
	 *            : 输入数据
	 * @return 计算失败: null 计算成功: byte[]
	 */
	public static byte[] doMD5(byte[] data) {
		// Returns the 16-byte MD5 digest of data. A missing MD5 provider prints the stack trace
		// and returns null, instead of logging through slf4j like the cipher methods.
		byte[] digest = null;
		try {
			MessageDigest alg = MessageDigest.getInstance("MD5");
			alg.update(data);
			digest = alg.digest();
		} catch (java.security.NoSuchAlgorithmException ese) {
			ese.printStackTrace();
			digest = null;
		}
		return digest;
	}

	/**
	 * AES CBC模式加、解密
	 */
	public static byte[] doAesCBC(byte[] input, byte[] key, byte[] initVector,
			int oper) {
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		// Only 16-byte keys, that is AES-128, are accepted.
		if (key.length != 16) {
			throw new IllegalArgumentException("key length error: "
					+ key.length);
		}

		// Unlike in the DES methods, the IV length is checked before encrypting and must equal the
		// 16-byte AES block. A null IV selects KeyIVManager's default AES IV.
		if (initVector != null && initVector.length != 16) {
			throw new IllegalArgumentException(
					"initVector length error, must 16: " + initVector.length);
		}

		// Input must be whole 16-byte blocks: 32 bytes passes, 24 is rejected.
		if (input.length == 0 || input.length % 16 != 0) {
			throw new IllegalArgumentException("AES input length error: "
					+ input.length);
		}

		try {
			if (oper == OPER_ENCRYPT) {
				IvParameterSpec ivSpec = new IvParameterSpec(initVector != null ? initVector
						: KeyIVManager.defaultIvSpecAESCBC);

				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
						ivSpec);
				return cipher.doFinal(input);

			} else if (oper == OPER_DECRYPT) {
				IvParameterSpec ivSpec = new IvParameterSpec(initVector != null ? initVector
						: KeyIVManager.defaultIvSpecAESCBC);

				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
						ivSpec);
				return cipher.doFinal(input);

			} else {
				throw new IllegalArgumentException(
						"bad oper. must 0 or 1.");
			}
		} catch (Exception ex) {
			log.error(Des2Utils.class.toString(), ex);
			return null;
		}
	}

	/**
	 * AES ECB模式加、解密
	 */
	public static byte[] doAesECB(byte[] input, byte[] key, int oper) {
		if (input == null || key == null) {
			throw new NullPointerException();
		}

		// Same 16-byte key and block rules as doAesCBC; ECB mode takes no IV.
		if (key.length != 16) {
			throw new IllegalArgumentException("key length error: "
					+ key.length);
		}

		if (input.length == 0 || input.length % 16 != 0) {
			throw new IllegalArgumentException("AES input length error: "
					+ input.length);
		}

		try {
			if (oper == OPER_ENCRYPT) {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
				return cipher.doFinal(input);

			} else if (oper == OPER_DECRYPT) {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				return cipher.doFinal(input);

			} else {
				throw new IllegalArgumentException(
						"bad oper. must 0 or 1.");
			}
		} catch (Exception e) {
			log.error(Des2Utils.class.toString(), e);
			return null;
		}
	}
}
