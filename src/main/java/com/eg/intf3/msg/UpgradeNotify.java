/*
 * Builds the upgrade notice that tells a device which file to fetch, filling it either from a File
 * or from XML. The constructors and fromXml record the file's name as fileUUID and its size as
 * fileLen. Where a file is at hand they register it with UpgradFileManager under that name, so
 * toArray can later look up its CRC32 by the same key. toArray packs the request keyword and task,
 * device code, file name, version, size and CRC32 into TLV entries of one Packet and stores the
 * bytes as the raw array. isValid rejects the message until both version and fileLen are above
 * zero.
 */
package com.eg.intf3.msg;

import com.eg.intf3.Shared;
import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.rmi.RmiService;
import com.eg.intf3.rmi.RmiTransData;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.UpgradFileManager;
import com.eg.intf3.security.XmlUtils;

import java.io.File;

import org.w3c.dom.Element;

/**
 * 升级通知
 */
public class UpgradeNotify extends DeviceMsg{

	/**
	 *序列化ID
	 */
	private static final long serialVersionUID = -5663070566203837175L;

	//文件唯一ID
	private String fileUUID;
	
	//文件
	private File file;
	
	//版本
	private int version;
	
	//文件大小，单位字节
	private long fileLen;
	
	
	public UpgradeNotify(){
	}
	
	/**
	 * 通过文件格式名称获取版本号 
	 * @param fileName
	 * @return
	 */
	public static int getVersionFromFormatFileName(String fileName){
		// A version is read only from names that end in .bin and start with one of the three
		// prefixes checked next; any other name gives 0, which isValid later rejects.
		if(fileName == null || !fileName.endsWith(".bin")){
			return 0;
		}
		
		if(!fileName.startsWith("ctrl_") && !fileName.startsWith("lock_") && !fileName.startsWith("ext_")){
			return 0;
		}
		
		// The shortest accepted name is 12 characters, as in "ext_0102.bin", where the four
		// characters after the prefix end just before ".bin".
		if(fileName.length() < 12){
			return 0;
		}
		
		String verStr = null;
		if(fileName.startsWith("ext_")){
			// For "ext_0102.bin" this takes indices 4 to 7, giving "0102"; the five-character
			// prefixes shift the window one place, to indices 5 to 8.
			verStr = fileName.substring(4, 8);
		}
		else if(fileName.startsWith("ctrl_") || fileName.startsWith("lock_")){
			verStr = fileName.substring(5, 9);
		}
		
		if(verStr == null){
			return 0;
		}
		
		// The four characters are read as hex into bytes, which ByteUtils.getIntFromArray joins
		// into an int; a null or empty decode result gives 0.
		byte[] array = ByteUtils.hexToByteArray(verStr);
		if(array == null || array.length == 0){
			return 0;
		}
		
		return ByteUtils.getIntFromArray(array);
	}
	
	
	
	/**
	 * 构造函数1
	 * @param ctrlUUID 中控UUID
	 * @param deviceCode 设备编码
	 * @param file 升级文件
	 * @param version 系统文件版本号
	 */
	public UpgradeNotify(String ctrlUUID, int deviceCode, File file, int version){
		super(deviceCode, ctrlUUID);
		
		this.file = file;
		this.version = version;
		
		// Without an existing file, fileLen stays 0 and fileUUID stays null, so isValid fails and
		// toArray would throw on the null fileUUID.
		if(this.file != null && this.file.exists()){
			fileLen = this.file.length();
			// The bare file name, not the path, is both the registry key and the name sent to the
			// device.
			this.fileUUID = this.file.getName();
		
			UpgradFileManager.put(fileUUID, this.file);
		}
	}
	
	/**
	 * 构造函数2(版本号从文件名解析)
	 * @param ctrlUUID 中控UUID
	 * @param deviceCode 设备编码
	 * @param file 升级文件
	 */
	public UpgradeNotify(String ctrlUUID, int deviceCode, File file){
		super(deviceCode, ctrlUUID);
		
		this.file = file;
		
		
		if(this.file != null && this.file.exists()){
			fileLen = this.file.length();
			this.fileUUID = this.file.getName();
			
			// Here the version comes from the name: "lock_0203.bin" hands "0203" to
			// getVersionFromFormatFileName, and a name outside that pattern leaves version 0.
			this.version = getVersionFromFormatFileName(this.fileUUID);
			
			UpgradFileManager.put(fileUUID, this.file);
		}
	}
	
	/**
	 * 构造函数3
	 * @param ctrlUUID 中控UUID
	 * @param deviceCode 设备编码
	 * @param file 升级文件
	 * @param version 系统文件版本号
	 * @param fileUUID 文件uuid
	 */
	public UpgradeNotify(String ctrlUUID, int deviceCode,
             File file, int version, String fileUUID){
		super(deviceCode, ctrlUUID);

		this.file = file;
		// Here the caller's fileUUID is the key instead of the file name, and registration runs
		// even when the file is null or missing; only fileLen depends on the file existing.
		if(this.file != null && this.file.exists()){
			fileLen = this.file.length();
		}
		this.version = version;
		this.fileUUID = fileUUID;

		UpgradFileManager.put(this.fileUUID, this.file);
	}
	
