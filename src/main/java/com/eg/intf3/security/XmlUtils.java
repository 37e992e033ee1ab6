/*
 * Wraps the JDK DOM and transformer APIs to build, parse, search and print XML. Building and
 * printing turn failures into IllegalStateException, while parsing returns null, so callers of
 * parseXml must check for null. Each call creates its own factory, so no parser or transformer is
 * shared between threads.
 */
package com.eg.intf3.security;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML工具(JDK DOM)
 */
public class XmlUtils {

	public static Document createNewDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// 新建元素(未挂到文档树上)，value可为null
	public static Element createNewElement(Document doc, String name, String value) {
		Element elm = doc.createElement(name);
		// With null no text node is added, so the element prints as empty.
		if (value != null)
			elm.setTextContent(value);
		return elm;
	}

	// 解析失败返回null
	public static Document parseXml(String xml) {
		try {
			// Empty, malformed or null input falls into the catch and gives null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	public static Element findElementByTag(Element parent, String tag) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so a nested element with the same tag can come first.
		NodeList list = parent.getElementsByTagName(tag);
		// Returns null when no descendant has the tag.
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	public static List<Element> findElementsByTag(Element parent, String tag) {
		// The list is empty, never null, when nothing matches.
		List<Element> result = new ArrayList<Element>();
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			result.add((Element) list.item(i));
		}
		return result;
	}

	// 生成不带<?xml ...?>头的文本
	public static String gnrXmlNoHead(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// No indent property is set, so the output keeps exactly the whitespace nodes the DOM
			// holds.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
