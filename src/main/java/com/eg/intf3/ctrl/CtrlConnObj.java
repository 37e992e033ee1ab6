/*
 * Serves one controller's TCP session on the server side. It sends a welcome carrying a server
 * random, rebuilds length-prefixed frames from the bytes given to addRecDataToQueue, parses each
 * frame into a Packet and dispatches on the packet's keyword. Messages the controller starts carry
 * a Tag_M_request TLV and are answered with a Tag_M_response whose value is a fixed first byte per
 * handler, four task-ID bytes and a result byte. Messages that answer server-issued tasks carry
 * Tag_M_response instead and complete the matching Task held by the console's task manager.
 * processInitializeSession must succeed first: it checks the controller's auth data against both
 * randoms and sets ctrlUUID, which the other handlers require before acting.
 */
package com.eg.intf3.ctrl;

import com.eg.intf3.Console;
import com.eg.intf3.Shared;
import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.msg.BasicMsg;
import com.eg.intf3.msg.ControllerStatusInfo;
import com.eg.intf3.msg.CtrlSIMInfo;
import com.eg.intf3.msg.DeviceSetupInfo;
import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.ExtModuleStatusInfo;
import com.eg.intf3.msg.ListFile;
import com.eg.intf3.msg.ListFileResult;
import com.eg.intf3.msg.LockStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.ReadData;
import com.eg.intf3.msg.ReadDataResult;
import com.eg.intf3.msg.ReadFile;
import com.eg.intf3.msg.ReadFileResult;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.msg.UploadRecord;
import com.eg.intf3.rmi.RmiService;
import com.eg.intf3.rmi.RmiTransData;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.security.KeyIVManager;
import com.eg.intf3.security.UpgradFileManager;
import com.eg.intf3.statistic.StatisticConsole;
import com.eg.intf3.task.Task;
import com.eg.intf3.tcp.TransMsg;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyConverter;

/**
 * One instance exists per IoSession and keeps all per-connection state: the receive buffer, the
 * handshake randoms, the controller identity and the welcome-resend timer. The constructor does
 * not set ip and port; they arrive through setIp and setPort and are used only in logs and in
 * fireOnConnectionOpened. Two threads touch an instance: the one feeding addRecDataToQueue, and
 * the Timer thread that resends the welcome.
 */
public class CtrlConnObj{
		private static final Logger logger = LoggerFactory
				.getLogger(CtrlConnObj.class);

		/**
		 * Shared hub for this connection: events, debug-tcp log fan-out, the online and connection
		 * maps, the SIM info maps and the task manager all go through it.
		 */
		private Console console;
		
		// Used for Send Data to Client.
		private IoSession session = null;
		
		/**
		 * Peer address used only in log text and in the connection-opened event; it stays null and
		 * 0 unless the setters are called.
		 */
		private String ip;
		private int port;

		/**
		 * Controller identity taken from the Tag_D_address TLV during initialisation. It stays
		 * null until a successful handshake and is reset to null when the auth check fails, so
		 * handlers that test it for null refuse to work before login.
		 */
		private String ctrlUUID;
		/**
		 * Raw DUID bytes from the init request, mixed into both auth digests. gnrClientAuthData
		 * and gnrServerAuthData return null unless it is exactly 8 bytes long.
		 */
		private byte[] ctrlUUIDArray8;
		
		/**
		 * Byte-by-byte reassembly buffer. Incoming chunks are appended here, and
		 * processRecDataSeperate consumes complete frames from the front, so a partial frame waits
		 * for the next chunk.
		 */
		private LinkedList<Byte> recDataQueue;

		/**
		 * Server half of the handshake randoms. gnrServerRandom8 creates it lazily and then keeps
		 * it, so every resent welcome carries the same value.
		 */
		private byte[] serverRandom8;
		/**
		 * Version number the controller reported in its init request; it is only stored, logged
		 * and exposed through the getter.
		 */
		private int ctrlSoftwareVersion;
		/**
		 * Controller half of the handshake randoms, copied from the Tag_M_random TLV of the init
		 * request. It is XORed with serverRandom8 to build the temporary 3DES key.
		 */
		private byte[] ctrlRandom8;
		
		/**
		 * Number of welcomes sent on this connection, counting timer resends; it is used only in
		 * log text.
		 */
		private int sendWelcomeCount = 0;
		
		/**
		 * Set to true once initialisation succeeds, which stops the welcome resend chain. It is
		 * volatile and is also written and read under this object's monitor, so the timer thread
		 * sees the change.
		 */
		private volatile boolean donotSendWelcome = false;
		
		/**
		 * Drives the 10-second welcome resend. unInit cancels it, which also discards any resend
		 * still pending.
		 */
		private Timer timer = null;
		
		/**
		 * Scratch field reused by most handlers to hold the formatted log line before it goes to
		 * the file log and to the debug-tcp listeners.
		 */
		private String logFormatString = null;
		
		/**
		 * A new Timer starts its own background thread here. unInit is the only place that cancels
		 * it, so each instance should end with a call to unInit.
		 */
		public CtrlConnObj(Console console,IoSession session) {
			this.console = console;
			this.session = session;
			recDataQueue = new LinkedList<Byte>();
			sendWelcomeCount = 0;
			timer = new Timer();
		}
		
		/**
		 * Closes the socket if it is still connected, drops any buffered partial frame and cancels
		 * the resend timer. processInitializeSession also calls this on the older connection of a
		 * controller that logs in again.
		 */
		public void unInit() {
			if (session != null && session.isConnected()){
				session.close(true);
			}
			recDataQueue.clear();
			timer.cancel();
			logger.debug("CtrlConnObj unInit. Addr="+ip+":"+port);
		}
		
		/**
		 * Lazily fills 8 bytes from a SecureRandom and caches them. The welcome and the later auth
		 * computations therefore all use the same server random until the object is discarded.
		 */
		private byte[] gnrServerRandom8(){
			if (serverRandom8 == null){
				serverRandom8 = new byte[8];
				Random random = new SecureRandom();
				for (int i = 0; i < serverRandom8.length; i++) {
					serverRandom8[i] = (byte)random.nextInt(255);
				}
				logger.debug("Generate server ramdom8: "+ByteUtils.byteArrayToHex(serverRandom8));
			}
			return serverRandom8;
		}

