package com.eg.intf3.listener;

import org.w3c.dom.Element;

/**
 * 支持所有消息体结构的XML及字符串的转换
 */
public interface XmlConvertOper
{
	// 顶层节点的名字 egintf3
	public static final String App_Xml_Root_Tag = "egintf3";
	
	/**
	 * 从XML解析相应的msg
	 * @param rootElem	解析消息要用的节点
	 * @return 未解析成功返回null； 否则返回消息里的错误码
	 */
	public String fromXml(final Element rootElem);
	
	/**
	 * 将消息转换为XML格式
	 * @return 如果转换失败，则为空； 否则为消息内容
	 */
	public String toXml();

}
