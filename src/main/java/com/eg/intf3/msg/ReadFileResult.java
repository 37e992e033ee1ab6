/*
 * Holds one chunk read from a file: the ReadFile request it answers, the file's total size, the
 * chunk's bytes and their CRC32 value, all set by callers through setters. toString prints the
 * content as hex and leaves the request out.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;

import java.io.Serializable;

public class ReadFileResult implements Serializable{
	private static final long serialVersionUID = -6001470837069715271L;

	private ReadFile request;
	
	/**
	 * 文件总大小
	 */
	private int totalSize;
	
	/**
	 * 内容
	 */
	private byte[] content;
	
	/**
	 * 内容CRC32校验码
	 */
	private int cntCrc32;

	public ReadFile getRequest() {
		return request;
	}

	public void setRequest(ReadFile request) {
		this.request = request;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		// Stores the caller's array without copying, so later changes to that array show here.
		this.content = content;
	}

	public int getCntCrc32() {
		return cntCrc32;
	}

	public void setCntCrc32(int cntCrc32) {
		this.cntCrc32 = cntCrc32;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append("ReadFileResult [");
		ret.append("totalSize=" + this.getTotalSize());
		ret.append(", cntCrc32=" + this.getCntCrc32());
		// Null content is printed as "null" instead of being passed to byteArrayToHex.
		ret.append(", content=" + (content != null ? ByteUtils.byteArrayToHex(content) : "null"));
		ret.append("]");
		
		return ret.toString();
	}

	
}
