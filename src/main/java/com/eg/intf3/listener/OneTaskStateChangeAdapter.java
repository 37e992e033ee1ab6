/*
 * Empty body for every `OneTaskStateChangeListner` method, so a subclass overrides only the task
 * states it needs.
 */
package com.eg.intf3.listener;

import com.eg.intf3.task.Task;

public class OneTaskStateChangeAdapter implements OneTaskStateChangeListner
{

	@Override
	public void onCreate(Task task)
	{
	}

	@Override
	public void onWait(Task task)
	{
	}

	@Override
	public void onProcessing(Task task)
	{
	}

	@Override
	public void onComplete(Task task)
	{
	}

	@Override
	public void onTimeout(Task task)
	{
	}

	@Override
	public void onException(Task task)
	{
	}

	@Override
	public void onSuccess(Task task)
	{
	}

	@Override
	public void onFail(Task task)
	{
	}
	
}
