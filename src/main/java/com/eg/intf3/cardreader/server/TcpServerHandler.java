package com.eg.intf3.cardreader.server;

import com.eg.intf3.tcp.TransMsg;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器Handler
 *
 */
public class TcpServerHandler extends IoHandlerAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(TcpServerHandler.class);
	
	private ReaderTcpServer server;
	
	public TcpServerHandler(ReaderTcpServer server) {
		this.server = server;
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		String remoteAddr = session.getRemoteAddress().toString();
		logger.debug("For EG CardReader Tcp sessionOpened. IP=" + remoteAddr + ", sessionID=" + session.getId());
		// substring(1) drops the leading '/', and lastIndexOf(':') splits the port off the end.
		TcpClientObj clientObj = new TcpClientObj(server, remoteAddr.substring(1, remoteAddr.lastIndexOf(':')), 
				Integer.parseInt(remoteAddr.substring(remoteAddr.lastIndexOf(':') + 1)), session);
		// A client already registered under this IP has its session closed before being replaced.
		// Its sessionClosed then finds the new session in the map and leaves that entry alone.
		if (server.getClientMap().containsKey(clientObj.getIp())) {
			TcpClientObj oldClientObj = server.getClientMap().get(clientObj.getIp());
			if (oldClientObj != null) {
				oldClientObj.unInit();
			}
		}
		server.getClientMap().put(clientObj.getIp(), clientObj);
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		String remoteAddr = session.getRemoteAddress().toString();
		logger.debug("For EG CardReader Tcp sessionClosed. IP=" + remoteAddr + ", sessionID=" + session.getId());
		String remoteIp = remoteAddr.substring(1, remoteAddr.lastIndexOf(':'));
		// only drop the entry if it still belongs to this session, not to a newer one from the same IP
		TcpClientObj clientObj = server.getClientMap().get(remoteIp);
		if (clientObj != null && clientObj.getSession() == session) {
			// The two-argument remove deletes the entry only if it still maps to this object, even
			// if a new session replaced it after the get.
			server.getClientMap().remove(remoteIp, clientObj);
			clientObj.unInit();
		}
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		super.messageReceived(session, message);
		if (message instanceof TransMsg) {
			TransMsg msg = (TransMsg) message;
			String remoteAddr = session.getRemoteAddress().toString();
			logger.debug("For EG CardReader Tcp messageReceived. IP=" + remoteAddr + ", sessionID=" + session.getId());
			String remoteIp = remoteAddr.substring(1, remoteAddr.lastIndexOf(':'));
			// Decoded with the platform default charset, matching getBytes in
			// TcpClientObj.sendXml.
			String tmpMsgString = new String(msg.getData());
			TcpClientObj clientObj = server.getClientMap().get(remoteIp);
			// Messages from an IP with no map entry are discarded.
			if (clientObj != null) {
				clientObj.getXmlQueue().addXmlStr(tmpMsgString);
			}
		}
	}
	
}
