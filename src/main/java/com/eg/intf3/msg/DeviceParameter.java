/*
 * Abstract parameter set that a device kind encodes to bytes and fills from an XML element.
 */
package com.eg.intf3.msg;

import java.io.Serializable;

import org.w3c.dom.Element;

public abstract class DeviceParameter implements Serializable {
	private static final long serialVersionUID = 2087567647437970723L;

	public abstract byte[] toArray();
	public abstract String fromXml(Element root);
}
