/*
 * Serves one telnet-style debug connection. Each text line is parsed into a keyword with
 * -name=value parameters. The line is either answered directly or turned into a controller message
 * that the console dispatches as a task, and each answer is framed by DebugTcpInfo and written
 * back on the session. The state kept per connection is a log switch and the selected controller
 * UUID: the "use" command sets the controller that every sending command needs, and both values
 * decide what isNeedToSendThisInfo lets through. ip and port must be set before getMyLogger is
 * called, because its logger and file names are built from them.
 */
package com.eg.intf3.tcp.fordebug;

import com.eg.intf3.Console;
import com.eg.intf3.listener.OneTaskStateChangeAdapter;
import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.ControllerParameter;
import com.eg.intf3.msg.DESKeyInfo;
import com.eg.intf3.msg.DeviceSetupInfo;
import com.eg.intf3.msg.LockParameter;
import com.eg.intf3.msg.Popedom;
import com.eg.intf3.msg.PutPopedoms;
import com.eg.intf3.msg.QueryStatus;
import com.eg.intf3.msg.RemoteControl;
import com.eg.intf3.msg.RemoteOpenLock;
import com.eg.intf3.msg.SetupDevice;
import com.eg.intf3.msg.SetupKey;
import com.eg.intf3.msg.SetupParameter;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.task.Task;
import com.eg.intf3.tcp.TransMsg;

import java.util.Date;
import java.util.Iterator;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.DateProcess;

public class DebugConnObj {
	private static final Logger logger = LoggerFactory.getLogger(DebugConnObj.class);
	
	/**
	 * Shared console that holds the online-controller map and runs dispatched tasks; it is
	 * supplied by the handler at construction.
	 */
	private Console console;
	private IoSession session;
	private String ip;
	/**
	 * ip and port are not set by the constructor; the handler fills them from the session's remote
	 * address right after creating this object.
	 */
	private int port;
	
	/**
	 * Selected controller; null means no selection. Every command that sends a message to a
	 * controller refuses to run while this is null.
	 */
	private String filterCtrlUUID = null;
	/**
	 * Starts false, so this connection is sent no forwarded information until the client types
	 * "logon".
	 */
	private boolean logon = false;

	public void clearFilter() {
		this.filterCtrlUUID = null;
		logger.info("Clear DebugConnObj Filters. IP=" +this.ip+":"+this.port);
	}
	public boolean hasFilter() {
		if(filterCtrlUUID!=null) return true;
		return false;
	}
	/**
	 * The gate for forwarding controller information to this client. If logging is off, the result
	 * is false. If no controller is selected, every UUID passes. Otherwise only an exact,
	 * case-sensitive match passes, so a null ctrlUUID is rejected once a filter is set.
	 */
	public boolean isNeedToSendThisInfo(String ctrlUUID) {
		if(!logon) return false;
		if(!hasFilter()) return true;
		if(ctrlUUID!=null && ctrlUUID.equals(filterCtrlUUID)) return true;
		return false;
	}
	
