/*
 * Stands for one connected card reader. Each request method builds an XML command tagged with a
 * fresh pkgId and writes it over the MINA session. Replies come back through XMLStrQueue into
 * processXML, which fills cardNo or readData and then result. Requests and replies run on
 * different threads and share only the volatile fields. A caller sends a request, polls hasResult
 * until it is true, then reads isResultSucc and getCardNo or getReadData.
 */
package com.eg.intf3.cardreader.server;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;
import com.eg.intf3.tcp.TransMsg;

import org.apache.mina.core.session.IoSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TCP客户端对象
 *
 */
public class TcpClientObj implements XMLProcessor {
	
	private ReaderTcpServer server;
	private String ip;
	private int port;
	private IoSession session;
	private XMLStrQueue xmlQueue;
	
	// set by the session's thread and read by the caller's
	private volatile Long cardNo;
	private volatile Boolean result;
	private volatile Long pkgId; // of the request sent last
	private volatile byte[] readData;
	
	public TcpClientObj(ReaderTcpServer server, String ip, int port, IoSession session) {
		this.server = server;
		this.ip = ip;
		this.port = port;
		this.session = session;
		
		xmlQueue = new XMLStrQueue(this);
	}
	
	/**
	 * The previous answers are cleared before the new pkgId is taken, so polling cannot pick up a
	 * result from an earlier request. The command sent looks like <EgCardReader
	 * name="ReadCardNo"><pkgId>101</pkgId></EgCardReader>.
	 */
	public void requestReadCardNo() {
		cardNo = null;
		
		readData = null;
		result = null;
		pkgId = ReaderTcpServer.getPkgId();
		
		Document document = XmlUtils.createNewDocument();
		Element root = document.createElement("EgCardReader");
		root.setAttribute("name", "ReadCardNo");

		Element element = document.createElement("pkgId");
		element.setTextContent(String.valueOf(pkgId));
		root.appendChild(element);
		
		document.appendChild(root);
		
		sendXml(XmlUtils.gnrXmlNoHead(document));
	}

	/**
	 * A negative start is sent as 0 and a length of zero or less as 8. For example, (-3, 0) goes
	 * out as start 0, length 8.
	 */
	public void requestReadCardData(int start, int length) {
		cardNo = null;
		
		readData = null;
		result = null;
		pkgId = ReaderTcpServer.getPkgId();
		
		Document document = XmlUtils.createNewDocument();
		Element root = document.createElement("EgCardReader");
		root.setAttribute("name", "ReadCardData");

		Element element = document.createElement("pkgId");
		element.setTextContent(String.valueOf(pkgId));
		root.appendChild(element);
		
		element = document.createElement("start");
		element.setTextContent(String.valueOf((start < 0) ? 0 : start));
		root.appendChild(element);
		
		element = document.createElement("length");
		element.setTextContent(String.valueOf((length <= 0) ? 8 : length));
		root.appendChild(element);
		
		document.appendChild(root);
		
		sendXml(XmlUtils.gnrXmlNoHead(document));
	}
	
	/**
	 * The bytes are sent as hex text, and null data sends an empty data element. The reply to this
	 * request sets only result.
	 */
	public void requestWriteCardData(int start, byte[] data) {
		cardNo = null;
		
		readData = null;
		result = null;
		pkgId = ReaderTcpServer.getPkgId();
		
		Document document = XmlUtils.createNewDocument();
		Element root = document.createElement("EgCardReader");
		root.setAttribute("name", "WriteCardData");

		Element element = document.createElement("pkgId");
		element.setTextContent(String.valueOf(pkgId));
		root.appendChild(element);
		
		element = document.createElement("start");
		element.setTextContent(String.valueOf((start < 0) ? 0 : start));
		root.appendChild(element);
		
		element = document.createElement("data");
		element.setTextContent((data != null) ? ByteUtils.byteArrayToHex(data) : "");
		root.appendChild(element);
		
		document.appendChild(root);
		
		sendXml(XmlUtils.gnrXmlNoHead(document));
	}
	
	/**
	 * close(true) closes at once without flushing queued writes. sessionClosed then removes the
	 * map entry if it still points to this object.
	 */
	public void unInit() {
		if (session != null && session.isConnected()) {
			session.close(true);
		}
	}
	
	/**
	 * MINA writes asynchronously, so true means the message was queued, not delivered. The bytes
	 * use the platform default charset.
	 */
	public boolean sendXml(String xmlString) {
		try {
			session.write(new TransMsg(xmlString.getBytes()));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public ReaderTcpServer getServer() {
		return server;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public IoSession getSession() {
		return session;
	}

	public XMLStrQueue getXmlQueue() {
		return xmlQueue;
	}

	@Override
	public void onLine(String ip, int port) {

	}

	@Override
	public void offLine(String ip, int port) {

	}

	/**
	 * Accepts only a root named "Response" that contains a request element and, when present, a
	 * pkgId equal to the latest one sent.
	 */
	@Override
	public void processXML(String xml) {
		Document document = XmlUtils.parseXml(xml);
		if (document == null) {
			return;
		}
		Element root = document.getDocumentElement();
		if (root == null) {
			return;
		}
		String attriName = root.getAttribute("name");
		if (attriName == null || !attriName.trim().equals("Response")) {
			return;
		}
		
		Element elm = XmlUtils.findElementByTag(root, "request");
		if (elm == null) {
			return;
		}
		String request = elm.getTextContent().trim();
		
		// A reply without pkgId is not filtered and counts for whatever request is pending. A
		// pkgId that is not a number drops the reply.
		elm = XmlUtils.findElementByTag(root, "pkgId");
		if (elm != null) {
			try {
				if (!Long.valueOf(elm.getTextContent().trim()).equals(pkgId)) {
					return; // the reply to an earlier request
				}
			} catch (Exception e) {
				return;
			}
		}

		elm = XmlUtils.findElementByTag(root, "succ");
		// With no succ element the reply is ignored and result stays null, so a polling caller
		// keeps waiting.
		if (elm == null) {
			return;
		}
		// result is set last, so a caller that sees it also sees the data
		Boolean succ = Boolean.parseBoolean(elm.getTextContent().trim());
		try {
			// For other request names, such as WriteCardData, only succ is recorded. The early
			// returns below still run the finally block, so a missing cardNo or data element
			// leaves that field null while result takes the succ value.
			if (request.equals("ReadCardNo")) {
				elm = XmlUtils.findElementByTag(root, "cardNo");
				if (elm == null) {
					return;
				}
				cardNo = Long.parseLong(elm.getTextContent().trim());
			} else if (request.equals("ReadCardData")) {
				elm = XmlUtils.findElementByTag(root, "data");
				if (elm == null) {
					return;
				}
				readData = ByteUtils.hexToByteArray(elm.getTextContent().trim());
			}
		} catch (Exception e) { // a card number or data that does not parse
			succ = false;
		} finally {
			result = succ;
		}
	}
	
	/**
	 * True once any accepted reply has set result, whether it succeeded or not.
	 */
	public boolean hasResult() {
		if (result != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false both before a reply arrives and after a failed one, so check hasResult first
	 * to tell the two apart.
	 */
	public boolean isResultSucc() {
		if (result != null && result) {
			return true;
		}
		return false;
	}

	public Long getCardNo() {
		return cardNo;
	}

	public byte[] getReadData() {
		return readData;
	}
	
}
