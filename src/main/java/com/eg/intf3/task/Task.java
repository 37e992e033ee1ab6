/*
 * Models one request to a controller: it wraps a BasicMsg and tracks the request's life from
 * creation through waiting and processing to completion, timeout or exception. The task records
 * when it was created, when processing began and when its state last changed, plus how often and
 * how recently its message was sent. These feed isTimeout and neetToReSentMsg. Callers set a state
 * with setState, then call fireMsgTaskChangeListner, which maps that state to callbacks on the
 * message's listener. The result is an untyped Object; the getResult_* accessors return it typed
 * only when the message's simple class name and resultCode match. toXml and toString render the
 * task, adding result details once the state is terminal.
 */
package com.eg.intf3.task;

import com.eg.intf3.listener.XmlConvertOper;
import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.ControllerStatusInfo;
import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.ListFileResult;
import com.eg.intf3.msg.LockStatusInfo;
import com.eg.intf3.msg.ReadDataResult;
import com.eg.intf3.msg.ReadFileResult;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.util.DateProcess;

public class Task implements XmlConvertOper, Serializable {
    private static final long serialVersionUID = 3945538404784402983L;
    
    /**
     * A static counter shared by all tasks; gnrTaskID pre-increments it, so the first generated ID
     * is 257. Every constructor consumes one ID through the field initializer, even the one that
     * then overrides it.
     */
    private static long curTaskGnrID=256;

    /**
     * 3*60*1000 = 180000 ms, or 3 minutes, measured from processTime in isTimeout.
     */
    public static final long DEFAULT_TASK_TIMEOUT = 3*60*1000;
    /**
     * 10*1000 = 10000 ms between resends, used by neetToReSentMsg.
     */
    public static final long RESEND_MSG_INTERVAL = 10*1000;

    /**
     * The state values are ordered. isFinished, toXml and toString treat any value of
     * STATE_COMPLETE (4) or above as terminal.
     */
    public static final int STATE_CREATE = 1;// 任务已经建立，但是尚未加入任务执行队列
    public static final int STATE_WAIT = 2;// 任务加入任务执行队列，但是尚未开始执行
    public static final int STATE_PROCESSING = 3;// 正在处理(已经发送消息，但尚未从控制器收到响应数据包)
    public static final int STATE_COMPLETE = 4;// 任务完成，收到响应
    public static final int STATE_TIMEOUT = 5;// 任务超时，无响应
    public static final int STATE_EXCEPTION = 6;// 任务处理错误、异常

    public static final int RESULTCODE_OK = 0;// 成功
    public static final int RESULTCODE_FAIL = -1;// 失败
    public static final int RESULTCODE_EXCEPT = -2;// 异常
    public static final int RESULTCODE_ERROR = -3;// 错误，一开始就无法发送
    public static final int RESULTCODE_EXCEPT_NOTIFY_CTRL_ONLINE = -4;// 控制器上报在线状态的异常
    public static final int RESULTCODE_ERROR_MESSAGE_UNVALID = -5;//消息非法

    // 任务id，由全局计数器生成
    private long taskID = gnrTaskID();

    // 任务创建时间
    private long createTime = System.currentTimeMillis();

    // 任务开始处理时间
    private long processTime = 0;

    // 任务当前状态
    private int state = STATE_CREATE;

    // 当前状态时刻
    private long stateTime = createTime;

    // 任务对应的消息
    private BasicMsg msg;
    
    // 该Msg已经发送的次数
    private int msgSentTimes;
    // 该Msg最后一次发送的时间
    private long msgLastSentTime;

    // 超时设定
    private long timeout = DEFAULT_TASK_TIMEOUT;
    
    // 任务处理结果编码 
    private int resultCode = RESULTCODE_OK;
    
    // 任务处理返回结果
    private Object result;
    
    // 所属任务组，0为不属于任何任务组
    private long groupID;
    
    // 所属任务组内的索引
    private int groupIndex;

    /**
     * taskID, createTime, state and stateTime are already set by the field initializers before
     * this body runs; the body resets only the message, send-tracking, result and group fields.
     */
    public Task() {
        msg = null;
        msgSentTimes = 0;
        msgLastSentTime = 0;
        result = null;
        groupID = 0;
        groupIndex = 0;
    }

    /**
     * Stamps the generated ID on the message; a null msg throws NullPointerException here.
     */
    public Task(BasicMsg msg) {
        this();
        this.msg = msg;
        this.msg.setTaskID(taskID);
    }

