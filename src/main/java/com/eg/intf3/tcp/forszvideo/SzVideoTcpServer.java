/*
 * Runs a MINA TCP acceptor for video uploads, on port 5014 unless told otherwise, decoding with
 * TransMsgCodecFactory and handing sessions to a SzVideoTcpServerHandler built on this server. It
 * holds the state its clients share: the save directory, the save listener, a map of clients by
 * session and a map of half-received files by raw name. start reports success as a boolean; stop
 * unbinds, disposes and clears both maps.
 */
package com.eg.intf3.tcp.forszvideo;

import com.eg.intf3.Shared;
import com.eg.intf3.tcp.TransMsgCodecFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mina框架Tcp Server，用于视频上传
 */
public class SzVideoTcpServer {

	private static final Logger logger = LoggerFactory.getLogger(SzVideoTcpServer.class);
	
	/**
	 * Packet type values that SzVideoTcpClient reads from bytes 0-3 of each packet header.
	 */
	public static final int IPC_PACKET_TYPE_FILEUPLOAD = 2;  //上载文件
	public static final int IPC_PACKET_TYPE_DATASTREAM = 0; //服务器在线数据流传输
	public static final int IPC_PACKET_TYPE_REGISTER = 1; //（特殊使用）注册
	
	private IoAcceptor acceptor;
	
	private int port = 5014;
	
	/**
	 * Base for saved files; when null, the files are placed relative to the working directory.
	 */
	private File saveDir; //视频保存到哪个目录
	
	private SzVideoFileSaveListener fileSaveListener; //文件保存回调
	
	private ConcurrentMap<IoSession, SzVideoTcpClient> clientMap;
	
	/**
	 * Shared across sessions so that a video and its digest arriving on different connections can
	 * be paired; an entry stays until its pair is complete or stop runs.
	 */
	private ConcurrentMap<String, SzVideoFileInfo> fileMap;
	
	public SzVideoTcpServer(int port, File saveDir, SzVideoFileSaveListener fileSaveListener){
		this.port = port;
		this.saveDir = saveDir;
		clientMap = new ConcurrentHashMap<IoSession, SzVideoTcpClient>();
		fileMap = new ConcurrentHashMap<String, SzVideoFileInfo>();
		this.fileSaveListener = fileSaveListener;
	}
	
	public SzVideoTcpServer(File saveDir){
		this(5014, saveDir, null);
	}
	
	public SzVideoTcpServer(File saveDir, SzVideoFileSaveListener fileSaveListener){
		this(5014, saveDir, fileSaveListener);
	}

	public int getPort() {
		return port;
	}

	public File getSaveDir() {
		return saveDir;
	}

	/**
	 * 启动服务，返回是否成功
	 */
	public boolean start(){
		try{
			acceptor = new NioSocketAcceptor();
			acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransMsgCodecFactory()));
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
			acceptor.getSessionConfig().setReadBufferSize(8 * 1024);
			acceptor.setHandler(new SzVideoTcpServerHandler(this));
			acceptor.bind(new InetSocketAddress(port));
			logger.info("TcpServer(For SzVideo) starting..."+Shared.getLocalIP()+":"+port);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.error("TcpServer(For SzVideo) start error: "+e.getMessage(),e);
			if(acceptor!=null) acceptor.dispose();
			// Nulling the acceptor after a failed start makes stop return at once.
			acceptor = null;
			return false;
		}
	}
	
	/**
	 * 停止服务
	 */
	public void stop(){
		if(acceptor==null) return;
		logger.info("Stop TcpServer(For SzVideo).");
		acceptor.unbind();
		acceptor.dispose();
		//清CONNECT
		if(clientMap.size()>0){
			clientMap.clear();
		}
		if(fileMap.size()>0){
			fileMap.clear();
		}
	}

	public ConcurrentMap<IoSession, SzVideoTcpClient> getClientMap() {
		return clientMap;
	}

	public ConcurrentMap<String, SzVideoFileInfo> getFileMap() {
		return fileMap;
	}

	public SzVideoFileSaveListener getFileSaveListener() {
		return fileSaveListener;
	}
	
}