	/**
	 * Parses one trimmed input line and matches its keyword against the branches below in order,
	 * with exact case-sensitive comparisons. The first match replies and returns. A keyword that
	 * matches nothing falls through to the "No such keyword" reply. Any exception, such as
	 * NumberFormatException from a non-numeric -code, is logged to the per-connection file and its
	 * message is echoed back instead.
	 */
	public void whenReceivedCommandStr(String msg) {
		// An empty line, for example a bare Enter that the handler's trim reduced to "", only
		// re-shows the prompt. No "\r\n>" framing is added and nothing is logged.
		if(msg.equals("")) {
			sendMsgJust(">");
			return;
		}
		
		CommandLine cmdLine = new CommandLine(msg);
		if(!cmdLine.isValid()) {
			sendMsgJust(">");
			return;
		}
		
		this.getMyLogger().debug(">A->S: [Receive]: " +cmdLine.showInfo());
		
		try {
			if(cmdLine.getKeyword().equals("deviceCtrlTerm") || cmdLine.getKeyword().equals("dev")) {
				String str = "\r\n CtrlTerm Info:";
				str += "\r\n logon=" +logon;
				if(filterCtrlUUID!=null) {
					str += "\r\n ctrlUUID=" +filterCtrlUUID;
				}
				sendMsg(reply(str));
				return;
			}
			
			if(cmdLine.getKeyword().equals("logon") ) {
				logon = true;
				sendMsg(reply("log is on"));
				return;
			}
			
			if(cmdLine.getKeyword().equals("logoff")) {
				logon = false;
				sendMsg(reply("log is off"));
				return;
			}
			
			if(cmdLine.getKeyword().equals("help")) {
				sendMsg(reply(gnrAllCommandStrForHelp()));
				return;
			}
			
			// If both -addr and -clear are given, -addr wins because it is tested first. Only the
			// presence of -clear matters, not its value.
			if(cmdLine.getKeyword().equals("use")) {
				if(cmdLine.hasParam("addr") ) {
					filterCtrlUUID = cmdLine.getParamValue("addr");
					sendMsg(reply("set current ctrl to " +filterCtrlUUID));
					return;
				} else if(cmdLine.hasParam("clear")) {
					filterCtrlUUID = null;
					sendMsg(reply("set current ctrl to null" ));
					return;
				} else{
					sendMsg(reply("no parameter specified."));
					return;
				}
			}
			
			if(cmdLine.getKeyword().equals("sessions") || cmdLine.getKeyword().equals("listSessions")) {
				int onlinesize = console.getOnlineCtrlCount();
				String str = "online controller size: " +onlinesize;
				// The count is always shown. Listing the online map's keys needs both a non-zero
				// count and an -l parameter, whatever its value.
				if(onlinesize>0 && cmdLine.hasParam("l")) {
					Iterator<String> iterator = this.console.getCtrlOnlineMap().keySet().iterator();
					while(iterator.hasNext()) {
						str += "\r\n " +iterator.next();
					}
				}
				sendMsg(reply(str));
				return;
			}
			
			if(cmdLine.getKeyword().equals("queryStatus")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				// When -code is absent the device code defaults to 0.
				int deviceCode = 0;
				if(cmdLine.hasParam("code")) {
					deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
				}
				QueryStatus msgDown = new QueryStatus(deviceCode, filterCtrlUUID);
				msgDown.setCustomInfo("DebugByTelnet");
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("remoteOpen")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				int deviceCode = 0;
				if(cmdLine.hasParam("code")) {
					deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
				}
				// When -mode is absent, the open mode falls back to the RemoteOpenLock
				// open-and-autoclose constant.
				int mode = RemoteOpenLock.OPENMODE_Open_and_Autoclose;
				if(cmdLine.hasParam("mode")) {
					mode = Integer.parseInt(cmdLine.getParamValue("mode"));
				}
				RemoteOpenLock msgDown = new RemoteOpenLock(filterCtrlUUID, deviceCode);
				msgDown.setOpenMode(mode); //远程开锁
				msgDown.setCustomInfo("DebugByTelnet");
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("resetNotify") ) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				int deviceCode = 0;
				if(cmdLine.hasParam("code")) {
					deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
				}
				RemoteControl msgDown = new RemoteControl(filterCtrlUUID, deviceCode, RemoteControl.ControlAction_Device_Reset);
				msgDown.setCustomInfo("DebugByTelnet");
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("setupDeviceAdd")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				if(!cmdLine.hasParam("addr")) {
					sendMsg(reply("no parameter addr"));
					return;
				}
				if(!cmdLine.hasParam("code")) {
					sendMsg(reply("no parameter code"));
					return;
				}
				int deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
				String addr = cmdLine.getParamValue("addr");
				SetupDevice msgDown = new SetupDevice(filterCtrlUUID);
				msgDown.setCustomInfo("DebugByTelnet");
				
				// The device type is derived from the code by DeviceSetupInfo.getDeviceType, so
				// only -code and -addr come from the user.
				DeviceSetupInfo setupInfo = new DeviceSetupInfo(DeviceSetupInfo.getDeviceType(deviceCode),
						deviceCode, DeviceSetupInfo.DOPERATE_Add_or_Modify,addr);
				msgDown.addDeviceSetupInfo(setupInfo);
				
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("setupDeviceRemove")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				
				SetupDevice msgDown = new SetupDevice(filterCtrlUUID);
				msgDown.setCustomInfo("DebugByTelnet");
				
				// The "all" branch ignores -code and uses a fixed lock device entry with the
				// delete-all operation. Without -all, a -code is required.
				if(cmdLine.hasParam("all")) { //删除所有
					DeviceSetupInfo setupInfo = new DeviceSetupInfo(DeviceSetupInfo.DTYPE_Lock,100,
							DeviceSetupInfo.DOPERATE_Delete_All,"0");
					msgDown.addDeviceSetupInfo(setupInfo);
				
				} else {
					if(!cmdLine.hasParam("code")) {
						sendMsg(reply("no parameter all or code"));
						return;
					}
					int deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
					DeviceSetupInfo setupInfo = new DeviceSetupInfo(DeviceSetupInfo.getDeviceType(deviceCode),
							deviceCode,DeviceSetupInfo.DOPERATE_Delete,"0");
					msgDown.addDeviceSetupInfo(setupInfo);
				}
				
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("setupKey")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				if(!cmdLine.hasParam("keyNo")) {
					sendMsg(reply("no parameter keyNo"));
					return;
				}
				if(!cmdLine.hasParam("keyType")) {
					sendMsg(reply("no parameter keyType"));
					return;
				}
				if(!cmdLine.hasParam("keyData")) {
					sendMsg(reply("no parameter keyData"));
					return;
				}
				// keyData is read as a hex string and converted to bytes. keyNo and keyType are
				// parsed as integers, so a bad value throws and is reported by the catch below.
				byte[] keyPlain = ByteUtils.hexToByteArray(cmdLine.getPV("keyData"));
				
				SetupKey msgDown = new SetupKey(filterCtrlUUID,0);
				msgDown.setCustomInfo("DebugByTelnet");
				DESKeyInfo keyInfo = new DESKeyInfo(cmdLine.getPVInt("keyNo"),cmdLine.getPVInt("keyType"),keyPlain);
				msgDown.addKeyInfo(keyInfo);
				
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("setupParamLocker")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				if(!cmdLine.hasParam("code")) {
					sendMsg(reply("no parameter code"));
					return;
				}
				int deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
				SetupParameter msgDown = new SetupParameter(filterCtrlUUID,deviceCode);
				msgDown.setCustomInfo("DebugByTelnet");
				
				// Only the parameters present on the line are set on the LockParameter. The names
				// are matched exactly as written here, including the capitals in PIN, SoundMode,
				// AllowAlwaysOpen, AllowLongTimeOpenedAlert and WorkSector.
				LockParameter parameter = new LockParameter();
				if(cmdLine.hasParam("areaId")) {
					parameter.setAreaID(cmdLine.getPVInt("areaId"));
				}
				if(cmdLine.hasParam("openDelay")) {
					parameter.setOpenDelay(cmdLine.getPVInt("openDelay")); // 门开停留延时
				}
				if(cmdLine.hasParam("PIN")) {
					parameter.setPin(cmdLine.getPV("PIN"));
				}
				if(cmdLine.hasParam("fingerCheckMode")) {
					parameter.setFingerCheckMode(cmdLine.getPVInt("fingerCheckMode"));
				}
				if(cmdLine.hasParam("fingerCheckParam")) {
					parameter.setFingerCheckParam(cmdLine.getPV("fingerCheckParam"));
				}
				if(cmdLine.hasParam("fireLink")) {
					parameter.setFireLink(cmdLine.getPVInt("fireLink"));
				}
				if(cmdLine.hasParam("defenceMode")) {
					parameter.setDefenceMode(cmdLine.getPVInt("defenceMode"));
				}
				if(cmdLine.hasParam("allowedOpenMode")) {
					parameter.setAllowedOpenMode(cmdLine.getPV("allowedOpenMode"));
				}
				if(cmdLine.hasParam("paramValue")) {
					parameter.setParamValue(cmdLine.getPV("paramValue"));
				}
				if(cmdLine.hasParam("buildingID")) {
					parameter.setBuildingID(cmdLine.getPVInt("buildingID"));
				}
				if(cmdLine.hasParam("floorID")) {
					parameter.setFloorID(cmdLine.getPVInt("floorID"));
				}
				if(cmdLine.hasParam("SoundMode")) {
					parameter.setSoundMode(cmdLine.getPVInt("SoundMode"));
				}
				if(cmdLine.hasParam("AllowAlwaysOpen")) {
					parameter.setAllowAlwaysOpen(cmdLine.getPVInt("AllowAlwaysOpen"));
				}
				if(cmdLine.hasParam("AllowLongTimeOpenedAlert")) {
					parameter.setAllowLongTimeOpenedAlert(cmdLine.getPVInt("AllowLongTimeOpenedAlert"));
				}
				if(cmdLine.hasParam("WorkSector")) {
					parameter.setWorkSector(cmdLine.getPV("WorkSector"));
				}
				
				msgDown.setParameter(parameter);
				
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("setupParamServerIpAndPort")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				if(!cmdLine.hasParam("url")) {
					sendMsg(reply("no parameter url"));
					return;
				}
				// This message is built with device code 0, and the -url text is passed through
				// unchecked.
				SetupParameter msgDown = new SetupParameter(filterCtrlUUID,0);
				msgDown.setCustomInfo("DebugByTelnet");
				
				ControllerParameter parameter = new ControllerParameter();
				parameter.setServerURL(cmdLine.getParamValue("url"));
				
				msgDown.setParameter(parameter);
				
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
			if(cmdLine.getKeyword().equals("cardPopedom")) {
				if(filterCtrlUUID==null) {
					sendMsg(reply("to send command, must use one controller"));
					return;
				}
				if(!cmdLine.hasParam("code")) {
					sendMsg(reply("no parameter code"));
					return;
				}
				int deviceCode = Integer.parseInt(cmdLine.getParamValue("code"));
				PutPopedoms msgDown = new PutPopedoms(filterCtrlUUID,deviceCode);
				msgDown.setCustomInfo("DebugByTelnet");

				Popedom popedom = new Popedom();
				if(cmdLine.hasParam("operate")){
					popedom.setOperate(cmdLine.getPVInt("operate"));
				}
				if(cmdLine.hasParam("type")) {
					popedom.setType(cmdLine.getPVInt("type"));
				}
				if(cmdLine.hasParam("cardNo")) {
					// cardNo and fingerCode are given as hex strings and converted to byte arrays.
					popedom.setCardNo(ByteUtils.hexToByteArray(cmdLine.getPV("cardNo")));
				}
				if(cmdLine.hasParam("fingerId")) {
					popedom.setFingerIDInt(cmdLine.getPVInt("fingerId"));
				}
				if(cmdLine.hasParam("fingerCode")) {
					popedom.setFingerCode(ByteUtils.hexToByteArray(cmdLine.getPV("fingerCode")));
				}
				
				// Both ends of the validity window default to the current time. A -startTime or
				// -endTime integer is handed with that time to DateProcess.getNextNday. With
				// neither given, the window starts and ends at the moment of the command.
				Date startTime = new Date();
				if(cmdLine.hasParam("startTime")){
					startTime = DateProcess.getNextNday(startTime,cmdLine.getPVInt("startTime"));
				}
				Date endTime = new Date();
				if(cmdLine.hasParam("endTime")){
					endTime = DateProcess.getNextNday(endTime,cmdLine.getPVInt("endTime"));
				}
				popedom.setContinuousTime(startTime, endTime);
				
				msgDown.addPopedom(popedom);
				
				justSendMsgAndReply(msgDown,cmdLine.getKeyword());
				return;
			}
			
		} catch(Exception e) {
			this.getMyLogger().error("parse command line error: " +e.getMessage(),e);
			sendMsg(reply("parse command line error: " +e.getMessage()));
			return;
		}
		sendMsg(reply("No such keyword: " +cmdLine.getKeyword()));
	}
	
