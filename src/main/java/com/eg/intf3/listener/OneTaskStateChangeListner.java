/*
 * Per-task lifecycle callbacks: creation, queuing, processing, completion, timeout or exception,
 * with success and failure reported apart from completion.
 */
package com.eg.intf3.listener;

import com.eg.intf3.task.Task;

public interface OneTaskStateChangeListner
{
	// 刚创建了任务对象
	void onCreate(Task task);
	
	// 在等待队列中排队
	void onWait(Task task);
	
	// 处理，有开始处理时间
	void onProcessing(Task task);
	
	// 设置正常处理完成而已，并不是设置了成功和失败，这是两个方面用，具体参照succ，fail
	void onComplete(Task task);
	
	// 任务超时
	void onTimeout(Task task);
	
	// 处理过程中出现异常了
	void onException(Task task);
	
	// 最终成功了
	void onSuccess(Task task);
	
	// 最终失败了
	void onFail(Task task);
}
