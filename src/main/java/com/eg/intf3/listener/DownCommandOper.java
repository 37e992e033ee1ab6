package com.eg.intf3.listener;

import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.task.Task;

import java.util.List;

/**
 * Commands sent down to controllers. dispatchTask reports failure with a negative id, and
 * dispatchTaskReTask reports it with null.
 */
public interface DownCommandOper
{
	/**
	 * 设置控制器的SIM卡信息
	 * @param ctrlSIMInfo 控制器的SIM卡信息
	 * @return true设置成功； false设置失败
	 */
	boolean setCtrlSIMInfo(final CtrlSIMInfo ctrlSIMInfo);
	// 设置多个
	boolean setCtrlSIMInfo(List<CtrlSIMInfo> ctrlSIMInfoList);
	
	/**
	 * 设置任务超时时间，默认是3分钟
	 * @param timeout 单位是毫秒，例如60000就是1分钟
	 */
	void setTimeout(final long timeout);
	// 当前的任务超时时间
	long getTimeout();
	
	/**
	 * 发送任务
	 * @param msg 要下发的消息，包涵具体格式
	 * @return  返回任务ID，出现错误返回 负值，例如msg对象不合法
	 */
	long dispatchTask(final BasicMsg msg);
	
	/**
	 * 使用TaskID获取任务信息，主要用来判断任务是否成功，失败
	 * 		
	 * @param taskID 任务ID
	 * @return 任务信息
	 */
	Task getTaskInfo(final long taskID);
	
	/**
	 * 发送任务
	 * @param msg 要下发的消息，包涵具体格式
	 * @return  返回任务，失败返回null
	 */
	Task dispatchTaskReTask(final BasicMsg msg);

}
