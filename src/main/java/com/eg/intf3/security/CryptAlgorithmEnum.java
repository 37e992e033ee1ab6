/*
 * Lists the cipher modes as constants: an MD5 digest plus DES, triple DES and AES, each in ECB and
 * CBC without padding.
 */
package com.eg.intf3.security;

/**
 * CryptOperation支持的算法；None必须在第一个
 */
public enum CryptAlgorithmEnum {
	None, MD5, DES_ECB_NoPadding, DES_CBC_NoPadding, DESede_ECB_NoPadding, DESede_CBC_NoPadding, AES_ECB_NoPadding, AES_CBC_NoPadding
}
