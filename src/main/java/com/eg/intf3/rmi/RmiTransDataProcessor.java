/*
 * Callback that turns a received RmiTransData into the caller's reply string.
 */
package com.eg.intf3.rmi;

/**
 * 
 * RMI数据包处理器
 * 
 */
public interface RmiTransDataProcessor {

	public String processRmiTransData(RmiTransData data);

}
