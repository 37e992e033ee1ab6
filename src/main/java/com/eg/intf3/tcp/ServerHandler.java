/*
 * Handles MINA session events for controller connections and keeps the Console's connection
 * registry in step with them. Opening a session builds a CtrlConnObj from the remote address,
 * stores it in the Console's map keyed by session, sends the welcome and fires the opened event.
 * Closing removes the object from that map, and from the online map by controller UUID. Received
 * messages are logged and queued on the session's CtrlConnObj, while sent messages are logged and
 * reported to listeners. Heartbeats are logged only when the config flag is set.
 */
package com.eg.intf3.tcp;

import com.eg.intf3.Console;
import com.eg.intf3.EgIntf3Config;
import com.eg.intf3.Shared;
import com.eg.intf3.ctrl.CtrlConnObj;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.statistic.StatisticConsole;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ 创建说明：实现mina的handler接口,用于处理接收到的报文、处理sesseion的创建、连接、断开、异常等事件
 */
public class ServerHandler extends IoHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(ServerHandler.class);

	/**
	 * Shared with Server and with each CtrlConnObj. The handler has no other field, so all
	 * per-session state lives in the Console's maps.
	 */
	private Console console;

	/**
	 * 构造
	 * 
	 * @param console
	 */
	public ServerHandler(Console console) {
		this.console = console;
	}

	/**
	 * Session创建完成
	 * 
	 * @see org.apache.mina.core.service.IoHandlerAdapter#sessionCreated(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);

		logger.debug("Tcp sessionCreated. IP=" + session.getRemoteAddress().toString()
				+ ", sessionID=" + session.getId());
	}

	/**
	 * 连接打开
	 * 
	 * @see org.apache.mina.core.service.IoHandlerAdapter#sessionOpened(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);

		logger.debug("Tcp sessionOpened. IP="
				+ session.getRemoteAddress().toString() + ", sessionID="
				+ session.getId());
		FileLog4jMgr.getDefault().debug(
				FileLog4jMgr.formatLog("sessionID=" + session.getId(), "S->A",
						"TcpSessionOpened", null, null, session));

		String remoteAddr = session.getRemoteAddress().toString();
		CtrlConnObj connObj = new CtrlConnObj(console, session);
		/* 端口在最后一个冒号之后 */
		connObj.setIp(remoteAddr.substring(1, remoteAddr.lastIndexOf(':')));
		connObj.setPort(Integer.parseInt(remoteAddr.substring(remoteAddr
				.lastIndexOf(':') + 1)));

		/* 加入到Map，清理老的 */
		if (this.console.getCtrlConnMap().containsKey(session)) {
			// An old object under the same session is uninitialised before put replaces it, so its
			// unInit is not skipped.
			CtrlConnObj oldObj = this.console.getCtrlConnMap().remove(session);
			if (oldObj != null)
				oldObj.unInit();
		}

		// The object is registered before the welcome is sent, so a reply that arrives at once
		// finds it in messageReceived.
		this.console.getCtrlConnMap().put(session, connObj);

		/* 连接建立，首个发送 */
		connObj.sendWelcome();

		/* 事件触发 */
		console.fireOnConnectionOpened(connObj.getIp(), connObj.getPort(),
				connObj.getCtrlUUID());
	}

	/**
	 * 连接关闭
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);

		logger.debug("Tcp sessionClosed. IP="
				+ session.getRemoteAddress().toString() + ", sessionID="
				+ session.getId());
		FileLog4jMgr.getDefault().debug(
				FileLog4jMgr.formatLog("sessionID=" + session.getId(), "S->A",
						"TcpSessionClosed", null, null, session));

		/* 回收 */
		CtrlConnObj connObj = this.console.getCtrlConnMap().remove(session);
		// A session that never got a map entry skips cleanup, events and statistics. This happens,
		// for example, when sessionOpened threw on the port parse before put.
		if (connObj != null) {
			connObj.unInit();
			// The null check keeps a connection without a UUID from being looked up in the online
			// map.
			if (connObj.getCtrlUUID() != null
					&& this.console.getCtrlOnlineMap().containsKey(
							connObj.getCtrlUUID()))
				this.console.getCtrlOnlineMap().remove(connObj.getCtrlUUID());

			/* 事件触发 */
			console.fireOnConnectionClosed(connObj.getIp(), connObj.getPort(),
					connObj.getCtrlUUID());
			// 计数器，控制端断开
			StatisticConsole.getInstance().ctrlDisConn(connObj.getCtrlUUID());
		}
	}

	/**
	 * Session空闲
	 * 
	 * @see org.apache.mina.core.service.IoHandlerAdapter#sessionIdle(org.apache.mina.core.session.IoSession,
	 *      org.apache.mina.core.session.IdleStatus)
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		super.sessionIdle(session, status);

		logger.debug("Tcp sessionIdle. IP="
				+ session.getRemoteAddress().toString() + ", sessionID="
				+ session.getId());
	}

	/**
	 * 收到消息，经解码后传递至此
	 * 
	 * @see org.apache.mina.core.service.IoHandlerAdapter#messageReceived(org.apache.mina.core.session.IoSession,
	 *      java.lang.Object)
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		super.messageReceived(session, message);

		// Only decoded TransMsg objects are handled, and anything else is ignored.
		if (message instanceof TransMsg) {
			TransMsg msg = (TransMsg) message;
			// Looked up once per message. It is null for an unregistered session, whose data is
			// then logged but never queued for processing.
			CtrlConnObj connObj = this.console.getCtrlConnMap().get(session);
			// The hex dump is built once and reused for the debug log, the file log and the debug
			// sockets.
			String rawDataString = ByteUtils.byteArrayToHex(msg.getData());

			/* Log */
			String logstr = "Tcp messageReceived. RawData=" + rawDataString
					+ ", IP="
					+ session.getRemoteAddress().toString() + ", sessionID="
					+ session.getId();
			if (connObj != null)
				logstr = connObj.logCtrlUUID() + logstr;
			logger.debug(logstr);

			/* 是否心跳报文 */
			if (Shared.isHeartbeat(msg.getData())) {
				/* 是否记录心跳日志 */
				if (EgIntf3Config.logdefaultrecordHeartbeat) {
					// Heartbeats reach the file log and the debug sockets only when
					// logdefaultrecordHeartbeat is set, while other data is always written there.
					String logFormatString = FileLog4jMgr
							.formatLog(
									rawDataString,
									"C->S",
									"Heartbeat",
									connObj != null ? connObj.getCtrlUUID()
											: null, true, session);
					FileLog4jMgr.getDefault().debug(logFormatString);
					// debug socket
					console.sendInfoToAllDebugTcp(logFormatString,
							connObj != null ? connObj.getCtrlUUID() : null);
				}
			}

			else {
				String logFormatString = FileLog4jMgr
						.formatLog(
								rawDataString,
								"C->S",
								"ReceivedRawData",
								connObj != null ? connObj.getCtrlUUID() : null,
								true, session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				// debug socket
				console.sendInfoToAllDebugTcp(logFormatString,
						connObj != null ? connObj.getCtrlUUID() : null);
			}

			/* 加入接收队列 */
			if (connObj != null)
				connObj.addRecDataToQueue(msg.getData());
		}
	}

	/**
	 * 报文发送成功
	 * 
	 * @see org.apache.mina.core.service.IoHandlerAdapter#messageSent(org.apache.mina.core.session.IoSession,
	 *      java.lang.Object)
	 */
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);

		// With no message task listener the whole method returns early, which also skips the file
		// and debug-socket logs of sent data.
		if (!console.hasMessageTaskListener())
			return;

		if (message instanceof TransMsg) {
			TransMsg msg = (TransMsg) message;
			String rawDataString = ByteUtils.byteArrayToHex(msg.getData());

			// Each sent TransMsg, heartbeats included, is reported as system info before any
			// logging.
			console.fireOnSystemNotifyInfo("SentRawData=" + rawDataString);

			/* Log */
			CtrlConnObj connObj = this.console.getCtrlConnMap().get(session);
			// A registered connection supplies the UUID for the logs and the address for
			// fireOnMessageSent. An unregistered session is still logged, but it gets no
			// message-sent event.
			String logstr = "Tcp messageSent. RawData=" + rawDataString
					+ ", IP="
					+ session.getRemoteAddress().toString() + ", sessionID="
					+ session.getId();
			if (connObj != null)
				logstr = connObj.logCtrlUUID() + logstr;
			logger.debug(logstr);

			/* 是否心跳报文 */
			if (Shared.isHeartbeat(msg.getData())) {
				/* 是否记录心跳 */
				if (EgIntf3Config.logdefaultrecordHeartbeat) {
					String logFormatString = FileLog4jMgr
							.formatLog(
									rawDataString,
									"S->C",
									"Heartbeat",
									connObj != null ? connObj.getCtrlUUID()
											: null, true, session);
					FileLog4jMgr.getDefault().debug(logFormatString);
					// debug socket
					console.sendInfoToAllDebugTcp(logFormatString,
							connObj != null ? connObj.getCtrlUUID() : null);
				}
			}

			else {
				String logFormatString = FileLog4jMgr
						.formatLog(
								rawDataString,
								"S->C",
								"SentRawData",
								connObj != null ? connObj.getCtrlUUID() : null,
								true, session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				// debug socket
				console.sendInfoToAllDebugTcp(logFormatString,
						connObj != null ? connObj.getCtrlUUID() : null);
			}

			/* 事件触发 */
			if (connObj != null)
				console.fireOnMessageSent(connObj.getIp(), connObj.getPort(),
						connObj.getCtrlUUID(), msg.getData(),
						System.currentTimeMillis());
		}
	}

	/**
	 * 异常发生
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		// The error is only logged: the session stays open and no console event fires.
		logger.error("Tcp exceptionCaught. Error="
				+ cause.getMessage() + ", IP="
				+ session.getRemoteAddress().toString() + ", sessionID="
				+ session.getId());
		FileLog4jMgr.getDefault().error(
				"Tcp exceptionCaught. Error=" + cause.getMessage() + ", IP="
						+ session.getRemoteAddress().toString() + ", sessionID="
						+ session.getId());
	}
}
