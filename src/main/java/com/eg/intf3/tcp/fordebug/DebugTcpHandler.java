/*
 * Links the MINA debug listener to DebugConnObj. Opening a session creates a connection object,
 * stores it under the session in the console's shared map and sends a welcome banner. Each
 * received TransMsg is decoded, trimmed and passed to that object's command parser. Closing a
 * session removes the object from the map and releases it.
 */
package com.eg.intf3.tcp.fordebug;

import com.eg.intf3.Console;
import com.eg.intf3.tcp.TransMsg;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugTcpHandler extends IoHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(DebugTcpHandler.class);
	private Console console;
	
	public DebugTcpHandler(Console console) {
		this.console = console;
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		
		logger.debug("ForDebug Tcp sessionOpened. IP="+session.getRemoteAddress().toString() +", sessionID=" +session.getId());
		
		// The remote address text is taken to be "/host:port". For "/HOST:5000", the ip becomes
		// "HOST" (the leading slash is dropped) and the port becomes 5000. lastIndexOf is used so
		// that the split happens at the final colon.
		String remoteAddr = session.getRemoteAddress().toString();
		DebugConnObj connObj = new DebugConnObj(console, session);
		connObj.setIp( remoteAddr.substring(1, remoteAddr.lastIndexOf(':')) );
		connObj.setPort( Integer.parseInt(remoteAddr.substring(remoteAddr.lastIndexOf(':')+1)) );
		
		// If a stale object is already registered for this session, it is removed and released
		// before the new one is stored, so only one object exists per session.
		if(this.console.getDebugConnMap().containsKey(session)) {
			DebugConnObj oldObj = this.console.getDebugConnMap().remove(session);
			if(oldObj!=null) oldObj.unInit();
		}
		
		console.getDebugConnMap().put(session, connObj);

		DebugTcpInfo info = new DebugTcpInfo(
				"Welcome to Eg Interface Console. Version=49, Version_Date=2015-2-1", "S", "A",null);
		connObj.sendMsg(info.toString());
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		logger.debug("ForDebug Tcp sessionClosed. IP="+session.getRemoteAddress().toString() +", sessionID=" +session.getId());
		
		// The map entry is removed first, so later messages on this session are ignored, and the
		// object is then released.
		DebugConnObj connObj = this.console.getDebugConnMap().remove(session);
		if(connObj!=null) connObj.unInit();
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		super.messageReceived(session, message);
		
		// Only TransMsg payloads are handled. The bytes are decoded with the platform default
		// charset and trimmed, which removes the telnet line ending, so a blank line reaches the
		// parser as "".
		if (message instanceof TransMsg) {
			TransMsg msg = (TransMsg) message;
			String tmpMsgString = new String(msg.getData()).trim();
			logger.debug("ForDebug Tcp received raw msg: " +tmpMsgString);
			
			DebugConnObj connObj = this.console.getDebugConnMap().get(session);
			// Messages on sessions with no registered object are dropped without a reply.
			if(connObj==null) return;
			connObj.whenReceivedCommandStr(tmpMsgString);
		}
	}
}
