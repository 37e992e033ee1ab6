/*
 * Handles the MINA events for TCP connections on the SzVideo server, keeping one SzVideoTcpClient
 * per session in the server's client map, which the handler shares with the server. When a session
 * opens, the handler builds a client, fills in the peer IP and port, and registers it under the
 * session. Each TransMsg payload then goes to that client's doWithNewData. When the session
 * closes, the client is removed and uninitialised. A message only reaches a client if it arrives
 * between sessionOpened and sessionClosed; the other events are only logged.
 */
package com.eg.intf3.tcp.forszvideo;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.tcp.TransMsg;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SzVideoTcpServerHandler extends IoHandlerAdapter {

	private static final Logger logger = LoggerFactory.getLogger(SzVideoTcpServerHandler.class);
	
	private SzVideoTcpServer server = null;
	
	public SzVideoTcpServerHandler(SzVideoTcpServer server) {
		this.server = server;
	}
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {

		super.sessionCreated(session);
		logger.debug("Tcp(For SzVideo) sessionCreated. IP=" + session.getRemoteAddress().toString() 
			+ ", sessionID=" + session.getId());
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {

		super.sessionOpened(session);
		logger.debug("Tcp(For SzVideo) sessionOpened. IP=" + session.getRemoteAddress().toString() 
			+ ", sessionID=" + session.getId());
		
		String remoteAddr = session.getRemoteAddress().toString();
		SzVideoTcpClient client = new SzVideoTcpClient(this.server, session);
		client.setIp( remoteAddr.substring(1, remoteAddr.lastIndexOf(':')) );
		client.setPort( Integer.parseInt(remoteAddr.substring(remoteAddr.lastIndexOf(':')+1)) );
		// If this session already has an entry, the old client is uninitialised before it is
		// replaced, so it is not left initialised without a map entry.
		if (server.getClientMap().containsKey(session)) {
			SzVideoTcpClient oldClient = (SzVideoTcpClient) server.getClientMap().remove(session);
			if (null != oldClient) {
				oldClient.unInit();
			}
		}
		server.getClientMap().put(session, client);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {

		super.sessionClosed(session);
		
		logger.debug("Tcp(For SzVideo) sessionClosed. IP=" + session.getRemoteAddress().toString() 
			+ ", sessionID=" + session.getId());
		
		// remove returns null for a session that was never registered, and the null check skips
		// unInit in that case.
		SzVideoTcpClient client = (SzVideoTcpClient) server.getClientMap().remove(session);
		if (null != client) {
			client.unInit();
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

		super.sessionIdle(session, status);
		logger.debug("Tcp(For SzVideo) sessionIdle. IP=" + session.getRemoteAddress().toString() 
			+ ", sessionID=" + session.getId());
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {

		super.messageReceived(session, message);
		
		// Messages that are not TransMsg, and messages for sessions with no registered client, are
		// ignored.
		if (message instanceof TransMsg) {
			TransMsg msg = (TransMsg)message;
			logger.debug("Tcp(For SzVideo) messageReceived." + "RawData=" + ByteUtils.byteArrayToHex(msg.getData()) 
				+ ", IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
	
			SzVideoTcpClient client = (SzVideoTcpClient) server.getClientMap().get(session);
			if (null != client) {
				client.doWithNewData(msg.getData());
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {

		super.messageSent(session, message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		
		// Only logs; the session is not closed here.
		logger.error("Tcp(For SzVideo) exceptionCaught. Error=" + cause.getMessage() 
			+ ", IP=" + session.getRemoteAddress().toString() + ", sessionID=" + session.getId());
	}
}
