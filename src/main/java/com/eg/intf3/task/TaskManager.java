/*
 * Queues tasks bound for controllers and drives each through its states on one background thread.
 * start launches a loop that sleeps on a shared monitor while the map is empty and otherwise
 * sweeps every queued task about every 50 ms. processOneTask sends a created task when its
 * controller has a session, or marks it waiting and texts the controller an online request. It
 * also times out, resends or fails waiting and processing tasks, and reports each change to the
 * console's listeners. addTask wakes the loop, and stop ends it after failing whatever tasks
 * remain.
 */
package com.eg.intf3.task;

import com.eg.intf3.Console;
import com.eg.intf3.Shared;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.msg.InvokeOnline;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.tcp.TransMsg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyConverter;

/**
 * 任务管理器
 */
public class TaskManager {
	private static final Logger logger = 
			LoggerFactory.getLogger(TaskManager.class);
	
	/** 30秒，通知一次控制器上线 */
	public static final long NOTIFY_CTRL_ONLINE_INTERVAL = 30 * 1000;
	
	/** 上级控制台 */
	private Console console;
	
	/** 任务Map */
	private ConcurrentMap<Long, Task> taskMap;
	
	/** 任务组Map */
	private ConcurrentMap<Long, TaskGroup> groupMap;
	
	/** 任务处理器线程是否停止  */
	private volatile boolean processorStop = false;
	
	/** 通知控制器上线记录  <CtrlUUID, 上次通知时间> */
	private Map<String, Long> notifyCtrlOnlineMap;
	 
	public TaskManager(Console console) {
		this.console = console;
		this.taskMap = new ConcurrentHashMap<Long, Task>();
		this.groupMap = new ConcurrentHashMap<Long, TaskGroup>();
		this.notifyCtrlOnlineMap = new HashMap<String, Long>();
	}

	public ConcurrentMap<Long, TaskGroup> getGroupMap() {
		return groupMap;
	}

	/** 
	 * 启动输入处理线程
	 */
	public void start() {
		// Resetting the flag lets the manager run again after stop.
		this.processorStop = false;	// started again after stop()
		console.doInThread(new Runnable() { 
			public void run() {
				// The thread pauses 300 ms before its first pass.
				Shared.sleepIt(300);
				logger.info("Task Processor Thread start...");
				FileLog4jMgr.getDefault().info("Task Processor Thread start...");
				while (! processorStop) {
					//没有任务时等待唤醒，否则处理任务
					if (taskMap.size()==0) waitTaskProcessor();
					else processTask();
				} 
				logger.info("Task Processor Thread stopped.");
				FileLog4jMgr.getDefault().info("Task Processor Thread stopped.");
			}
		});
	}
	
	/** 
	 * 停止处理线程
	 */
	public void stop() { 
		//设置线程停止标志
		this.processorStop = true;
		// Waking the processor lets it see the flag and leave its loop, instead of staying blocked
		// in wait.
		wakeTaskProcessor();
		
		//将未终结的任务都变为异常状态
		if (taskMap.size() > 0) {
			// Tasks still queued end as exceptions, and listeners hear of each one before the map
			// is cleared.
			for (Iterator<Long> it = taskMap.keySet().iterator();
					it.hasNext();) {
				Long key = it.next();
				Task task = taskMap.get(key);
				task.setState(Task.STATE_EXCEPTION);
				task.setResult("Exception caused by Console stopped.");
				console.fireOnTaskStateChange(task);
			}
			taskMap.clear();
		}
	}
	
	/** 
	 * 添加任务
	 * @param task
	 */
	public void addTask(Task task) {
		taskMap.put(task.getTaskID(), task);
		// Wakes the processor in case it is blocked on an empty map.
		wakeTaskProcessor();
	}
	
	/** 
	 * 删除任务
	 * @param task
	 */
	public void removeTask(Task task) {
		taskMap.remove(task.getTaskID());
	}

