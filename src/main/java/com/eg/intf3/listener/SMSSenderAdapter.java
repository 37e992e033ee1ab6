/*
 * Default `SMSSender`: both overloads send nothing and report failure by returning false.
 */
package com.eg.intf3.listener;

public class SMSSenderAdapter implements SMSSender
{

	@Override
	public boolean sendSMS(String cellNumber, String msgContent)
	{
		return false;
	}

	@Override
	public boolean sendSMS(String cellNumber, byte[] dataContent)
	{
		return false;
	}

}