	/**
	 * 串行化
	 * @return 
	 */
	@Override
	public byte[] toArray(){
		// Each call starts a new Packet in the inherited field, so repeated calls rebuild the
		// bytes rather than appending to them; the request TLV carries the upgrade keyword
		// followed by the task bytes.
		packet = new Packet();	
		ByteBuffer buffer = new ByteBuffer();
		
		buffer.add(Constants.Keyword_Upgrade_Notify);
		buffer.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, buffer.toArray()));
		buffer.close();
		
		byte[] deviceCodeArray = getDeviceCodeArray();
		packet.addUserData(new TLV(Constants.Tag_D_code, deviceCodeArray));
		
		// fileUUID must be set before this call; its bytes use the platform default charset.
		packet.addUserData(new TLV(Constants.Tag_M_file, fileUUID.getBytes()));
		// The version goes out as 2 bytes, fileLen as 4 bytes and the CRC32 as 4 bytes, each
		// through ByteUtils.getArrayFromLong.
		byte[] versionArray = ByteUtils.getArrayFromLong(version, 2);
		packet.addUserData(new TLV(Constants.Tag_M_version, versionArray));
		
		byte[] fileLenArray = ByteUtils.getArrayFromLong(fileLen, 4);
		packet.addUserData(new TLV(Constants.Tag_M_size, fileLenArray));
		
		int crc32 = 0;
		// A started RMI client asks the server for the CRC32 by file name; otherwise it is read
		// from the local UpgradFileManager registry that the constructors and fromXml fill.
		if(RmiService.getInstance().isClient() && RmiService.getInstance().isStarted()){
			byte[] args = fileUUID.getBytes();
			RmiTransData transData = RmiService.getInstance().gnrRmiTransData("GetFileCRC32", args);
			String result = RmiService.getInstance().transToServer(transData);
			// Only a reply starting with "crc32=" is used, so "crc32=12345" gives 12345; any other
			// reply leaves the CRC32 at 0, and a non-numeric tail throws NumberFormatException.
			if(result.startsWith("crc32=")){
				crc32 = Integer.parseInt(result.substring(6));
			}
		}
		else{
			crc32 = UpgradFileManager.getFileCRC32(fileUUID);
		}
		
		
		byte[] fileCRC32Array = ByteUtils.getArrayFromLong(crc32, 4);
		packet.addUserData(new TLV(Constants.Tag_M_crc32, fileCRC32Array));
		
		byte[] array = packet.toArray();
		// The finished bytes are kept as the raw array as well as returned.
		this.setRawArray(array);
		return array;
	}

	public String getFileUUID() {
		return fileUUID;
	}

	public void setFileUUID(String fileUUID) {
		this.fileUUID = fileUUID;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getFileLen() {
		return fileLen;
	}

	public void setFileLen(long fileLen) {
		this.fileLen = fileLen;
	}


	@Override
	public boolean isValid() {
		// A zero or negative version or fileLen, as left by a missing file or an unparseable name,
		// makes the message invalid before the inherited checks run.
		if(this.version <= 0){
			return false;
		}
		
		if(this.fileLen <= 0){
			return false;
		}
		
		return super.isValid();
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UpgradeNotify [");
		builder.append("ctrlUUID=" + this.ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append(", deviceCode=" + this.deviceCode);
		builder.append(", deviceType=" + this.getDeviceTypeShow());
		
		builder.append(", fileUUID=" + this.fileUUID);
		builder.append(", file=" + (this.file != null ? this.file.getPath() : "null"));
		
		builder.append(", version=" + this.version);
		builder.append(", fileLen=" + this.fileLen);
		
		builder.append("]");
		return builder.toString();
	}

	@Override
	public String fromXml(Element root) {
		// Errors come back as a message string, never as an exception, and "ok" means all four
		// fields were set. Fields read before a missing element stay set. fileLen comes from the
		// file named by fileUUID in the program's folder, registered as the File constructors do.
		try{
			Element elm = XmlUtils.findElementByTag(root, "ctrlUUID");
			if(elm == null){
				return "Lack of necessary Element: ctrlUUID";
			}
			this.setCtrlUUID(elm.getTextContent().trim());
			
			elm = XmlUtils.findElementByTag(root, "deviceCode");
			if(elm == null){
				return "Lack of necessary Element: deviceCode";
			}
			this.setDeviceCode(Integer.parseInt(elm.getTextContent().trim()));
			
			elm = XmlUtils.findElementByTag(root, "fileUUID");
			if(elm == null){
				return "Lack of necessary Element: fileUUID";
			}
			this.setFileUUID(elm.getTextContent().trim());
			File upgradeFile = new File(Shared.getSysPath(), this.fileUUID);
			// If no file of that name exists under the system path, file and fileLen keep their
			// earlier values (0 for a fresh message) and nothing is registered, so isValid fails
			// unless fileLen was set some other way.
			if(upgradeFile.exists()){
				this.file = upgradeFile;
				this.fileLen = upgradeFile.length();
				UpgradFileManager.put(this.fileUUID, this.file);
			}
			
			elm = XmlUtils.findElementByTag(root, "version");
			if(elm == null){
				return "Lack of necessary Element: version";
			}
			this.setVersion(Integer.parseInt(elm.getTextContent().trim()));
			
			return "ok";
		}
		catch(Exception e){
			return "fromXml error: " + e.getMessage();
		}
	}
}
