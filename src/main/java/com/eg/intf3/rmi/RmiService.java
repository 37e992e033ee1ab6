package com.eg.intf3.rmi;

import com.eg.intf3.Shared;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 模块之间RMI通信服务，单例<br/>
 * <p/>
 * 规则：每个使用此服务的模块必须都有一个唯一的IP地址或者端口组合<br/>
 * 可配置为客户端，可以向服务端发生远程调用
 * 
 */
public class RmiService {

	private static final Logger logger = LoggerFactory.getLogger(RmiService.class);

	private static RmiService instance = null;

	/**
	 * Created on the first call; later calls return that same instance.
	 */
	public static RmiService getInstance() {
		if (instance == null) {
			instance = new RmiService();
		}
		return instance;
	}

	private RmiService() {
		this.started = false;
		this.localIP = Shared.getLocalIP();
		// Default port for both the registry and the bound name; to change it, call setLocalPort
		// before start.
		this.localPort = 4014;
		this.reSendMap = new ConcurrentHashMap<String, LinkedList<RmiTransData>>();
		this.maxReSendQueueSize = 1000;
	}

	private boolean started; // 是否已经启动
	private String localIP; // 此RmiService本地IP
	private int localPort; // 此RmiService本地端口
	private boolean isClient = false; // 是否是客户端 false-服务端，true-客户端
	private String serverIP; // 如果是客户端，服务端地址
	private int serverPort; // 如果是客户端，服务端端口

	private RmiTransDataProcessor processor;
	/**
	 * Pending resends keyed by host:port as built by gnrReSendMapKey, with each list ordered
	 * oldest first.
	 */
	private ConcurrentMap<String, LinkedList<RmiTransData>> reSendMap;
	private int maxReSendQueueSize; // 默认重发队列最大1000条
	private Registry registry;

	/**
	 * 将此RmiService配置为客户端，并设置服务端地址
	 */
	public void isClientRmiServer(String serverIP, int serverPort) {
		// Marks the service as a client and records the server endpoint that transToServer sends
		// to.
		isClient = true;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}

