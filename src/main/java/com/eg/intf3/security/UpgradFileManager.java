/*
 * Holds one synchronized, process-wide map from a file id to a file. Each call to read a checksum
 * or a byte range opens the file again and caches nothing. A second put with the same id replaces
 * the file.
 */
package com.eg.intf3.security;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 升级文件管理：fileUUID -> 文件
 */
public class UpgradFileManager {
	// UpgradeNotify may register a null file (its file lies on the RMI server)
	private static Map<String, File> files = Collections.synchronizedMap(new HashMap<String, File>());

	public static void put(String fileUUID, File file) {
		files.put(fileUUID, file);
	}

	public static int getFileCRC32(String fileUUID) {
		try {
			// The whole file is read into memory. An unknown id makes get return null, and the
			// resulting exception, like any read error, gives 0.
			return CrcUtils.crc32(Files.readAllBytes(files.get(fileUUID).toPath()));
		} catch (Exception e) {
			return 0;
		}
	}

	// 读取offset起size字节，超出文件末尾的部分截掉；文件未知或offset越界返回null
	public static byte[] readFileData(String fileUUID, int offset, int size) {
		File file = files.get(fileUUID);
		if (file == null || offset < 0 || size <= 0 || offset >= file.length())
			return null;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// The size is cut at the end of the file; for example, a 1300-byte file read at offset
			// 1024 with size 512 gives 276 bytes.
			byte[] data = new byte[(int) Math.min(size, file.length() - offset)];
			raf.seek(offset);
			raf.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
