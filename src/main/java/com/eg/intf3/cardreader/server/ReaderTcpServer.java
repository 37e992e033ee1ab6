/*
 * Runs a MINA TCP acceptor for card readers and keeps one TcpClientObj per remote IP in a
 * concurrent map. TcpServerHandler fills and empties that map as sessions open and close. start
 * binds the port and stop unbinds it. Callers look up a reader with findClient and drive it
 * through the returned object. getPkgId hands out packet ids shared by every client.
 */
package com.eg.intf3.cardreader.server;

import com.eg.intf3.Shared;
import com.eg.intf3.tcp.TransMsgCodecFactory;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tcp服务器
 *
 */
public class ReaderTcpServer {
	
	private static final Logger logger = LoggerFactory.getLogger(ReaderTcpServer.class);
	
	private static long pkgId = 100;
	/**
	 * Synchronized so that requests made at the same time from different clients still get
	 * distinct ids. The first call returns 101.
	 */
	public static synchronized long getPkgId() {
		pkgId += 1;
		return pkgId;
	}
	
	private IoAcceptor acceptor;

	/**
	 * Default listening port; a different one must be given to the constructor or setPort before
	 * start.
	 */
	private int port = 4016;
	/**
	 * Keyed by IP only, so a second connection from the same address replaces the first entry.
	 */
	private ConcurrentMap<String, TcpClientObj> clientMap = new ConcurrentHashMap<String, TcpClientObj>();

	public ReaderTcpServer() {
		
	}
	
	public ReaderTcpServer(int port) {
		this();
		this.port = port;
	}
	
	public void start() {
		try {
			acceptor = new NioSocketAcceptor();
			acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransMsgCodecFactory()));
			// MINA reports a session as idle after 60 seconds without reads or writes.
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
			acceptor.getSessionConfig().setReadBufferSize(8 * 1024);
			acceptor.setHandler(new TcpServerHandler(this));
			acceptor.bind(new InetSocketAddress(port));
			logger.info("For EG CardReader Tcp Server starting..." + Shared.getLocalIP() + ":" + port);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("For EG CardReader TcpServer start error: " + e.getMessage(), e);
			// On a failed bind the acceptor is disposed and nulled, which makes a later stop a
			// no-op.
			if (acceptor != null) {
				acceptor.dispose();
			}
			acceptor = null;
		}
	}
	
	public void stop() {
		if (acceptor == null) {
			return;
		}
		logger.info("Stop For EG CardReader Tcp Server.");
		acceptor.unbind();
		acceptor.dispose();
	}
	
	public TcpClientObj findClient(String remoteIp) {
		return clientMap.get(remoteIp);
	}
	
	public void showAllClient() {
		int size = clientMap.size();
		logger.info("EG CardReader: Client size=" + size);
		if (size > 0) {
			Iterator<String> iterator = clientMap.keySet().iterator();
			while (iterator.hasNext()) {
				logger.info("Client IP=" + iterator.next());
			}
		}
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ConcurrentMap<String, TcpClientObj> getClientMap() {
		return clientMap;
	}

}
