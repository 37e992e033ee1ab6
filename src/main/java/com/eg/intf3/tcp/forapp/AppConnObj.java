/*
 * Manages one app's TCP connection on a MINA session. Incoming text chunks go to addXmlStr, which
 * appends them to a buffer, cuts out each complete egintf3 document and routes it by the root's
 * name attribute. An Authorise request must come first: its username:password is stored in
 * appUPString and checked against the Console again on every later request. WriteCardData and
 * QueryDeviceDescription are answered at once with generated XML, and ConsoleOperation changes
 * Console settings. The remaining named requests become BasicMsg tasks that are acknowledged with
 * RequestOK and then dispatched to the Console; every reply is a DOM document written through
 * sendMsg.
 */
package com.eg.intf3.tcp.forapp;

import com.eg.intf3.Console;
import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.msg.DeviceDescription;
import com.eg.intf3.msg.ListFile;
import com.eg.intf3.msg.PutPopedoms;
import com.eg.intf3.msg.QueryStatus;
import com.eg.intf3.msg.ReadData;
import com.eg.intf3.msg.ReadFile;
import com.eg.intf3.msg.RemoteControl;
import com.eg.intf3.msg.RemoteOpenLock;
import com.eg.intf3.msg.SetupDevice;
import com.eg.intf3.msg.SetupKey;
import com.eg.intf3.msg.SetupParameter;
import com.eg.intf3.msg.UpgradeNotify;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;
import com.eg.intf3.tcp.TransMsg;
import com.eg.intf3.writecard.CleanCard;
import com.eg.intf3.writecard.EmergencyCard;
import com.eg.intf3.writecard.PopedomSetCard;
import com.eg.intf3.writecard.RegionSetCard;
import com.eg.intf3.writecard.SystemKeySetCard;
import com.eg.intf3.writecard.TimeClockSetCard;
import com.eg.intf3.writecard.TotalControlCard;
import com.eg.intf3.writecard.WCardPopedom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.util.DateProcess;
import ssin.util.MyStringUtil;

/**
 * One instance serves one app session; recXML and appUPString carry state from one addXmlStr call
 * to the next.
 */
public class AppConnObj {
    private final static Logger logger = LoggerFactory.getLogger(AppConnObj.class);
    
    /**
     * Shared Console used for the credential check, task dispatch, device description lookups and
     * the ConsoleOperation settings.
     */
    private Console console;
    /**
     * MINA session used for writing replies; its id is sent in Welcome and attached to every
     * dispatched task.
     */
    private IoSession session;
    /**
     * Set only through setIp, not by the constructor, so unInit and getAppIpPort show null until a
     * caller sets it.
     */
    private String ip;
    /**
     * Set only through setPort; stays 0 until then.
     */
    private int port;
    /**
     * Received text not yet consumed. Between calls it holds at most one incomplete document or
     * the possible start of a start tag.
     */
    private String recXML;
    /**
     * Null until an Authorise request arrives. It is overwritten by every Authorise, even one that
     * fails, so a failed attempt replaces earlier valid credentials.
     */
    private String appUPString;  // username:password
    
    public AppConnObj(Console console, IoSession session) {
        this.console = console;
        this.session = session;
        this.recXML = "";
    }
    
    /**
     * unInit
     * 资源释放方法
     */
    public void unInit() {
        // In MINA, close(true) closes at once without waiting for queued writes to flush; the
        // isConnected check avoids closing a session that is already down.
        if (session!=null && session.isConnected())
            session.close(true);
        
        // Runs whether or not the session was open, so the address is logged even for connections
        // that had already dropped.
        logger.debug("AppConnObj unInit. Addr="+ip+":"+port);
    }
    
    /**
     * isAuthorized
     * 调用之前，需要先接收到app的授权信息
     * @return
     */
    public boolean isAuthorized() {
        // The check runs for each request rather than once, and appUPString is passed as stored,
        // which is null before any Authorise.
        return console.isAppConnUPValid(appUPString);
    }
    
    /**
     * getBytes() without a charset uses the platform default encoding. MINA writes are
     * asynchronous, so true only means the write was queued without an exception, not that it was
     * delivered. No caller in this class checks the result.
     */
    public boolean sendMsg(String xmlString) {
        try {
            session.write(new TransMsg(xmlString.getBytes()));
        }
        catch (Exception e) {
            return false;
        }
        
        return true;
    }
    
    /**
     * A chunk may hold part of a document, exactly one, or several; the appended buffer is drained
     * at once, so documents are handled in the order they arrived.
     */
    public void addXmlStr(String str) {
        recXML += str;
        
        processRecDataSeperate();
    }
    
