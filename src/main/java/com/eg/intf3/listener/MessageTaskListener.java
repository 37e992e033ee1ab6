/*
 * Callback contract for controller connection events, outgoing data, asynchronous task state
 * changes, and status, alert, open records and online notices sent up by devices. Connection and
 * send callbacks identify the peer by remote IP, port and controller UUID.
 */
package com.eg.intf3.listener;

import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.task.Task;

public interface MessageTaskListener
{
	//打开连接通道成功后的函数
	void onConnectionOpened(String remoteIP, 
			int port, String ctrlUUID);
	// 关闭连接通道后，做的事情，一般仅仅打印
	void onConnectionClosed(String remoteIP, 
			int port, String ctrlUUID);
	
	// 输出反馈信息，供开发人员调试查看
	void onSystemNotifyInfo(String info);

	// 发送内容的数据反馈
	void onMessageSent(String remoteIP, 
			int port, String ctrlUUID, byte[] content, long timestamp);

	// 当异步任务状态发生改变时，调用此函数，无论成功还是失败
	void onTaskStateChange(final Task task);
	
	// 当状态信息上传  时的回调
	void  onUploadStatus(final DeviceStatusInfo statusInfo);
	
	// 当上传报警记录时会触发此回调
	void onUploadAlertRecord(final UploadAlertRecord record);
	
	// 当上传开门记录时会触发此回调
	void onUploadOpenRecord(final UploadOpenRecord record); 
	
	// 在线通知
	void onOnlineNotify(final OnlineNotify onlineNotify);

}
