/*
 * Manages a pool of GSM modems and spreads outgoing SMS across them. init builds the pool from a
 * stored port=serial list, or, when that list is absent, by trying each serial against the ports
 * from a candidate file and saving the pairs that connect. Every modem runs its sender loop on one
 * shared cached thread pool. sendSMS picks the modem with the shortest queue and hands it the
 * message, and unInit stops every modem and the pool. The ready flag gates sending and is set only
 * once at least one modem has connected.
 */
package com.eg.intf3.smscat;

import com.eg.intf3.Shared;
import com.eg.intf3.listener.SMSSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyStringUtil;

public class SmsCatConsole implements SMSSender {
	private static final Logger logger = LoggerFactory.getLogger(SmsCatConsole.class);
	/**
	 * Created in init and passed to every modem, which runs its sender loop on it; unInit sets it
	 * back to null, and that is how init detects an earlier run.
	 */
	private ExecutorService executor;
	/**
	 * Holds only modems whose init reported ready; it is also the monitor for showListGsmModem,
	 * unInit, sizeOfValidModem and modem selection.
	 */
	private List<SmsGsmModemOne> listGsmModem;
	private boolean ready;
	/**
	 * When null, both modem files are looked up under Shared.getSysPath().
	 */
	private File configFileDir;
	
	public SmsCatConsole(){
		listGsmModem = new ArrayList<SmsGsmModemOne>();
		ready = false;
	}
	
	public void init(){
		// Calling init again first stops the old modems and executor, even after an init that ended not ready.
		if(executor != null){
			unInit();
		}
		ready = false;

		executor = Executors.newCachedThreadPool();
		try{
			long startTime = System.currentTimeMillis();
			File fileValid = null;
			if(configFileDir != null){
				fileValid = new File(configFileDir, "GsmModemValid.txt"); // valid modem fix file
			}else{
				fileValid = new File(Shared.getSysPath() + "/GsmModemValid.txt"); // valid modem fix file
			}
			if(fileValid.exists() && fileValid.isFile()){
				logger.info("start to read Gsm Modem Valid file: " + fileValid.getPath());
				//valid modems file already exist, read valid modems 
				BufferedReader br = new BufferedReader(new FileReader(fileValid));
				String line = null;
				while((line=br.readLine()) != null){
					// A line is used only when it splits on '=' into exactly two parts, port then
					// serial, such as COM3=XXXX; other lines are skipped without a log.
					line = line.trim();
					String[] array = MyStringUtil.getArrayFromStrByChar(line, "=");
					if(array != null && array.length == 2){
						SmsGsmModemOne modemOne = new SmsGsmModemOne(executor);
						modemOne.setDevicePort(array[0]);
						modemOne.setAuthorSN(array[1]);
						modemOne.init();
						if(modemOne.isReady()){
							listGsmModem.add(modemOne);
						}else{
							logger.error("GsmModemOne set fail. errorInfo: " + modemOne.getErrorInfo());
						}
					}
				}
				br.close();
				// If no modem from the stored list connects, ready stays false and the stored file
				// is kept as it is.
				if(listGsmModem.size() == 0){
					logger.error("No GsmModemOne valid. Please contact the operator.");
					return;
				}
				logger.info("Valid GsmModem size is " + listGsmModem.size());
				for (SmsGsmModemOne one : listGsmModem) {
					logger.info("GsmModem: " + one.getDevicePort() + ", " + one.getAuthorSN() + ", " + one.getBaudrate());
				}
				ready = true;
				logger.info("SmsCatConsole init time cost: " + (System.currentTimeMillis()-startTime));
				return;
			}else{
				File fileCandidate = null;
				if(configFileDir != null){
					fileCandidate = new File(configFileDir, "GsmModemCandidate.txt"); // candidate modem fix file
				}else{
					fileCandidate = new File(Shared.getSysPath() + "/GsmModemCandidate.txt"); // candidate modem fix file
				}
				logger.info("start to read Gsm Modem Candidate file: " + fileCandidate.getPath());
				if(!fileCandidate.exists() || !fileCandidate.isFile()){
					logger.error("file " + fileCandidate.getPath() + " is not exist.");
					return;
				}
				//if valid modems file not exist, find valid modems from candidate modems file, and generate valid modem fix file
				BufferedReader br = new BufferedReader(new FileReader(fileCandidate));
				String line1 = br.readLine();
				String line2 = br.readLine();
				br.close();
				// The candidate file needs two non-empty lines: comma-separated ports on the
				// first, upper-cased here, and comma-separated serials on the second.
				if(line1 == null || line1.equals("") || line2 == null || line2.equals("")){
					logger.error("file GsmModemCandidate.txt is not valid.");
					return;
				}
				line1 = line1.toUpperCase();
				String[] array1 = MyStringUtil.getArrayFromStrByChar(line1, ",");
				String[] array2 = MyStringUtil.getArrayFromStrByChar(line2, ",");
				if(array1 == null || array2 == null || array1.length == 0 || array2.length ==0){
					logger.error("file GsmModemCandidate.txt is not valid.");
					return;
				}
				
				List<String> listSuccPort = new ArrayList<String>();
				int checkCount = 0;
				// Each serial is tried against the ports in order, skipping ports already claimed,
				// and stops at the first that connects. With ports COM1,COM2 and serials A,B where
				// A works only on COM2, A tries COM1 then COM2 and B tries only COM1, so
				// checkCount ends at 3.
				for(int i=0; i<array2.length; i++){
					String curSN = array2[i];
					for(int j=0; j<array1.length; j++){
						String curDevicePort = array1[j];
						if(listSuccPort.contains(curDevicePort)){
							continue;
						}
						checkCount++;
						SmsGsmModemOne modemOne = new SmsGsmModemOne(executor);
						modemOne.setDevicePort(curDevicePort);
						modemOne.setAuthorSN(curSN);
						modemOne.init();
						if(modemOne.isReady()){
							listGsmModem.add(modemOne);
							listSuccPort.add(curDevicePort);
							break;
						}else{
							logger.error("GsmModemOne set fail. errorInfo: " + modemOne.getErrorInfo());
						}
					}
				}
				logger.info("Auto Check times: " + checkCount);
				if(listGsmModem.size() == 0){
					logger.error("No GsmModemOne valid. Please contact the operator.");
					return;
				}
				logger.info("Valid GsmModem size is " + listGsmModem.size());
				for (SmsGsmModemOne one : listGsmModem) {
					logger.info("GsmModem: " + one.getDevicePort() + ", " + one.getAuthorSN() + ", " + one.getBaudrate());
				}
				// ready is set before the list is stored: if createNewFile returns false the pool
				// stays ready, but an exception while writing reaches the catch and clears ready.
				ready = true;
				logger.info("SmsCatConsole init time cost: " + (System.currentTimeMillis()-startTime));
				//create new valid file
				if(!fileValid.createNewFile()){
					logger.error("file create error: " + fileValid.getPath());
					return;
				}
				BufferedWriter bw = new BufferedWriter(new FileWriter(fileValid));
				for(SmsGsmModemOne one : listGsmModem){
					bw.write(one.getDevicePort() + "=" + one.getAuthorSN());
					bw.newLine();
				}
				bw.flush();
				bw.close();
				logger.info("Generate new GsmModemValid.txt file.");
			}
		}catch(Exception e){
			logger.error("SmsCatConsole init error: " + e.getMessage(), e);
			ready=false;
		}
	}
	