    /**
     * Replaces the generated ID with the caller's ID and puts that ID on the message; the global
     * counter has still advanced by one.
     */
    public Task(long taskID, BasicMsg msg) {
        this();
        this.taskID = taskID;
        this.msg = msg;
        this.msg.setTaskID(this.taskID);
    }

    /**
     * setGroupID clamps non-positive values to 0, so only an explicitly positive group ID makes
     * this true.
     */
    public boolean isInAGroup() {
        if (groupID > 0) {
            return true;
        }
        return false;
    }

    public void setGroupInfo(long groupID, int groupIndex) {
        setGroupID(groupID);
        setGroupIndex(groupIndex);
    }

    public String getCtrlUUID() {
        if (msg == null) {
            return null;
        }
        return msg.getCtrlUUID();
    }

    /**
     * Returns -1 as a byte when there is no message or no packet to read a keyword from.
     */
    public byte getKeyword() {
        if (msg == null || msg.getPacket() == null) {
            return (byte) -1;
        }
        return msg.getPacket().getKeyword();
    }

    /**
     * A processTime of 0 means processing never started, and such a task never times out. Example:
     * with processTime 1000 and the default timeout, this turns true only once the clock passes
     * 181000 ms.
     */
    public boolean isTimeout() {
        if (processTime == 0) {
            return false;
        }
        if ((System.currentTimeMillis() - processTime) > timeout) {
            return true;
        }

        return false;
    }

    // never sent yet (waited for its controller), or sent longer than RESEND_MSG_INTERVAL ago
    public boolean neetToReSentMsg() {
        // Example: last sent at 5000 ms, this turns true after 15000 ms; a count of 0 makes it
        // true regardless of the timestamp.
        return msgSentTimes == 0 || System.currentTimeMillis() - msgLastSentTime > RESEND_MSG_INTERVAL;
    }

    public int getState() {
        return state;
    }

    /**
     * Dereferences msg directly, so it requires a task that has a message.
     */
    public boolean hasMsgTaskChangeListner() {
        if (msg.getTaskStateChangeListner() != null) {
            return true;
        }
        return false;
    }