		/**
		 * Computes the auth digest the controller is expected to send. The 24-byte plaintext is
		 * serverRandom8, then 0x13 0x29, then six zero bytes, then the 8-byte DUID. It is
		 * encrypted with 3DES-CBC under the temporary key from gnrTmpKey16, and the result is
		 * hashed with MD5. Returns null if any input is missing or not 8 bytes long.
		 * processInitializeSession compares the received Tag_M_authData against this value.
		 */
		private byte[] gnrClientAuthData(){
			byte[] arrayRe=null;
			if (serverRandom8 == null || serverRandom8.length!=8){
				return arrayRe;
			}
			if (ctrlRandom8 == null || ctrlRandom8.length!=8){
				return arrayRe;
			}
			if (ctrlUUIDArray8 == null || ctrlUUIDArray8.length!=8){
				return arrayRe;
			}
			// gnrTmpKey16 indexes both randoms up to position 7 without checking their lengths, so
			// the three length guards above must stay in front of this call.
			byte[] tmpKey16 = gnrTmpKey16();
			if(tmpKey16 != null && tmpKey16.length==16){
				byte[] arrayPlaint = null;
				ByteBuffer buffer = new ByteBuffer();
				buffer.add(serverRandom8);
				buffer.add((byte)0x13);
				buffer.add((byte)0x29);
				buffer.add(new byte[6]);
				buffer.add(ctrlUUIDArray8);
				arrayPlaint = buffer.toArrayAndClose();
				logger.debug("gnrClientAuthDataT->arrayPlaint="+ByteUtils.byteArrayToHex(arrayPlaint));

				byte[] arrayPlaintEncode3DES = Des2Utils.do3DesCBC(arrayPlaint,tmpKey16,null,Des2Utils.OPER_ENCRYPT);
				logger.debug("gnrClientAuthDataT->arrayPlaintEncode3DES="+ByteUtils.byteArrayToHex(arrayPlaintEncode3DES));

				arrayRe = Des2Utils.doMD5(arrayPlaintEncode3DES);
			}
			
			return arrayRe;
		}
		/**
		 * Mirror of gnrClientAuthData that proves the server's side to the controller. It uses
		 * ctrlRandom8 instead of serverRandom8 and the byte pair 0x14 0x30 instead of 0x13 0x29,
		 * with the same six zero bytes, DUID, 3DES-CBC and MD5 steps. Returns null under the same
		 * guard conditions, and the result is sent back in the success reply.
		 */
		private byte[] gnrServerAuthData(){
			byte[] arrayRe=null;
			if (serverRandom8 == null || serverRandom8.length!=8){
				return arrayRe;
			}
			if (ctrlRandom8 == null || ctrlRandom8.length!=8){
				return arrayRe;
			}
			if (ctrlUUIDArray8 == null || ctrlUUIDArray8.length!=8){
				return arrayRe;
			}
			byte[] tmpKey16 = gnrTmpKey16();
			if(tmpKey16 != null && tmpKey16.length==16){
				byte[] arrayPlaint = null;
				ByteBuffer buffer = new ByteBuffer();
				buffer.add(ctrlRandom8);
				buffer.add((byte)0x14);
				buffer.add((byte)0x30);
				buffer.add(new byte[6]);
				buffer.add(ctrlUUIDArray8);
				arrayPlaint = buffer.toArrayAndClose();
				logger.debug("gnrServerAuthDataT->arrayPlaint="+ByteUtils.byteArrayToHex(arrayPlaint));

				byte[] arrayPlaintEncode3DES = Des2Utils.do3DesCBC(arrayPlaint,tmpKey16,null,Des2Utils.OPER_ENCRYPT);
				logger.debug("gnrServerAuthDataT->arrayPlaintEncode3DES="+ByteUtils.byteArrayToHex(arrayPlaintEncode3DES));

				arrayRe = Des2Utils.doMD5(arrayPlaintEncode3DES);
			}
			
			return arrayRe;
		}

		/**
		 * Derives the 16-byte session key that both auth digests depend on. Each byte of the
		 * 8-byte XOR of the two randoms is server ^ controller, so 0x0F and 0xF0 give 0xFF. That
		 * XOR is padded with 0x12 0x28 and six zero bytes to 16 bytes, then 3DES-CBC encrypted
		 * under the fixed key that KeyIVManager returns for arguments 2 and 0. Changing any
		 * padding byte changes both digests and breaks the handshake with existing controllers.
		 */
		private byte[] gnrTmpKey16(){
			byte[] secretKey16 = KeyIVManager.getKey(2,0);
			byte[] tmpKey8 = new byte[8];
			for (int i = 0; i < tmpKey8.length; i++) {
				tmpKey8[i] = (byte) (serverRandom8[i] ^ ctrlRandom8[i]);
			}
			byte[] tmpKey16Plaint = null;
			ByteBuffer buffer = new ByteBuffer();
			buffer.add(tmpKey8);
			buffer.add((byte)0x12);
			buffer.add((byte)0x28);
			buffer.add(new byte[6]);  //Attention. Here is 6 bytes value.
			tmpKey16Plaint = buffer.toArrayAndClose();
			logger.debug("gnrTmpKey16T->tmpKey16Plaint="+ByteUtils.byteArrayToHex(tmpKey16Plaint));
			
			return Des2Utils.do3DesCBC(tmpKey16Plaint,secretKey16,null,Des2Utils.OPER_ENCRYPT);
		}

		/**
		 * Sends the unencrypted welcome (encode method 0, key number 0, no CRC16) carrying the
		 * request keyword, a one-byte version field and the cached server random. It then arms a
		 * one-shot timer that repeats the whole method after 10 seconds, forming a chain that
		 * continues until donotSendWelcome is true or the timer is cancelled.
		 */
		public void sendWelcome() {
			Packet packet=new Packet();
			packet.setHeadSPIEncodeMethod(0);
			packet.setHeadSPIKeyNumber(0);
			packet.setHeadSPIUseCRC16(false);
			
			packet.addUserData(new TLV(Constants.Tag_M_request,new byte[]{Constants.Keyword_Welcome}));
			packet.addUserData(new TLV(Constants.Tag_M_version,ByteUtils.getArrayFromLong(49, 1)));
			// Uses the cached random rather than a new one, so a controller that answers an
			// earlier welcome still produces the auth data this side expects.
			packet.addUserData(new TLV(Constants.Tag_M_random,gnrServerRandom8()));
			
			byte[] array = packet.toArray();
			session.write(new TransMsg(array));
			sendWelcomeCount++;

			donotSendWelcome = false;
			
			String logstr = ByteUtils.byteArrayToHex(array);
			logger.debug("Sent welcome: "+logstr+", count="+sendWelcomeCount);
			
			// This local variable hides the logFormatString field. The timer thread therefore does
			// not overwrite the field that the receive handlers use at the same time.
			String logFormatString = FileLog4jMgr.formatLog("Sent welcome: "+logstr+", count="+sendWelcomeCount,"S->C","Welcome",null,null,session.getRemoteAddress().toString());
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,null);
			
