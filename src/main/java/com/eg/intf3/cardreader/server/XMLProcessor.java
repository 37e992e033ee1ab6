/*
 * Callbacks for connection changes and for each complete XML message cut from a stream.
 */
package com.eg.intf3.cardreader.server;

public interface XMLProcessor {
	public void onLine(String ip, int port);
	public void offLine(String ip, int port);
	public void processXML(String xml);
}