	/** 
	 * 是否需要通知控制器上线
	 * @param ctrlUUID 设备编码
	 */
	private boolean needToNotifyCtrlOnline(String ctrlUUID) {
		if (! console.isGPRSController(ctrlUUID)) { 
			return false;
		} else { 
			if (notifyCtrlOnlineMap.containsKey(ctrlUUID)) {
				long lastNotifyTime = notifyCtrlOnlineMap.get(ctrlUUID);
				// With the 30 s interval, a controller last notified at 100000 ms gives false at
				// 125000 (25000 elapsed) and true at 130000 (30000 elapsed).
				if (System.currentTimeMillis() - lastNotifyTime >= 
						NOTIFY_CTRL_ONLINE_INTERVAL) {
					return true;
				} else {
					// 未超过通知间隔，不需要通知
					return false;
				}
			} else {
				// 没有通知过，需要通知
				return true;
			}
		}
	}
	
	/** 
	 * 生成通知控制器上线的SMS数据包
	 * @param ctrlUUID
	 */
	private byte[] gnrInvokeOnlineSMSData(String ctrlUUID) {
		InvokeOnline msg = new InvokeOnline(ctrlUUID);
		msg.setServerURL(Shared.getLocalIP() + ":" + 
				console.getTcpPortForCtrl());
		// The resulting bytes are the SMS body. They tell the controller the local IP and the
		// controller TCP port to connect to.
		return msg.toArray();
	}
	
	/** 
	 * 通知控制器上线，发送SMS短信
	 * @param ctrlUUID
	 * @return 是否成功
	 */
	private boolean notifyCtrlOnline(String ctrlUUID) {
		// Each failure path below returns false, and processOneTask then ends the task with
		// RESULTCODE_EXCEPT_NOTIFY_CTRL_ONLINE.
		if (console.getMySMSSender() == null) {
			// 没有提供实现类,不能发送短信
			return false;
		}
		CtrlSIMInfo simInfo = console.getCtrlSIMInfo(ctrlUUID);
		if (simInfo == null) {
			// 该控制器基本信息不存在,不能发送短信
			return false;
		}
		if (simInfo.getCellNo() == null || simInfo.getCellNo().equals("")) {
			// 控制器SIM信息中的手机号码不存在,不能发送短信
			return false;
		}
		// 发送短信
		if ( console.getMySMSSender().sendSMS(simInfo.getCellNo(), 
				gnrInvokeOnlineSMSData(ctrlUUID)) ) {
			// The time is stored only after a successful send. This starts the 30 s quiet interval
			// checked by needToNotifyCtrlOnline.
			notifyCtrlOnlineMap.put(ctrlUUID, 
					System.currentTimeMillis());
			return true;
		} else {
			// 发送失败
			return false;
		}
	}
	
	/** 
	 * 处理任务，包括通知控制器上线
	 */
	private void processTask() { 
		// Iterating a ConcurrentHashMap key set is weakly consistent, so processOneTask may remove
		// entries during the loop without a ConcurrentModificationException.
		for (Iterator<Long> it = taskMap.keySet().iterator(); it.hasNext();) {
			try {
				Long key = it.next();
				Task curTask = taskMap.get(key);
				// Zero means the task has not been swept yet, so the process time records the
				// first sweep only.
				if (curTask.getProcessTime()==0) {
					curTask.setProcessTime(System.currentTimeMillis());
				}
				//内部要删除已经处理的元素，因此要用迭代器
				processOneTask(curTask);
			} catch (Exception e1) {
				FileLog4jMgr.getDefault().error("TaskManager.processOneTask error: " + e1.getMessage(), e1);
			}
		} 
		// This short pause sets the polling rate while tasks remain, since the loop calls
		// processTask again at once.
		Shared.sleepIt(50);
	}
	
	private void debug(String msg) {
		boolean isDebug = false;
		if (! isDebug ) return;
		logger.debug(msg);
	}
	