	public void showListGsmModem(){
		synchronized (listGsmModem) {
			if(listGsmModem.size() > 0){
				logger.info("Valid GsmModem size is " + listGsmModem.size());
				for (SmsGsmModemOne one : listGsmModem) {
					logger.info("GsmModem: " + one.getDevicePort() + ", " + one.getAuthorSN() + ", " + one.getBaudrate());
				}
			}
		}
	}
	
	/**
	 * Stops each modem's sender and releases its device, empties the list, then calls shutdown on
	 * the pool, which does not wait for running sender loops to finish.
	 */
	public void unInit(){
		synchronized (listGsmModem) {
			if(listGsmModem.size() > 0){
				for (SmsGsmModemOne one : listGsmModem) {
					one.unInit();
				}
				listGsmModem.clear();
			}
		}
		if(executor != null){
			executor.shutdown();
			executor = null;
		}
		ready = false;
	}
	
	/**
	 * Returns the first modem with an empty queue; otherwise the one with the smallest queue, the
	 * earliest on ties, so sizes 3,1,1 pick index 1. A modem reporting Max_SMS_Size, as one
	 * without a queue does, is never chosen, and null comes back when the list is empty or no size
	 * falls below that bound.
	 */
	private SmsGsmModemOne findMostIdleModemOne(){
		synchronized (listGsmModem) {
			if(listGsmModem.size() == 0)return null;
			
			int minSize = SmsGsmModemOne.Max_SMS_Size;
			int index = -1;
			for(int i=0; i<listGsmModem.size(); i++) {
				SmsGsmModemOne one = listGsmModem.get(i);
				if(one.sizeOfMessages() == 0){
					return one;
				}else{
					if(one.sizeOfMessages() < minSize){
						minSize = one.sizeOfMessages();
						index = i;
					}
				}
			}
			if(index != -1){
				return listGsmModem.get(index);
			}
			return null;
		}
	}
	
	/**
	 * Queues the text on the least loaded modem, and delivery happens later on that modem's sender
	 * thread; true only means the message was handed to addSmsMessage, which drops messages
	 * failing isValid.
	 */
	@Override
	public boolean sendSMS(String cellNumber, String msgContent) {
		if(!ready)return false;
		
		SmsGsmModemOne one = findMostIdleModemOne();
		if(one == null)return false;
		
		SmsGsmMessage msg = new SmsGsmMessage(cellNumber, msgContent);
		one.addSmsMessage(msg);
		return true;
	}

	/**
	 * Works like the text overload but builds a binary message from the bytes.
	 */
	@Override
	public boolean sendSMS(String cellNumber, byte[] dataContent) {
		if(!ready)return false;
		
		SmsGsmModemOne one = findMostIdleModemOne();
		if(one == null)return false;
		
		SmsGsmMessage msg = new SmsGsmMessage(cellNumber, dataContent);
		one.addSmsMessage(msg);
		return true;
	}

	public boolean isReady() {
		return ready;
	}

	public int sizeOfValidModem(){
		synchronized (listGsmModem) {
			return listGsmModem.size();
		}
	}

	/**
	 * null is accepted and switches lookup back to the system path; a path that is not an existing
	 * directory is ignored and the previous value kept, and only init calls made after this take
	 * the new directory.
	 */
	public void setConfigFileDir(File configFileDir) {
		if(configFileDir != null && (!configFileDir.exists() || !configFileDir.isDirectory()))return;
		this.configFileDir = configFileDir;
	}
	
}
