/*
 * Groups the subtasks produced from one original message and reduces them to a single result task.
 * Subtasks are added with addTask, then isFinished and isSuccess scan them all. Once they are
 * done, gnrFinalTask builds one Task carrying the group ID, the original message (for PutPopedoms,
 * a copy holding every subtask's popedoms) and a success or failure state. oriBasicMsg must be set
 * through setOriBasicMsg before gnrFinalTask is called.
 */
package com.eg.intf3.task;

import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.Popedom;
import com.eg.intf3.msg.PutPopedoms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * 任务组 ,一般是由一条控制器消息转化而来的多个子任务组成
 */
public class TaskGroup {
	// 任务组ID 
	private long groupID;
	
	// 任务列表
	private List<Task> taskList;
	
	//原始的消息
	private BasicMsg oriBasicMsg;
	
	public TaskGroup(long groupID) {
		this.groupID = groupID;
		this.taskList = new ArrayList<Task>();
	}
	
	public void destroy() {
		taskList.clear();
	}
	
	/** 
	 * 添加一个任务
	 */
	public void addTask(Task task) {
		// Duplicates are judged by Task's equals, so adding the same task twice keeps a single
		// entry.
		if (! taskList.contains(task)) {
			taskList.add(task);
		} 
	}
	
	/** 
	 * 获取任务
	 */
	public Task getTask(int index) {
		return taskList.get(index);
	}
	
	/** 
	 * 判断任务组中的任务是否都完成（成功或失败）
	 */
	public boolean isFinished() {
		// An empty group counts as not finished, so a group with no subtasks yet is never reported
		// done.
		if (taskList.size() == 0) return false;
		for (Task task : taskList) {
			if (! task.isFinished()) {
				return false;
			}
		}
		return true;
	}
	
	/** 
	 * 判断任务组中的任务是否最终都成功了
	 */
	public boolean isSuccess() {
		// Unlike isFinished, an empty list yields true here.
		for (Task task : taskList) {
			if (! task.isSuccess()) {
				return false;
			}
		}
		return true;
	}
	
	/** 
	 * 生成对应的任务
	 */
	public Task gnrFinalTask() {
		// Needs at least one subtask, since the create time and timeout come from getTask(0); an
		// empty list makes getTask throw IndexOutOfBoundsException.
		Task task = null;
		if ( oriBasicMsg instanceof PutPopedoms) {
			PutPopedoms oldOne = (PutPopedoms)oriBasicMsg;
			// A fresh PutPopedoms is built rather than reusing the original, so the merged
			// popedoms go into the new message and the original's list stays as it was.
			PutPopedoms newOne = new PutPopedoms(oldOne.getCtrlUUID(), oldOne.getDeviceCode()); 
			newOne.setAppSessionId(oldOne.getAppSessionId());
			newOne.setAppPkgId(oldOne.getAppPkgId());
			newOne.setUserDbId(oldOne.getUserDbId());
			newOne.setUserDbInfo(oldOne.getUserDbInfo());
			newOne.setCustomInfo(oldOne.getCustomInfo());
			newOne.setTaskStateChangeListner(oldOne.getTaskStateChangeListner());
			//添加所有的权限
			for (Task subTask : taskList) {
				if (subTask.getMsg() instanceof PutPopedoms) {
					PutPopedoms tmp = (PutPopedoms) subTask.getMsg();
					if (tmp.sizePopedom() > 0) {
						for (Popedom popedom : tmp.getPopedomList()) {
							newOne.addPopedom(popedom);
						}
					}
				}
			}
			task = new Task(groupID, newOne);
		} else {
			task = new Task(groupID, oriBasicMsg);
		}
		task.setCreateTime(getTask(0).getCreateTime());
		task.setTimeout(getTask(0).getTimeout());
		if (isSuccess()) {
			// 成功结束
			task.setState(Task.STATE_COMPLETE); 
			task.setResultCode(Task.RESULTCODE_OK);
		} else {
			// 异常结束
			task.setState(Task.STATE_EXCEPTION);
			task.setResultCode(Task.RESULTCODE_FAIL);
		}
		task.setStateTime(System.currentTimeMillis());
		return task;
	}
	
	
	public long getGroupID() {
		return groupID;
	}

	public BasicMsg getOriBasicMsg() {
		return oriBasicMsg;
	}

	public String getCtrlUUID() {
		return (oriBasicMsg!=null) ? oriBasicMsg.getCtrlUUID() : null;
	}

	public void setOriBasicMsg(BasicMsg oriBasicMsg) {
		this.oriBasicMsg = oriBasicMsg;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TaskGroup [");
		
		sb.append("groupID=" + getGroupID()); 
		if (oriBasicMsg != null) sb.append(", msgName=" + 
				oriBasicMsg.getClass().getSimpleName());
		sb.append(", taskSize=" + taskList.size());
		if (taskList.size() > 0) {
			for (int i=0; i<taskList.size(); i++) {
				Task task = taskList.get(i);
				sb.append(", task"+i+"=[taskID=" + task.getTaskID() + ", state=" + task.getStateShow());
				// 已结束的任务才显示结果
				if (task.getState() >= Task.STATE_COMPLETE) {
					sb.append(", result=" + (task.isSuccess()? "Succ" : "Fail"));
				} 
				sb.append("]");
			}
		} 
		sb.append("]");
		return sb.toString();
	}


}
