/*
 * Runs the TCP listener that controllers connect to, using a MINA NIO acceptor. start() builds the
 * pipeline in a fixed order: it adds the TransMsg codec filter, applies session settings, attaches
 * a ServerHandler that shares the Console, and binds the port last. stop() unbinds and releases
 * the acceptor. A failed start leaves the acceptor null, so a later stop() does nothing.
 */
package com.eg.intf3.tcp;

import com.eg.intf3.Console;
import com.eg.intf3.Shared;
import com.eg.intf3.security.FileLog4jMgr;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ 创建说明：TcpServer, for Controller的连接
 */
public class Server {
	private static final Logger logger = LoggerFactory.getLogger(Server.class);

	/** Mina SocketAcceptor */
	private IoAcceptor acceptor;

	/** 端口 */
	private int port = 2013;

	private Console console;

	/**
	 * 构建Server
	 * 
	 * @param console
	 */
	public Server(Console console) {
		this.console = console;
	}

	public Server(Console console, int port) {
		this.console = console;
		this.port = port;
	}

	/**
	 * 开启监听
	 */
	public void start() {
		try {
			acceptor = new NioSocketAcceptor();
			// a restart binds again while closed sessions are in TIME_WAIT
			((NioSocketAcceptor) acceptor).setReuseAddress(true);
			
			/* 设定Codec Filter */
			acceptor.getFilterChain().addLast("codec",
					new ProtocolCodecFilter(new TransMsgCodecFactory()));
			
			/* 设置参数 */
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
					60);
			acceptor.getSessionConfig().setReadBufferSize(8192);

			/* 设定Handler */
			acceptor.setHandler(new ServerHandler(console));

			/* 绑定端口 */
			acceptor.bind(new InetSocketAddress(port));

			logger.info("Tcp Server for Controller starting..." + Shared.getLocalIP()
					+ ":" + port);
			FileLog4jMgr
					.getDefault()
					.info("Tcp Server for Controller starting..."
							+ Shared.getLocalIP() + ":" + port);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Tcp Server for Controller start error: "
					+ e.getMessage(), e);
			FileLog4jMgr.getDefault().error(
					"Tcp Server for Controller start error: " + e.getMessage(),
					e);
			// Released and left null on failure so that stop() returns without touching a half-built acceptor.
			if (acceptor != null)
				acceptor.dispose();
			acceptor = null;
			// A start failure is reported to the Console's listeners instead of being thrown, so
			// the caller cannot tell success from failure by the return.
			console.fireOnSystemNotifyInfo("TcpServer start error: "
					+ e.getMessage());
		}
	}

	/**
	 * 停止监听
	 */
	public void stop() {
		if (this.acceptor == null)
			return;

		logger.info("Stop Tcp Server for Controller.");
		FileLog4jMgr.getDefault().info("Stop Tcp Server for Controller.");

		/* 连接均关闭，TCP停止 */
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
