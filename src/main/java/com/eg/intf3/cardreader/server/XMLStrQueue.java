/*
 * Buffers text chunks from a stream and cuts out each complete element whose root name is
 * validRootName. Each one goes to the processor in arrival order. A partial message stays in
 * xmlString until a later chunk completes it.
 */
package com.eg.intf3.cardreader.server;

public class XMLStrQueue {
	
	public static final String Default_Valid_Root_Name = "EgCardReader";
	
	private String validRootName;
	private XMLProcessor processor;
	private String xmlString = "";
	
	public XMLStrQueue(XMLProcessor processor) {
		this.processor = processor;
		this.validRootName = Default_Valid_Root_Name;
	}
	
	public XMLStrQueue(String validRootName, XMLProcessor processor) {
		this(processor);
		this.validRootName = validRootName;
	}
	
	public void addXmlStr(String str) {
		xmlString += str;
		
		processRecDataSeperate();
	}
	
	public void processRecDataSeperate() {
		while (!xmlString.equals("")) {
			String startTag = "<" + validRootName;
			String endTag = "</" + validRootName + ">";
			int index1 = xmlString.indexOf(startTag);
			if (index1 > 0) { //如果开始标签不在首位
				xmlString = xmlString.substring(index1);
			} else if (index1 == -1) { //如果无开始标签，只留下可能是开始标签前半部分的末尾
				// Keeps only the last startTag.length()-1 characters. With "<EgCardReader" (13
				// characters) the last 12 stay, enough to catch a start tag split across two
				// chunks.
				xmlString = xmlString.substring(Math.max(0, xmlString.length() - startTag.length() + 1));
			}
			if (!xmlString.startsWith(startTag)) { //如果缓存内容不以开始标签开头
				break;
			}
			// The first end tag after the start closes the message, so a nested element with the
			// same root name would end it early.
			int indexEnd = xmlString.indexOf(endTag);
			if (indexEnd == -1) { //如果缓存内容中无结束标签
				break;
			}
			int endPos = indexEnd + endTag.length();
			String xml = xmlString.substring(0, endPos);
			// With a null processor, complete messages are still cut from the buffer but dropped.
			if (processor != null) {
				processor.processXML(xml);
			}
			if (endPos == xmlString.length()) { //如果缓存内容正好为一个XML
				xmlString = "";
			} else {
				xmlString = xmlString.substring(endPos);
			}
		}
	}

	public String getValidRootName() {
		return validRootName;
	}

	public XMLProcessor getProcessor() {
		return processor;
	}

	public String getXmlString() {
		return xmlString;
	}

}