	/**
	 * 获取本地RMI请求访问URL，格式为：rmi://ip:port/IRmiOper
	 */
	private String getLocalRmiUrl() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("rmi://");
		urlBuilder.append(localIP);
		urlBuilder.append(":");
		urlBuilder.append(localPort);
		urlBuilder.append("/");
		urlBuilder.append("IRmiOper");
		return urlBuilder.toString();
	}

	private String getServerRmiUrl() {
		// Returns null when no server IP or no positive port is set; otherwise it returns the same
		// URL form as getLocalRmiUrl.
		if (serverIP == null || serverIP.equals("") || serverPort <= 0) {
			return null;
		}
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("rmi://");
		urlBuilder.append(serverIP);
		urlBuilder.append(":");
		urlBuilder.append(serverPort);
		urlBuilder.append("/");
		urlBuilder.append("IRmiOper");
		return urlBuilder.toString();
	}

	/**
	 * 向服务器发起远程调用
	 */
	public String transToServer(RmiTransData data) {
		// With no server configured, transTo returns its "No Rmi Server specified." text.
		return transTo(data, serverIP, serverPort);
	}

	/**
	 * The same key form is used to enqueue and to drain, so a port of 4014 gives a key ending in
	 * ":4014" on both paths.
	 */
	private String gnrReSendMapKey(String remoteIP, int remotePort) {
		StringBuilder builder = new StringBuilder();
		builder.append(remoteIP);
		builder.append(":");
		builder.append(remotePort);
		return builder.toString();
	}

	/**
	 * 向某个IP地址和端口组合发起调用
	 */
	public String transTo(RmiTransData data, String remoteIP, int remotePort) {
		// Returns the remote reply on success and a descriptive text otherwise; exceptions are
		// caught and logged rather than thrown.
		try {
			if (remoteIP == null || remoteIP.equals("") || remotePort <= 0) {
				return "No Rmi Server specified.";
			}
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("rmi://");
			urlBuilder.append(remoteIP);
			urlBuilder.append(":");
			urlBuilder.append(remotePort);
			urlBuilder.append("/");
			urlBuilder.append("IRmiOper");
			String serverRmiUrl = urlBuilder.toString();

			IRmiOper iRmiOper = (IRmiOper) Naming.lookup(serverRmiUrl);
			if (iRmiOper != null) {
				String result = iRmiOper.trans(data);

				// 开始检查重发队列
				if (reSendMap.size() > 0) {
					String queueKey = gnrReSendMapKey(remoteIP, remotePort);
					LinkedList<RmiTransData> queue = reSendMap.get(queueKey);
					if (queue != null && !queue.isEmpty()) {
						logger.debug("Start to resend RmiTransData in queue " + queueKey + ". queue size is " + queue.size());
						while (!queue.isEmpty()) {
							RmiTransData reSendData = queue.poll();
							// A failed resend is logged and dropped, not queued again, so the loop
							// ends with the queue empty.
							try {
								iRmiOper.trans(reSendData);
								logger.debug("Resend RmiTransData " + reSendData.getDataUUID() + " success.");
							} catch (Exception resendEx) {
								logger.error("Resend RmiTransData " + reSendData.getDataUUID() + " fail. error: " + resendEx.getMessage());
							}
						}
					}
				}
				return result;
			}
			return "No Rmi Server found at: " + serverRmiUrl;
		} catch (Exception e) {
			String errorString = "RmiService transTo(" + remoteIP + "," + remotePort + ") error: " + e.getMessage();
			logger.error(errorString, e);

			// 检查一下此请求是否允许重发
			if (data.isReSend()) {
				String queueKey = gnrReSendMapKey(remoteIP, remotePort);
				LinkedList<RmiTransData> queue = reSendMap.get(queueKey);
				if (queue == null) {
					queue = new LinkedList<RmiTransData>();
					reSendMap.put(queueKey, queue);
				}
				if (queue.offer(data)) {
					int queueSize = queue.size();
					logger.debug("Put the RmiTransData to resend queue " + queueKey + ". queue size is " + queueSize);
					// Drops the oldest entry on overflow. With the default of 1000, the 1001st
					// entry raises the size to 1001 and the first one queued is removed, leaving
					// 1000.
					if (queueSize > maxReSendQueueSize) {
						queue.poll();
						logger.debug("Queue size exceed the max size " + maxReSendQueueSize + ", poll first.");
					}
				}
			}

			return errorString;
		}
	}

	public RmiTransData gnrRmiTransData(String dataUUID, byte[] data) {
		// Stamps this service's local IP and port as the sender, and reSend is false through the
		// four-argument constructor.
		return new RmiTransData(dataUUID, data, localIP, localPort);
	}

	/**
	 * 启动RmiService服务
	 */
	public void start() {
		if (started) {
			return;
		}
		try {
			IRmiOper iRmiOper = new RmiOper();
			// The registry must exist on localPort before Naming.bind can register the stub there.
			registry = LocateRegistry.createRegistry(localPort);
			Naming.bind(getLocalRmiUrl(), iRmiOper);
			logger.info("RmiService is running at: " + getLocalRmiUrl());
			started = true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("RmiService start error: " + e.getMessage(), e);
			if (registry != null) { // created, but the bind failed: release its port
				try {
					UnicastRemoteObject.unexportObject(registry, true);
				} catch (Exception ex) {
					logger.error("RmiService registry release error: " + ex.getMessage(), ex);
				}
			}
			registry = null;
			// started stays false, so a later call to start tries again from the beginning.
			started = false;
		}
	}

	/**
	 * 停止RmiService服务
	 */
	public void stop() {
		if (!started) {
			return;
		}
		try {
			// Unbinds the name built from the current localIP and localPort, so changing them
			// while started makes stop target a different name.
			Naming.unbind(getLocalRmiUrl());
			if (registry != null) {
				UnicastRemoteObject.unexportObject(registry, true);
			}
			// Queued resends are discarded when stop succeeds.
			reSendMap.clear();
			started = false;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("RmiService stop error: " + e.getMessage(), e);
			// A failure leaves the service marked as started, so stop can be called again.
			started = true;
		}
	}

	public void setProcessor(RmiTransDataProcessor processor) {
		this.processor = processor;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isClient() {
		return isClient;
	}

	public RmiTransDataProcessor getProcessor() {
		return processor;
	}

	public int getMaxReSendQueueSize() {
		return maxReSendQueueSize;
	}

	public void setMaxReSendQueueSize(int maxReSendQueueSize) {
		// A new limit applies only at the next enqueue, so a queue already longer than the limit
		// shrinks by one per failed send.
		this.maxReSendQueueSize = maxReSendQueueSize;
	}

	public String processRmiTransData(RmiTransData data) {
		// Entry point for incoming calls from RmiOper; without a processor, the caller gets a
		// fixed message instead of a result.
		if (processor == null) {
			return "No RmiTransDataProcessor specified.";
		}
		return processor.processRmiTransData(data);
	}

}
