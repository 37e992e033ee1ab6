/*
 * Runs the TCP listener that APP clients connect to, on a MINA NIO acceptor. start() sets up the
 * acceptor with a TransMsg codec filter, a 60-second both-idle time and an 8192-byte read buffer.
 * It passes every session event to an AppServerHandler that shares the same Console, then binds on
 * the port, which is 2014 unless one is given. stop() unbinds and disposes that acceptor.
 */
package com.eg.intf3.tcp.forapp;

import com.eg.intf3.Console;
import com.eg.intf3.Shared;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.tcp.TransMsgCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 供APP连接的tcp Server
 * 
 */
public class AppServer
{
	private static final Logger logger = LoggerFactory.getLogger(AppServer.class);
	
	private Console console;
	/**
	 * This is null before start() and after a failed start, which is what lets stop() return
	 * early.
	 */
	private IoAcceptor acceptor;
	private int port = 2014;
	
	
	public AppServer(Console console)
	{	
		this.console = console;
	}
	
	
	public AppServer(Console console, int port)
	{	
		this.console = console;
		this.port = port;
	}
	
	
	public void start()
	{
		try
		{
			acceptor = new NioSocketAcceptor();
			// a restart binds again while closed sessions are in TIME_WAIT
			((NioSocketAcceptor) acceptor).setReuseAddress(true);
			acceptor.getFilterChain().addLast("codec", 
				new ProtocolCodecFilter(new TransMsgCodecFactory()));
			// After 60 seconds with no reads or writes, AppServerHandler.sessionIdle fires, and it
			// only logs; nothing here closes the session.
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
			acceptor.getSessionConfig().setReadBufferSize(8192);
			acceptor.setHandler(new AppServerHandler(console));
			acceptor.bind(new InetSocketAddress(port));
			logger.info("Tcp Server for APP starting..." + Shared.getLocalIP() + ":" + port);
			FileLog4jMgr.getDefault().info("Tcp Server for APP starting..." + Shared.getLocalIP() + ":" + port);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			logger.error("TcpServer for APP start error: " + e.getMessage(), e);
			FileLog4jMgr.getDefault().error("TcpServer for APP start error: " + e.getMessage(), e);
			// A failed start releases and clears the acceptor so that stop() does nothing; the error
			// goes out as a system notice instead of being thrown.
			if (acceptor != null)
			{
				acceptor.dispose();
			}
			acceptor = null;
			
			console.fireOnSystemNotifyInfo("ForApp TcpServer start error: " + e.getMessage());
		}
	}
	
	
	public void stop()
	{
		if(acceptor == null)
		{
			return;
		}
		
		logger.info("Stop Tcp Server for APP.");
		FileLog4jMgr.getDefault().info("Stop Tcp Server for APP.");
		// Unbinding stops new connections from being accepted, and dispose then releases the
		// acceptor's I/O resources.
		acceptor.unbind();
		acceptor.dispose();
	}


	public int getPort()
	{
		return port;
	}


	/**
	 * The new port takes effect only at the next start(); an acceptor that is already bound stays
	 * on its old port.
	 */
	public void setPort(int port)
	{
		this.port = port;
	}
}
