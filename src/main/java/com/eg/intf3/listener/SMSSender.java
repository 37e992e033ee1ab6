package com.eg.intf3.listener;

/**
 * Sends text or binary SMS to a phone number. True means sent.
 */
public interface SMSSender
{
	/**
	 * 当有短信需要发送时，会调用此函数
	 * @param cellNumber 手机号码
	 * @param msgContent 需要发送的短信
	 * @return true 短信发送成功；false 短信发送失败
	 */
	boolean sendSMS(final String cellNumber,final String msgContent);
	
	/**
	 * 当有短信需要发送时，会调用此函数
	 * @param cellNumber 手机号码
	 * @param dataContent 需要发送的数据
	 * @return true 短信发送成功；false 短信发送失败
	 */
	boolean sendSMS(final String cellNumber, final byte[] dataContent);
}