    /**
     * Each loop pass extracts at most one complete document. Example: buffer "xx<egintf3
     * name=\"A\"></egintf3><egi" drops "xx", processes the first document and keeps "<egi", which
     * then fails startsWith and waits for more data.
     */
    public void processRecDataSeperate() {
        String startTag = "<egintf3";
        String endTag = "</egintf3>";
        
        while (!recXML.equals("")) {
            // 开头的字串去除
            int index1 = recXML.indexOf(startTag);
            // Text before the first start tag is discarded. When index1 is 0 the buffer already
            // starts with the tag and is left unchanged.
            if (index1 > 0)
                recXML = recXML.substring(index1);
            else if (index1 == -1)  // 无开始标签：只留下可能是开始标签前半部分的末尾
                recXML = recXML.substring(Math.max(0, recXML.length() - startTag.length() + 1));
            
            // 首先判断是否是以startTag开头
            if (!recXML.startsWith(startTag))
                return;
            // 找到结束字段
            int indexEnd = recXML.indexOf(endTag);
            // The partial document stays in recXML and is completed by a later addXmlStr call.
            if (indexEnd==-1)  // 若没有，则继续等待后续数据的到来
                return;
            
            // 找到了xml尾
            int endPos = indexEnd + endTag.length();
            // The document runs up to the first end tag found in the buffer and includes that tag.
            String xml = recXML.substring(0, endPos);
            // Processing happens before the buffer is trimmed. A document that fails to parse is
            // still removed from the buffer, so it cannot block later documents.
            processOneRecXML(xml);
            
            // Emptying the buffer when the document ends exactly at its end is what stops the
            // while loop.
            if (endPos==recXML.length()) {
                recXML = "";
            }
            else {
                recXML = recXML.substring(endPos);
            }
        }
    }
    
    /**
     * Parses one document, reads pkgId and the name attribute, enforces authorization, then either
     * answers directly or builds and dispatches a BasicMsg. Each failure replies RequestError and
     * returns, except a parse failure with no usable root, which is only logged because no pkgId
     * can be known.
     */
    private void processOneRecXML(String xml) {
        logger.debug("processOneRecXML->"+xml);
        
        Document document = XmlUtils.parseXml(xml);
        if (document==null) {
            logger.error("parseXml error. xml->"+xml);
            return;
        }
        
        Element root = document.getDocumentElement();
        if (root==null) {
            logger.error("parseXml error, no root Element. xml->"+xml);
            return;
        }
        
        Element elm;
        // Stays 0 when the request has no pkgId element, and is echoed as "0" in the replies.
        long appPkgId = 0;  // 发起请求的pkgId
        elm = XmlUtils.findElementByTag(root, "pkgId");
        if (elm!=null) {
            try {
                appPkgId = Long.parseLong(elm.getTextContent().trim());
            }
            catch (Exception e) {
                // A non-numeric pkgId is echoed back as its raw text through the String overload,
                // since no long value exists.
                sendRequestError(elm.getTextContent().trim(), "Element pkgId format is not valid.");
                return;
            }
        }
        
        // 读取关键属性
        String attriName = root.getAttribute("name");
        // DOM getAttribute returns an empty string for a missing attribute, so the empty check is
        // the one that catches its absence.
        if (attriName==null || attriName.equals("")) {
            logger.error("parseXml error, root Element without attribute 'name'. xml->"+xml);
            sendRequestError(appPkgId, "parseXml error, root Element without attribute 'name'.");
            return;
        }
        attriName = attriName.trim();
        
        // Authorise is handled before the authorization gate so that an app with no credentials
        // yet can log in.
        if (attriName.equals("Authorise")) {
            elm = XmlUtils.findElementByTag(root, "username");
            // The Authorise request needs both username and password; if either is missing,
            // appUPString keeps its previous value.
            if (elm==null) {
                sendRequestError(appPkgId, "Lack of necessary Element: Authorise->username");
                return;
            }
            String username = elm.getTextContent().trim();
            elm = XmlUtils.findElementByTag(root, "password");
            if (elm==null) {
                sendRequestError(appPkgId, "Lack of necessary Element: Authorise->password");
                return;
            }
            String password = elm.getTextContent().trim();
            
            appUPString = username + ":" + password;
            // The stored credentials are validated right away and the answer is AuthoriseOK or
            // RequestError; either way processing stops here.
            if (!isAuthorized()) {
                sendRequestError(appPkgId, "Authorization Information is not corrected. username="+username+", password="+password);
            }
            else {
                sendAuthoriseOK(appPkgId+"");
            }
            
            return;
        }
        else if (!isAuthorized()) {
            sendRequestError(appPkgId, "Without Authorization Information.");
            return;
        }
        
        // 下面是直接在本方法中处理的，不需要dispatch的消息
        if (attriName.equals("WriteCardData")) {
            parseXMLWriteCardData(root, appPkgId);
            return;
        }
        else if (attriName.equals("QueryDeviceDescription")) {
            parseXMLQueryDeviceDescription(root, appPkgId);
            return;
        }
        
        // 下面是对应各个Task的消息，需要dispatch给console处理
        BasicMsg msg = null;
        // Defaults to "ok" so that only a failed fromXml or ConsoleOperation changes it; any other
        // string is returned to the app as the error text.
        String fromXmlResult = "ok";
        
        if (attriName.equals("QueryStatus")) {
            msg = new QueryStatus();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("ListFile")) {
            msg = new ListFile();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("PutPopedoms")) {
            msg = new PutPopedoms();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("ReadData")) {
            msg = new ReadData();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("ReadFile")) {
            msg = new ReadFile();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("RemoteControl")) {
            msg = new RemoteControl();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("RemoteOpenLock")) {
            msg = new RemoteOpenLock();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("SetupDevice")) {
            msg = new SetupDevice();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("SetupKey")) {
            msg = new SetupKey();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("SetupParameter")) {
            msg = new SetupParameter();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("UpgradeNotify")) {
            msg = new UpgradeNotify();
            fromXmlResult = msg.fromXml(root);
        }
        else if (attriName.equals("ConsoleOperation")) {
            // ConsoleOperation leaves msg null, so nothing is dispatched; its settings take effect
            // during parsing itself.
            fromXmlResult = parseXMLConsoleOperation(root);
        }
        else {
            sendRequestError(appPkgId, "Request attribute name="+attriName+" is not valid.");
            return;
        }
        
        // A parse failure replies RequestError and nothing is dispatched.
        if (!fromXmlResult.equals("ok")) {
            sendRequestError(appPkgId, "ParseXml error. name="+attriName+", pkgId="+appPkgId+", result="+fromXmlResult);
            return;
        }
        
        // 解析xml结束
        
        // 先回应app"ok"
        this.sendRequestOK(appPkgId, "ok");
        
        // 解析msg后，dispatch给console处理
        if (msg!=null) {
            // 给msg赋几个值，以与app关联
            msg.setAppPkgId(appPkgId);
            // The session id and pkgId together tie the task back to this app connection and the
            // request that started it.
            msg.setAppSessionId(session.getId());
            
            this.console.dispatchTask(msg);
        }
    }
    