	/** 
	 * 处理一个任务
	 * @param task
	 */
	private void processOneTask(Task task) { 
		//1、必须检查状态和超时
		//2、如果是发送给控制器等待回应，就需要检查控制器是否在线再处理
		if (task.getState() == Task.STATE_CREATE) {
			//刚创建
			logger.debug("Task state：create, isCtrlOnline=" + 
					console.isCtrlOnline(task.getCtrlUUID()));
			// An offline controller leaves the task in STATE_WAIT. Later sweeps then handle
			// timeout, renotification and sending through the second branch.
			if (! console.isCtrlOnline(task.getCtrlUUID())) { 
				//控制器不在线,更新状态，同时判断是否要发送上线通知消息
				logger.debug("--controller is not online: " + 
						task.getCtrlUUID()); 
				task.setState(Task.STATE_WAIT);
				if (needToNotifyCtrlOnline(task.getCtrlUUID())) {
					logger.debug("--need to notify it online");
					if(! notifyCtrlOnline(task.getCtrlUUID())) {
						//发送通知SMS时出现异常
						logger.debug("--fail to send online notification");
						// The task leaves the map before listeners are told, so it will not be
						// swept again.
						task.setState(Task.STATE_EXCEPTION);
						task.setResultCode(Task.RESULTCODE_EXCEPT_NOTIFY_CTRL_ONLINE);
						taskMap.remove(task.getTaskID());
						console.fireOnTaskStateChange(task);
						return;
					}
				}
			} else {
				//控制器在线的话，发送消息
				logger.debug("--controller is online: " + 
						task.getCtrlUUID());
				// The message is encoded with toArray on first send. The resend path below uses
				// getArray instead.
				IoSession session = console.findSessionByCtrlUUID(
						task.getCtrlUUID());
				//准备发送数据
				byte[] tmpSendData = task.getMsg().toArray(); 
				//发送消息
				String logFormatString = FileLog4jMgr.formatLog(task.getMsg().getPlainUserDataString(), "S->C", "UserData", task.getCtrlUUID(), null, session);
				FileLog4jMgr.getDefault().debug(logFormatString );
				console.sendInfoToAllDebugTcp(logFormatString, task.getCtrlUUID());
				//更新状态并通知后再发送，以免快速的响应先于处理中状态
				task.setState(Task.STATE_PROCESSING);
				task.addMsgSentTimes();
				console.fireOnTaskStateChange(task);
				session.write(new TransMsg(tmpSendData)); 
				logger.debug("--send data: " + 
						MyConverter.showByteArray16(tmpSendData));
				console.sendInfoToAllDebugTcp(FileLog4jMgr.formatLog("Task is already send to controller and processing. " + task.toString(), "S->A", "TaskManager.OnTaskStateChange", task.getCtrlUUID(), null, session), task.getCtrlUUID());
				// Returning here skips the fire below, because this branch has already notified
				// listeners.
				return;
			}
			// Listeners are told for both branches of a newly created task (the sent one above).
			console.fireOnTaskStateChange(task);
		} else if (task.getState() == Task.STATE_WAIT 
				|| task.getState() == Task.STATE_PROCESSING) { 
			//等待、已发送时，要处理一下超时
			debug("Task state：" + task.getStateShow() + 
					", isCtrlOnline=" + 
					console.isCtrlOnline(task.getCtrlUUID()));  
			// The timeout check comes first, so an expired task ends as STATE_TIMEOUT even if its
			// controller has just come online.
			if (task.isTimeout()) {
				logger.debug("--task is timeout");
				task.setState(Task.STATE_TIMEOUT);
				task.setResultCode(Task.RESULTCODE_FAIL);
				taskMap.remove(task.getTaskID());
				console.fireOnTaskStateChange(task);
				String logFormatString = FileLog4jMgr.formatLog(""+ task.toString(), "S->A", "TaskTimeout", task.getCtrlUUID(), null, "");
				FileLog4jMgr.getDefault().debug(logFormatString );
				console.sendInfoToAllDebugTcp(logFormatString, task.getCtrlUUID());
			} else {
				//没有超时依次检查控制器是否在线
				if (! console.isCtrlOnline(task.getCtrlUUID())) {
					//控制器不在线,判断是否要发送上线通知消息
					debug("--controller is not online: " + 
							task.getCtrlUUID());
					// While the controller stays offline, the state is left unchanged and
					// notifications repeat at most once per interval until the task times out.
					if (needToNotifyCtrlOnline(task.getCtrlUUID())) {
						debug("--need to notify it online"); 
						if(! notifyCtrlOnline(task.getCtrlUUID())) {
							//发送通知SMS时出现异常
							debug("--fail to send online notification");
							task.setState(Task.STATE_EXCEPTION);
							task.setResultCode(Task.RESULTCODE_EXCEPT_NOTIFY_CTRL_ONLINE);
							taskMap.remove(task.getTaskID());
							console.fireOnTaskStateChange(task);
							return;
						}
					}
				} else {
					//控制器在线，然后检查是否需要重发
					debug("--controller is online: " + 
							task.getCtrlUUID());
					// Resending relies on the task's own rule. Each send increments the sent
					// counter, and the message is written again on the controller's current
					// session.
					if (task.neetToReSentMsg()) {
						//没有得到消息就需要重发
						logger.debug("--need to resend data");   
						
						IoSession session = console.findSessionByCtrlUUID(
								task.getCtrlUUID()); 
						//准备发送数据
						byte[] tmpSendData = task.getMsg().getArray();  
						//发送消息
						String logFormatString = FileLog4jMgr.formatLog(task.getMsg().getPlainUserDataString(), "S->C", "UserData", task.getCtrlUUID(), null, session);
						FileLog4jMgr.getDefault().debug(logFormatString );
						
						console.sendInfoToAllDebugTcp(logFormatString, task.getCtrlUUID());
						//更新状态并通知后再发送，以免快速的响应先于处理中状态
						task.setState(Task.STATE_PROCESSING);
						task.addMsgSentTimes();
						console.fireOnTaskStateChange(task); 
						session.write(new TransMsg(tmpSendData)); 
						logger.debug("--resend data: " + 
								MyConverter.showByteArray16(tmpSendData));
						console.sendInfoToAllDebugTcp(FileLog4jMgr.formatLog("Task is already send to controller and processing. " + task.toString(), "S->A", "TaskManager.OnTaskStateChange", task.getCtrlUUID(), null, session), task.getCtrlUUID());
					} 
				}
			}
		}
	}
 
