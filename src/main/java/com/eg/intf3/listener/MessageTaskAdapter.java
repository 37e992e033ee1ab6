/*
 * Gives every `MessageTaskListener` callback an empty body. A listener can extend it and override
 * only the events it handles; used as is, it ignores all connection, send, task and upload events.
 */
package com.eg.intf3.listener;

import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.task.Task;

public class MessageTaskAdapter implements MessageTaskListener
{
	@Override
	public void onMessageSent(String remoteIP, int port, String ctrlUUID, byte[] content, long timestamp)
	{
	}

	@Override
	public void onSystemNotifyInfo(String info)
	{
	}

	@Override
	public void onTaskStateChange(Task task)
	{
	}

	@Override
	public void onConnectionClosed(String remoteIP, int port, String ctrlUUID)
	{
	}

	@Override
	public void onConnectionOpened(String remoteIP, int port, String ctrlUUID)
	{
	}

	@Override
	public void onUploadStatus(DeviceStatusInfo statusInfo)
	{
	}

	@Override
	public void onUploadAlertRecord(UploadAlertRecord record)
	{
	}

	@Override
	public void onUploadOpenRecord(UploadOpenRecord record)
	{
	}

	@Override
	public void onOnlineNotify(OnlineNotify onlineNotify)
	{
	}

}