	/**
	 * Hands the message to the console as a task with a callback that reports the outcome. On
	 * success the client gets "<keyword> success."; on failure it gets "<keyword> fail." followed
	 * by the task's text, tagged TaskResult. The "send ... to" line is written after dispatchTask
	 * returns. Whether it appears before or after the outcome line depends on when the console
	 * fires the callback.
	 */
	private void justSendMsgAndReply(BasicMsg msg, String keyword) {
		// A final copy is kept so the anonymous adapter can capture the keyword.
		final String fkeyword = keyword;
		this.console.dispatchTask(msg,
				new OneTaskStateChangeAdapter() {
					@Override
					public void onSuccess(Task task) {
						sendMsg(reply( fkeyword+ " success."));
					}
					
					@Override
					public void onFail(Task task) {
						sendMsg(reply( fkeyword +" fail."));
						DebugTcpInfo info = new DebugTcpInfo(task.toString(), "S", "A", "TaskResult");
						sendMsg(info.toString());
					}
				}
		);
		sendMsg(reply( "send " +keyword +" to " +filterCtrlUUID));
	}

	/**
	 * Builds the help text. Each entry is put on its own line with a leading space and CRLF. The
	 * list is kept by hand and is not generated from the branches in whenReceivedCommandStr.
	 */
	private String gnrAllCommandStrForHelp() {
		String[] array = {
			"deviceCtrlTerm / dev",
			"logon",
			"logoff",
			"use [-addr=controller mac address]",
			"sessions / listSessions [-l=true (show all online controllers)]",
			"cardPopedom [-name=value]",
			"queryStatus [-code=100]",
			"remoteOpen [-code=100 -mode=1]",
			"resetNotify [-code=100]",
			"setupDeviceAdd [-code=100 -addr=25500]",
			"setupDeviceRemove [-code=100 -all=true]",
			"setupKey",
			"setupParamLocker",
			"setupParamServerIpAndPort [-url=203.0.113.10:2218]"
		};
		String str = "";
		for(String item: array) {
			str += "\r\n " +item;
		}
		return str;
	}
	
