/*
 * Handles MINA events for APP sessions and keeps the console's map from IoSession to AppConnObj in
 * step with them. On open it builds an AppConnObj with the peer's IP and port, replaces any object
 * already stored for that session, registers it and sends the welcome. On close it removes the
 * object and un-initialises it. Received TransMsg payloads are turned into strings and handed to
 * the session's AppConnObj. Sent ones are only logged, and idle and error events are logged
 * without closing the session.
 */
package com.eg.intf3.tcp.forapp;

import com.eg.intf3.Console;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.tcp.TransMsg;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServerHandler extends IoHandlerAdapter
{
	private static final Logger logger = LoggerFactory.getLogger(AppServerHandler.class);
	
	private Console console;
	
	
	public AppServerHandler(Console console)
	{
		this.console = console;
	}


	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		super.sessionCreated(session);
		
		logger.debug("ForApp Tcp sessionCreated. IP=" + 
				session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
	}
	

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
        super.sessionOpened(session);
        
		logger.debug("Tcp(For App) sessionOpened. IP=" + 
			session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
		FileLog4jMgr.getDefault().debug("Tcp(For App) sessionOpened. IP=" + 
			session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
		
		String remoteAddr = session.getRemoteAddress().toString();
		AppConnObj connObj = new AppConnObj(this.console, session);
		connObj.setIp(remoteAddr.substring(1, remoteAddr.lastIndexOf(':')));
		connObj.setPort(Integer.parseInt(remoteAddr.substring(remoteAddr.lastIndexOf(':') + 1)));
		
		// An object already stored under this session is removed and un-initialised first, instead
		// of being silently overwritten by put().
		if(this.console.getAppConnMap().containsKey(session))
		{
			AppConnObj oldObj = this.console.getAppConnMap().remove(session);
			if(oldObj != null)
			{
				oldObj.unInit();
			}
		}
		
		// The object must be in the map before data arrives, because messageReceived drops data
		// for sessions that have no entry.
		this.console.getAppConnMap().put(session, connObj);
		
		connObj.sendWelcome();
	}
	
	
	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		super.sessionClosed(session);
		
		logger.debug("Tcp(For App) sessionClosed. IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
		FileLog4jMgr.getDefault().debug("Tcp(For App) sessionClosed. IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
		
		// remove returns null for a session that was never registered, so unInit runs only for
		// objects that were put in the map.
		AppConnObj connObj = this.console.getAppConnMap().remove(session);
		if(connObj != null)
		{
			connObj.unInit();
		}
	}
	
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		super.sessionIdle(session, status);
		
		logger.debug("ForApp Tcp sessionIdle. IP=" + 
				session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
	}
	
	
	@Override
	public void messageReceived(IoSession session, Object message)
		throws Exception
	{
		super.messageReceived(session, message);
		
		if(message instanceof TransMsg)
		{
			TransMsg msg = (TransMsg)message;
			
			// new String decodes the payload with the platform default charset.
			String tmpMsgString = new String(msg.getData());
			
			String logstr = "Tcp(For App) messageReceived.RawData=" + tmpMsgString 
					+ ", IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId();
			
			logger.debug(logstr);
			FileLog4jMgr.getDefault().debug(logstr);
			
			AppConnObj connObj = this.console.getAppConnMap().get(session);
			
			// Data for a session with no map entry is logged but discarded.
			if(connObj != null)
			{
				connObj.addXmlStr(tmpMsgString);
			}
		}
	}
	
	
	@Override
	public void messageSent(IoSession session, Object message) throws Exception
	{
		super.messageSent(session, message);
		
		if(message instanceof TransMsg)
		{
			TransMsg msg = (TransMsg)message;
			
			String tmpMsgString = new String(msg.getData());
			
			String logstr = "Tcp(For App) messageSent.RawData=" + tmpMsgString 
					+ ", IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId();
			
			logger.debug(logstr);
			FileLog4jMgr.getDefault().debug(logstr);
		}
	}
	
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
		throws Exception
	{
		logger.error("Tcp(For App) exceptionCaught. Error=" + cause.getMessage() 
			+ ", IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
		FileLog4jMgr.getDefault().error("Tcp(For App) exceptionCaught. Error=" + cause.getMessage() 
				+ ", IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
	}
}
