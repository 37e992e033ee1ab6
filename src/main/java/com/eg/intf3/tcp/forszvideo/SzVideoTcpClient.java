/*
 * Reassembles one upload per TCP session: incoming bytes are queued and cut into packets framed by
 * an 8-byte header, and each packet either sets the header fields (user, password, path, file
 * name) or appends to the body. Nothing is saved while the session is open. unInit, run when the
 * client is torn down, hands the body to a SzVideoFileInfo kept in the server's shared file map
 * under the name before ".h264". The video and its ".md5" companion, sent on separate sessions,
 * meet there and are saved together.
 */
package com.eg.intf3.tcp.forszvideo;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.Des2Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyStringUtil;

/**
 * 收到的一个Client传来的视频相关数据
 */
public class SzVideoTcpClient {

	private static final Logger logger = LoggerFactory.getLogger(SzVideoTcpClient.class);
	
	/**
	 * Owner that supplies the shared file map, save directory and listener used when the body is
	 * handed over.
	 */
	private SzVideoTcpServer server;
	
	private IoSession session;
	
	private String ip;
	
	private int port;
	
	private String headUsername;
	private String headPassword;
	private String headPath;
	private String headFileName;
	/**
	 * Created on the first data packet and filled by every following one; it stays null if no data
	 * packet arrived, and then unInit stores nothing.
	 */
	private ByteBuffer bodyFile;

	/**
	 * Bytes received but not yet cut into whole packets; a packet may span several reads, or one
	 * read may hold several packets.
	 */
	private LinkedList<Byte> recDataQueue;  
	
	public SzVideoTcpClient(SzVideoTcpServer server, IoSession session){
		this.server = server;
		this.session = session;
		recDataQueue = new LinkedList<Byte>();
	}
	
	/**
	 * 反初始化
	 */
	public void unInit(){
		// The upload is handed over whether or not the session is still connected; only the close
		// depends on that.
		doBeforeUnInit();
		if(session!=null && session.isConnected()){
			logger.debug("SzVideoTcpClient unInit. Force to close session");
			session.close(true);
		}
		recDataQueue.clear();
		logger.debug("SzVideoTcpClient unInit. Addr="+ip+":"+port);
	}
	
	private void doBeforeUnInit(){
		// All three must be set, meaning a header packet and at least one data packet arrived;
		// otherwise the session ends with nothing stored.
		if(headFileName==null || headPath==null || bodyFile==null) return;
		String rawFileName = getRawFileName(headFileName);
		SzVideoFileInfo fileInfo = server.getFileMap().get(rawFileName);
		if(fileInfo==null){ 
			fileInfo = new SzVideoFileInfo(rawFileName);
			fileInfo.setPath(headPath);
			// The part is chosen by suffix: "cam.h264.md5" fills the digest and any other name
			// fills the video, both under the raw name "cam".
			if(headFileName.endsWith(".md5")){
				fileInfo.setFileContentMd5(bodyFile.toArrayAndClose());
			}else{
				fileInfo.setFileContentVideo(bodyFile.toArrayAndClose());
			}
			server.getFileMap().put(rawFileName, fileInfo);
		}else{ //文件相关信息对象已存在
			if(headFileName.endsWith(".md5")){
				fileInfo.setFileContentMd5(bodyFile.toArrayAndClose());
			}else{
				fileInfo.setFileContentVideo(bodyFile.toArrayAndClose());
			}
		}
		// Whichever session supplies the second part triggers the save. The entry is removed
		// afterwards whether or not saveFileTo succeeded, so a failed pair is not retried.
		if(fileInfo.isFinished()){
			fileInfo.saveFileTo(server.getSaveDir(), server.getFileSaveListener());
			server.getFileMap().remove(rawFileName);
		}
	}
	
