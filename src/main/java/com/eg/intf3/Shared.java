/*
 * Static helpers used across the program: the local IP with a loopback fallback, the working
 * folder, a check for the two-byte heartbeat frame, and a sleep that keeps the thread's interrupt
 * flag.
 */
package com.eg.intf3;

import java.net.InetAddress;

/**
 * 公共工具：本机IP、程序目录、心跳判断、休眠
 */
public class Shared {

	public static String getLocalIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	// 程序目录(工作目录)，不带末尾的分隔符
	public static String getSysPath() {
		return System.getProperty("user.dir");
	}

	public static boolean isHeartbeat(byte[] data) {
		return data != null && data.length == 2 && data[0] == 0x00 && data[1] == 0x02;
	}

	public static void sleepIt(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Catching the exception clears the interrupt flag, so it is set again here for
			// callers further up to see.
			Thread.currentThread().interrupt();
		}
	}
}
