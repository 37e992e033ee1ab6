/*
 * Wraps one GSM modem on a serial port, with its own send queue and sender thread. init checks the
 * settings and connects through GSMModem_2; only on success does it create the queue and submit
 * processSMSSend to the shared executor. addSmsMessage appends to the queue and wakes the sender,
 * which drains it and sleeps on a per-port monitor when the queue is empty or the modem has lost
 * its connection. unInit sets the stop flag, wakes the sender, clears the queue and releases the
 * device.
 */
package com.eg.intf3.smscat;

import GSMModem.GSMModem_2;

import com.eg.intf3.Shared;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsGsmModemOne {
	private static final Logger logger = LoggerFactory.getLogger(SmsGsmModemOne.class);
	
	private ExecutorService executor;
	
	private String devicePort;
	private int baudrate;
	private String authorSN;
	
	private GSMModem_2 gsmModem;
	private boolean ready;
	
	/**
	 * Null until a successful init; while it is null, addSmsMessage drops messages and
	 * sizeOfMessages reports Max_SMS_Size.
	 */
	private volatile LinkedList<SmsGsmMessage> sendMsgQueue;
	
	private String errorInfo;
	
	private volatile boolean processorStop;
	/**
	 * Monitor for the sender's wait and its wakeups; init replaces it with a name built from the
	 * port, and both sides synchronize on whatever object it holds at that moment.
	 */
	private String processorWaitResource;
	
	/**
	 * Queue size reported by a modem without a queue, and the upper bound the console uses when
	 * picking the least loaded modem.
	 */
	public final static int Max_SMS_Size = 999999;
	
	public SmsGsmModemOne(ExecutorService executor){
		ready = false;
		baudrate = 9600;
		processorStop = false;
		processorWaitResource = "ProcessorWaitResource";
		this.executor = executor;
	}
	
	private void say(String message){
		logger.info(message);
	}
	
	/**
	 * Each failed check or connection step returns with ready false and puts the reason in
	 * errorInfo, which the console logs.
	 */
	public void init(){
		ready = false;
		
		if(executor == null){
			errorInfo = "must specify an ExecutorService";
			return;
		}
		
		if(devicePort == null || devicePort.equals("")){
			errorInfo = "Lack of devicePort, need to set such as: COM1";
			return;
		}
		if(baudrate <= 0){
			errorInfo = "baudrate not valid, must be 9600";
			return;
		}
		if(authorSN == null || authorSN.equals("")){
			errorInfo = "Lack of authorSN, need to set such as: XXXX-XXXX-XXXX-XXXX";
			return;
		}
		gsmModem = new GSMModem_2();
        gsmModem.setDevice(devicePort);
        gsmModem.setBaudrate(String.valueOf(baudrate));
        gsmModem.setSn(authorSN);
        say("start to set connection....DevicePort=" + devicePort + ", Baudrate=" + baudrate + ", authorSN=" + authorSN);
        if(!gsmModem.GSMModemInit()){
        	errorInfo = gsmModem.GSMModemGetErrorMsg();
        	say("connect fail.");
        	return;
		}
        if(!gsmModem.GSMModemIsConn()){
        	errorInfo = gsmModem.GSMModemGetErrorMsg();
        	say("device is not connected.");
        	return;
        }
        say("connect succ.");
        ready = true;
		sendMsgQueue = new LinkedList<SmsGsmMessage>();
		errorInfo = "connect succ.";
		processorStop = false;
		// Set before the sender is submitted, so the sender thread uses the per-port monitor from
		// its first wait.
		processorWaitResource = "processorWaitResource_" + devicePort;
		
		//start thread for process SMS message sending
		executor.execute(new Runnable() {
			@Override
			public void run() {
				processSMSSend();
			}
		});
	}
	
	/**
	 * Runs on an executor thread until processorStop is set. After a one-second pause it
	 * alternates between sleeping on the monitor while the queue is empty and draining the queue
	 * one message at a time.
	 */
	private void processSMSSend(){
		Shared.sleepIt(1000L);
		say("SMS message sender start...DevicePort=" + devicePort);
		while(!processorStop){
			// Checked under the wait monitor, so a message added before the wait still wakes it.
			synchronized (processorWaitResource) {
				if(sendMsgQueue.isEmpty()){ // sleep
					say("SMS Message sender sleep...DevicePort=" + devicePort + ", ThreadID=" + Thread.currentThread().getId());
					waitTaskProcessor();
					continue;
				}
			}
			
			do{
				SmsGsmMessage msg;
				synchronized (sendMsgQueue) {
					msg = sendMsgQueue.poll();
				}
				if(msg == null){ // cleared by unInit
					break;
				}
				if(!gsmModem.GSMModemIsConn()){
					errorInfo = gsmModem.GSMModemGetErrorMsg();
					say("can not send message, gsm modem is not connected. thread sleep. errorInfo: " + errorInfo);
					say("SMS Message sender sleep...DevicePort=" + devicePort + ", ThreadID=" + Thread.currentThread().getId());
					// The message goes back to the head of the queue and is sent after the next wake.
					synchronized (sendMsgQueue) {
						sendMsgQueue.addFirst(msg);
					}
					waitTaskProcessor();
					break;
				}
				
				// Binary messages go out with the BINARY encoding and the port argument, text with
				// GB2312; a failed send is logged with errorInfo and the message is not queued
				// again.
				if(msg.isBinary()){
					if(gsmModem.GSMModemSMSsend(devicePort, null, GSMModem_2.ENCodeing_BINARY, msg.getData(), msg.getCellNumber(), false)){
						say("Send sms succ. DevicePort=" + devicePort + ", " + msg.showInfo());
					}else{
						errorInfo = gsmModem.GSMModemGetErrorMsg();
						say("Send sms fail. errorInfo=" + errorInfo + msg.showInfo());
					}	
				}else{
					if(gsmModem.GSMModemSMSsend(null, GSMModem_2.ENCodeing_GB2312, msg.getText(), msg.getCellNumber(), false)){
						say("Send sms succ." + "DevicePort=" + devicePort + ", " + msg.showInfo());
					}else{
						errorInfo = gsmModem.GSMModemGetErrorMsg();
						say("Send sms fail. errorInfo=" + errorInfo + msg.showInfo());
					}
				}
			}while(!sendMsgQueue.isEmpty());
		}
		say("SMS message sender stop...DevicePort=" + devicePort);
	}

	/**
	 * Setting the flag before waking lets a sleeping sender leave its wait and end its loop;
	 * clearing the queue makes a running drain get null from poll and stop.
	 */
	public void unInit(){
		processorStop = true;
		wakeTaskProcessor();
		if(sendMsgQueue != null){
			synchronized (sendMsgQueue) {
				sendMsgQueue.clear();
			}
		}
		if(gsmModem != null){
			gsmModem.GSMModemRelease();
		}
	}
	
	public int sizeOfMessages(){
		return sendMsgQueue != null ? sendMsgQueue.size() :Max_SMS_Size;
	}
	
	/**
	 * Null or invalid messages, and any message added before a successful init, are dropped
	 * without notice; otherwise the message is queued and the sender woken.
	 */
	public void addSmsMessage(SmsGsmMessage msg){
		if(msg == null || !msg.isValid())return;
		if(sendMsgQueue != null){
			synchronized (sendMsgQueue) {
				sendMsgQueue.offer(msg);
			}
			wakeTaskProcessor();
		}
	}

	public String getDevicePort() {
		return devicePort;
	}

	public void setDevicePort(String devicePort) {
		this.devicePort = devicePort;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public String getAuthorSN() {
		return authorSN;
	}

	public void setAuthorSN(String authorSN) {
		this.authorSN = authorSN;
	}

	public GSMModem_2 getGsmModem() {
		return gsmModem;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public LinkedList<SmsGsmMessage> getSendMsgQueue() {
		return sendMsgQueue;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
	
	/**
	 * No wait once stopped. An interrupt is logged and stops the sender, whose loop then ends.
	 */
	public void waitTaskProcessor(){
		synchronized (processorWaitResource) {
			try {
				if(!processorStop)
					processorWaitResource.wait();
			} catch (InterruptedException e) {
				logger.error("waitTaskProcessor interrupted: " + e.getMessage(), e);
				processorStop = true;
			}
		}
	}
	
	/**
	 * Wakes every thread waiting on the monitor; called after a message is added and when the
	 * modem is stopped.
	 */
	public void wakeTaskProcessor(){
		synchronized (processorWaitResource) {
			processorWaitResource.notifyAll();
		}
	}

	
}