	@Deprecated
	private void doBeforeClose(){
		if(headFileName==null || headPath==null || bodyFile==null) return;
		String[] path2 = MyStringUtil.getArrayFromStrByChar(headPath, "/");
		if(path2==null || !(path2.length==2)){
			logger.error("headPath format is not valid. path="+headPath);
			return;
		}
		try{
			File dirMac = new File(server.getSaveDir(), path2[1]); 
			File dirMacDate = new File(dirMac, path2[0]); 
			File file = new File(dirMacDate, headFileName); 
			if(!isInside(server.getSaveDir(), dirMac) || !isInside(server.getSaveDir(), dirMacDate) || !isInside(server.getSaveDir(), file)){
				logger.error("SzVideoTcpClient. file path is outside the save directory. path="+headPath+", file="+headFileName);
				return;
			}
			if(!dirMac.exists() || !dirMac.isDirectory()){
				if(!dirMac.mkdir()){
					logger.error("SzVideoTcpClient. create directory fail: "+dirMac.getPath());
					return;
				} else {
					logger.debug("SzVideoTcpClient. create directory: "+dirMac.getPath());
				}
			}
			if(!dirMacDate.exists() || !dirMacDate.isDirectory()){
				if(!dirMacDate.mkdir()){
					logger.error("SzVideoTcpClient. create directory fail: "+dirMacDate.getPath());
					return;
				} else {
					logger.debug("SzVideoTcpClient. create directory: "+dirMacDate.getPath());
				}
			}
			if(!file.exists() || !file.isFile()){
				if(!file.createNewFile()){
					logger.error("SzVideoTcpClient. create file fail: "+file.getPath());
					return;
				} else {
					logger.debug("SzVideoTcpClient. create file: "+file.getPath());
				}
			}
			//往文件写数据
			byte[] fileData = bodyFile.toArrayAndClose();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileData);
	        fos.flush();
	        fos.close();
	        matchTwoFileMd5(dirMacDate, getRawFileName(headFileName));
		}catch(Exception e){
			logger.error("SzVideoTcpClient.File save error: file="+headFileName+", path="+headPath+", error="+e.getMessage());
		}
	}
	
	private void matchTwoFileMd5(File dir, String rawFileName){
		try{
			File fileh264 = new File(dir, rawFileName+".h264"); 
			if(!fileh264.exists() || !fileh264.isFile()){
				return;
			}
			File filemd5 = new File(dir, rawFileName+".h264.md5"); 
			if(!filemd5.exists() || !filemd5.isFile()){
				return;
			}
			//比较文件md5
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(fileh264);
			byte buffer[] = new byte[1024];  
	        int len = -1;
	        while((len=fis.read(buffer))!=-1){
	        	bao.write(buffer, 0, len);
	        	bao.flush();
	        }
	        byte[] datah264 = bao.toByteArray();
	        bao.close();
	        fis.close();
	        
	        bao = new ByteArrayOutputStream();
			fis = new FileInputStream(filemd5);
	        len = -1;
	        while((len=fis.read(buffer))!=-1){
	        	bao.write(buffer, 0, len);
	        	bao.flush();
	        }
	        byte[] datamd5 = bao.toByteArray();
	        bao.close();
	        fis.close();
	        
	        datah264 = Des2Utils.doMD5(datah264);
	        String md5strh264 = ByteUtils.byteArrayToHex(datah264);
	        String md5strmd5 = new String(datamd5);
	        logger.debug(".h264_md5="+md5strh264+", .md5_md5="+md5strmd5);
	        if(!md5strh264.equals(md5strmd5)){
	        	fileh264.delete();
	        	filemd5.delete();
	        	logger.debug("File md5 is not matched. delete both two.");
	        }else{
	        	logger.debug("File md5 is matched.");
	        }
		}catch(Exception e){
			logger.error("SzVideoTcpClient.matchTwoFileMd5 error: "+e.getMessage());
		}
	}
	
	private static boolean isInside(File base, File f) throws IOException {
		String b = (base==null ? new File("") : base).getCanonicalPath();
		String p = f.getCanonicalPath();
		if(!b.endsWith(File.separator)) b = b + File.separator;
		return p.startsWith(b);
	}
	
	private String getRawFileName(String fileName){
		// Keeps the text before the first ".h264": "cam.h264" and "cam.h264.md5" both give "cam",
		// and a name without ".h264" is returned unchanged.
		int index = fileName.indexOf(".h264");
		if(index == -1) return fileName;
		return fileName.substring(0, index);
	}
	
	/**
	 * 处理新数据
	 */
	public void doWithNewData(byte[] data){
		if(data==null || data.length==0) return;
		for(byte b : data){
			recDataQueue.offer(b);
		}
		while(true){
			// At least the 8-byte header (type in bytes 0-3, body length in bytes 4-7) must be
			// queued before the length can be read.
			if(recDataQueue.isEmpty() || recDataQueue.size()<8) break;
			//检测
			int length = ByteUtils.getIntFromArray(new byte[]{recDataQueue.get(4), recDataQueue.get(5), recDataQueue.get(6), recDataQueue.get(7)});
			if(length<0) length = 0; //长度无效：只取出8字节包头
			// The long cast keeps length+8 from overflowing for lengths near Integer.MAX_VALUE;
			// for example, length 152 waits until 160 bytes are queued.
			if(recDataQueue.size()<(long)length+8) break;
			//取出一个数据包
			ByteBuffer buffer = new ByteBuffer();
			for(int i=0; i<length+8; i++){
				buffer.add(recDataQueue.poll());
			}
			byte[] onePackData = buffer.toArrayAndClose();
			// A failing packet is logged and the loop goes on with the next queued one.
			try{
				doWithOneData(onePackData);
			}catch(Exception e){
				logger.error("SzVideoTcpClient.doWithNewData error: "+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 转换数据头为字符串
	 */
	private String getHeadsString(byte[] data){
		// Counts every zero byte in the field and drops that many bytes from the end, which strips
		// trailing zero padding: a 12-byte field holding "admin" plus 7 zeros becomes "admin".
		int count = 0;
		for(int i=data.length-1; i>=0; i--){
			if(data[i]==(byte)0){
				count = count+1;
			}
		}
		if(count==0) return new String(data);
		byte[] newData = ByteUtils.gnrNewArray(data, 0, data.length-count);
		return new String(newData);
	}
	
	private void doWithOneData(byte[] data){
		logger.debug("SzVideoTcpClient.OnePacketData="+ByteUtils.byteArrayToHex(data));
		//解析包类型和数据长度
		int head = ByteUtils.getIntFromArray(new byte[]{data[0], data[1], data[2], data[3]});
		int length = ByteUtils.getIntFromArray(new byte[]{data[4], data[5], data[6], data[7]});
		logger.debug("data.length="+data.length+", length="+length);
		switch(head){
			case SzVideoTcpServer.IPC_PACKET_TYPE_FILEUPLOAD: 
				// The upload header is fixed at 152 bytes: user 12, password 12, path 64 and file
				// name 64, at offsets 0, 12, 24 and 88.
				if(length!=152){
					logger.debug("SzVideoTcpClient.doWithNewData error: Packet Head data length should be 152, but now is "+length); 
					break;
				}
				byte[] headData = ByteUtils.gnrNewArray(data, 8, length);
				logger.debug("SzVideoTcpClient.doWithNewData.received headData="+ByteUtils.byteArrayToHex(headData)); 
				//进一步解析
				int startPos = 0;
				headUsername = getHeadsString(ByteUtils.gnrNewArray(headData, startPos, 12)); 
				startPos+=12;
				headPassword = getHeadsString(ByteUtils.gnrNewArray(headData, startPos, 12)); 
				startPos+=12;
				headPath = getHeadsString(ByteUtils.gnrNewArray(headData, startPos, 64)); 
				startPos+=64;
				// A later header packet on the same session replaces these fields but keeps the
				// body already collected.
				headFileName = getHeadsString(ByteUtils.gnrNewArray(headData, startPos, 64)); 
				logger.debug("headFileName="+headFileName+", headPath="+headPath); 
				break;
			case SzVideoTcpServer.IPC_PACKET_TYPE_DATASTREAM: 
				// Data packets are appended in arrival order; a data packet that comes before any
				// header is still kept.
				if(bodyFile==null) bodyFile = new ByteBuffer();
				byte[] bodyData = ByteUtils.gnrNewArray(data, 8, length);
				logger.debug("SzVideoTcpClient.doWithNewData.received bodyData="+ByteUtils.byteArrayToHex(bodyData)); 
				bodyFile.add(bodyData);
				break;
			// Type IPC_PACKET_TYPE_REGISTER (1) and unknown types end here and are only logged.
			default: 
				logger.debug("SzVideoTcpClient.doWithNewData error: head type is not valid. cur head type="+head);
				break;
		}
	}
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	
	public SzVideoTcpServer getServer() {
		return server;
	}
	
}
