/*
 * Runs a server-side hub for door controllers, client apps and debug monitors: one TCP server for
 * controllers, an optional one for apps and a debug one, each tracked in its own session-keyed
 * connection map. Outgoing messages enter through dispatchTask, which hands them to the down
 * commander or splits an oversized PutPopedoms into a task group. State changes come back through
 * fireOnTaskStateChange, which routes each task to a blocked dispatchTaskSync caller, the
 * message's own listener, or the registered MessageTaskListeners. Configuration such as
 * useAppTcpServer, setConfigFileDir and the SMS sender should be set before start(); stop() clears
 * connections, listeners and credentials, and start() may then be called again.
 */
package com.eg.intf3;

import com.eg.intf3.ctrl.CtrlConnObj;
import com.eg.intf3.listener.DeviceDescriptionMatcher;
import com.eg.intf3.listener.DownCommandOper;
import com.eg.intf3.listener.DownCommander;
import com.eg.intf3.listener.MessageTaskListener;
import com.eg.intf3.listener.OneTaskStateChangeListner;
import com.eg.intf3.listener.SMSSender;
import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.PutPopedoms;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.security.KeyIVManager;
import com.eg.intf3.smscat.SmsCatConsole;
import com.eg.intf3.statistic.StatisticConsole;
import com.eg.intf3.task.Task;
import com.eg.intf3.task.TaskGroup;
import com.eg.intf3.task.TaskManager;
import com.eg.intf3.tcp.Server;
import com.eg.intf3.tcp.forapp.AppConnObj;
import com.eg.intf3.tcp.forapp.AppMsgTaskOper;
import com.eg.intf3.tcp.forapp.AppServer;
import com.eg.intf3.tcp.fordebug.DebugConnObj;
import com.eg.intf3.tcp.fordebug.DebugTcpInfo;
import com.eg.intf3.tcp.fordebug.DebugTcpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.xml.DOMConfigurator;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyStringUtil;

public class Console
{
	private static final Logger logger = LoggerFactory.getLogger(Console.class);
	
	private Server tcpServer;
	private AppServer appTcpServer;
	private DebugTcpServer debugTcpServer;
	/**
	 * Runs each server's start and any doInThread work; stop() shuts it down and start() replaces
	 * it, so work handed in between the two is rejected.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Holds a connection object for every controller session; ctrlOnlineMap maps the other way,
	 * from controller UUID to its current session, so lookups work in both directions.
	 */
	private ConcurrentMap<IoSession, CtrlConnObj> ctrlConnMap;	// key=IoSession
	private ConcurrentMap<String, IoSession> ctrlOnlineMap;	// key=CtrlUUID
	private SMSSender mySMSSender;
	private DownCommandOper myDownCommander;
	/**
	 * A copy-on-write list, so the fire methods iterate over a snapshot while listeners are added
	 * or removed from other threads.
	 */
	private List<MessageTaskListener> myMessageTaskListeners;
	private TaskManager taskManager;

	/**
	 * Read by getCtrlSIMInfo and isGPRSController; this class never puts entries into it, so it is
	 * filled only through getCtrlSIMInfoMap.
	 */
	private ConcurrentMap<String, CtrlSIMInfo> ctrlSIMInfoMap;	// key=CtrlUUID
	/**
	 * Filled from IMSITellNoInfo.txt on each start, first field to second field; stop() does not
	 * clear it, so entries persist across restarts.
	 */
	private ConcurrentMap<String, String> imsiTellnoMap;
	private File configFileDir;
	private boolean isStarted;
	private ConcurrentMap<IoSession, AppConnObj> appConnMap;
	/**
	 * An empty list turns the credential check off; stop() clears it, so credentials must be set
	 * again before a restart.
	 */
	private List<String> appConnUPList;	// authorized app "username:password" entries
	private ConcurrentMap<IoSession, DebugConnObj> debugConnMap;
	
	private DeviceDescriptionMatcher deviceDescriptionMatcher;
	
	/**
	 * Tasks a dispatchTaskSync caller is polling, keyed by task ID, or by group ID for a split
	 * PutPopedoms; fireOnTaskStateChange swaps in the updated task and the poll loop reads it
	 * back.
	 */
	private ConcurrentMap<Long, Task> syncTaskMap;
	
