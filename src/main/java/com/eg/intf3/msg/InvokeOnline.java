/*
 * Message without a device code that builds a packet carrying the invoke-online request and, when
 * set, a server URL. toArray stores the resulting bytes with setRawArray as well as returning
 * them.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;

public class InvokeOnline extends BasicMsg {

	private static final long serialVersionUID = 2706923681075852544L;
	private String serverURL;
	
	public InvokeOnline() {
		super();
	}

	public InvokeOnline(String ctrlUUID) {
		super(ctrlUUID);
	}

	public byte[] toArray() {
		packet = new Packet();
		// function tag 80 with function code 33; tag 75 carries the server URL
		packet.addUserData(new TLV(Constants.Tag_M_request, new byte[]{Constants.Keyword_Invoke_Online}));
		// A null URL and an empty URL both leave the URL TLV out. The bytes use the platform
		// default charset.
		if(serverURL!=null && !(serverURL.equals("")))
		{
			packet.addUserData(new TLV(Constants.Tag_M_serverURL,serverURL.getBytes()));
		}
		byte[] array = packet.toArray();
		setRawArray(array);
		return array;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
}
