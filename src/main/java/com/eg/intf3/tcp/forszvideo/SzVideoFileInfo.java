/*
 * Holds one upload while it is assembled from two parts, the raw video bytes and the text of their
 * MD5, and writes the video to disk once both are present. A client fills the fields through the
 * setters, checks isFinished, then calls saveFileTo. saveFileTo checks the digest, builds a
 * two-level directory under the container, keeps the result inside it, writes the bytes and
 * notifies the listener. No error escapes saveFileTo; each failure is logged and the save is
 * skipped.
 */
package com.eg.intf3.tcp.forszvideo;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.Des2Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyStringUtil;

/**
 * 收到的一张视频图片相关信息
 */
public class SzVideoFileInfo {
	

	private static final Logger logger = LoggerFactory.getLogger(SzVideoFileInfo.class);
	
	/**
	 * Base name shared by both parts; the video is written as this name plus ".h264".
	 */
	private String rawFileName;
	
	private String username;
	
	private String password;
	
	private String path;
	
	private byte[] fileContentVideo;
	
	private byte[] fileContentMd5;
	
	public SzVideoFileInfo(){}
	
	public SzVideoFileInfo(String rawFileName){
		this.rawFileName = rawFileName;
	}
	
	/**
	 * 是否已有两个待保存的文件内容(.h264+.md5)
	 */
	public boolean isFinished(){
		// True only when both arrays are non-empty by ByteUtils.isEmpty, so a zero-length part
		// counts as missing.
		if(!ByteUtils.isEmpty(fileContentVideo) && !ByteUtils.isEmpty(fileContentMd5)) return true;
		return false;
	}
	
	/**
	 * 将一个视频数据保存到一个md5验证通过的文件
	 */
	public void saveFileTo(File container, SzVideoFileSaveListener fileSaveListener){
		try{
			String[] path2 = MyStringUtil.getArrayFromStrByChar(path, "/");
			// The path must split on "/" into exactly two parts; "a/b" passes, while "a" or
			// "a/b/c" is rejected before anything is written.
			if(path2==null || !(path2.length==2)){
				logger.error("headPath format is not valid. path="+path);
				return;
			}
			//md5验证
			byte[] datamd5 = Des2Utils.doMD5(fileContentVideo);
			String md5strh264 = ByteUtils.byteArrayToHex(datamd5);
			String md5strmd5 = new String(fileContentMd5);
			// The hex digest of the received video is compared with the uploaded text by
			// String.equals, so a difference in case or an extra character such as a trailing
			// newline counts as a mismatch and nothing is saved.
			if(!md5strh264.equals(md5strmd5)){
				logger.debug("File md5 is not matched. quit save operation. h264FileMd5="+md5strh264+", uploadMd5="+md5strmd5);
				return;
			}
			//获得文件
			File dirMac = new File(container, path2[1]); 
			File dirMacDate = new File(dirMac, path2[0]); 
			File file = new File(dirMacDate, rawFileName+".h264"); 
			if(!isInside(container, dirMac) || !isInside(container, dirMacDate) || !isInside(container, file)){
				logger.error("file path is outside the save directory. path="+path+", fileName="+rawFileName);
				return;
			}
			// mkdir creates one level only, which is why the outer directory is made before the
			// inner one.
			if(!dirMac.exists() || !dirMac.isDirectory()){
				if(!dirMac.mkdir()){
					logger.error("create directory fail: "+dirMac.getPath());
					return;
				} else {
					logger.debug("create directory: "+dirMac.getPath());
				}
			}
			if(!dirMacDate.exists() || !dirMacDate.isDirectory()){
				if(!dirMacDate.mkdir()){
					logger.error("create directory fail: "+dirMacDate.getPath());
					return;
				} else {
					logger.debug("create directory: "+dirMacDate.getPath());
				}
			}
			if(!file.exists() || !file.isFile()){
				if(!file.createNewFile()){
					logger.error("create file fail: "+file.getPath());
					return;
				} else {
					logger.debug("create file: "+file.getPath());
				}
			}
			//往文件写数据
			FileOutputStream fos = new FileOutputStream(file);
			ByteArrayInputStream bais = new ByteArrayInputStream(fileContentVideo);
			byte buffer[] = new byte[4096];  
	        int len = -1;
	        while((len=bais.read(buffer))!=-1){
	        	fos.write(buffer, 0, len);
	        	fos.flush();
	        }
	        fos.close();
	        bais.close();
	        logger.debug("saveFileTo success. file: "+file.getPath());
	        //回调
	        if(fileSaveListener!=null) fileSaveListener.onFileSaved(file);
		}catch(Exception e){
			logger.error("saveFileTo error: "+e.getMessage(), e);
		}
	}
	
	private static boolean isInside(File base, File f) throws IOException {
		// Canonical paths resolve ".." and links; a null base stands for the working directory,
		// and the added separator stops "/data/v" from matching "/data/v2/x".
		String b = (base==null ? new File("") : base).getCanonicalPath();
		String p = f.getCanonicalPath();
		if(!b.endsWith(File.separator)) b = b + File.separator;
		return p.startsWith(b);
	}
	
	public String getRawFileName() {
		return rawFileName;
	}

	public void setRawFileName(String rawFileName) {
		this.rawFileName = rawFileName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte[] getFileContentVideo() {
		return fileContentVideo;
	}

	public void setFileContentVideo(byte[] fileContentVideo) {
		this.fileContentVideo = fileContentVideo;
	}

	public byte[] getFileContentMd5() {
		return fileContentMd5;
	}

	public void setFileContentMd5(byte[] fileContentMd5) {
		this.fileContentMd5 = fileContentMd5;
	}
	
}