	/**
	 * a default constructor
	 */
	public Console()
	{
		// The controller server is always created; the app server exists only after
		// useAppTcpServer.
		tcpServer = new Server(this);
		ctrlConnMap = new ConcurrentHashMap<IoSession, CtrlConnObj>();
		ctrlOnlineMap = new ConcurrentHashMap<String, IoSession>();
		myDownCommander = new DownCommander(this);
		myMessageTaskListeners = new CopyOnWriteArrayList<MessageTaskListener>();
		taskManager = new TaskManager(this);
		ctrlSIMInfoMap = new ConcurrentHashMap<String, CtrlSIMInfo>();
		imsiTellnoMap = new ConcurrentHashMap<String, String>();
		isStarted = false;
		appConnMap = new ConcurrentHashMap<IoSession, AppConnObj>();
		appConnUPList = new ArrayList<String>();
		debugConnMap = new ConcurrentHashMap<IoSession, DebugConnObj>();
		syncTaskMap = new ConcurrentHashMap<Long, Task>();
		// The debug server is enabled on every Console at port 3014, so a later
		// useDebugTcpServer(port) has no effect.
		useDebugTcpServer();
	}
	
	/**
	 * constructor
	 * @param tcpPort TCP port for controller connections
	 */
	public Console(int tcpPort)
	{
		this();
		// The port is set after this() has built the Server and before start() launches it.
		tcpServer.setPort(tcpPort);
	}
	
	/**
	 * use app tcp server, default port is 2014
	 */
	public void useAppTcpServer()
	{
		useAppTcpServer(2014);
	}
	
	/**
	 * use app tcp server
	 * @param appTcpPort
	 */
	public void useAppTcpServer(int appTcpPort)
	{
		// Only the first call counts; a later call with another port is ignored and adds no second
		// listener.
		if (appTcpServer != null)
		{
			return;
		}
		appTcpServer = new AppServer(this, appTcpPort);
		// add AppMsgTaskOper listener for handling App side send msg
		this.addMessageTaskListener(new AppMsgTaskOper(this));
	}
	
	public void useDebugTcpServer()
	{
		useDebugTcpServer(3014);
	}
	
	public void useDebugTcpServer(int debugTcpPort)
	{
		if (debugTcpServer != null)
		{
			return;
		}
		debugTcpServer = new DebugTcpServer(this, debugTcpPort);
	}
	
	public void setAppConnUsernamePassword(String username, String password)
	{
		// Stored in the exact form isAppConnUPValid compares against, e.g. ("a", "b") is stored as
		// "a:b"; a repeated pair is not added twice.
		String usernamePassword = username + ":" + password;
		if ( ! appConnUPList.contains(usernamePassword) )
		{
			appConnUPList.add(usernamePassword);
		}
	}
	
	public boolean isAppConnUPValid(String upString)
	{
		// With no credentials configured every connection is accepted, even one sending null.
		if (appConnUPList.size() == 0)
		{
			return true;
		}
		// Once any credential exists, null or empty input fails and anything else must equal a
		// stored "user:password" exactly.
		if (upString == null || upString.equals(""))
		{
			return false;
		}
		return appConnUPList.contains(upString);
	}
	