			// Resend the welcome until the session has been initialized.
			timer.schedule(new TimerTask(){
				// Runs on the Timer thread. processInitializeSession sets donotSendWelcome under
				// the same monitor, so a resend either completes before login is recorded or sees
				// the flag and stops the chain.
				@Override
				public void run() {
					// under the same lock as the initialisation, which sendWelcome must not undo
					synchronized (CtrlConnObj.this){
						if (!donotSendWelcome){
							sendWelcome();
						}
					}
				}}, 10*1000);
		}

		/**
		 * Entry point for raw socket bytes. Null or empty input is ignored. Otherwise every byte
		 * is queued and the queue is drained immediately, so the frames that are complete after
		 * this chunk are processed on the caller's thread before it returns.
		 */
		public void addRecDataToQueue(byte[] recData){
			if (recData == null || recData.length == 0){
				return;
			}
			for (byte b : recData) {
				recDataQueue.offer(b);
			}
			processRecDataSeperate();
		}

		/**
		 * Splits the queue into frames. The first two bytes give a length that covers the whole
		 * frame, header included, so a header decoding to 6 consumes the two header bytes plus
		 * four more. The loop stops when fewer than two bytes or fewer than len bytes remain,
		 * leaving the rest queued for the next chunk. A header decoding to 2 yields a header-only
		 * frame, like the heartbeat reply 00 02 that processRecData sends.
		 */
		public void processRecDataSeperate(){
			int len = 0;
			while(true){
				if (recDataQueue.isEmpty()){
					break;
				}
				if (recDataQueue.size()<2){
					break;
				}
				// The length bytes are only peeked here, not removed; the frame copy below takes
				// them as part of the len bytes.
				len = ByteUtils.getIntFromArray(new byte[]{recDataQueue.get(0),recDataQueue.get(1)});
				if (len == 0){
					// Skip the empty length header.
					recDataQueue.poll();
					// A zero length would otherwise never consume anything, and the loop would
					// spin forever on the same two bytes.
					recDataQueue.poll();
					continue;
				}
				// Returns with the frame still queued, so the next addRecDataToQueue call sees the
				// same header again once more bytes have arrived.
				if (recDataQueue.size()<len){
					// Not enough data, should not go to processing.
					break;
				}
				
				// The len polls move exactly one frame out of the queue, and the loop then goes on
				// to the next header in the same buffer.
				ByteBuffer buffer = new ByteBuffer();
				for (int i = 0; i < len; i++) {
					buffer.add(recDataQueue.poll());
				}
				byte[] recData = buffer.toArrayAndClose();
				// Each frame gets its own catch, so a frame whose handler throws is logged and
				// skipped while later frames in the queue are still processed.
				try {
					processRecData(recData);
				} catch (Exception e) {
					FileLog4jMgr.getDefault().error("processRecData error: "+e.getMessage(),e);
				}
			}
		}
		
		
		private String showGetMsgInfo(BasicMsg msg){
			return "Get Msg "+msg.getClass().getSimpleName()+": "+msg.toString()+", IP="+session.getRemoteAddress().toString();
		}

		private void sendRawData(byte[] data){
			session.write(new TransMsg(data));
		}

		private void processRecData(byte[] recData){
			// A heartbeat is answered at once with the two-byte frame 00 02 and never reaches
			// packet parsing, logging or statistics.
			if (Shared.isHeartbeat(recData)){
				logger.debug("Received Heartbeat Package...IP="+this.session.getRemoteAddress().toString());
				logger.debug("Sent Heartbeat Package[00,02]...IP="+this.session.getRemoteAddress().toString());
				session.write(new TransMsg(new byte[]{0x00,0x02}));
				return;
			}
			
			String receiveData = ByteUtils.byteArrayToHex(recData);
			logger.debug("processRecData: "+receiveData);
			console.fireOnSystemNotifyInfo("ReceiveData: "+receiveData);
			// Formatted with the session object itself, whereas sendWelcome passes the remote
			// address string; getCtrlUUID is null before login, so early lines carry no controller
			// id.
			logFormatString = FileLog4jMgr.formatLog(receiveData,"C->S","ReceivedPacket",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().error(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			
			// Parsing failures and invalid packets are logged and dropped without any reply to the
			// controller.
			Packet packet=new Packet();
			try {
				packet.fromArray(recData);
			} catch (Exception e) {
				logger.error("Parse array to Packet error: "+e.getMessage());
				FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Parse array to Packet error: "+e.getMessage(),"C->S","Error",getCtrlUUID(),null,session),e);
				console.sendInfoToAllDebugTcp(FileLog4jMgr.formatLog("Parse array to Packet error: "+e.getMessage(),"C->S","Error",getCtrlUUID(),null,session),getCtrlUUID());
				return;
			}
			if(!packet.isValid()){
				logger.error("RecData is not Valid: ");
				logFormatString = FileLog4jMgr.formatLog("Packet Data is not Valid.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}

			// getPlainUserData is logged after validation, so the debug listeners see the user
			// data rather than the frame as received.
			logFormatString = FileLog4jMgr.formatLog(ByteUtils.byteArrayToHex(packet.getPlainUserData()),"C->S","UserData",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			
			// Each valid packet is counted against ctrlUUID even before login, when that value is
			// still null.
			StatisticConsole.getInstance().ctrlReceivedPkg(ctrlUUID);
			
			byte keyword=packet.getKeyword();
			String logstr = logCtrlUUID()+"current process keyword="+ByteUtils.byteToHex(keyword)+", keywordName="+Constants.getKeywordName(keyword);
			logger.debug(logstr);
			logFormatString = FileLog4jMgr.formatLog("keyword="+ByteUtils.byteToHex(keyword)+", keywordName="+Constants.getKeywordName(keyword),"C->S","Keyword",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());

			// The first group of cases handles requests started by the controller and replies with
			// Tag_M_response. The Query_Status case and the cases after it handle the controller's
			// answers to server tasks and send nothing back. Unknown keywords are only logged.
			switch (keyword) {
			case Constants.Keyword_Time_Synchronize:
				processTimeSynchronize(packet);
				break;
				
			case Constants.Keyword_Online_Notify:
				processOnlineNotify(packet);
				break;

			case Constants.Keyword_Upload_Status:
				processUploadStatus(packet);
				break;
				
			case Constants.Keyword_Upload_Record:
				processUploadRecord(packet);
				break;

			case Constants.Keyword_Download_File:
				processDownloadFile(packet);
				break;
			
			case Constants.Keyword_Data_Changed_Notify:
				processDataChangedNotify(packet);
				break;

			case Constants.Keyword_Initialize_Session:
				processInitializeSession(packet);
				break;

			case Constants.Keyword_Query_Status:
				processReQueryStatus(packet);
				break;

			case Constants.Keyword_Upgrade_Notify:
				processReUpgradeNotify(packet);
				break;

			case Constants.Keyword_Setup_Device:
				processReSetupDevice(packet);
				break;

			case Constants.Keyword_Setup_Key:
				processReSetupKey(packet);
				break;

			case Constants.Keyword_Forward:
				logger.debug("processRePutPopedom_Forward");
				processJustResponseLen6(packet);
				break;

			case Constants.Keyword_Setup_Parameter:
				processReSetupParameter(packet);
				break;

			case Constants.Keyword_Put_Popedom:
				processRePutPopedom(packet);
				break;

			case Constants.Keyword_Get_Popedom:
				processReGetPopedom(packet);
				break;

			case Constants.Keyword_Remote_Control:
				processReRemoteControl(packet);
				break;

			case Constants.Keyword_Read_IMSI:
				processReReadIMSI(packet);
				break;

			case Constants.Keyword_Read_File:
				processReadFile(packet);
				break;

			case Constants.Keyword_List_File:
				processListFile(packet);
				break;

			default:
				logger.error("Unknow keyword: "+keyword);
				logFormatString = FileLog4jMgr.formatLog("Unknow keyword: "+keyword,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				break;
			}
		}

		/**
		 * Runs the login handshake. It reads the task ID, version, controller random, DUID,
		 * address and auth data in that order, and each missing field ends with an error reply. If
		 * the auth data matches gnrClientAuthData it stops the welcome resends and replies with
		 * the session id and the server auth digest. It then evicts any earlier connection
		 * registered under the same ctrlUUID and marks this session online.
		 */
		private void processInitializeSession(Packet packet){
			logger.debug("processInitializeSession");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					7,0,0,0,0,22
				}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						7,0,0,0,0,22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// The four task-ID bytes sit after the first byte of the request value (offset 1,
			// length 4) and are echoed unchanged in every later reply.
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			tlv = packet.findTLVByTag(Constants.Tag_M_version);
			if (tlv == null){
				logger.error("TLV Data unvalid. tag=Tag_M_version");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_version","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
				}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// Only presence is checked for the version TLV; its length is passed straight to the
			// integer conversion.
			ctrlSoftwareVersion = ByteUtils.getIntFromArray(tlv.getValue());
			
			tlv = packet.findTLVByTag(Constants.Tag_M_random);
			if (tlv == null){
				logger.error("TLV Data unvalid. tag=Tag_M_random");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_random","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// The length is not checked here, but gnrClientAuthData returns null unless it is 8
			// bytes, so a wrong-length random fails at the auth comparison.
			ctrlRandom8 = tlv.getValue();
			logger.debug("processInitializeSessionT->random1 (serverRandom8)="+ByteUtils.byteArrayToHex(serverRandom8));
			logger.debug("processInitializeSessionT->random2 (ctrlRandom8)="+ByteUtils.byteArrayToHex(ctrlRandom8));
			
			tlv = packet.findTLVByTag(Constants.Tag_D_DUID);
			if (tlv == null){
				logger.error("TLV Data unvalid. tag=Tag_D_DUID");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_D_DUID","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// Stored before authentication so that gnrClientAuthData can include it; it is cleared
			// again if the comparison fails.
			ctrlUUIDArray8 = tlv.getValue();
			logger.debug("processInitializeSessionT->DUID: "+ByteUtils.byteArrayToHex(tlv.getValue()));

			tlv = packet.findTLVByTag(Constants.Tag_D_address);
			if (tlv == null){
				logger.error("TLV Data unvalid. tag=Tag_D_address");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_D_address","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// Bytes are decoded with the platform default charset and trimmed of surrounding
			// whitespace and control characters; the result becomes the key in the console's
			// online and SIM maps.
			ctrlUUID = new String(tlv.getValue()).trim();
			logger.debug("processInitializeSessionT->ctrlUUID: "+ctrlUUID);
			
			tlv = packet.findTLVByTag(Constants.Tag_M_authData);
			if (tlv == null){
				logger.error("TLV Data unvalid. tag=Tag_M_authData");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_authData","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] ctrlAuthData = tlv.getValue();
			logger.debug("processInitializeSessionT->M_authData="+ByteUtils.byteArrayToHex(ctrlAuthData));
			// Recomputed from serverRandom8, ctrlRandom8 and the DUID just stored. The controller
			// passes only if it derived the same temporary key from the shared secret.
			byte[] clientAuthDataCal = gnrClientAuthData();
			logger.debug("processInitializeSessionT->gnrClientAuthDataCal="+ByteUtils.byteArrayToHex(clientAuthDataCal));
			// On mismatch the reply carries result byte 2 rather than 22.
			if (!ByteUtils.isTwoArrayEquals(ctrlAuthData, clientAuthDataCal)){
				logger.error("Auth data error. tag=Tag_M_authData");

				logFormatString = FileLog4jMgr.formatLog("Auth data error. tag=Tag_M_authData","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],2
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				// Clearing both identity fields keeps later requests on this session rejected by
				// the ctrlUUID null checks, even though the address was parsed above.
				ctrlUUIDArray8 = null;
				ctrlUUID = null;
				return;
			}
			
			// The IMSI is optional. When present it creates or updates the controller's SIM
			// record, and the cell number is looked up from the console's IMSI-to-number map, so
			// an unknown IMSI stores whatever that lookup returns.
			tlv = packet.findTLVByTag(Constants.Tag_M_IMSI);
			if (tlv != null){
				String imsiValue = new String(tlv.getValue()).trim();
				CtrlSIMInfo simInfo = console.getCtrlSIMInfo(ctrlUUID);
				if (simInfo == null){
					simInfo = new CtrlSIMInfo();
					simInfo.setCtrlUUID(ctrlUUID);
					simInfo.setImsi(imsiValue);
					simInfo.setCellNo(console.getImsiTellnoMap().get(imsiValue));
					console.getCtrlSIMInfoMap().put(ctrlUUID, simInfo);
				}else{
					simInfo.setImsi(imsiValue);
					simInfo.setCellNo(console.getImsiTellnoMap().get(imsiValue));
				}
			}
			
			// Setting the flag under the monitor that the timer task takes means a pending resend
			// will not send another welcome after login.
			synchronized (this){
				donotSendWelcome = true;
			}
			
			// The success reply has result byte 0 and adds the 8-byte MINA session id and the
			// server auth digest, which lets the controller check the server in turn.
			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
				7,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0
			}));
			rePacket.addUserData(new TLV(Constants.Tag_M_sessionId, ByteUtils.getArrayFromLong(session.getId(), 8)));
			byte[] serverAuthDataCal = gnrServerAuthData();
			logger.debug("processInitializeSessionT->gnrServerAuthData="+ByteUtils.byteArrayToHex(serverAuthDataCal));
			rePacket.addUserData(new TLV(Constants.Tag_M_authData, serverAuthDataCal));
			sendRawData(rePacket.toArray());
			
			// Drop an older connection of the same controller.
			if (console.getCtrlOnlineMap().containsKey(ctrlUUID)){
				// The older session may belong to a connection object that is already gone from
				// the connection map; in that case only the online entry is removed.
				IoSession oldSession = console.getCtrlOnlineMap().get(ctrlUUID);
				CtrlConnObj oldConn = console.getCtrlConnMap().get(oldSession);
				if (oldConn != null){
					oldConn.unInit();
					console.getCtrlConnMap().remove(oldSession);
				}

				console.getCtrlOnlineMap().remove(ctrlUUID);
				
				logFormatString = FileLog4jMgr.formatLog("Force to disconnect tcp session, due to the same ctrlUUID: "+ctrlUUID,"S->A","TcpDisconnect",ctrlUUID,null,oldSession);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			}
			
			console.setCtrlOnline(ctrlUUID, session);
			logger.debug("Controller online: "+ctrlUUID+" , isCtrlOnline="+console.isCtrlOnline(ctrlUUID));
			
			// Listeners are told about the connection only after the online map points at this
			// session.
			console.fireOnConnectionOpened(ip, port, ctrlUUID);
			StatisticConsole.getInstance().ctrlConn(ctrlUUID);

			logFormatString = FileLog4jMgr.formatLog("ctrlSoftwareVersion="+ctrlSoftwareVersion+", clientAuthData="+ByteUtils.byteArrayToHex(ctrlAuthData),"C->S","InitializeSession",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}
		
		/**
		 * Answers a time request with the server's current time. Request errors give result byte 1
		 * with zero task bytes, and a request before login gives result byte 1 with the echoed
		 * task ID.
		 */
		private void processTimeSynchronize(Packet packet){
			logger.debug("processTimeSynchronize");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						1,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						1,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned. ","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					1,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],1
				}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{1,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0}));
			// Seconds since the epoch packed into 4 bytes, truncated by integer division, so 5999
			// ms gives 5.
			rePacket.addUserData(new TLV(Constants.Tag_M_time, ByteUtils.getArrayFromLong(System.currentTimeMillis() / 1000, 4)));
			byte[] reRawData = rePacket.toArray();
			sendRawData(reRawData);

			logFormatString = FileLog4jMgr.formatLog(ByteUtils.byteArrayToHex(reRawData),"C->S","TimeSynchronize",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}

		/**
		 * Turns each Tag_D_deviceInfo TLV into an OnlineNotify built from its nested device code
		 * and work status. After validation the request is acknowledged, then one event per device
		 * is fired. Missing or entirely invalid device lists get result byte 22.
		 */
		private void processOnlineNotify(Packet packet){
			logger.debug("processOnlineNotify");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						2,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						2,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						2,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],1
				}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			List<TLV> deviceInfoTLVs = packet.findTLVsByTag(Constants.Tag_D_deviceInfo);
			if (ByteUtils.isEmpty(deviceInfoTLVs)){
				logFormatString = FileLog4jMgr.formatLog("deviceInfoTLVs is empty.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						2,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			List<OnlineNotify> onlineNotifies = new ArrayList<OnlineNotify>();
			// Each device's value is itself a TLV list. Entries without a 4-byte Tag_D_code or a
			// 1-byte Tag_D_workStatus are skipped on their own, so one bad entry does not reject
			// the others.
			for (TLV deviceInfoTLV : deviceInfoTLVs) {
				List<TLV> subTLVs = TLV.convertArrayToTLVList(deviceInfoTLV.getValue());
				
				tlv = TLV.findTLVByTag(subTLVs, Constants.Tag_D_code);
				if (tlv == null || !tlv.isValidValueLen(4)){
					continue;
				}
				int deviceCode = ByteUtils.getIntFromArray(tlv.getValue());
	
				tlv = TLV.findTLVByTag(subTLVs, Constants.Tag_D_workStatus);
				if (tlv == null || !tlv.isValidValueLen(1)){
					continue;
				}
				int workStatus = tlv.getValue()[0];

				OnlineNotify msg = new OnlineNotify(ctrlUUID,deviceCode,workStatus);
				onlineNotifies.add(msg);
				logger.debug(showGetMsgInfo(msg));
			}
			// Reached when TLVs were present but none had both fields valid; this is treated like
			// an empty list.
			if (ByteUtils.isEmpty(onlineNotifies)){
				logFormatString = FileLog4jMgr.formatLog("onlineNotifies is empty.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						2,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}

			// The acknowledgement goes out before any listener runs, so slow listeners do not
			// delay the controller's reply.
			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					2,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0
				}));
			sendRawData(rePacket.toArray());

			for (OnlineNotify onlineNotify : onlineNotifies) {
				console.fireOnOnlineNotify(onlineNotify);
				logFormatString = FileLog4jMgr.formatLog(onlineNotify.toString(),"C->S","OnOnlineNotify",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			}
		}
		
		/**
		 * Parses the Tag_D_statusInfo TLVs into status objects through parseDeviceStatusInfo. It
		 * acknowledges with 0 when at least one was recognised, and then fires one upload-status
		 * event per object.
		 */
		private void processUploadStatus(Packet packet){
			logger.debug("processUploadStatus");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						3,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						3,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						3,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			List<DeviceStatusInfo> statusInfoList = parseDeviceStatusInfo(packet.findTLVsByTag(Constants.Tag_D_statusInfo));
			
			// parseDeviceStatusInfo returns null for no TLVs and an empty list when no entry has a
			// 4-byte code or a handled device type; both lead to result byte 22 here.
			if (ByteUtils.isEmpty(statusInfoList)){
				logFormatString = FileLog4jMgr.formatLog("statusInfoList is empty.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						3,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
				}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}

			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					3,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0
				}));
			sendRawData(rePacket.toArray());

			for (DeviceStatusInfo statusInfo : statusInfoList) {
				console.fireOnUploadStatus(statusInfo);
				logFormatString = FileLog4jMgr.formatLog(statusInfo.toString(),"C->S","OnUploadStatus",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			}
		}
		
		/**
		 * Acknowledges uploaded records, then splits each Tag_D_record into open and alert records
		 * and fires one event per record. The acknowledgement depends only on at least one
		 * Tag_D_record being present, not on whether its contents parse into any records.
		 */
		private void processUploadRecord(Packet packet){
			logger.debug("processUploadRecord");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						4,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						4,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						4,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],1
				}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}

			List<TLV> tlvDRecords = packet.findTLVsByTag(Constants.Tag_D_record);
			if (ByteUtils.isEmpty(tlvDRecords)){
				logger.error("Tag_D_record is not exist.");
				logFormatString = FileLog4jMgr.formatLog("Tag_D_record is not exist.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						4,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					4,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0
				}));
			sendRawData(rePacket.toArray());

			for (TLV dRecordTLV : tlvDRecords) {
				// UploadRecord decodes the record bytes itself; each record may yield open
				// records, alert records, both or neither.
				UploadRecord record = new UploadRecord(ctrlUUID,dRecordTLV.getValue());

				if (!ByteUtils.isEmpty(record.getOpenRecordList())){
					for (UploadOpenRecord openRecord : record.getOpenRecordList()) {
						
						console.fireOnUploadOpenRecord(openRecord);
						logger.debug(showGetMsgInfo(openRecord));

						logFormatString = FileLog4jMgr.formatLog(openRecord.toString(),"C->S","OnUploadOpenRecord",getCtrlUUID(),null,session);
						FileLog4jMgr.getDefault().debug(logFormatString);
						console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
					}
				}
				
				if (!ByteUtils.isEmpty(record.getAlertRecordList())){
					for (UploadAlertRecord alertRecord : record.getAlertRecordList()) {
						
						console.fireOnUploadAlertRecord(alertRecord);
						logger.debug(showGetMsgInfo(alertRecord));

						logFormatString = FileLog4jMgr.formatLog(alertRecord.toString(),"C->S","OnUploadAlertRecord",getCtrlUUID(),null,session);
						FileLog4jMgr.getDefault().debug(logFormatString);
						console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
					}
				}
			}
		}

		/**
		 * Serves a chunk of an upgrade file. It needs the file id, a 4-byte offset and a 4-byte
		 * size. The bytes come either from the RMI server, when this process runs as a started RMI
		 * client, or from local storage. The reply carries the bytes plus their CRC32. An empty or
		 * missing chunk gives result byte 38.
		 */
		private void processDownloadFile(Packet packet){
			logger.debug("processDownloadFile");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}

			tlv = packet.findTLVByTag(Constants.Tag_M_file);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_file");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_file","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// The file id is decoded with the default charset and not trimmed, unlike the
			// controller address; it must match the id the file store uses byte for byte.
			String fileUUID = new String(tlv.getValue());
			
			tlv = packet.findTLVByTag(Constants.Tag_M_offset);
			if (tlv == null || !tlv.isValidValueLen(4)){
				logger.error("Lack of TLV Data. tag=Tag_M_offset");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_offset","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			int offset = ByteUtils.getIntFromArray(tlv.getValue());
			
			tlv = packet.findTLVByTag(Constants.Tag_M_size);
			if (tlv == null || !tlv.isValidValueLen(4)){
				logger.error("Lack of TLV Data. tag=Tag_M_size");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_size","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			int size = ByteUtils.getIntFromArray(tlv.getValue());

			byte[] content = null;
			if (RmiService.getInstance().isClient() && RmiService.getInstance().isStarted()){
				// The RMI request is the text fileUUID|offset|size, for example "abc|1024|512",
				// sent under the command name GetFileContent.
				RmiTransData transData = RmiService.getInstance().gnrRmiTransData("GetFileContent", (fileUUID+"|"+offset+"|"+size).getBytes());
				String result = RmiService.getInstance().transToServer(transData);
				logFormatString = FileLog4jMgr.formatLog("Get Upgrade File content from RMI Server. fileUUID="+fileUUID+", offset="+offset+", size="+size+", RMIResult="+result,"C->S","GetFileContent.RMI",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				
				// Only a result starting with "content=" is used. Its hex tail is decoded, so
				// "content=0A0B" gives the two bytes 0x0A 0x0B. Any other result leaves content
				// null and leads to the 38 reply.
				if (result.startsWith("content=")){
					content = ByteUtils.hexToByteArray(result.substring(8));
				}
			}else{
				content = UpgradFileManager.readFileData(fileUUID, offset, size);
				logFormatString = FileLog4jMgr.formatLog("Get Upgrade File content Local. fileUUID="+fileUUID+", offset="+offset+", size="+size+(content!=null?ByteUtils.byteArrayToHex(content):""),"C->S","GetFileContent.Local",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			}
			
			// Covers both sources: a failed RMI answer, and a local read that returned null or
			// nothing, for example an offset past the end of the file.
			if (content == null || content.length == 0){
				logger.error("Upgrade file content is null. fileUUID="+fileUUID);
				logFormatString = FileLog4jMgr.formatLog("Upgrade file content is null. fileUUID="+fileUUID,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						5,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],38
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// The CRC is computed over exactly the bytes sent in Tag_M_content and packed into 4
			// bytes, which lets the controller check the chunk.
			int crc32 = CrcUtils.crc32(content);
			
			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
				5,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0
			}));
			rePacket.addUserData(new TLV(Constants.Tag_M_content, content));
			rePacket.addUserData(new TLV(Constants.Tag_M_crc32, ByteUtils.getArrayFromLong(crc32, 4)));
			byte[] arrayRe = rePacket.toArray();
			
			String logstr = ByteUtils.byteArrayToHex(arrayRe);
			sendRawData(arrayRe);
			logFormatString = FileLog4jMgr.formatLog("fileUUID="+fileUUID+", offset="+offset+", size="+size+", content="+logstr,"C->S","DownloadFile",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}

		/**
		 * Handles a controller report that a value changed. It needs a 4-byte device code, a
		 * 1-byte tag and the new value in Tag_M_paramName, and acknowledges before acting. The
		 * only action besides logging is updating the SIM record when the controller itself
		 * reports a new IMSI.
		 */
		private void processDataChangedNotify(Packet packet){
			logger.debug("processDataChangedNotify");
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_request);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						6,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(5)){
				logger.error("TLV Data unvalid. tag=Tag_M_request");
				
				logFormatString = FileLog4jMgr.formatLog("TLV Data unvalid. tag=Tag_M_request","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						6,0,0,0,0,1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			byte[] taskIDArray = MyConverter.gnrNewArray2(tlv.getValue(), 1, 4);
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						6,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],1
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			tlv = packet.findTLVByTag(Constants.Tag_D_code);
			if (tlv == null || !tlv.isValidValueLen(4)){
				logger.error("Lack of TLV Data. tag=Tag_D_code");

				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_D_code","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						6,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			int deviceCode = ByteUtils.getIntFromArray(tlv.getValue());
			
			tlv = packet.findTLVByTag(Constants.Tag_M_tag);
			if (tlv == null || !tlv.isValidValueLen(1)){
				logger.error("Lack of TLV Data. tag=Tag_M_tag");
				
				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_tag","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						6,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// The tag travels as a value byte, not as a TLV tag, and is compared with the constant
			// below.
			byte curTag = tlv.getValue()[0];
			
			tlv = packet.findTLVByTag(Constants.Tag_M_paramName);
			if (tlv == null){
				logger.error("Lack of TLV Data. tag=Tag_M_paramName");

				logFormatString = FileLog4jMgr.formatLog("Lack of TLV Data. tag=Tag_M_paramName","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				
				Packet rePacket = new Packet();
				rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
						6,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],22
					}));
				sendRawData(rePacket.toArray());
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			String curTagValue = new String(tlv.getValue());

			Packet rePacket = new Packet();
			rePacket.addUserData(new TLV(Constants.Tag_M_response, new byte[]{
					6,taskIDArray[0],taskIDArray[1],taskIDArray[2],taskIDArray[3],0
				}));
			sendRawData(rePacket.toArray());

			logFormatString = FileLog4jMgr.formatLog("tag="+curTag+", value="+curTagValue,"C->S","DataChangedNotify",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
			
			// The controller itself reported a new IMSI.
			if (deviceCode == 0 && curTag == Constants.Tag_M_IMSI) {
				// Device code 0 stands for the controller in this check. The SIM update mirrors
				// the IMSI handling in processInitializeSession, so the stored IMSI and cell
				// number follow the latest report.
				CtrlSIMInfo simInfo = console.getCtrlSIMInfo(ctrlUUID);
				if (simInfo == null){
					simInfo = new CtrlSIMInfo();
					simInfo.setCtrlUUID(ctrlUUID);
					simInfo.setImsi(curTagValue);
					simInfo.setCellNo(console.getImsiTellnoMap().get(curTagValue));
					console.getCtrlSIMInfoMap().put(ctrlUUID, simInfo);
				}else{
					simInfo.setImsi(curTagValue);
					simInfo.setCellNo(console.getImsiTellnoMap().get(curTagValue));
				}
			}
		}

		/**
		 * Completes a status query task. A non-zero result byte marks the task ERROR with that
		 * byte as its result. No Tag_D_statusInfo marks it FAIL. Otherwise it is marked OK with
		 * the first parsed status as its result. Every path that finds the task removes it from
		 * the task manager and fires a state change. Nothing is sent back to the controller.
		 */
		private void processReQueryStatus(Packet packet){
			logger.debug("processReQueryStatus");
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_response);
			if (tlv == null){
				String logstr = "Lack of TLV Data. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// Response values are six bytes: a first byte, four task-ID bytes and the result byte,
			// which the code reads from the last position.
			if (!tlv.isValidValueLen(6)){
				String logstr = "TLV Data unvalid. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			long taskID = ByteUtils.getLongFromArray(MyConverter.gnrNewArray2(tlv.getValue(), 1, 4));
			byte errorCode = tlv.getValue()[tlv.getValue().length-1];
			
			// A reply whose task is unknown, for example because it was already completed or
			// removed, is only logged.
			Task task = console.getTaskInfo(taskID);
			if (task == null){
				String logstr = "No task found with ID="+taskID;
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (errorCode != 0){
				task.setState(Task.STATE_COMPLETE);
				task.setResultCode(Task.RESULTCODE_ERROR);
				task.setResult(errorCode);
				console.getTaskManager().removeTask(task);
				console.fireOnTaskStateChange(task);
				return;
			}
			// Counted as a successful send only once the controller reports result 0.
			StatisticConsole.getInstance().ctrlSendPkgSucc(ctrlUUID);

			List<TLV> tlvs = packet.findTLVsByTag(Constants.Tag_D_statusInfo);
			if (ByteUtils.isEmpty(tlvs)){
				task.setState(Task.STATE_COMPLETE);
				task.setResultCode(Task.RESULTCODE_FAIL);
				task.setResult("No Device Status found.");
				console.getTaskManager().removeTask(task);
				console.fireOnTaskStateChange(task);
				logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","Error.ReQueryStatus",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			List<DeviceStatusInfo> statusInfoList = parseDeviceStatusInfo(tlvs);
			
			task.setState(Task.STATE_COMPLETE);
			task.setResultCode(Task.RESULTCODE_OK);
			// If none of the status TLVs parses into a handled device type, the task still ends OK
			// but its result is left unset.
			if (!ByteUtils.isEmpty(statusInfoList)){
				task.setResult(statusInfoList.get(0));
			}
			console.getTaskManager().removeTask(task);
			console.fireOnTaskStateChange(task);
			logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","ReQueryStatus",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}
		
		/**
		 * Setup device, setup parameter and setup key replies carry nothing beyond the result
		 * byte, so they all use the shared task completion in processJustResponseLen6.
		 */
		private void processReSetupDevice(Packet packet) {
			logger.debug("processReSetupDevice");
			processJustResponseLen6(packet);
		}

		private void processReSetupParameter(Packet packet) {
			logger.debug("processReSetupParameter");
			processJustResponseLen6(packet);
		}

		private void processReSetupKey(Packet packet) {
			logger.debug("processReSetupKey");
			processJustResponseLen6(packet);
		}
		
		/**
		 * Completes a ReadData task. For each tag the original request asked for, the value of the
		 * same-tag TLV in the reply is copied into the result map, keyed by the requested tag
		 * byte. Tags the controller left out are simply absent from the map.
		 */
		private void processReReadIMSI(Packet packet){
			logger.debug("processReReadData");
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_response);
			if (tlv == null){
				String logstr = "Lack of TLV Data. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(6)){
				String logstr = "TLV Data unvalid. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			long taskID = ByteUtils.getLongFromArray(MyConverter.gnrNewArray2(tlv.getValue(), 1, 4));
			byte errorCode = tlv.getValue()[tlv.getValue().length-1];
			
			Task task = console.getTaskInfo(taskID);
			if (task == null){
				String logstr = "No task found with ID="+taskID;
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (errorCode != 0){
				task.setState(Task.STATE_COMPLETE);
				task.setResultCode(Task.RESULTCODE_ERROR);
				task.setResult(errorCode);
				console.getTaskManager().removeTask(task);
				console.fireOnTaskStateChange(task);

				logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","Error.ReReadData",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			StatisticConsole.getInstance().ctrlSendPkgSucc(ctrlUUID);
			
			// The result is built from the request's read tags, so a task that carries a different
			// message type cannot be answered and is closed as ERROR.
			if (!(task.getMsg() instanceof ReadData)){
				task.setState(Task.STATE_COMPLETE);
				task.setResultCode(Task.RESULTCODE_ERROR);
				task.setResult("Task is not ReadData instance");
				console.getTaskManager().removeTask(task);
				console.fireOnTaskStateChange(task);

				logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","Error.ReReadData",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			ReadData msg = (ReadData)task.getMsg();
			ReadDataResult result = new ReadDataResult(msg.getCtrlUUID(), msg.getDeviceCode());
			
			byte[] tags = msg.getReadTags();
			if (tags!=null && tags.length>0){
				for (int i = 0; i < tags.length; i++) {
					// b2i converts the stored tag byte into the int form that findTLVByTag takes;
					// the map key stays the original byte.
					TLV tagTLV = packet.findTLVByTag(ByteUtils.b2i(tags[i]));
					if (tagTLV != null){
						result.getDataMap().put(tags[i], tagTLV.getValue());
					}
				}
			}
			
			task.setState(Task.STATE_COMPLETE);
			task.setResultCode(Task.RESULTCODE_OK);
			task.setResult(result);
			console.getTaskManager().removeTask(task);
			console.fireOnTaskStateChange(task);
			logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","ReReadData",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}
		
		/**
		 * Remote control, upgrade notify and put-popedom replies also go through
		 * processJustResponseLen6, as do forwarded replies from the dispatch switch.
		 */
		private void processReRemoteControl(Packet packet) {
			logger.debug("processReRemoteControl");
			processJustResponseLen6(packet);
		}

		private void processReUpgradeNotify(Packet packet){
			logger.debug("processReUpgradeNotify");
			processJustResponseLen6(packet);
		}

		private void processRePutPopedom(Packet packet){
			logger.debug("processRePutPopedom");
			processJustResponseLen6(packet);
		}

		/**
		 * Only logs. No task is looked up or completed here, so a get-popedom task stays in the
		 * task manager.
		 */
		private void processReGetPopedom(Packet packet){
			logger.debug("processReGetPopedom");
			FileLog4jMgr.getDefault().debug("processReGetPopedom");
		}

		/**
		 * Completes a ReadFile task with whatever content, CRC32 and total size the reply holds.
		 * Each field is optional and left at its default when absent. The original request is
		 * attached only when the task's message is a ReadFile.
		 */
		private void processReadFile(Packet packet){
			logger.debug("processReadFile");
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_response);
			if (tlv == null){
				String logstr = "Lack of TLV Data. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(6)){
				String logstr = "TLV Data unvalid. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			long taskID = ByteUtils.getLongFromArray(MyConverter.gnrNewArray2(tlv.getValue(), 1, 4));
			byte errorCode = tlv.getValue()[tlv.getValue().length-1];
			
			Task task = console.getTaskInfo(taskID);
			if (task == null){
				String logstr = "No task found with ID="+taskID;
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (errorCode != 0){
				task.setState(Task.STATE_COMPLETE);
				task.setResultCode(Task.RESULTCODE_ERROR);
				task.setResult(errorCode);
				console.getTaskManager().removeTask(task);
				console.fireOnTaskStateChange(task);

				logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","Error.ReadFile",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			StatisticConsole.getInstance().ctrlSendPkgSucc(ctrlUUID);

			ReadFileResult result = new ReadFileResult();
			if (task.getMsg() instanceof ReadFile){
				result.setRequest((ReadFile)task.getMsg());
			}
			tlv = packet.findTLVByTag(Constants.Tag_M_content);
			if (tlv!=null){
				result.setContent(tlv.getValue());
			}

			tlv = packet.findTLVByTag(Constants.Tag_M_crc32);
			if (tlv!=null){
				// The reported CRC is stored as sent; nothing in this method recomputes it over
				// the content.
				result.setCntCrc32(ByteUtils.getIntFromArray(tlv.getValue()));
			}

			tlv = packet.findTLVByTag(Constants.Tag_M_size);
			if (tlv!=null){
				result.setTotalSize(ByteUtils.getIntFromArray(tlv.getValue()));
			}
			
			task.setState(Task.STATE_COMPLETE);
			task.setResultCode(Task.RESULTCODE_OK);
			task.setResult(result);
			console.getTaskManager().removeTask(task);
			console.fireOnTaskStateChange(task);
			logFormatString = FileLog4jMgr.formatLog(task.toString()+", ReadFileResult="+result.toString(),"C->S","ReadFile",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}

		/**
		 * Completes a ListFile task with the Tag_M_resultValue text, decoded with the default
		 * charset, when present. The task is marked OK even if that TLV is missing.
		 */
		private void processListFile(Packet packet){
			logger.debug("processListFile");
			FileLog4jMgr.getDefault().debug("processListFile");
			
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_response);
			if (tlv == null){
				String logstr = "Lack of TLV Data. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(6)){
				String logstr = "TLV Data unvalid. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			long taskID = ByteUtils.getLongFromArray(MyConverter.gnrNewArray2(tlv.getValue(), 1, 4));
			byte errorCode = tlv.getValue()[tlv.getValue().length-1];
			
			Task task = console.getTaskInfo(taskID);
			if (task == null){
				String logstr = "No task found with ID="+taskID;
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (errorCode != 0){
				task.setState(Task.STATE_COMPLETE);
				task.setResultCode(Task.RESULTCODE_ERROR);
				task.setResult(errorCode);
				console.getTaskManager().removeTask(task);
				console.fireOnTaskStateChange(task);

				logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","Error.ListFile",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().debug(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			StatisticConsole.getInstance().ctrlSendPkgSucc(ctrlUUID);

			ListFileResult result = new ListFileResult();
			if (task.getMsg() instanceof ListFile){
				result.setRequest((ListFile)task.getMsg());
			}
			tlv = packet.findTLVByTag(Constants.Tag_M_resultValue);
			if (tlv!=null){
				result.setResultValue(new String(tlv.getValue()));
			}
			
			task.setState(Task.STATE_COMPLETE);
			task.setResultCode(Task.RESULTCODE_OK);
			task.setResult(result);
			console.getTaskManager().removeTask(task);
			console.fireOnTaskStateChange(task);
			logFormatString = FileLog4jMgr.formatLog(task.toString()+", ListFileResult="+result.toString(),"C->S","ListFile",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}
		
		/**
		 * Common completion for replies that carry only a result byte. It finds the task by the
		 * four task-ID bytes, marks it COMPLETE with ERROR plus the byte, or OK when the byte is
		 * 0, removes it and fires the state change. Only the OK path counts a successful send.
		 */
		private void processJustResponseLen6(Packet packet){
			//1. Check Controller UUID
			if (ctrlUUID == null){
				logger.error("Controller UUID is not assigned. ");
				
				logFormatString = FileLog4jMgr.formatLog("Controller UUID is not assigned.","C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			
			//2. Check M_Response (Tag=81)'s Length
			TLV tlv = packet.findTLVByTag(Constants.Tag_M_response);
			if (tlv == null){
				String logstr = "Lack of TLV Data. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			if (!tlv.isValidValueLen(6)){
				String logstr = "TLV Data unvalid. tag=Tag_M_response";
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			// Task IDs are rebuilt as a long from the same four bytes the server put in its
			// request, so a 32-bit ID round-trips.
			long taskID = ByteUtils.getLongFromArray(MyConverter.gnrNewArray2(tlv.getValue(), 1, 4));
			byte errorCode = tlv.getValue()[tlv.getValue().length-1];
			
			Task task = console.getTaskInfo(taskID);
			if (task == null){
				String logstr = "No task found with ID="+taskID;
				
				logger.error(logstr);
				logFormatString = FileLog4jMgr.formatLog(logstr,"C->S","Error",getCtrlUUID(),null,session);
				FileLog4jMgr.getDefault().error(logFormatString);
				console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
				return;
			}
			task.setState(Task.STATE_COMPLETE);
			if (errorCode != 0){
				task.setResultCode(Task.RESULTCODE_ERROR);
				task.setResult(errorCode);
			}else{
				task.setResultCode(Task.RESULTCODE_OK);
				StatisticConsole.getInstance().ctrlSendPkgSucc(ctrlUUID);
			}
			console.getTaskManager().removeTask(task);
			console.fireOnTaskStateChange(task);
			logFormatString = FileLog4jMgr.formatLog(task.toString(),"C->S","TaskStateChange",getCtrlUUID(),null,session);
			FileLog4jMgr.getDefault().debug(logFormatString);
			console.sendInfoToAllDebugTcp(logFormatString,getCtrlUUID());
		}
		
		/**
		 * Builds typed status objects from Tag_D_statusInfo TLVs. The device type is derived from
		 * the 4-byte device code, and each type reads its own set of nested tags. Entries without
		 * a valid code, or whose type is not controller, lock, wired lock or extension module, are
		 * dropped. Returns null for null or empty input, otherwise a list that may be empty.
		 */
		private List<DeviceStatusInfo> parseDeviceStatusInfo(List<TLV> dStatusInfoList){
			if (ByteUtils.isEmpty(dStatusInfoList)){
				return null;
			}

			List<DeviceStatusInfo> statusInfoList = new ArrayList<DeviceStatusInfo>();
			for (TLV deviceTLV : dStatusInfoList) {
				List<TLV> subTLVs = TLV.convertArrayToTLVList(deviceTLV.getValue());
				
				// The code TLV must exist and be exactly 4 bytes; either failure skips the entry
				// without affecting the others.
				TLV codeTLV = TLV.findTLVByTag(subTLVs, Constants.Tag_D_code);
				if (codeTLV != null){
					if (!codeTLV.isValidValueLen(4)){
						continue;
					}
				}else{
					continue;
				}
				int deviceCode = ByteUtils.getIntFromArray(codeTLV.getValue());
				int deviceType = DeviceSetupInfo.getDeviceType(deviceCode);
				if (deviceType == DeviceSetupInfo.DTYPE_Controller){
					ControllerStatusInfo statusInfo = new ControllerStatusInfo(ctrlUUID, deviceCode);
					
					// Every nested TLV is visited in order and unknown tags are ignored; if a tag
					// repeats, the last value wins because each setter overwrites the field.
					for (TLV subTLV : subTLVs) {
						switch (subTLV.getTag()) {
						case Constants.Tag_L_gsmSignal:
							statusInfo.setGsmSignal(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_M_version:
							statusInfo.setSoftwareVersion(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_D_hardware:
							statusInfo.setHardwareVersion(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						case Constants.Tag_D_workStatus:
							statusInfo.setWorkStatus(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_L_networkMode:
							statusInfo.setNetworkMode(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_L_battery:
							statusInfo.setBattery(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_M_time:
							statusInfo.setTime(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						default:
							break;
						}
					}
					statusInfoList.add(statusInfo);
				}else if (deviceType == DeviceSetupInfo.DTYPE_Lock || deviceType == DeviceSetupInfo.DTYPE_Lock_wire){
					LockStatusInfo statusInfo = new LockStatusInfo(ctrlUUID, deviceCode);
					
					for (TLV subTLV : subTLVs) {
						switch (subTLV.getTag()) {
						case Constants.Tag_L_signal:
							statusInfo.setSignal(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_M_version:
							statusInfo.setSoftwareVersion(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_D_hardware:
							statusInfo.setHardwareVersion(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						case Constants.Tag_D_workStatus:
							statusInfo.setWorkStatus(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_L_battery:
							statusInfo.setBattery(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_M_time:
							statusInfo.setTime(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						case 0x89:
							statusInfo.setRoomState(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_L_popedomCapacity:
							statusInfo.setPopedomCapacity(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_L_popedomCount:
							statusInfo.setPopedomCount(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_L_fingerCapacity:
							statusInfo.setFingerCapacity(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_L_fingerCount:
							statusInfo.setFingerCount(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_L_temperature:
							statusInfo.setTemperature(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_L_lockerFlags:
							statusInfo.setLockerFlags(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						case Constants.Tag_D_address:
							statusInfo.setAddress(new String(subTLV.getValue()));
							break;

						default:
							break;
						}
					}
					statusInfoList.add(statusInfo);
				}else if (deviceType == DeviceSetupInfo.DTYPE_Extension_Module){
					ExtModuleStatusInfo statusInfo = new ExtModuleStatusInfo(ctrlUUID, deviceCode);
					
					for (TLV subTLV : subTLVs) {
						switch (subTLV.getTag()) {
						case Constants.Tag_M_version:
							statusInfo.setSoftwareVersion(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;
							
						case Constants.Tag_D_hardware:
							statusInfo.setHardwareVersion(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						case Constants.Tag_D_workStatus:
							statusInfo.setWorkStatus(ByteUtils.b2i(subTLV.getValue()[0]));
							break;

						case Constants.Tag_M_time:
							statusInfo.setTime(ByteUtils.getIntFromArray(subTLV.getValue()));
							break;

						default:
							break;
						}
					}
					statusInfoList.add(statusInfo);
				}
			}
			return statusInfoList;
		}
		
		/**
		 * Log prefix such as "[A1] " once a controller id is known; before login it is empty, so
		 * log lines carry no placeholder.
		 */
		public String logCtrlUUID(){
			if (ctrlUUID == null){
				return "";
			}
			return "["+ctrlUUID+"] ";
		}
		
		public String getCtrlUUID() {
			return ctrlUUID;
		}

		public void setCtrlUUID(String ctrlUUID) {
			this.ctrlUUID = ctrlUUID;
		}

		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		/**
		 * Returns the live buffer, not a copy; changes made by the caller affect frame splitting
		 * directly.
		 */
		public LinkedList<Byte> getRecDataQueue() {
			return recDataQueue;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getCtrlSoftwareVersion() {
			return ctrlSoftwareVersion;
		}
	}