	/**
	 * Frames text as a reply from S to A. For "log is on", DebugTcpInfo produces ">S->A: [Reply]:
	 * log is on\r\n>", and sendMsg then adds a further CRLF.
	 */
	private String reply(String info) {
		return new DebugTcpInfo(info, "S", "A", "Reply").toString();
	}
	
	public DebugConnObj(Console console, IoSession session) {
		this.console = console;
		this.session = session;
	}
	
	/**
	 * Writes the text plus CRLF, encoded with the platform default charset. Unlike sendMsg, it
	 * does not copy the text into the per-connection log file. It returns false only if write
	 * throws immediately.
	 */
	public boolean sendMsgJust(String info) {
		String msg = info + "\r\n";
		try{
			this.session.write(new TransMsg(msg.getBytes()));
		}catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the text plus CRLF and then records it in the per-connection debug log. It returns
	 * false if the write throws. A failure that arrives later through MINA's asynchronous write is
	 * not seen here.
	 */
	public boolean sendMsg(String info) {
		String msg = info + "\r\n";
		try{
			this.session.write(new TransMsg(msg.getBytes()));
			this.getMyLogger().debug(info);
		}catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Closes the session only while it is still connected. When called from sessionClosed, this
	 * therefore only logs. close(true) closes at once, without waiting for queued writes.
	 */
	public void unInit() {
		if(this.session!=null && this.session.isConnected()) {
			this.session.close(true);
		}
		logger.debug("DebugConnObj unInit. Addr="+this.ip +":" +this.port);
	}
	
	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the filterCtrlUUID
	 */
	public String getFilterCtrlUUID() {
		return filterCtrlUUID;
	}

	/**
	 * @param filterCtrlUUID the filterCtrlUUID to set
	 */
	public void setFilterCtrlUUID(String filterCtrlUUID) {
		this.filterCtrlUUID = filterCtrlUUID;
		logger.info("Set FilterCtrlUUID=" +filterCtrlUUID +". IP=" +this.ip +":" +this.port);
	}

	/**
	 * Looks up a log4j logger named from this connection's ip and port, writing to a file of its
	 * own under the default log directory. Dots in the ip become underscores in the logger name
	 * but stay in the file name. A null ip makes the replace call throw.
	 */
	public org.apache.log4j.Logger getMyLogger() {
		return FileLog4jMgr.getLogger("TelnetDebug_" +this.ip.replace('.', '_') +"_" +this.port,
				FileLog4jMgr.getDefaulDir()+"/TelnetDebug_" +this.ip +"_" +this.port +".log"
				);
	}
	
	/**
	 * @return the logon
	 */
	public boolean isLogon() {
		return logon;
	}
	/**
	 * @param logon the logon to set
	 */
	public void setLogon(boolean logon) {
		this.logon = logon;
	}
}