	/**
	 * read IMSI TellNo match information
	 */
	private void readIMSITellNoInfo()
	{
		try 
		{
			// Looked up in configFileDir when one was set, otherwise under Shared.getSysPath().
			File file = null;
			if (this.configFileDir != null)
			{
				file = new File(this.configFileDir, "IMSITellNoInfo.txt");
			}
			else
			{
				file = new File(Shared.getSysPath() + "/IMSITellNoInfo.txt");
			}
			if (file.exists() && file.isFile())
			{
				logger.info("Start to read file: " + file.getPath());
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line = null;
				String[] array = null;
				int count = 0;
				while ( (line = br.readLine()) != null )
				{
					// Each line is trimmed and split on commas; a null result or any field count
					// other than two (e.g. "a,b,c") skips the line without stopping the read.
					array = MyStringUtil.getArrayFromStrByChar(line.trim(), ",");
					if (array == null)
					{
						continue;
					}
					if (array.length != 2)
					{
						continue;
					}
					// A key seen again overwrites the earlier value, and the count still grows, so
					// it counts lines accepted, not distinct keys.
					this.imsiTellnoMap.put(array[0], array[1]);
					count = count + 1;
				}
				br.close();
				logger.info("Read IMSI and TellNo counts: " + count);
			}
			else
			{
				logger.info("IMSI and TellNo match file not exist. " + file.getPath());
			}
		} 
		catch (Exception e)
		{
			// Any failure is only logged; start() goes on with whatever entries were read before
			// it.
			logger.error("Console.readIMSITellNoInfo error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * read log4j.xml config file to initial log system
	 */
	private void readLog4jConfigXMLFile()
	{
		File file = null;
		if (this.configFileDir != null)
		{
			file = new File(this.configFileDir, "log4j.xml");
		}
		else
		{
			file = new File(Shared.getSysPath() + "/log4j.xml");
		}
		if (file.exists() && file.isFile())
		{
			// Replaces the log4j configuration from this file; without it, log4j keeps whatever it
			// loaded from the classpath.
			DOMConfigurator.configure(file.getPath());
			logger.info("Use costom log4j configuration: " + file.getPath());
		}
		else
		{
			logger.info("Use system default log4j configuration: classpath:/log4j.xml");
		}
	}
	
	public void start()
	{
		if (isStarted)
		{
			return;
		}
		// Properties load first because tasktimeout is read at the end of start(); logging is
		// configured before the startup lines so they reach the chosen appenders.
		EgIntf3Config.loadProperties();
		KeyIVManager.init();
		readLog4jConfigXMLFile();		
		logger.info("Eg Interface Console start...Version=49, Version_Date=2015-2-1");
		FileLog4jMgr.getDefault().info("\n\n=============================================================================");
		FileLog4jMgr.getDefault().info("EgIntf3 Console start...Version=49, Version_Date=2015-2-1");
		readIMSITellNoInfo();
		if (executor.isShutdown())	// started again after stop()
		{
			executor = Executors.newCachedThreadPool();
		}
		// Each server is started on a pool thread, so start() returns without waiting on them.
		executor.execute(new Runnable()
		{
			public void run()
			{
				tcpServer.start();
			}
		});
		if (appTcpServer != null)
		{
			// stop() clears the listeners, so a start after it adds the App side listener again
			if (!myMessageTaskListeners.stream().anyMatch(listener -> listener instanceof AppMsgTaskOper))
			{
				this.addMessageTaskListener(new AppMsgTaskOper(this));
			}
			executor.execute(new Runnable()
			{
				public void run()
				{
					appTcpServer.start();
				}
			});
		}
		if (debugTcpServer != null)
		{
			executor.execute(new Runnable()
			{
				public void run()
				{
					debugTcpServer.start();
				}
			});
		}
		// The task timeout from the loaded config is applied after the task manager starts,
		// replacing any setTaskTimeout value made before start().
		taskManager.start();
		this.setTaskTimeout(EgIntf3Config.tasktimeout);
		isStarted = true;
	}
	
	public void stop()
	{
		if (!isStarted)
		{
			return;
		}
		// stop TCP server
		tcpServer.stop();
		if (this.appTcpServer != null)
		{
			appTcpServer.stop();
		}
		if (this.debugTcpServer != null)
		{
			debugTcpServer.stop();
		}
		
		clearMap();
		executor.shutdown();
		// All listeners are dropped, including callers' own; only AppMsgTaskOper is re-added by
		// start(), so callers must add theirs again.
		myMessageTaskListeners.clear();
		taskManager.stop();
		
		KeyIVManager.unInit();
		// Statistics are logged and reset, so each run reports only its own counts.
		StatisticConsole.getInstance().printLog();
		StatisticConsole.getInstance().reset();
		
		logger.info("Eg Interface Console stopped.");
		FileLog4jMgr.getDefault().info("Eg Interface Console stopped.");
		isStarted = false;
	}
	
	public String findCtrlUUIDBySession(IoSession session)
	{
		CtrlConnObj connObj = ctrlConnMap.get(session);
		if (connObj == null)
		{
			return null;
		}
		return connObj.getCtrlUUID();
	}
	
	public IoSession findSessionByCtrlUUID(String ctrlUUID)
	{
		return ctrlOnlineMap.get(ctrlUUID);
	}
	
	/**
	 * Scans every app session comparing IoSession ids, so the cost grows with the number of app
	 * connections.
	 */
	public AppConnObj findAppConnBySessionId(long sessionId)
	{
		if (appConnMap.size() == 0)
		{
			return null;
		}
		Iterator<IoSession> iterator = appConnMap.keySet().iterator();
		IoSession session = null;
		while (iterator.hasNext())
		{
			session = iterator.next();
			if (session.getId() == sessionId)
			{
				return appConnMap.get(session);
			}
		}
		return null;
	}
	
	
	public void setCtrlOnline(String ctrlUUID, IoSession session)
	{
		// A controller reconnecting under the same UUID replaces its previous session here.
		ctrlOnlineMap.put(ctrlUUID, session);
	}
	
	public boolean isCtrlOnline(String ctrlUUID)
	{
		return ctrlOnlineMap.containsKey(ctrlUUID);
	}
	
	public void doInThread(Runnable obj)
	{
		// After stop() the executor is shut down, so this throws RejectedExecutionException until
		// start() runs again.
		executor.execute(obj);
	}
	
	@Deprecated
	public boolean setCtrlSIMInfo(CtrlSIMInfo ctrlSIMInfo)
	{
		return myDownCommander.setCtrlSIMInfo(ctrlSIMInfo);
	}
	@Deprecated
	public boolean setCtrlSIMInfo(List<CtrlSIMInfo> ctrlSIMInfoList)
	{
		return myDownCommander.setCtrlSIMInfo(ctrlSIMInfoList);
	}
	public boolean isGPRSController(String ctrlUUID)
	{
		// A controller counts as GPRS only when SIM info exists for its UUID and that info reports
		// itself valid.
		CtrlSIMInfo simInfo = getCtrlSIMInfo(ctrlUUID);
		if (simInfo == null || !simInfo.isValid())
		{
			return false;
		}
		return true;
	}
	/**
	 * @param ctrlUUID
	 * @return null if not found or return a CtrlSIMInfo object
	 */
	public CtrlSIMInfo getCtrlSIMInfo(String ctrlUUID)
	{
		return ctrlSIMInfoMap.get(ctrlUUID);
	}
	/**
	 * 
	 * @param timeout task timeout for down commands
	 */
	public void setTaskTimeout(long timeout)
	{
		// start() overwrites this with the configured value, and dispatchTaskSync changes it
		// briefly under a lock on the down commander.
		myDownCommander.setTimeout(timeout);
	}
	
	public Task dispatchTaskSync(BasicMsg msg)
	{
		// A timeout of 0 keeps the down commander's current timeout.
		return this.dispatchTaskSync(msg, 0L);
	}
	/**
	 * @param msg
	 * @param timeout - down command timeout of this dispatch only, ignored if not positive
	 */
	public Task dispatchTaskSync(BasicMsg msg, long timeout)
	{
		long taskID;
		// Holding the lock across set, dispatch and restore keeps two dispatchTaskSync calls from
		// mixing their timeouts.
		synchronized (myDownCommander)	// no other dispatch takes this timeout
		{
			long oldTimeout = myDownCommander.getTimeout();
			if (timeout > 0L)
			{
				this.setTaskTimeout(timeout);
			}
			taskID = this.dispatchTask(msg);
			// The old value is put back even with no override, e.g. old 30000 and timeout 5000:
			// set 5000, dispatch, restore 30000.
			this.setTaskTimeout(oldTimeout);
		}
		Task curSyncTask = this.getTaskInfo(taskID);
		// For a split PutPopedoms the returned ID names a group, not a task, so getTaskInfo finds
		// nothing and the group map is checked instead.
		if (curSyncTask == null && this.taskManager.getGroupMap().containsKey(taskID))
		{
			curSyncTask = new Task(taskID, msg);	// a split PutPopedoms: waits for the group's final task
		}
		if (curSyncTask == null)
		{
			return null;
		}
		// Registering here makes fireOnTaskStateChange store updates in this map instead of
		// notifying listeners.
		syncTaskMap.put(curSyncTask.getTaskID(), curSyncTask);
		final long fSyncTaskID = curSyncTask.getTaskID();
		Task tmpTask = null;
		long startTime = System.currentTimeMillis();
		while(true)
		{
			// Polls every 200 ms, blocking the calling thread until the task ends or the wait runs
			// out.
			Shared.sleepIt(200L);
			tmpTask = syncTaskMap.get(fSyncTaskID);
			// The entry vanishes when stop() clears syncTaskMap, and the caller then gets null.
			if (tmpTask == null)
			{
				return null;
			}
			// Any state at or above STATE_COMPLETE is final; the message's own listener fires here
			// because fireOnTaskStateChange skipped notification for awaited tasks.
			if (tmpTask.getState() >= Task.STATE_COMPLETE)
			{
				tmpTask = syncTaskMap.remove(Long.valueOf(fSyncTaskID));
				tmpTask.fireMsgTaskChangeListner();
				return tmpTask;
			}
			// This wait limit is separate from the down command timeout and marks the task
			// STATE_TIMEOUT itself.
			if (System.currentTimeMillis() - startTime > 1800000L)	// 30 minutes max wait
			{
				tmpTask = syncTaskMap.remove(Long.valueOf(fSyncTaskID));
				tmpTask.setState(Task.STATE_TIMEOUT);
				tmpTask.fireMsgTaskChangeListner();
				return tmpTask;
			}
		}
	}
	/**
	 * Async method dispatch task; task state changes are reported through onTaskStateChange().
	 * A PutPopedoms with too many popedoms is split into a task group.
	 * @return taskID, or the group ID for a split PutPopedoms
	 */
	public long dispatchTask(BasicMsg msg)
	{
		if (msg instanceof PutPopedoms)
		{
			PutPopedoms putPopedoms = (PutPopedoms)msg;
			// Only a count above the limit splits; a message holding exactly MAX_Popedom_SET_COUNT
			// popedoms goes out as one task.
			if (putPopedoms.sizePopedom() > PutPopedoms.MAX_Popedom_SET_COUNT)
			{
				List<PutPopedoms> list = putPopedoms.gnrSubPopedoms();
				// The group ID comes from Task.gnrTaskID, the same source as task IDs.
				TaskGroup group = new TaskGroup(Task.gnrTaskID());
				group.setOriBasicMsg(msg);
				for (int i=0; i<list.size(); i++)
				{
					PutPopedoms tmp = list.get(i);
					// Each sub-message is dispatched at once as its own task, tagged with the
					// group ID and its index so fireOnTaskStateChange can find the group.
					Task task = myDownCommander.dispatchTaskReTask(tmp);
					task.setGroupInfo(group.getGroupID(), i);
					group.addTask(task);
				}
				// The group map is where fireOnTaskStateChange and dispatchTaskSync look the group
				// up by its ID.
				this.taskManager.getGroupMap().put(group.getGroupID(), group);
				String logFormatString = FileLog4jMgr.formatLog(group.toString(), "S->A", "TaskGroup.Create", 
						msg.getCtrlUUID(), null, "");
				FileLog4jMgr.getDefault().debug(logFormatString);
				sendInfoToAllDebugTcp(logFormatString, msg.getCtrlUUID());
				return group.getGroupID();
			}
		}
		// Every other message, and a PutPopedoms within the limit, goes straight to the down
		// commander.
		return myDownCommander.dispatchTask(msg);
	}
	/**
	 * @return taskID
	 */
	public long dispatchTask(BasicMsg msg, OneTaskStateChangeListner listner)
	{
		if (listner != null)
		{
			// A null listener leaves any listener already set on the message in place.
			msg.setTaskStateChangeListner(listner);
		}
		return dispatchTask(msg);
	}
	
	
	public ConcurrentMap<IoSession, CtrlConnObj> getCtrlConnMap()
	{
		return ctrlConnMap;
	}

	public ConcurrentMap<String, IoSession> getCtrlOnlineMap()
	{
		return ctrlOnlineMap;
	}

	public ConcurrentMap<IoSession, AppConnObj> getAppConnMap()
	{
		return appConnMap;
	}
	
	public DeviceDescriptionMatcher getDeviceDescriptionMatcher()
	{
		return deviceDescriptionMatcher;
	}

	/**
	 * set DeviceDescriptionMatcher
	 * @param deviceDescriptionMatcher
	 */
	public void setDeviceDescriptionMatcher(
			DeviceDescriptionMatcher deviceDescriptionMatcher)
	{
		this.deviceDescriptionMatcher = deviceDescriptionMatcher;
	}

	public ConcurrentMap<IoSession, DebugConnObj> getDebugConnMap()
	{
		return debugConnMap;
	}

	private void clearMap()
	{
		// For each map, every connection is uninitialised before the map is cleared.
		synchronized (ctrlConnMap)
		{
			if (ctrlConnMap.size() > 0)
			{
				Iterator<IoSession> iter = ctrlConnMap.keySet().iterator();
				CtrlConnObj connObj = null;
				while (iter.hasNext())
				{
					connObj = ctrlConnMap.get(iter.next());
					if (connObj != null)
					{
						connObj.unInit();
					}
				}
				ctrlConnMap.clear();
			}
		}
		synchronized (ctrlOnlineMap)
		{
			ctrlOnlineMap.clear();
		}
		synchronized (appConnMap)
		{
			if (appConnMap.size() > 0)
			{
				Iterator<IoSession> iter = appConnMap.keySet().iterator();
				AppConnObj connObj = null;
				while (iter.hasNext())
				{
					connObj = appConnMap.get(iter.next());
					if (connObj != null)
					{
						connObj.unInit();
					}
				}
				appConnMap.clear();
			}
		}
		synchronized (debugConnMap)
		{
			if (debugConnMap.size() > 0)
			{
				Iterator<IoSession> iter = debugConnMap.keySet().iterator();
				DebugConnObj connObj = null;
				while (iter.hasNext())
				{
					connObj = debugConnMap.get(iter.next());
					if (connObj != null)
					{
						connObj.unInit();
					}
				}
				debugConnMap.clear();
			}
		}
		synchronized (syncTaskMap)
		{
			syncTaskMap.clear();
		}
		// Credentials go too, so isAppConnUPValid accepts everyone until they are set again.
		appConnUPList.clear();
	}
	
	public Task getTaskInfo(long taskID)
	{
		return this.taskManager.getTask(taskID);
	}
	
	/**
	 * @return true if started; false if stopped
	 */
	public boolean isStarted()
	{
		return this.isStarted;
	}

	public void setCurUseKeyNum(int keyNum)
	{
		// Negative key numbers are ignored; other values go to KeyIVManager unchecked.
		if (keyNum < 0)
		{
			return;
		}
		KeyIVManager.setCurUseKeyNum(keyNum);
	}
	
	private void setCurUseEncodeMethod(int encodeMethod)
	{
		if (encodeMethod < 0 || encodeMethod > 5)
		{
			return;
		}
	}
	@Deprecated
	public boolean setDESKey(int keyNum, byte[] key)
	{
		return KeyIVManager.setDESKey(keyNum, key);
	}
	@Deprecated
	public boolean set3DESorAESKey(int keyNum, byte[] key)
	{
		return KeyIVManager.set3DESKey(keyNum, key);
	}
	public boolean setKey(int keyNum, byte[] key)
	{
		return KeyIVManager.setKey(keyNum, key);
	}
	
	/**
	 * non-positive values are ignored
	 */
	public void setMaxPopedomCountPerPacket(int maxCount)
	{
		if (maxCount <= 0)
		{
			return;
		}
		// A static field, so the new limit applies to every Console in the process on its next
		// dispatchTask.
		PutPopedoms.MAX_Popedom_SET_COUNT = maxCount;
	}

	public int getTaskRemainCount()
	{
		return this.taskManager.getTaskRemainCount();
	}
	
	public void setInitTaskID(long initTaskID)
	{
		// Sets the shared static ID generator, so later task and group IDs continue from the given
		// value.
		Task.setCurTaskGnrID(initTaskID);
	}
	
	public long getCurTaskIDValue()
	{
		return Task.getCurTaskGnrID();
	}
	
	public int getOnlineCtrlCount()
	{
		return this.ctrlOnlineMap.size();
	}

	public int getOnlineAppCount()
	{
		return this.appConnMap.size();
	}

	public int getOnlineDebugCount()
	{
		return this.debugConnMap.size();
	}

	public int getTcpPortForCtrl()
	{
		// Returns 0 only if no controller server object exists.
		if (this.tcpServer != null)
		{
			return this.tcpServer.getPort();
		}
		return 0;
	}

	public int getTcpPortForApp()
	{
		// Returns 0 until useAppTcpServer has been called.
		if (this.appTcpServer != null)
		{
			return this.appTcpServer.getPort();
		}
		return 0;
	}

	public void wakeTaskProcessor()
	{
		this.taskManager.wakeTaskProcessor();
	}

	public SMSSender getMySMSSender()
	{
		return mySMSSender;
	}

	public void setMySMSSender(SMSSender mySMSSender)
	{
		this.mySMSSender = mySMSSender;
	}
	
	public TaskManager getTaskManager()
	{
		return this.taskManager;
	}

	public ConcurrentMap<String, CtrlSIMInfo> getCtrlSIMInfoMap()
	{
		return this.ctrlSIMInfoMap;
	}

	public File getConfigFileDir()
	{
		return configFileDir;
	}

	public void setConfigFileDir(File configFileDir)
	{
		// Null is accepted and falls back to Shared.getSysPath(); a missing path or a plain file
		// is ignored and the previous value kept. It only affects files read by a later start().
		if (configFileDir != null)
		{
			if ( (!configFileDir.exists()) || 
					(!configFileDir.isDirectory()))
			{
				return;
			}
		}
		this.configFileDir = configFileDir;
	}

	public ConcurrentMap<String, String> getImsiTellnoMap()
	{
		return imsiTellnoMap;
	}
	
	/**
	 * add a MessageTaskListener instance
	 * @param listener
	 */
	public void addMessageTaskListener(MessageTaskListener listener)
	{
		this.myMessageTaskListeners.add(listener);
	}
	/**
	 * remove a MessageTaskListener instance
	 * @param listener
	 */
	public void removeMessageTaskListener(MessageTaskListener listener)
	{
		this.myMessageTaskListeners.remove(listener);
	}
	/**
	 * check if has MessageTaskListener instance
	 * @return true if has listener(s)
	 */
	public boolean hasMessageTaskListener()
	{
		return this.myMessageTaskListeners.size() > 0;
	}
	/**
	 * check if Client App tcp connected.
	 * @return true if has App Tcp authorized connection(s)
	 */
	public boolean hasAppConnected()
	{
		if (appConnMap.size() == 0)
		{
			return false;
		}
		Iterator<IoSession> iter = appConnMap.keySet().iterator();
		AppConnObj connObj = null;
		while (iter.hasNext())
		{
			connObj = appConnMap.get(iter.next());
			// Only authorized app connections count; connections still awaiting login are ignored.
			if (connObj != null && connObj.isAuthorized())
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * check if Tcp Debug client connected.
	 * @return true if has Tcp Debug connection(s)
	 */
	public boolean hasDebugConnected()
	{
		// Any debug connection counts, with no authorization check.
		if (debugConnMap.size() > 0)
		{
			return true;
		}
		return false;
	}
	/**
	 * loop send xml to all app clients
	 * @param xml
	 */
	public void sendXmlToAllApp(String xml)
	{
		if (appConnMap.size() == 0)
		{
			return;
		}
		Iterator<IoSession> iterator = appConnMap.keySet().iterator();
		AppConnObj appConnObj = null;
		while (iterator.hasNext())
		{
			// Sends to every app connection in the map, without an isAuthorized check.
			appConnObj = appConnMap.get(iterator.next());
			if (appConnObj == null)
			{
				continue;
			}
			appConnObj.sendMsg(xml);
		}
	}
	
	@Deprecated
	private void sendInfoToAllDebugTcp(String information, String from, String to, String type, String ctrlUUID)
	{
		DebugTcpInfo info = new DebugTcpInfo(information, from, to, type, ctrlUUID);
		sendInfoToAllDebugTcp(info);
	}
	@Deprecated
	private void sendInfoToAllDebugTcp(DebugTcpInfo info)
	{
		this.sendInfoToAllDebugTcp(info.getSendString(), info.getCtrlUUID());
	}
	/**
	 * loop send msgInfo to all Tcp Debug clients
	 * @param msgInfo
	 * @param specifyCtrlUUID
	 */
	public void sendInfoToAllDebugTcp(String msgInfo, String specifyCtrlUUID)
	{
		if (!hasDebugConnected())
		{
			return;
		}
		Iterator<IoSession> iterator = debugConnMap.keySet().iterator();
		DebugConnObj connObj = null;
		while (iterator.hasNext())
		{
			connObj = debugConnMap.get(iterator.next());
			if (connObj == null)
			{
				continue;
			}
			// With a UUID, each debug connection decides through isNeedToSendThisInfo whether it
			// wants the line; with null, all of them receive it.
			if (specifyCtrlUUID != null)
			{
				if (connObj.isNeedToSendThisInfo(specifyCtrlUUID))
				{
					connObj.sendMsg(msgInfo);
				}
			}
			else
			{
				connObj.sendMsg(msgInfo);
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onSystemNotifyInfo() each listener
	 * @param info
	 */
	public void fireOnSystemNotifyInfo(String info)
	{
		// Each listener is called in turn; an exception from one is logged and the rest are still
		// called.
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onSystemNotifyInfo(info);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnSystemNotifyInfo", null, null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onMessageSent() each listener
	 * @param remoteIP
	 * @param port
	 * @param ctrlUUID
	 * @param content
	 * @param timestamp
	 */
	public void fireOnMessageSent(String remoteIP, int port, String ctrlUUID, byte[] content, long timestamp)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onMessageSent(remoteIP, port, ctrlUUID, content, timestamp);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnMessageSent", ctrlUUID, null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, ctrlUUID);
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onTaskStateChange() each listener
	 * @param task
	 */
	public void fireOnTaskStateChange(Task task)
	{
		// Every state change is logged and mirrored to debug clients before it is routed.
		String logFormatString = FileLog4jMgr.formatLog(task.toString(), "S->A", 
				"FireOnTaskStateChange", task.getCtrlUUID(), null, "");
		FileLog4jMgr.getDefault().debug(logFormatString);
		sendInfoToAllDebugTcp(logFormatString, task.getCtrlUUID());
		
		// check if it's to be dealt with group finish
		if (task.isInAGroup())
		{
			// A group member is handled here only once its group is finished; a member of an
			// unfinished group falls through and is reported like a single task.
			TaskGroup group = this.taskManager.getGroupMap().get(task.getGroupID());
			if (group != null && group.isFinished())
			{
				Task taskFinal = group.gnrFinalTask();
				// The final task goes to exactly one route: a sync waiter registered under its ID,
				// else the registered listeners when it has no listener of its own, else its own
				// listener.
				if (syncTaskMap.containsKey(taskFinal.getTaskID()))
				{
					syncTaskMap.put(taskFinal.getTaskID(), taskFinal);	// sync task dealing
				}
				else if (!taskFinal.hasMsgTaskChangeListner())
				{
					for (MessageTaskListener listener : this.myMessageTaskListeners)
					{
						try
						{
							listener.onTaskStateChange(taskFinal);
						}
						catch (Exception e)
						{
							FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
									"Error.fireOnTaskStateChange", task.getCtrlUUID(), null, ""), e);
						}
					}
				}
				else
				{
					taskFinal.fireMsgTaskChangeListner();
				}
				logFormatString = FileLog4jMgr.formatLog(group.toString(), "S->A", 
						"TaskGroup.Finished", group.getCtrlUUID(), null, "");
				FileLog4jMgr.getDefault().debug(logFormatString);
				sendInfoToAllDebugTcp(logFormatString, group.getCtrlUUID());
				// The group is destroyed and removed, and the return keeps the member that
				// finished the group from also being reported on its own.
				group.destroy();
				this.taskManager.getGroupMap().remove(Long.valueOf(group.getGroupID()));
				return;	// need return without other operations
			}
		}
		// not a group task situation
		if (syncTaskMap.containsKey(task.getTaskID()))
		{
			syncTaskMap.put(task.getTaskID(), task);
			return;	// sync task dealing
		}
		
		// A per-message listener takes the place of the registered listeners rather than adding to
		// them.
		if (!task.hasMsgTaskChangeListner())
		{
			for (MessageTaskListener listener : this.myMessageTaskListeners)
			{
				try
				{
					listener.onTaskStateChange(task);
				}
				catch (Exception e)
				{
					FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
							"Error.fireOnTaskStateChange", task.getCtrlUUID(), null, ""), e);
				}
			}
		}
		else
		{
			task.fireMsgTaskChangeListner();
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onConnectionOpened() each listener
	 * @param remoteIP
	 * @param port
	 * @param ctrlUUID
	 */
	public void fireOnConnectionOpened(String remoteIP, int port, String ctrlUUID)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onConnectionOpened(remoteIP, port, ctrlUUID);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnConnectionOpened", ctrlUUID, null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, ctrlUUID);
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onConnectionClosed() each listener
	 * @param remoteIP
	 * @param port
	 * @param ctrlUUID
	 */
	public void fireOnConnectionClosed(String remoteIP, int port, String ctrlUUID)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onConnectionClosed(remoteIP, port, ctrlUUID);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnConnectionClosed", ctrlUUID, null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, ctrlUUID);
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onUploadStatus() each listener
	 * @param statusInfo
	 */
	public void fireOnUploadStatus(DeviceStatusInfo statusInfo)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onUploadStatus(statusInfo);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnUploadStatus", statusInfo.getCtrlUUID(), null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, statusInfo.getCtrlUUID());
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onUploadOpenRecord() each listener
	 * @param record
	 */
	public void fireOnUploadOpenRecord(UploadOpenRecord record)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onUploadOpenRecord(record);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnUploadOpenRecord", record.getCtrlUUID(), null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, record.getCtrlUUID());
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onUploadAlertRecord() each listener
	 * @param record
	 */
	public void fireOnUploadAlertRecord(UploadAlertRecord record)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onUploadAlertRecord(record);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnUploadAlertRecord", record.getCtrlUUID(), null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, record.getCtrlUUID());
			}
		}
	}
	/**
	 * loop from myMessageTaskListeners to fire onOnlineNotify() each listener
	 * @param onlineNotify
	 */
	public void fireOnOnlineNotify(OnlineNotify onlineNotify)
	{
		for (MessageTaskListener listener : this.myMessageTaskListeners)
		{
			try
			{
				listener.onOnlineNotify(onlineNotify);
			}
			catch (Exception e)
			{
				String logFormatString = FileLog4jMgr.formatLog(e.getMessage(), "S->A", 
						"Error.fireOnOnlineNotify", onlineNotify.getCtrlUUID(), null, ""); 
				FileLog4jMgr.getDefault().error(logFormatString, e);
				sendInfoToAllDebugTcp(logFormatString, onlineNotify.getCtrlUUID());
			}
		}
	}

	/**
	 * start the Console service: app server on, SMS sender handed in; Ctrl-C / SIGTERM stops it
	 */
	public static void main(String[] args)
	{
		final Console console = new Console();
		// The app server is enabled on its default port before start() so that start() launches
		// it.
		console.useAppTcpServer();
		final SmsCatConsole smsCatConsole = new SmsCatConsole();
		smsCatConsole.init();
		// The SMS sender is initialised and handed in before start() so it is in place when the
		// servers begin.
		console.setMySMSSender(smsCatConsole);
		console.start();
		// The hook stops the console before the SMS sender, undoing setup in reverse order.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				console.stop();
				smsCatConsole.unInit();
			}
		});
	}
}
