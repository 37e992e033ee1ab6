/*
 * Implements `DownCommandOper` on top of a `Console`. Controller SIM details go into the console's
 * map, keyed by controller UUID. Each valid message becomes a `Task` that takes the current
 * timeout, is added to the console's task manager, and is then counted and logged.
 */
package com.eg.intf3.listener;

import com.eg.intf3.Console;
import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.statistic.StatisticConsole;
import com.eg.intf3.task.Task;

import java.util.List;

public class DownCommander implements DownCommandOper
{
	private Console console;
	private long curTimeout;// 默认任务最长发送时间
	
	public DownCommander(final Console console)
	{
		// Three minutes. This value is copied into each task created afterwards, so
		// changing it does not affect tasks already queued.
		this.curTimeout = Task.DEFAULT_TASK_TIMEOUT ;// 默认最长时间是3分钟
		this.console = console;
	}
	
	@Override
	public boolean setCtrlSIMInfo(CtrlSIMInfo ctrlSIMInfo)
	{
		if(ctrlSIMInfo == null || ctrlSIMInfo.getCtrlUUID()==null 
				|| ctrlSIMInfo.getCtrlUUID().equals(""))return false;
		// A second entry with the same UUID replaces the stored one.
		console.getCtrlSIMInfoMap().put(ctrlSIMInfo.getCtrlUUID(), ctrlSIMInfo);
		return true;
	}

	@Override
	public boolean setCtrlSIMInfo(List<CtrlSIMInfo> ctrlSIMInfoList)
	{
		if(ctrlSIMInfoList == null || ctrlSIMInfoList.size()==0)return false;
		
		// Null or blank-UUID entries are skipped; the method still returns true for any non-empty
		// list.
		for(CtrlSIMInfo ctrlSIMInfo : ctrlSIMInfoList)
		{
			if(ctrlSIMInfo == null || 
					ctrlSIMInfo.getCtrlUUID()==null || 
						ctrlSIMInfo.getCtrlUUID().equals("") )continue;
			
			console.getCtrlSIMInfoMap().put(ctrlSIMInfo.getCtrlUUID(), ctrlSIMInfo);
		}
		
		return true;
	}

	@Override
	public synchronized void setTimeout(long timeout)
	{
		this.curTimeout = timeout;
	}

	@Override
	public synchronized long getTimeout()
	{
		return this.curTimeout;
	}
	
	@Override
	public long dispatchTask(final BasicMsg msg)
	{
		// 1.仅发送
		Task task = this.dispatchTaskReTask(msg);
		// `dispatchTaskReTask` fails only for a null or invalid message, so that case maps to this
		// single code.
		if(task == null) return Task.RESULTCODE_ERROR_MESSAGE_UNVALID;
		
		// 2.正常逻辑结束
		return task.getTaskID();
	}
	
	@Override
	public Task dispatchTaskReTask(BasicMsg msg)
	{
		// 1.消息合法性判断
		if(msg==null || !msg.isValid())
		{
			return null;
		}
		
		// 2.创建任务
		Task task = new Task(msg);
		// The timeout is set before `addTask`, so the queued task already carries it. It is read
		// through the synchronized getter, so a concurrent `setTimeout` is seen.
		task.setTimeout(this.getTimeout());
		
		// 3.添加任务
		console.getTaskManager().addTask(task);
		
		// 4.统计此次下发信息
		StatisticConsole.getInstance().ctrlSentPkg(msg.getCtrlUUID());
		
		// Invalid messages returned earlier, so only queued tasks are counted and logged. The same
		// log line goes to the file log and to `sendInfoToAllDebugTcp` with the controller UUID.
		String logStr = FileLog4jMgr.formatLog(msg.toString(), 
				"A->S",  "DispatchTask", 
				msg.getCtrlUUID(),  null,  "");
		FileLog4jMgr.getDefault().debug(logStr);
		
		console.sendInfoToAllDebugTcp(logStr, msg.getCtrlUUID());
		
		return task;
	}

	@Override
	public Task getTaskInfo(long taskID)
	{
		return this.console.getTaskInfo(taskID);
	}
}
