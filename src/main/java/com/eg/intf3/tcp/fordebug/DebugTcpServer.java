/*
 * Runs a MINA TCP acceptor for debugging that decodes messages with TransMsgCodecFactory and
 * passes each session to a DebugTcpHandler built on the given Console. Construct it with an
 * optional port (3014 by default), call start to bind and stop to unbind and dispose; start logs
 * failures instead of throwing them.
 */
package com.eg.intf3.tcp.fordebug;

import com.eg.intf3.Console;
import com.eg.intf3.Shared;
import com.eg.intf3.tcp.TransMsgCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mina框架Tcp Server，调试用
 */
public class DebugTcpServer {
	private static final Logger logger = LoggerFactory.getLogger(DebugTcpServer.class);
	
	private Console console;
	
	private IoAcceptor acceptor;
	
	/**
	 * Read only by start, so a change made through setPort after start affects the next bind, not
	 * the one already listening.
	 */
	private int port = 3014;
	
	public DebugTcpServer(Console console){
		this.console = console;
	}
	
	public DebugTcpServer(Console console, int port){
		this.console = console;
		this.port = port;
	}
	
	/**
	 * 启动服务
	 */
	public void start(){
		try{
			acceptor = new NioSocketAcceptor();
			// a restart binds again while closed sessions are in TIME_WAIT
			((NioSocketAcceptor) acceptor).setReuseAddress(true);
			acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransMsgCodecFactory()));
			// MINA raises an idle event for a session after 60 seconds with neither reads nor
			// writes.
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
			acceptor.getSessionConfig().setReadBufferSize(8 * 1024);
			// one read is one typed line: the buffer must not shrink after short reads
			acceptor.getSessionConfig().setMinReadBufferSize(8 * 1024);
			acceptor.setHandler(new DebugTcpHandler(console));
			acceptor.bind(new InetSocketAddress(port));
			logger.info("ForDebug Tcp Server starting..."+Shared.getLocalIP()+":"+port);
		}catch(Exception e){
			e.printStackTrace();
			logger.error("ForDebug TcpServer start error: "+e.getMessage(),e);
			// Releasing and nulling the acceptor on failure makes a later stop return at once.
			if(acceptor!=null) acceptor.dispose();
			acceptor = null;
		}
	}
	
	/**
	 * 停止服务
	 */
	public void stop(){
		if(acceptor==null) return;
		logger.info("Stop ForDebug Tcp Server.");
		acceptor.unbind();
		acceptor.dispose();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
}
