/*
 * Empty XMLProcessor whose callbacks do nothing, so a subclass overrides only those it needs.
 */
package com.eg.intf3.cardreader.server;

public class XMLAdapter implements XMLProcessor {

	@Override
	public void onLine(String ip, int port) {
		
	}

	@Override
	public void offLine(String ip, int port) {
		
	}

	@Override
	public void processXML(String xml) {
		
	}

}
