/*
 * Forwards message-task events to connected APP clients as XML. A task state change goes only to
 * the APP connection whose session id the task's message carries, when the console finds that
 * connection. Otherwise it is broadcast to all APPs through the console, and so is every device
 * status, alert record, open record and online notice.
 */
package com.eg.intf3.tcp.forapp;

import com.eg.intf3.Console;
import com.eg.intf3.listener.MessageTaskAdapter;
import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.task.Task;

/**
 * SessionSer发来消息任务状态变化的监听器实现类
 * 
 *
 */
public class AppMsgTaskOper extends MessageTaskAdapter
{
	private Console console;
	
	
	public AppMsgTaskOper(Console console)
	{
		this.console = console;
	}

	
	@Override
	public void onTaskStateChange(Task task)
	{
		String xml = task.toXml();
		
		// Session ids of zero or less skip the lookup, and so does any id without a live
		// connection; both fall through to the broadcast below.
		if(task.getMsg().getAppSessionId() > 0)
		{
			AppConnObj appConnObj = this.console.findAppConnBySessionId(task.getMsg().getAppSessionId());
			
			if(appConnObj != null)
			{
				appConnObj.sendMsg(xml);
				// Returning here keeps the targeted APP from also getting the broadcast copy.
				return;
			}
		}
		
		// 群发给所有APP
		this.sendXmlToAllApp(xml);
	}
	
	
	private void sendXmlToAllApp(String xml)
	{	
		//群发给所有APP
		this.console.sendXmlToAllApp(xml);
	}


	@Override
	public void onUploadStatus(DeviceStatusInfo statusInfo)
	{
		this.sendXmlToAllApp(statusInfo.toXml());
	}


	@Override
	public void onUploadAlertRecord(UploadAlertRecord record)
	{
		this.sendXmlToAllApp(record.toXml());
	}


	@Override
	public void onUploadOpenRecord(UploadOpenRecord record)
	{
		this.sendXmlToAllApp(record.toXml());
	}


	@Override
	public void onOnlineNotify(OnlineNotify onlineNotify)
	{
		this.sendXmlToAllApp(onlineNotify.toXml());
	}	
}