    /**
     * Returns 0 for null, empty or non-numeric text (for example "12a" gives 0), so a bad value
     * cannot be told apart from an explicit 0.
     */
    private int str2Integer(String str) {
        try {
            return Integer.parseInt(str);
        }
        catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * A missing element also gives 0; the text is trimmed before parsing.
     */
    private int element2Integer(Element elm) {
        if (elm==null)
            return 0;
        
        return str2Integer(elm.getTextContent().trim());
    }
    
    /**
     * Answers with a DeviceDescriptionList holding a count and one DeviceDescription element per
     * match. Precedence: no filter elements means all devices; a non-empty addr is used on its
     * own; otherwise both ctrlUUID and deviceCode must be non-empty. Example: a blank addr plus
     * only ctrlUUID matches nothing and gives count 0.
     */
    private void parseXMLQueryDeviceDescription(Element root, long pkgId) {
        Document document = XmlUtils.createNewDocument();
        Element rootresult = document.createElement("egintf3");
        rootresult.setAttribute("name", "DeviceDescriptionList");
        // pkgId
        Element elemresult = document.createElement("pkgId");
        elemresult.setTextContent(pkgId+"");
        rootresult.appendChild(elemresult);
        
        // Without a matcher the reply still carries pkgId, with count 0 and no entries.
        if (this.console.getDeviceDescriptionMatcher()==null) {
            elemresult = document.createElement("count");
            elemresult.setTextContent("0");
            rootresult.appendChild(elemresult);
        }
        else {
            List<DeviceDescription> ddList = new ArrayList<>();
            
            Element elmAddr = XmlUtils.findElementByTag(root, "addr");
            Element elmCtrlUUID = XmlUtils.findElementByTag(root, "ctrlUUID");
            Element elmDeviceCode = XmlUtils.findElementByTag(root, "deviceCode");
            
            // This applies only when all three elements are absent; an element that is present but
            // empty does not count as absent.
            if (elmAddr==null && elmCtrlUUID==null && elmDeviceCode==null) {  // 查询全部
                List<DeviceDescription> tmpList = console.getDeviceDescriptionMatcher().findAll();
                // A null or empty findAll result leaves ddList as the empty list, so count is 0.
                if (tmpList!=null && tmpList.size()>0) {
                    ddList = tmpList;
                }
            }
            else if (elmAddr!=null && !elmAddr.getTextContent().trim().equals("")) {  // 针对addr的查询
                DeviceDescription dd = console.getDeviceDescriptionMatcher().findByAddr(elmAddr.getTextContent().trim());
                if (dd!=null)
                    ddList.add(dd);
            }
            else {
                if (elmCtrlUUID!=null && !elmCtrlUUID.getTextContent().trim().equals("")
                        && elmDeviceCode!=null && !elmDeviceCode.getTextContent().trim().equals("")) {
                    // A non-numeric deviceCode is looked up as 0 through str2Integer.
                    DeviceDescription dd = console.getDeviceDescriptionMatcher().findByCtrlUUIDandCode(elmCtrlUUID.getTextContent().trim(),str2Integer(elmDeviceCode.getTextContent().trim()));
                    if (dd!=null)
                        ddList.add(dd);
                }
            }
            
            elemresult = document.createElement("count");
            elemresult.setTextContent(ddList.size()+"");
            rootresult.appendChild(elemresult);
            
            if (ddList.size()>0) {
                for (DeviceDescription dd : ddList) {
                    elemresult = document.createElement("DeviceDescription");
                    elemresult.setAttribute("addr", dd.getAddr());
                    elemresult.setAttribute("ctrlUUID", dd.getCtrlUUID());
                    // deviceType is written from getDeviceTypeShow, and deviceCode is written as
                    // its decimal value.
                    elemresult.setAttribute("deviceCode", dd.getDeviceCode()+"");
                    elemresult.setAttribute("deviceType", dd.getDeviceTypeShow());
                    // The name attribute is written only when the name is non-empty, and its value
                    // comes from getNameUtf8.
                    if (dd.getName()!=null && !dd.getName().equals("")) {
                        elemresult.setAttribute("name", dd.getNameUtf8());
                    }
                    
                    rootresult.appendChild(elemresult);
                }
            }
        }
        
        document.appendChild(rootresult);
        // The reply is sent in every case, including when nothing matches.
        sendMsg(XmlUtils.gnrXmlNoHead(document));
    }
    
    /**
     * Builds a hex-encoded image for each card type named under root, all keyed by the request's
     * systemKey. The WriteCardResult reply carries one element per built card plus an errors list,
     * so a reply can contain cards and errors together.
     */
    private void parseXMLWriteCardData(Element root, long pkgId) {
        Document document = XmlUtils.createNewDocument();
        Element rootresult = document.createElement("egintf3");
        rootresult.setAttribute("name", "WriteCardResult");
        // pkgId
        Element elemresult = document.createElement("pkgId");
        elemresult.setTextContent(pkgId+"");
        rootresult.appendChild(elemresult);
        
        List<String> errorList = new ArrayList<>();
        
        // 解析各项，若各项格式、填写不正确，则记录到errorList
        
        try {
            // systemKey is read only at the top level and is shared by every card built in this
            // request.
            String systemKey = null;
            
            Element elm = XmlUtils.findElementByTag(root, "systemKey");
            if (elm!=null)
                systemKey = elm.getTextContent().trim();
            
            // Without a systemKey no card is built and the reply holds only this error.
            if (systemKey==null || systemKey.equals("")) {
                errorList.add("systemKey must be specified");
            }
            else {
            
                elm = XmlUtils.findElementByTag(root, "SystemKeySetCard");
                if (elm!=null) {
                    SystemKeySetCard wCard = new SystemKeySetCard(systemKey);
                    
                    // oldSystemKey is optional; when it is absent the card is built from systemKey
                    // alone.
                    Element elm2 = XmlUtils.findElementByTag(elm, "oldSystemKey");
                    if (elm2!=null)
                        wCard.setOldSystemKey(elm2.getTextContent().trim());
                    
                    elemresult = document.createElement("SystemKeySetCard");
                    elemresult.setTextContent(ByteUtils.byteArrayToHex(wCard.toWriteCardArray()));
                    rootresult.appendChild(elemresult);
                }
                
                // A missing sub-field is reported but the card is still produced with that field
                // at 0. A present but non-numeric value also becomes 0, with no error.
                elm = XmlUtils.findElementByTag(root, "RegionSetCard");
                if (elm!=null) {
                    RegionSetCard wCard = new RegionSetCard(systemKey);
                    Element elm2 = XmlUtils.findElementByTag(elm, "buildingID");
                    if (elm2!=null)
                        wCard.setBuildingID(element2Integer(elm2));
                    else
                        errorList.add("RegionSetCard lack of buildingID, use default 0");
                    elm2 = XmlUtils.findElementByTag(elm, "floorID");
                    if (elm2!=null)
                        wCard.setFloorID(element2Integer(elm2));
                    else
                        errorList.add("RegionSetCard lack of floorID, use default 0");
                    elm2 = XmlUtils.findElementByTag(elm, "regionID");
                    if (elm2!=null)
                        wCard.setRegionID(element2Integer(elm2));
                    else
                        errorList.add("RegionSetCard lack of regionID, use default 0");
                    elm2 = XmlUtils.findElementByTag(elm, "doorID");
                    if (elm2!=null)
                        wCard.setDoorID(element2Integer(elm2));
                    else
                        errorList.add("RegionSetCard lack of doorID, use default 0");
                    
                    elemresult = document.createElement("RegionSetCard");
                    elemresult.setTextContent(ByteUtils.byteArrayToHex(wCard.toWriteCardArray()));
                    rootresult.appendChild(elemresult);
                }
                
                // TotalControlCard, EmergencyCard and TimeClockSetCard need only systemKey; the
                // content of their request elements is ignored.
                elm = XmlUtils.findElementByTag(root, "TotalControlCard");
                if (elm!=null) {
                    TotalControlCard wCard = new TotalControlCard(systemKey);
                    elemresult = document.createElement("TotalControlCard");
                    elemresult.setTextContent(ByteUtils.byteArrayToHex(wCard.toWriteCardArray()));
                    rootresult.appendChild(elemresult);
                }
                
                elm = XmlUtils.findElementByTag(root, "EmergencyCard");
                if (elm!=null) {
                    EmergencyCard wCard = new EmergencyCard(systemKey);
                    elemresult = document.createElement("EmergencyCard");
                    elemresult.setTextContent(ByteUtils.byteArrayToHex(wCard.toWriteCardArray()));
                    rootresult.appendChild(elemresult);
                }
                
                elm = XmlUtils.findElementByTag(root, "TimeClockSetCard");
                if (elm!=null) {
                    TimeClockSetCard wCard = new TimeClockSetCard(systemKey);
                    elemresult = document.createElement("TimeClockSetCard");
                    elemresult.setTextContent(ByteUtils.byteArrayToHex(wCard.toWriteCardArray()));
                    rootresult.appendChild(elemresult);
                }
                
                elm = XmlUtils.findElementByTag(root, "PopedomSetCard");
                if (elm!=null) {
                    PopedomSetCard wCard = null;
                    
                    // Only the exact value "true" selects CleanCard; any other value, or no
                    // attribute, builds a plain PopedomSetCard.
                    String isCleanCard = elm.getAttribute("isCleanCard");
                    if (isCleanCard!=null && isCleanCard.equals("true")) {
                        wCard = new CleanCard(systemKey);
                    }
                    else {
                        wCard = new PopedomSetCard(systemKey);
                    }

                    // Each WCardPopedom is parsed on its own. An invalid entry is reported and
                    // skipped with continue, and the card is built from the entries that remain.
                    List<Element> popedoms = XmlUtils.findElementsByTag(elm, "WCardPopedom");
                    
                    // A PopedomSetCard with no entries produces no card, only an error.
                    if (popedoms.size()>0) {
                        for (Element elm2 : popedoms) {
                            try {
                                WCardPopedom popedom = new WCardPopedom();
                                
                                Element elm3 = XmlUtils.findElementByTag(elm2, "cardGuestType");
                                if (elm3!=null)
                                    popedom.setCardGuestType(element2Integer(elm3));
                                elm3 = XmlUtils.findElementByTag(elm2, "isExcept");
                                // Only the exact text "true" sets the except flag; anything else
                                // leaves the default.
                                if (elm3!=null && elm3.getTextContent().trim().equals("true"))
                                    popedom.setExcept(true);
                                elm3 = XmlUtils.findElementByTag(elm2, "targetType");
                                if (elm3!=null)
                                    popedom.setTargetType(element2Integer(elm3));
                                elm3 = XmlUtils.findElementByTag(elm2, "targetIDs");
                                if (elm3!=null) {
                                    String tmpTargetIDs = elm3.getTextContent().trim();
                                    if (tmpTargetIDs.equals("")) {
                                        errorList.add("WCardPopedom->targetIDs format error");
                                        continue;
                                    }
                                    // targetIDs is a comma-separated list. Duplicates are dropped
                                    // in first-seen order and non-numeric items become 0; for
                                    // example "3,5,3,x" gives [3,5,0].
                                    String[] tmpArray1 = MyStringUtil.getArrayFromStrByChar(tmpTargetIDs,",");
                                    if (tmpArray1==null || tmpArray1.length==0) {
                                        errorList.add("WCardPopedom->targetIDs format error");
                                        continue;
                                    }
                                    List<Integer> tmpIDList = new ArrayList<>();
                                    for (String str1 : tmpArray1) {
                                        int tmpIDint = str2Integer(str1);
                                        if (!tmpIDList.contains(tmpIDint))
                                            tmpIDList.add(tmpIDint);
                                    }
                                    int[] tmpIDArray2 = new int[tmpIDList.size()];
                                    for (int i=0; i<tmpIDArray2.length; i++)
                                        tmpIDArray2[i] = tmpIDList.get(i);
                                    tmpIDList.clear();
                                    popedom.setTargetIDs(tmpIDArray2);
                                }
                                else {
                                    errorList.add("WCardPopedom lack of targetIDs");
                                    continue;
                                }
                                
                                // Time modes are checked in order. useUnlimitedTime wins and
                                // ignores the others; otherwise useContinuousTime; otherwise any
                                // mix of useDate, useTime and useWeek. An entry with none of them
                                // is still added with only its type and targets.
                                elm3 = XmlUtils.findElementByTag(elm2, "useUnlimitedTime");
                                if (elm3!=null) {
                                    popedom.setUnlimitedTime(true);
                                    wCard.addPopedom(popedom);
                                    continue;
                                }

                                elm3 = XmlUtils.findElementByTag(elm2, "useContinuousTime");
                                if (elm3!=null) {
                                    Element elm4 = XmlUtils.findElementByTag(elm3, "startTime");
                                    if (elm4==null) {
                                        errorList.add("WCardPopedom->useContinuousTime lack of startTime");
                                        continue;
                                    }
                                    // 日期加时间格式，例如："2013-09-01 01:00"
                                    Date dStartTime = DateProcess.toDate(elm4.getTextContent().trim(), "yyyy-MM-dd HH:mm");
                                    elm4 = XmlUtils.findElementByTag(elm3, "endTime");
                                    if (elm4==null) {
                                        errorList.add("WCardPopedom->useContinuousTime lack of endTime");
                                        continue;
                                    }
                                    Date dEndTime = DateProcess.toDate(elm4.getTextContent().trim(), "yyyy-MM-dd HH:mm");
                                    // An end before the start is rejected, while an equal start
                                    // and end are accepted.
                                    if (dStartTime==null || dEndTime==null || dEndTime.getTime()<dStartTime.getTime()) {
                                        errorList.add("WCardPopedom->useContinuousTime datetime format error");
                                        continue;
                                    }
                                    
                                    popedom.setContinuousTime(dStartTime, dEndTime);
                                    wCard.addPopedom(popedom);
                                    continue;
                                }
                                
                                // 下面三项可同时设置
                                elm3 = XmlUtils.findElementByTag(elm2, "useDate");
                                if (elm3!=null) {
                                    Element elm4 = XmlUtils.findElementByTag(elm3, "startDate");
                                    if (elm4==null) {
                                        errorList.add("WCardPopedom->useDate lack of startDate");
                                        continue;
                                    }
                                    // 日期格式，例如："2013-09-01"
                                    Date dStartDate = DateProcess.toDate(elm4.getTextContent().trim(), "yyyy-MM-dd");
                                    elm4 = XmlUtils.findElementByTag(elm3, "endDate");
                                    if (elm4==null) {
                                        errorList.add("WCardPopedom->useDate lack of endDate");
                                        continue;
                                    }
                                    Date dEndDate = DateProcess.toDate(elm4.getTextContent().trim(), "yyyy-MM-dd");
                                    // The same rule applies to dates: "2013-09-02" to "2013-09-01"
                                    // is rejected, and a single day where both are equal is
                                    // accepted.
                                    if (dStartDate==null || dEndDate==null || dEndDate.getTime()<dStartDate.getTime()) {
                                        errorList.add("WCardPopedom->useDate date format error");
                                        continue;
                                    }
                                    
                                    popedom.setStartEndDate(dStartDate, dEndDate);
                                }
                                
                                elm3 = XmlUtils.findElementByTag(elm2, "useTime");
                                if (elm3!=null) {
                                    Element elm4 = XmlUtils.findElementByTag(elm3, "startTime");
                                    if (elm4==null) {
                                        errorList.add("WCardPopedom->useTime lack of startTime");
                                        continue;
                                    }
                                    // 时间格式，例如："10:30"
                                    // 使用一个虚拟的日期
                                    Date dStartTime = DateProcess.toDate("2013-12-06 "+elm4.getTextContent().trim(), "yyyy-MM-dd HH:mm");
                                    elm4 = XmlUtils.findElementByTag(elm3, "endTime");
                                    if (elm4==null) {
                                        errorList.add("WCardPopedom->useTime lack of endTime");
                                        continue;
                                    }
                                    Date dEndTime = DateProcess.toDate("2013-12-06 "+elm4.getTextContent().trim(), "yyyy-MM-dd HH:mm");
                                    // Unlike the date modes there is no start-before-end check
                                    // here, so a range such as 22:00 to 06:00 is accepted as
                                    // given.
                                    if (dStartTime==null || dEndTime==null) {
                                        errorList.add("WCardPopedom->useTime time format error");
                                        continue;
                                    }
                                    
                                    // Only the hour and minute of each parsed value are passed on;
                                    // the fixed date part is discarded.
                                    popedom.setStartEndTime(dStartTime.getHours(), dStartTime.getMinutes(), dEndTime.getHours(), dEndTime.getMinutes());
                                }
                                
                                elm3 = XmlUtils.findElementByTag(elm2, "useWeek");
                                if (elm3!=null) {
                                    // A day is enabled by the presence of its child element; the
                                    // element's content is ignored.
                                    boolean sunday = XmlUtils.findElementByTag(elm3, "sunday")!=null;
                                    boolean monday = XmlUtils.findElementByTag(elm3, "monday")!=null;
                                    boolean tuesday = XmlUtils.findElementByTag(elm3, "tuesday")!=null;
                                    boolean wednesday = XmlUtils.findElementByTag(elm3, "wednesday")!=null;
                                    boolean thursday = XmlUtils.findElementByTag(elm3, "thursday")!=null;
                                    boolean friday = XmlUtils.findElementByTag(elm3, "friday")!=null;
                                    boolean saturday = XmlUtils.findElementByTag(elm3, "saturday")!=null;
                                    
                                    popedom.setWeekDays(sunday, monday, tuesday, wednesday, thursday, friday, saturday);
                                }
                                
                                // An entry reaches this point only if useDate and useTime, where
                                // present, parsed correctly; it is added to the card even when no
                                // day elements were given.
                                wCard.addPopedom(popedom);
                            }
                            catch (Exception e) {
                                // An exception drops only the current entry; the loop continues
                                // with the next one.
                                errorList.add("WCardPopedom parse error: "+e.getMessage());
                            }
                        }
                        
                        // The card is emitted even if every entry was rejected, in which case it
                        // carries no popedoms.
                        elemresult = document.createElement("PopedomSetCard");
                        if (isCleanCard!=null && isCleanCard.equals("true")) {
                            elemresult.setAttribute("isCleanCard", "true");
                        }
                        elemresult.setTextContent(ByteUtils.byteArrayToHex(wCard.toWriteCardArray()));
                        rootresult.appendChild(elemresult);
                    }
                    else {
                        errorList.add("PopedomSetCard lack of WCardPopedom");
                    }
                }
                
            } // 找到systemKey
            
        }
        catch (Exception e) {
            // An exception here stops the remaining card types, but cards already appended stay in
            // the reply.
            errorList.add("ParseXmlError: "+e.getMessage());
        }
        
        // The errors element is added only when at least one problem was recorded.
        if (errorList.size()>0) {
            elemresult = document.createElement("errors");
            for (String error : errorList) {
                Element tmp = document.createElement("error");
                tmp.setTextContent(error);
                elemresult.appendChild(tmp);
            }
            rootresult.appendChild(elemresult);
        }
        
        document.appendChild(rootresult);
        sendMsg(XmlUtils.gnrXmlNoHead(document));
    }
    
    /**
     * Applies the settings in a fixed order and returns "ok" or the error text. A validation
     * failure or an exception stops at that point, so settings applied before it remain in effect
     * and later ones are skipped.
     */
    private String parseXMLConsoleOperation(Element root) {
        String result = "ok";
        
        try {
            
            Element elm = XmlUtils.findElementByTag(root, "setTaskTimeout");
            if (elm!=null) {
                // The value is in seconds and is stored in milliseconds; for example 30 becomes
                // 30000.
                long timeout = Integer.parseInt(elm.getTextContent().trim()) * 1000;
                console.setTaskTimeout(timeout);
            }

            elm = XmlUtils.findElementByTag(root, "setCurUseKeyNum");
            if (elm!=null) {
                int keyNum = Integer.parseInt(elm.getTextContent().trim());
                // Zero is accepted here; only negative numbers are refused.
                if (keyNum<0)
                    return "setCurUseKeyNum key number must >=0";
                
                console.setCurUseKeyNum(keyNum);
            }

            elm = XmlUtils.findElementByTag(root, "setMaxPopedom");
            if (elm!=null) {
                int maxCount = Integer.parseInt(elm.getTextContent().trim());
                // Zero and negative counts are refused.
                if (maxCount<=0)
                    return "setMaxPopedom count must >=0";
                
                console.setMaxPopedomCountPerPacket(maxCount);
            }

            elm = XmlUtils.findElementByTag(root, "addSecurityKeys");
            if (elm!=null) {
                List<Element> elmlList = XmlUtils.findElementsByTag(elm, "key");
                if (elmlList.size()==0) {
                    return "addSecurityKeys is null";
                }
                
                for (Element tmp : elmlList) {
                    // A missing keyNo attribute reads as an empty string, which fails parseInt and
                    // ends the whole operation with an error.
                    int keyNo = Integer.parseInt(tmp.getAttribute("keyNo"));
                    // Keys numbered below 1, or with empty or unreadable hex content, are skipped
                    // without any error.
                    if (keyNo<1)
                        continue;
                    
                    byte[] keyCtn = ByteUtils.hexToByteArray(tmp.getTextContent().trim());
                    if (keyCtn==null || keyCtn.length==0)
                        continue;
                    
                    console.set3DESorAESKey(keyNo, keyCtn);
                }
            }

            elm = XmlUtils.findElementByTag(root, "setCtrlSIMInfo");
            if (elm!=null) {
                List<Element> elmlList = XmlUtils.findElementsByTag(elm, "simInfo");
                if (elmlList.size()==0) {
                    return "setCtrlSIMInfo is null";
                }
                
                for (Element tmp : elmlList) {
                    String ctrlUUID = tmp.getAttribute("ctrlUUID");
                    // An entry without a ctrlUUID or without telephone text is skipped without any
                    // error; valid entries are applied one by one.
                    if (ctrlUUID==null || ctrlUUID.equals(""))
                        continue;
                    
                    String telNo = tmp.getTextContent().trim();
                    if (telNo==null || telNo.equals(""))
                        continue;
                    
                    console.setCtrlSIMInfo(new CtrlSIMInfo(ctrlUUID, telNo));
                }
            }
            
        }
        catch (Exception e) {
            result = "parseXMLConsoleOperation error: "+e.getMessage();
        }
        
        return result;
    }
    
    /**
     * Sends a Welcome document with this session's numeric id, the same id that is attached to the
     * tasks this connection dispatches.
     */
    public void sendWelcome() {
        Document document = XmlUtils.createNewDocument();
        Element root = document.createElement("egintf3");
        root.setAttribute("name", "Welcome");

        Element element = document.createElement("sessionId");
        element.setTextContent(session.getId()+"");
        root.appendChild(element);

        document.appendChild(root);
        this.sendMsg(XmlUtils.gnrXmlNoHead(document));
    }
    
    /**
     * Converts the numeric pkgId to text so that every error reply goes through the String
     * overload.
     */
    public void sendRequestError(long pkgId, String errorInfo) {
        sendRequestError(pkgId+"", errorInfo);
    }
    /**
     * Sends RequestOK without an info element.
     */
    public void sendRequestOK(long pkgId) {
        sendRequestOK(pkgId, null);
    }
    /**
     * The info element is included only when okInfo is non-null; the normal acknowledgement passes
     * "ok".
     */
    public void sendRequestOK(long pkgId, String okInfo) {
        Document document = XmlUtils.createNewDocument();
        Element root = document.createElement("egintf3");
        root.setAttribute("name", "RequestOK");

        Element element = document.createElement("pkgId");
        element.setTextContent(pkgId+"");
        root.appendChild(element);
        
        if (okInfo!=null) {
            element = document.createElement("info");
            element.setTextContent(okInfo);
            root.appendChild(element);
        }

        document.appendChild(root);
        this.sendMsg(XmlUtils.gnrXmlNoHead(document));
    }
    
    /**
     * Takes the pkgId as text so that an unparsable pkgId can be echoed exactly as received.
     */
    public void sendRequestError(String pkgId, String errorInfo) {
        Document document = XmlUtils.createNewDocument();
        Element root = document.createElement("egintf3");
        root.setAttribute("name", "RequestError");

        Element element = document.createElement("pkgId");
        element.setTextContent(pkgId);
        root.appendChild(element);

        element = document.createElement("error");
        element.setTextContent(errorInfo);
        root.appendChild(element);

        document.appendChild(root);
        this.sendMsg(XmlUtils.gnrXmlNoHead(document));
    }
    
    /**
     * Sent only after a successful Authorise; it carries the request's pkgId, which is "0" when
     * the request had none.
     */
    private void sendAuthoriseOK(String pkgId) {
        Document document = XmlUtils.createNewDocument();
        Element root = document.createElement("egintf3");
        root.setAttribute("name", "AuthoriseOK");

        Element element = document.createElement("pkgId");
        element.setTextContent(pkgId);
        root.appendChild(element);

        document.appendChild(root);
        this.sendMsg(XmlUtils.gnrXmlNoHead(document));
    }
    

    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    /**
     * Joins the two fields with a colon, giving "null:0" if neither setter was called.
     */
    public String getAppIpPort() {
        return ip+":"+port;
    }
    
    
}