    /**
     * Call after setState, because the callbacks are chosen from the current state. STATE_COMPLETE
     * also fires onSuccess or onFail depending on resultCode; timeout and exception fire their own
     * callback and then onFail. Exceptions thrown by the listener are caught and printed, so they
     * never reach the caller.
     */
    public void fireMsgTaskChangeListner() {
        try {
            if (msg.getTaskStateChangeListner() != null) {
                switch (state) {
                case STATE_CREATE:
                    msg.getTaskStateChangeListner().onCreate(this);
                    break;
                case STATE_WAIT:
                    msg.getTaskStateChangeListner().onWait(this);
                    break;
                case STATE_PROCESSING:
                    msg.getTaskStateChangeListner().onProcessing(this);
                    break;
                case STATE_COMPLETE:
                    msg.getTaskStateChangeListner().onComplete(this);
                    if (resultCode == Task.RESULTCODE_OK) {
                        msg.getTaskStateChangeListner().onSuccess(this);
                    } else {
                        msg.getTaskStateChangeListner().onFail(this);
                    }
                    break;
                case STATE_TIMEOUT:
                    msg.getTaskStateChangeListner().onTimeout(this);
                    msg.getTaskStateChangeListner().onFail(this);
                    break;
                case STATE_EXCEPTION:
                    msg.getTaskStateChangeListner().onException(this);
                    msg.getTaskStateChangeListner().onFail(this);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every state change also refreshes stateTime, which getStateTimeShow and toXml report.
     */
    public void setState(int state) {
        this.state = state;
        setStateTime(System.currentTimeMillis());
    }

    public long getStateTime() {
        return stateTime;
    }

    public void setStateTime(long stateTime) {
        this.stateTime = stateTime;
    }

    public BasicMsg getMsg() {
        return msg;
    }
    
    public String getMsgClassName(){
        return this.getMsg().getClass().getSimpleName();
    }

    public void setMsg(BasicMsg msg) {
        this.msg = msg;
        this.msg.setTaskID(taskID);
    }

    public int getMsgSentTimes() {
        return msgSentTimes;
    }

    /**
     * Setting the count also stamps the send time, even when setting it to 0.
     */
    public void setMsgSentTimes(int msgSentTimes) {
        this.msgSentTimes = msgSentTimes;
        msgLastSentTime = System.currentTimeMillis();
    }
    
    public void addMsgSentTimes() {
        msgSentTimes++;
        msgLastSentTime = System.currentTimeMillis();
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Object getResult() {
        return result;
    }
    
    /**
     * Looks only at the first element of a QueryStatus result and returns null unless it is a
     * ControllerStatusInfo.
     */
    public ControllerStatusInfo getResult_CtrlStatus() {
        List<DeviceStatusInfo> list = getResult_QueryStatus();
        if(list==null || list.size()==0) {
            return null;
        }
        
        DeviceStatusInfo deviceStatusInfo = list.get(0);
        if(deviceStatusInfo instanceof ControllerStatusInfo){
            return (ControllerStatusInfo)deviceStatusInfo;
        }else return null;
    }
    
    public LockStatusInfo getResult_LockStatus() {
        List<DeviceStatusInfo> list = getResult_QueryStatus();
        if(list==null || list.size()==0) {
            return null;
        }
        
        DeviceStatusInfo deviceStatusInfo = list.get(0);
        if(deviceStatusInfo instanceof LockStatusInfo){
            return (LockStatusInfo)deviceStatusInfo;
        }else return null;
    }
    
    /**
     * Returns a list only for a successful QueryStatus task: a single DeviceStatusInfo result is
     * wrapped in a new one-element list, and a List result is returned as is through an unchecked
     * cast. Any other case returns null. The name check dereferences msg.
     */
    @SuppressWarnings("unchecked")
    public List<DeviceStatusInfo> getResult_QueryStatus() {
        if(this.getMsgClassName().equals("QueryStatus") && this.getResultCode()==Task.RESULTCODE_OK){
            if(this.getResult()!=null) {
                if( this.getResult() instanceof DeviceStatusInfo) {
                    List<DeviceStatusInfo> list= new ArrayList<DeviceStatusInfo>();
                    list.add((DeviceStatusInfo)this.getResult());
                    return list;
                }else if( this.getResult() instanceof List ) {
                    return (List<DeviceStatusInfo>)this.getResult();
                }
            }
        }
        return null;
    }
    
    /**
     * Same pattern as the other accessors: the message type must be ListFile, the resultCode OK,
     * and the result non-null and of the matching class, otherwise null.
     */
    public ListFileResult getResult_ListFile() {
        if(this.getMsgClassName().equals("ListFile") && this.getResultCode()==Task.RESULTCODE_OK
                && this.getResult() != null) {
            if(this.getResult() instanceof ListFileResult) {
                return (ListFileResult)this.getResult();
            }
        }
        return null;
    }
    
    public ReadFileResult getResult_ReadFile() {
        if(this.getMsgClassName().equals("ReadFile") && this.getResultCode()==Task.RESULTCODE_OK
                && this.getResult() != null) {
            if(this.getResult() instanceof ReadFileResult) {
                return (ReadFileResult)this.getResult();
            }
        }
        return null;
    }
    
    public ReadDataResult getResult_ReadData() {
        if (this.getMsgClassName().equals("ReadData") && this.getResultCode() == Task.RESULTCODE_OK && this.getResult() != null) {
            if (this.getResult() instanceof ReadDataResult) {
                return (ReadDataResult) this.getResult();
            }
        }
        return null;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public long getTaskID() {
        return taskID;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreateTimeShow() {
        return DateProcess.toString(new Date(createTime), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Returns "None" while processTime is 0, that is, before processing has started.
     */
    public String getProcessTimeShow() {
        if (processTime == 0) {
            return "None";
        }
        return DateProcess.toString(new Date(processTime), "yyyy-MM-dd HH:mm:ss");
    }

    public String getStateTimeShow() {
        return DateProcess.toString(new Date(stateTime), "yyyy-MM-dd HH:mm:ss");
    }

    public long getProcessTime() {
        return processTime;
    }

    public void setProcessTime(long processTime) {
        this.processTime = processTime;
    }

    public String getStateShow() {
        switch (state) {
        case STATE_CREATE:
            return "STATE_CREATE";
        case STATE_WAIT:
            return "STATE_WAIT";
        case STATE_PROCESSING:
            return "STATE_PROCESSING";
        case STATE_COMPLETE:
            return "STATE_COMPLETE";
        case STATE_TIMEOUT:
            return "STATE_TIMEOUT";
        case STATE_EXCEPTION:
            return "STATE_EXCEPTION";
        }

        // Any state code outside the six constants is shown as "ERROR".
        return "ERROR";
    }

    /**
     * Unlike getMsgClassName, this returns "UnKnow" instead of failing when msg is null.
     */
    public String getTaskMsgType() {
        if (msg == null) {
            return "UnKnow";
        }
        return msg.getClass().getSimpleName();
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getGroupID() {
        return groupID;
    }
    
    public void setGroupID(long groupID) {
        // Non-positive group IDs are stored as 0, the "not in a group" value checked by
        // isInAGroup.
        this.groupID = (groupID > 0 ? groupID : 0);
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        // Negative indexes are clamped to 0.
        this.groupIndex = (groupIndex >= 0 ? groupIndex : 0);
    }

    /**
     * Pre-increments the shared counter. After setCurTaskGnrID(1000), the next ID is 1001.
     */
    public static long gnrTaskID() {
        curTaskGnrID++;
        return curTaskGnrID;
    }

    
    public static long getCurTaskGnrID() {
        return curTaskGnrID;
    }

    
    public static void setCurTaskGnrID(long curTaskGnrID) {
        Task.curTaskGnrID = curTaskGnrID;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both depend only on taskID, so two tasks carrying the same ID
        // collide in sets and maps.
        if (obj instanceof Task) {
            Task other = (Task) obj;

            if (other.getTaskID() == this.getTaskID()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getTaskID());
    }

    @Override
    public String fromXml(Element root) {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toXml() {
        // Builds an egintf3 root element with a name attribute of TaskInfo. getMsg() is
        // dereferenced below, so this requires a message.
        Document document = XmlUtils.createNewDocument();
        Element root = document.createElement("egintf3");
        root.setAttribute("name", "TaskInfo");

        root.appendChild(XmlUtils.createNewElement(document, "pkgId", getMsg().getAppPkgId() + ""));
        root.appendChild(XmlUtils.createNewElement(document, "taskID", getTaskID() + ""));

        root.appendChild(XmlUtils.createNewElement(document, "createTime", getCreateTimeShow()));
        root.appendChild(XmlUtils.createNewElement(document, "state", getState()+""));
        root.appendChild(XmlUtils.createNewElement(document, "stateTime", getStateTimeShow()));

        String msgName=this.getMsgClassName();
        root.appendChild(XmlUtils.createNewElement(document, "msg", msgName));

        // resultCode is written for every terminal state, but a result element is built only for
        // STATE_COMPLETE with a non-null result.
        if (state >= Task.STATE_COMPLETE) {
            root.appendChild(XmlUtils.createNewElement(document, "resultCode", this.resultCode + ""));

            if (this.state == Task.STATE_COMPLETE) {
                // 如果有返回结果，放入
                if (this.result != null) {
                    Element resultElement = document.createElement("result");
                    
                    // A Byte or String result is written as an error element (the Byte in hex
                    // after "0x") before the message type is looked at; other results are rendered
                    // according to the message's simple class name.
                    if (this.result instanceof Byte) {
                        resultElement.appendChild(XmlUtils.createNewElement(document, "error",
                                "0x" + ByteUtils.byteToHex((Byte) this.result)));
                    } else if (this.result instanceof String) {// 出错信息
                        resultElement.appendChild(XmlUtils.createNewElement(document, "error", this.result.toString()));
                    } else if (msgName.equals("QueryStatus")) {
                        
                        // The DeviceStatusInfo element is appended even when the list is empty or
                        // the result has some other type. Any entry whose toXmlElement returns
                        // null is skipped.
                        Element elmDeviceStatusInfo = document.createElement("DeviceStatusInfo");
                        List<DeviceStatusInfo> statusInfoList=null;
                        if (this.result instanceof DeviceStatusInfo) {
                            statusInfoList=new ArrayList<DeviceStatusInfo>();
                            statusInfoList.add((DeviceStatusInfo)this.result);
                        }else if(this.result instanceof List){
                            statusInfoList=(List<DeviceStatusInfo>)this.result;
                        }
                        
                        if(statusInfoList!=null && statusInfoList.size()>0){
                            for(DeviceStatusInfo statusInfo:statusInfoList){
                                Element tmpElement = statusInfo.toXmlElement(document);
                                if (tmpElement != null) {
                                    elmDeviceStatusInfo.appendChild(tmpElement);
                                }
                            }
                        }
                        resultElement.appendChild(elmDeviceStatusInfo);
                    }else if(msgName.equals("ReadData")){
                        if (this.result instanceof ReadDataResult) {
                            ReadDataResult readDataResult = (ReadDataResult)this.result;
                            // A ReadDataResult element is added only when the map has entries.
                            // Each entry becomes a data element with the tag in hex as an
                            // attribute and the value bytes in hex as text.
                            if(readDataResult.getDataMap().size()>0){
                                Element elmReadDataResult = document.createElement("ReadDataResult");
                                Iterator<Byte> keyIterator = readDataResult.getDataMap().keySet().iterator();
                                while (keyIterator.hasNext()){
                                    byte tag = keyIterator.next();
                                    byte[] tagValue = readDataResult.getValue(tag);
                                    
                                    Element tmpElement = document.createElement("data");
                                    tmpElement.setAttribute("tag", "0x"+ByteUtils.byteToHex(tag));
                                    tmpElement.setTextContent(ByteUtils.byteArrayToHex(tagValue));
                                    
                                    elmReadDataResult.appendChild(tmpElement);
                                }
                                resultElement.appendChild(elmReadDataResult);
                            }
                        }
                    }else if(msgName.equals("ReadFile")){
                        if (this.result instanceof ReadFileResult) {
                            ReadFileResult readFileResult = (ReadFileResult)this.result;
                            Element elmReadFileResult = document.createElement("ReadFileResult");
                            elmReadFileResult.appendChild(XmlUtils.createNewElement(document, "totalSize", readFileResult.getTotalSize()+""));
                            elmReadFileResult.appendChild(XmlUtils.createNewElement(document, "content", ByteUtils.byteArrayToHex(readFileResult.getContent())));
                            elmReadFileResult.appendChild(XmlUtils.createNewElement(document, "cntCrc32", readFileResult.getCntCrc32()+""));
                            
                            resultElement.appendChild(elmReadFileResult);
                        }
                    }else if(msgName.equals("ListFile")){
                        if (this.result instanceof ListFileResult) {
                            ListFileResult listFileResult = (ListFileResult)this.result;
                            Element elmListFileResult = document.createElement("ListFileResult");
                            elmListFileResult.appendChild(XmlUtils.createNewElement(document, "resultValue", listFileResult.getResultValue()));
                            elmListFileResult.appendChild(XmlUtils.createNewElement(document, "hasMore", listFileResult.isHasMore()+""));
                            
                            resultElement.appendChild(elmListFileResult);
                        }
                    }
                    // Appended even when no branch matched, which leaves an empty result element.
                    root.appendChild(resultElement);
                }// result if
            }// STATE_COMPLETE if
        }// complete if

        document.appendChild(root);

        // The assembled document is turned into a string by XmlUtils.gnrXmlNoHead.
        return XmlUtils.gnrXmlNoHead(document);
    }

    /**
     * Success needs both the COMPLETE state and the OK result code; a completed task with any
     * other code is not a success.
     */
    public boolean isSuccess() {
        if(this.state==Task.STATE_COMPLETE
            && this.resultCode == Task.RESULTCODE_OK) {
            return true;
        }
        return false;
    }
    
    /**
     * True for any state value of STATE_COMPLETE or higher, so timeout and exception also count as
     * finished.
     */
    public boolean isFinished() {
        if(this.state < Task.STATE_COMPLETE) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Task [");
        builder.append("taskID=" + getTaskID());
        // The app package ID and user database ID are shown only when they are positive. Like the
        // rest of this method, this dereferences msg.
        if(getMsg().getAppPkgId()>0){
            builder.append("appPkgId=" + getMsg().getAppPkgId());
        }
        if(getMsg().getUserDbId()>0){
            builder.append("userDbId=" + getMsg().getUserDbId());
        }
        
        builder.append(", createTime=" + getCreateTimeShow());
        builder.append(", processTime=" + getProcessTimeShow());
        builder.append(", state=" + getStateShow());
        builder.append(", stateTime=" + getStateTimeShow());
        builder.append(", msg=" + getMsg().toString());
        
        if (this.getState() >= Task.STATE_COMPLETE) {
            // 任务完成或失败
            builder.append(", resultCode=" + getResultCode());
            if(this.getResult()!=null){
                builder.append(", resultClass=" + this.getResult().getClass().getName());
                // For QueryStatus, shows the lock status if the first result element is a
                // LockStatusInfo, otherwise the controller status; later list elements are not
                // shown.
                if(getMsgClassName().equals("QueryStatus")){
                    LockStatusInfo lockStatusInfo = getResult_LockStatus();
                    if(lockStatusInfo!=null){
                        builder.append(", lockStatusInfo=" + lockStatusInfo.toString());
                    }else {
                        ControllerStatusInfo controllerStatusInfo = getResult_CtrlStatus();
                        if(controllerStatusInfo!=null){
                            builder.append(", controllerStatusInfo=" + controllerStatusInfo.toString());
                        }
                    }
                }
            }
        }
        
        if(getMsg().getCustomInfo()!=null){
            builder.append(", customInfo=" + getMsg().getCustomInfo());
        }
        builder.append("]");
        return builder.toString();
    }
    
 }