	/** 
	 * 到队列中获取对象
     */
	public Task getTask(long taskID) {
		// Returns null once a task has finished, failed, timed out or been removed, because each
		// of those paths removes it from the map.
		return taskMap.get(taskID); 
	}
	
	public int getTaskRemainCount() {
		return taskMap.size();
	}	
	
	/** PROCESSOR线程的停止的对象，主要是利用了notifyAll() 和 wait();。 */
	private final String ProcessorWaitResource = "ProcessorWaitResource";
	
	/** Processor Thread Sleep */
	public void waitTaskProcessor() { 
		synchronized (ProcessorWaitResource) {
			try {
				// The wait has no timeout, so only notifyAll on this same object ends it. The map and
				// the flag are checked under this monitor, so a task added or a stop just before
				// still wakes it. An interrupt is logged, and the loop then checks both again.
				if (taskMap.size() == 0 && ! processorStop) ProcessorWaitResource.wait();
			} catch (InterruptedException ie) {
				logger.error("waitTaskProcessor interrupted: " + ie.getMessage(), ie);
			}
		} 
	}
	
	/** 无论在哪个线程中，都可以 唤醒processorThread*/
	public void wakeTaskProcessor() {
		synchronized (ProcessorWaitResource) {
			// notifyAll is used because any waiter on this monitor must wake to see new tasks or
			// the stop flag.
			ProcessorWaitResource.notifyAll();
		}
	}

}
