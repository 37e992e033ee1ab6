/*
 * Defines the result codes, the one-byte command keywords and TLV tag bytes, the payload-type and
 * SPI numbers of a device protocol, and two lookups that turn a keyword or tag byte into a
 * readable name for logs. The constants are compile-time values, so getKeywordName and getTagName
 * can use them directly as switch labels, and each lookup falls back to a string with the byte in
 * hex when no label matches. Result codes split by sign: zero is success, negative values are
 * produced locally and positive values form the table of codes returned in replies. Nothing here
 * holds mutable state, so every member can be used from any thread.
 */
package com.eg.intf3.datapkg;

/**
 * Every constant is static final with a literal initializer, so Java inlines its value into the
 * classes that read it; after changing a value here, those classes must be recompiled as well.
 */
public class Constants {

	/**
	 * Zero is the only success code; every other code in this class is nonzero, negative for local
	 * failures and positive for codes carried back in replies.
	 */
	public static final int ERROR_OK = 0;

	/**
	 * -1 is the catch-all for a local failure that none of the more specific negative codes below
	 * describes.
	 */
	public static final int ERROR_I_UNKNOWN = -1; // 内部未知错误

	/**
	 * Codes -2 to -5 cover failures while decoding a received packet: its CC part, its RC part,
	 * choosing the communication key, and the returned TLV list.
	 */
	public static final int ERROR_I_PARSE_CC = -2; // 解析CC错误
	public static final int ERROR_I_PARSE_RC = -3; // 解析RC错误
	public static final int ERROR_I_PARSE_NO_COMMKEY = -4; // 无法确定通信密钥
	public static final int ERROR_I_PARSE_TLV = -5; // parse return tlv error
	/**
	 * -6 to -9 cover failures while sending a command, while processing it, while processing it
	 * for the locker, and on I/O.
	 */
	public static final int ERROR_I_SEND_CMD_FAILED = -6;
	public static final int ERROR_I_PROCESS_ERROR = -7;
	public static final int ERROR_I_LOCKER_PROCESS_ERROR = -8;
	public static final int ERROR_I_IOEXCEPTION = -9;

	/**
	 * These local checksum, content and missing-tag codes have positive reply counterparts further
	 * down, such as ERROR_MISSING_TAG (40), so a negative and a positive code can describe the
	 * same kind of fault from different sides.
	 */
	public static final int ERROR_I_CRC = -10; // CRC错误
	public static final int ERROR_I_DATA = -11; // 协议内容错误
	public static final int ERROR_I_MISSING_TAG = -12; // 丢失标签

	public static final int ERROR_I_TIMEOUT = -13; // 超时
	public static final int ERROR_I_INTERRUPTED = -14; // 中断

	public static final int ERROR_I_SESSION_CLOSED = -15; // the session was closed by the user

	// 命令解析会话的错误
	public static final int ERROR_I_NOT_ALIVE = -19; // Session不存在

	// 设备管理器/短信通信的错误
	public static final int ERROR_I_DEVICE_NOT_FOUND = -16; // 未找到设备
	/**
	 * Together with -16 above, these belong to device and SMS handling, while -19 is declared
	 * before -16, so the local codes are not in numeric order; scan the whole list before choosing
	 * a new value.
	 */
	public static final int ERROR_I_MSISDN_REQUIRED = -17;
	public static final int ERROR_I_MSISDN_NOT_BIND = -18;

	// 异步调用时的壳错误
	public static final int ERROR_I_ONLINE_AWAIT_TIMEOUT = -20;
	/**
	 * -20 to -22 wrap failures of asynchronous calls: waiting for a device to come online,
	 * offering a request, and sending an SMS.
	 */
	public static final int ERROR_I_OFFER_REQUEST_TIMEOUT = -21;
	public static final int ERROR_I_SMS_FAILED = -22;

	/**
	 * -30 and -31 stand apart from the other groups; -23 to -29 are not assigned in this class.
	 */
	public static final int ERROR_I_DEVICE_FUTURE = -30;
	public static final int ERROR_I_TASK_CANCELED = -31;

	// 文件传输相关
	public static final int ERROR_I_FILE_CONTENT_REQUIRED = -1001;

	// 服务器返回的错误代码
	public static final int ERROR_INVALID_SESSION = 1; // 无效Session ID

	/**
	 * Codes 1 to 5 concern the session itself; the next code is 16, so 6 to 15 are not assigned
	 * here.
	 */
	public static final int ERROR_AUTH_DATA_FAILED = 2; // 认证失败(tag7M_sessionId和tag80s_authData的校验数据错误)
	public static final int ERROR_PROTOCOL_VERSION = 3; // 通讯协议版本错误或不支持(tag7M_sessionId协议版本字段的高2bit不是0b01)
	public static final int ERROR_ALREADY_LOGON = 4; // 重复注册（试图创建两个tag7M_sessionId设备ID字段相同、但是R/N/A字段为0的Session）
	public static final int ERROR_NOT_AUTHERATED = 5; // 通讯连接未被授权(R/N/A字段为0的Session未经认证就试图发送命令)
	/**
	 * 16 to 28 report faults found while checking the packet: its length, header, padding, TLV
	 * layout, security index, decryption and decrypted body.
	 */
	public static final int ERROR_PACKET_LENGTH = 16; // 数据包长度错误(数据包的长度超出SMS短消息限定的长度)
	public static final int ERROR_HEADER_LENGTH = 17; // 协议头错误(协议头长度错误)
	public static final int ERROR_INDEX_OUT_OF_BOUND = 18; // 下表越界(下一级协议内容的offset和size字段，与前面的协议头的size字段记录的总长度有冲突)
	public static final int ERROR_HEADER_CRC = 19; // 协议头校验错误(协议头内容CRC运算的结果和ffh失配)
	public static final int ERROR_HEADER_PADDING = 20; // 所填充的字节错误(填充的字节的值是否全部为00h)
	public static final int ERROR_HEADER_TLV = 21; // 协议头tag/length/value错误(协议头根据tag/length/value读出的值非7Fh、25h、ffh)
	public static final int ERROR_BODY_TLV = 22; // 内容TLV错误(内容tvl的length字段的值与offset，size字段解出的值不匹配)
	public static final int ERROR_PACKET_SPI = 23; // Security Parameter Index错误
	public static final int ERROR_CRYPT_AUTH = 24; // 内容数据认证错误
	public static final int ERROR_CRYPT_KEY = 25; // 内容数据解密错误
	public static final int ERROR_TAG_CONTENT = 26; // Tag内容错误
	public static final int ERROR_BODY_DECRYPTED_CRC = 27; // 解密后内容CRC校验错误
	public static final int ERROR_BODY_DECRYPTED_TLV = 28; // 解密后内容格式错误

	/**
	 * From 32 the codes report problems with the command content rather than its framing; 33 is
	 * not assigned here.
	 */
	public static final int ERROR_NOT_SUPPORTED_KEYWORD = 32; // 不支持的操作码
	public static final int ERROR_UNKNOWN_DEVICE = 34; // 未知设备ID
	public static final int ERROR_UNKNOWN_TAG = 35; // 无法处理的Tag（命令内容中只包含出现了服务器不认识（无法解释）的Tag）
	public static final int ERROR_DECODE_TLV = 36; // 解码TLV错误（根据文档的tag/length/value字段.拆分命令内容时发生错误（可能是没正确解密））
	public static final int ERROR_CRYPTED_DATA = 37; // 解密数据错误（无法解密命令中的加密数据）
	public static final int ERROR_FILE_NOT_FOUND = 38; // 未找到文件（无法提供服务器请求的文件）
	public static final int ERROR_SIZE = 39; // 取值范围错误（命令内容中交换了内容。也就是把opear/val/max/min字段等交换了；或者服务器根本就没实现这个命令内容中的Tag）
	public static final int ERROR_MISSING_TAG = 40; // 缺少必要的Tag（命令内容中缺少服务器必须的Tag）

	public static final int ERROR_CRYPTED_INFO = 41; // 加密解密错误，data或媒介/凭证
	public static final int ERROR_CRC = 42; // CRC校验错误，data或媒介/凭证
	/**
	 * ERROR_TLV_CONTENT_LENGTH and ERROR_SETUPKEY_INDEX both equal 49, so the number alone cannot
	 * tell which was meant; only the context of the reply can.
	 */
	public static final int ERROR_TLV_CONTENT_LENGTH = 49; // TLV内容个数错误（tag/length/value格式的内容，其length字段的值属于非法值）

	public static final int ERROR_SETUPKEY_NO = 48; // 不支持的密钥类型
	public static final int ERROR_SETUPKEY_INDEX = 49; // 索引溢出
	public static final int ERROR_SETUPKEY_KCV = 50; // 密钥校验值错误

	/**
	 * 51 to 53 give the reason forwarding to a lock failed: the lock is offline, the link failed,
	 * or the lock did not answer in time.
	 */
	public static final int ERROR_FORWARD_LOCKNOTONLINE = 51; // 门锁不在线

	public static final int ERROR_FORWARD_TRANSMITFAIL = 52; // 通信故障

	public static final int ERROR_FORWARD_REQTIMEOUT = 53; // 通信超时

	/**
	 * Card codes run from 129 to 141; 129 is 0x81, so every code from here on has bit 0x80 set and
	 * becomes negative if narrowed to a signed byte, e.g. (byte) 129 is -127.
	 */
	public static final int ERROR_UNKNOWN_CARD = 129; // 未知卡类型
	public static final int ERROR_INVALID_CARD = 130; // 卡不发行
	public static final int ERROR_CARD_EXPIRED = 131; // 卡过有效期
	public static final int ERROR_CARD_AUTH_FAILED = 132; // 卡认证失败
	public static final int ERROR_CARD_NO_POPEDOM = 133; // 卡中没有该设备的权限
	public static final int ERROR_CARD_POPEDOM_EXPIRED = 134; // 卡中权限过期
	public static final int ERROR_CARD_PATROL_EXPIRED = 135; // 卡巡更权限过期
	public static final int ERROR_CARD_INVALID_DATA = 136; // 卡数据错误
	public static final int ERROR_CARD_VERSION = 137; // 版本错误
	public static final int ERROR_CARD_LOW_SIGNAL = 138; // RFID信号低
	public static final int ERROR_CARD_MEMORY = 139; // RFID内存错（写入读出不一致）
	public static final int ERROR_CARD_OUT_OF_AREA = 140; // 不在区域范围
	public static final int ERROR_CARD_IN_BLACK_LIST = 141; // 黑名单中

	/**
	 * PSAM codes run from 144 to 148, which is 0x90 to 0x94.
	 */
	public static final int ERROR_MISSING_PSAM_CARD = 144; // 缺少PSAM卡
	public static final int ERROR_INVALID_PSAM_CARD = 145; // PSAM卡错
	public static final int ERROR_PSAM_EXPIRED = 146; // PSAM过期
	public static final int ERROR_PSAM_INVALID_DATA = 147; // PSAM数据错
	public static final int ERROR_PSAM_MEMORY = 148; // PSAM空间不够

	/**
	 * PIN and fingerprint checks use 152 to 157; in each pair, the "failed" code and the "failed,
	 * retry limit reached" code differ by one.
	 */
	public static final int ERROR_PIN_FAILED = 152; // PIN失败
	public static final int ERROR_PIN_FAILED_LOCKED = 153; // PIN失败重试达到上限
	public static final int ERROR_PIN_NO_INPUT = 154; // 卡中没有PIN信息
	public static final int ERROR_FINGER_FAILED = 155; // 指纹校验失败
	public static final int ERROR_FINGER_FAILED_LOCKED = 156; // 指纹校验失败达到上限
	public static final int ERROR_FINGER_NO_INPUT = 157; // 未录入指纹

	/**
	 * 160 to 165 report lock-mechanism states that block the action, and a refusal of remote
	 * control.
	 */
	public static final int ERROR_LOW_POWER = 160; // 电池电量不足关锁
	public static final int ERROR_LOCK_BLOCKED1 = 161; // 闭锁关锁
	public static final int ERROR_LOCK_BLOCKED2 = 162; // 闭锁失败0x2
	public static final int ERROR_LOCK_BLOCKED3 = 163; // 闭锁失败0x3
	public static final int ERROR_LOCK_BLOCKED4 = 164; // 闭锁失败0x4
	public static final int ERROR_REMOTE_DISABLED = 165; // 禁止远程

	/**
	 * 255 is 0xff, the top of the unsigned byte range; the largest other positive code is 165.
	 */
	public static final int ERROR_UNKNOWN = 255; // 未知错误（发生未上报或未处理的错误代码）

	/**
	 * Keyword_Unknow is 0xff, which has bit 0x80 set, so getKeywordName treats it as a response:
	 * 0xff & 0x7f is 127, which has no case, giving "(Unknown keyword 0x7f)(Response)".
	 */
	public final static byte Keyword_Unknow = (byte) 0xff;
	/**
	 * Request keywords must stay at 127 or below, because getKeywordName reads bit 0x80 as the
	 * response flag.
	 */
	public final static byte Keyword_Time_Synchronize = 1;
	public final static byte Keyword_Online_Notify = 2;
	public final static byte Keyword_Upload_Status = 3;
	public final static byte Keyword_Upload_Record = 4;
	public final static byte Keyword_Download_File = 5;
	/**
	 * Keyword_IMSI_Changed_Notify and Keyword_Data_Changed_Notify share the value 6; a switch
	 * cannot list the same constant twice, so getKeywordName names 6 only as Data_Changed_Notify.
	 */
	public final static byte Keyword_IMSI_Changed_Notify = 6;
	public final static byte Keyword_Data_Changed_Notify = 6;
	public final static byte Keyword_Initialize_Session = 7;
	public final static byte Keyword_File_Transmit = 8; // 文件传输

	/**
	 * The second keyword block starts at 16 and runs without gaps up to 33
	 * (Keyword_Invoke_Online).
	 */
	public final static byte Keyword_Welcome = 16; // Session紧缩协议首包Keyword
	public final static byte Keyword_Query_Status = 17;
	public final static byte Keyword_Reset_Notify = 18;
	public final static byte Keyword_Upgrade_Notify = 19;
	public final static byte Keyword_Setup_Device = 20;
	public final static byte Keyword_Setup_Key = 21;
	public final static byte Keyword_Forward = 22;
	public final static byte Keyword_Setup_Parameter = 23;
	public final static byte Keyword_Put_Popedom = 24;
	public final static byte Keyword_Get_Popedom = 25;
	public final static byte Keyword_Remote_Control = 26;
	public final static byte Keyword_Update_PSAM = 27;
	public final static byte Keyword_Register_Notify = 28;
	public final static byte Keyword_Read_IMSI = 29;
	public final static byte Keyword_Read_File = 30;
	public final static byte Keyword_List_File = 31; // 列出目录下文件
	public final static byte Keyword_Touch_Session = 32; // touch Session，防止超时
	public final static byte Keyword_Invoke_Online = 33;

	/**
	 * Tags 0x70 to 0x7c form one block, which 0x7d to 0x7f extend further down; 0x75 is not
	 * assigned here.
	 */
	public final static byte Tag_D_deviceInfo = 0x70;
	public final static byte Tag_D_statusInfo = 0x71;
	public final static byte Tag_D_record = 0x72;
	public final static byte Tag_D_setup = 0x73;
	public final static byte Tag_D_parameter = 0x74;
	public final static byte Tag_M_key = 0x76;
	public final static byte Tag_L_popedom = 0x77;
	public final static byte Tag_D_data = 0x78;
	public final static byte Tag_M_notify = 0x79;
	public final static byte Tag_M_register = 0x7a;
	public final static byte Tag_L_openRecord = 0x7b;
	public final static byte Tag_L_alertRecord = 0x7c;

	/**
	 * Field tags start at 1. getTagName returns the constant name without the Tag_ prefix, so
	 * Tag_D_code gives "D_code".
	 */
	public final static byte Tag_D_code = 1;
	public final static byte Tag_D_online = 2;
	public final static byte Tag_D_type = 3; // type
	public final static byte Tag_D_address = 4; // address

	public final static byte Tag_M_version = 5;
	public final static byte Tag_M_time = 6;
	public final static byte Tag_D_recordType = 7; // type
	public final static byte Tag_D_encryptInfo = 8;
	public final static byte Tag_D_matchCode = 9;
	public final static byte Tag_D_keyword = 10;
	public final static byte Tag_D_resultCode = 11;
	public final static byte Tag_M_serverIP = 12;
	public final static byte Tag_M_serverPort = 13;
	public final static byte Tag_M_file = 14;
	public final static byte Tag_M_offset = 15;
	public final static byte Tag_M_size = 16;

	public final static byte Tag_M_content = 17;
	public final static byte Tag_M_crc32 = 18;
	public final static byte Tag_M_crc16 = 19;
	public final static byte Tag_M_token = 20;
	public final static byte Tag_M_keyNo = 21;

	public final static byte Tag_M_keyIndex = 22;
	public final static byte Tag_M_keyData = 23;
	public final static byte Tag_M_KCV = 24;
	public final static byte Tag_L_status = 25; // status
	public final static byte Tag_L_battery = 26;

	public final static byte Tag_L_temperature = 27;
	/**
	 * These hex literals continue the decimal run: 0x1c is 28, 0x1d is 29 and 0x1e is 30, so 27 to
	 * 31 have no gap.
	 */
	public final static byte Tag_L_signal = 0x1c; // signal
	public final static byte Tag_L_areaID = 0x1d; // areaID
	public final static byte Tag_L_openDelay = 0x1e;
	public final static byte Tag_L_PIN = 31; // pin

	/**
	 * 35 and 37 are declared here, but 32, 33, 34 and 36 are declared further down next to
	 * Tag_L_lockerFlags; search the whole class before reusing any value between 27 and 49.
	 */
	public final static byte Tag_L_fireLink = 35;
	public final static byte Tag_L_defenceMode = 37;
	public final static byte Tag_M_operate = 38;
	public final static byte Tag_L_popedomType = 39; // popedom_type
	public final static byte Tag_L_cardNo = 40; // card_no

	public final static byte Tag_M_fingerID = 41; // fingerID
	public final static byte Tag_M_startTime = 42; // startTime
	public final static byte Tag_M_endTime = 43; // endTime
	public final static byte Tag_M_fingerCode = 44; // fingerCode
	public final static byte Tag_L_controlType = 45;

	/**
	 * Tag_L_remoteOpenMode and Tag_D_controlParam are both 46; getTagName can have only one case
	 * for 46, and it returns "L_remoteOpenMode".
	 */
	public final static byte Tag_L_remoteOpenMode = 46;
	public final static byte Tag_D_controlParam = 46;
	public final static byte Tag_M_APDU = 47;
	/**
	 * 49 (Tag_L_lockerFlags), declared further down, fills the gap between 48 and 50.
	 */
	public final static byte Tag_M_POR = 48; // data
	public final static byte Tag_M_random = 50;

	public final static byte Tag_M_IMSI = 51;
	public final static byte Tag_L_openType = 52; // openType
	public final static byte Tag_L_openStatus = 53; // openStatus
	public final static byte Tag_L_cardDataEx = 54; // cardDataEx
	public final static byte Tag_L_cardDataEx2 = 55; // cardDataEx2

	public final static byte Tag_D_alertType = 56;
	public final static byte Tag_D_alertData = 57;
	/**
	 * 64 follows 57, leaving 58 to 63 unassigned in this class.
	 */
	public final static byte Tag_M_SM1Pack = 64;

	public final static byte Tag_D_refreshInterval = 65;
	public final static byte Tag_D_hardware = 66;
	public final static byte Tag_L_popedomCapacity = 67;
	public final static byte Tag_L_popedomCount = 68;
	public final static byte Tag_L_fingerCapacity = 69;

	public final static byte Tag_L_fingerCount = 70;
	public final static byte Tag_L_openRecord3 = 71;
	public final static byte Tag_L_alertRecord3 = 72;
	public final static byte Tag_M_busyTime = 73;
	public final static byte Tag_M_sourceMsisdn = 74;

	/**
	 * 75 and 76 close the decimal run that began at 1; the next tags jump to 0x50, which is 80.
	 */
	public final static byte Tag_M_serverURL = 75; // serverURL
	public final static byte Tag_D_workStatus = 76; // workStatus

	// status=0：关锁；1：闭锁；2：等待；3：开锁；4：错误锁定；5：禁锁；255：未知。
	// cardDataEx：自定义解读卡数据的控制字
	// cardDataEx2：自定义解读卡数据的控制字2

	public final static byte Tag_M_request = 0x50; // request
	/**
	 * 0x50 to 0x5d are consecutive; Tag_M_paramName and Tag_M_paramValue are written in decimal,
	 * where 89 is 0x59 and 90 is 0x5a, so the run has no gap.
	 */
	public final static byte Tag_M_response = 0x51;
	public final static byte Tag_M_secureHead = 0x52;
	public final static byte Tag_M_secureData = 0x53;
	public final static byte Tag_M_authData = 0x54;
	public final static byte Tag_M_sessionId = 0x55;
	public final static byte Tag_M_counter = 0x56;
	public final static byte Tag_M_tag = 0x57;
	public final static byte Tag_M_customParam = 0x58;
	public final static byte Tag_M_paramName = 89;
	public final static byte Tag_M_paramValue = 90;
	public final static byte Tag_M_feature = 0x5b;
	public final static byte Tag_M_vendor = 0x5c;
	public final static byte Tag_M_ICCID = 0x5d;

	/**
	 * 0x5e to 0x63 continue that run, and 100 to 104 (0x64 to 0x68) follow straight after 0x63,
	 * which is 99.
	 */
	public final static byte Tag_D_DUID = 0x5e;
	public final static byte Tag_D_alertMode = 0x5f;
	public final static byte Tag_L_networkMode = 0x60; // networkMode
	public final static byte Tag_L_SdCapacity = 0x61;
	public final static byte Tag_L_SdFreeSpace = 0x62;
	public final static byte Tag_L_fileRecord3 = 0x63;
	public final static byte Tag_M_location = 100;
	public final static byte Tag_M_CameraParam = 101;
	public final static byte Tag_M_CaptureProfile = 102;
	public final static byte Tag_M_pattern = 103;
	public final static byte Tag_M_resultValue = 104;

	/**
	 * 0x7f is 127, the largest positive byte, so every tag after this block needs a (byte) cast.
	 */
	public final static byte Tag_L_buildingID = 0x7d;
	public final static byte Tag_L_floorID = 0x7e;
	public final static byte Tag_L_SoundModeID = 0x7f;

	/**
	 * These five are declared out of order: 49 and 32, 33, 34 and 36 fill gaps in the decimal run
	 * above.
	 */
	public final static byte Tag_L_lockerFlags = 49;
	public final static byte Tag_L_fingerCheckMode = 32;
	public final static byte Tag_L_fingerCheckParam = 33;
	public final static byte Tag_L_allowedOpenMode = 34; // allowedOpenMode
	public final static byte Tag_L_gsmSignal = 36; // gsmSignal

	/**
	 * A literal from 0x80 up is an int above 127, so it needs the (byte) cast, and the stored
	 * value is negative: (byte) 0x80 is -128.
	 */
	public final static byte Tag_L_AllowAlwaysOpen = (byte) 0x80;
	public final static byte Tag_L_AllowLongTimeOpenedAlert = (byte) 0x81;
	public final static byte Tag_L_RemoteControllerID = (byte) 0x82;
	public final static byte Tag_L_CardGuestType = (byte) 0x83;
	public final static byte Tag_L_ForcePin = (byte) 0x84;
	public final static byte Tag_D_TimeFormat = (byte) 0x85;
	public final static byte Tag_L_TimeOpen = (byte) 0x86;
	public final static byte Tag_L_IdentificationCardID = (byte) 0x87;
	public final static byte Tag_L_WorkSector = (byte) 0x88;// 0：非辅助区；1：辅助区
	public final static byte Tag_L_RoomState = (byte) 0x89;
	public final static byte Tag_D_OVER = (byte) 0x8a;
	public final static byte Tag_M_DoorComState = (byte) 0x8b;
	public final static byte Tag_L_PINRetry = (byte) 0x8c;
	public final static byte Tag_D_ComPort = (byte) 0x8d;
	public final static byte Tag_M_Custom = (byte) 0x8e;
	public final static byte Tag_L_PopedomStatus = (byte) 0x8f;
	/**
	 * At 0x90, which is -112 as a byte, Tag_M_GetOperateType is the highest tag declared.
	 */
	public static final byte Tag_M_GetOperateType = (byte) 0x90;

	/**
	 * Payload types are the ints 0 to 5 written in binary; the security variants count upward by
	 * one from 0b01, and every value fits in three bits.
	 */
	public static final int PAYLOAD_DEFAULT = 0b00;
	public static final int PAYLOAD_SECURITY_SESSION_V3 = 0b01;
	public static final int PAYLOAD_SECURITY_FORWARD_TO_LOCKER_V3 = 0b10;
	public static final int PAYLOAD_SECURITY_SMS_V3 = 0b11;
	public static final int PAYLOAD_SECURITY_UDP_V3 = 0b100;
	public static final int PAYLOAD_SECURITY_UDP_FILETRANS = 0b101;

	/**
	 * The SPI values are 0x21, 0x22 and 0x24, and 0x23 is not assigned here; ERROR_PACKET_SPI (23)
	 * is the reply code for a bad Security Parameter Index.
	 */
	public static final int SPI_DES = 0x21;
	public static final int SPI_3DES = 0x22;
	public static final int SPI_SM1_LV = 0x24;

	/**
	 * Bit 0x80 marks a response: it is masked off, the lower seven bits are named by a recursive
	 * call, and "(Response)" is appended. For example, 0x91 masks to 0x11, which is 17, giving
	 * "Query_Status(Response)". The recursion is at most one level deep, because the masked value
	 * never has bit 0x80 set.
	 */
	public static String getKeywordName(final byte keyword) {
		if ((keyword & 0x80) != 0) {
			byte kw = (byte) (keyword & 0x7f);
			return getKeywordName(kw) + "(Response)";
		}

		// Only values 0 to 127 reach this switch, so every label it can match is a non-negative
		// constant.
		switch (keyword) {

		case Keyword_Time_Synchronize:
			return "Time_Synchronize";
		case Keyword_Online_Notify:
			return "Online_Notify";
		case Keyword_Upload_Status:
			return "Upload_Status";
		case Keyword_Upload_Record:
			return "Upload_Record";
		case Keyword_Download_File:
			return "Download_File";
		case Keyword_Data_Changed_Notify:
			return "Data_Changed_Notify";
		case Keyword_Initialize_Session:
			return "Initialize_Session";

		case Keyword_Welcome:
			return "Welcome";
		case Keyword_Query_Status:
			return "Query_Status";
		case Keyword_Reset_Notify:
			return "Reset_Notify";
		case Keyword_Upgrade_Notify:
			return "Upgrade_Notify";
		case Keyword_Setup_Device:
			return "Setup_Device";
		case Keyword_Setup_Key:
			return "Setup_Key";
		case Keyword_Forward:
			return "Forward";
		case Keyword_Setup_Parameter:
			return "Setup_Parameter";
		case Keyword_Put_Popedom:
			return "Put_Popedom";
		case Keyword_Get_Popedom:
			return "Get_Popedom";
		case Keyword_Remote_Control:
			return "Remote_Control";
		case Keyword_Update_PSAM:
			return "Update_PSAM";
		case Keyword_Register_Notify:
			return "Register_Notify";
		case Keyword_Read_IMSI:
			return "Read_IMSI";
		case Keyword_Read_File:
			return "Read_File";
		case Keyword_List_File:
			return "List_File";
		case Keyword_Touch_Session:
			return "Touch_Session";
		case Keyword_Invoke_Online:
			return "Invoke_Online";

		}

		// This is the fallback for any value without a case, including 0. Here the value is always
		// 0 to 127, so the mask changes nothing; toHexString writes no leading zero, so 9 gives
		// "(Unknown keyword 0x9)".
		return "(Unknown keyword 0x" + Integer.toHexString(keyword & 0xff) + ")";

	}

	/**
	 * Maps a tag byte to its log name with one switch. Unlike getKeywordName, it gives bit 0x80 no
	 * special meaning, because 0x80 to 0x90 are tags with their own cases.
	 */
	public static String getTagName(final byte tag) {
		switch (tag) {
		case Tag_D_code:
			return "D_code";
		case Tag_D_online:
			return "D_online";
		case Tag_D_type:
			return "D_type";
		case Tag_D_address:
			return "D_address";
		case Tag_M_version:
			return "M_version";
		case Tag_M_time:
			return "M_time";
		case Tag_D_recordType:
			return "D_recordType";
		case Tag_D_encryptInfo:
			return "D_encryptInfo";
		case Tag_D_matchCode:
			return "D_matchCode";
		case Tag_D_keyword:
			return "D_keyword";
		case Tag_D_resultCode:
			return "D_resultCode";
		case Tag_M_serverIP:
			return "M_serverIP";
		case Tag_M_serverPort:
			return "M_serverPort";
		case Tag_M_file:
			return "M_file";
		case Tag_M_offset:
			return "M_offset";
		case Tag_M_size:
			return "M_size";
		case Tag_M_content:
			return "M_content";
		case Tag_M_crc32:
			return "M_crc32";
		case Tag_M_crc16:
			return "M_crc16";
		case Tag_M_token:
			return "M_token";
		case Tag_M_keyNo:
			return "M_keyNo";
		case Tag_M_keyIndex:
			return "M_keyIndex";
		case Tag_M_keyData:
			return "M_keyData";
		case Tag_M_KCV:
			return "M_KCV";
		case Tag_L_status:
			return "L_status";
		case Tag_L_battery:
			return "L_battery";
		case Tag_L_temperature:
			return "L_temperature";
		case Tag_L_signal:
			return "L_signal";
		case Tag_L_areaID:
			return "L_areaID";
		case Tag_L_openDelay:
			return "L_openDelay";
		case Tag_L_PIN:
			return "L_PIN";
		case Tag_L_fingerCheckMode:
			return "L_fingerCheckMode";
		case Tag_L_fingerCheckParam:
			return "L_fingerCheckParam";
		case Tag_L_allowedOpenMode:
			return "L_allowedOpenMode";
		case Tag_L_fireLink:
			return "L_fireLink";
		case Tag_L_gsmSignal:
			return "L_gsmSignal";
		case Tag_L_defenceMode:
			return "L_defenceMode";
		case Tag_M_operate:
			return "M_operate";
		case Tag_L_popedomType:
			return "L_popedomType";
		case Tag_L_cardNo:
			return "L_cardNo";
		case Tag_M_fingerID:
			return "M_fingerID";
		case Tag_M_startTime:
			return "M_startTime";
		case Tag_M_endTime:
			return "M_endTime";
		case Tag_M_fingerCode:
			return "M_fingerCode";
		case Tag_L_controlType:
			return "L_controlType";
		case Tag_L_remoteOpenMode:
			return "L_remoteOpenMode";
		case Tag_M_APDU:
			return "M_APDU";
		case Tag_M_POR:
			return "M_POR";
		case Tag_L_lockerFlags:
			return "L_lockerFlags";
		case Tag_M_random:
			return "M_random";
		case Tag_M_IMSI:
			return "M_IMSI";
		case Tag_L_openType:
			return "L_openType";
		case Tag_L_openStatus:
			return "L_openStatus";
		case Tag_L_cardDataEx:
			return "L_cardDataEx";
		case Tag_L_cardDataEx2:
			return "L_cardDataEx2";
		case Tag_D_alertType:
			return "D_alertType";
		case Tag_D_alertData:
			return "D_alertData";
		case Tag_M_SM1Pack:
			return "M_SM1Pack";
		case Tag_D_refreshInterval:
			return "D_refreshInterval";
		case Tag_D_hardware:
			return "D_hardware";
		case Tag_L_popedomCapacity:
			return "L_popedomCapacity";
		case Tag_L_popedomCount:
			return "L_popedomCount";
		case Tag_L_fingerCapacity:
			return "L_fingerCapacity";
		case Tag_L_fingerCount:
			return "L_fingerCount";

		// The order of cases in a switch does not matter; what matters is that no value repeats,
		// since a repeated constant label does not compile.
		case Tag_D_deviceInfo:
			return "D_deviceInfo";
		case Tag_D_statusInfo:
			return "D_statusInfo";
		case Tag_D_record:
			return "D_record";
		case Tag_D_setup:
			return "D_setup";
		case Tag_D_parameter:
			return "D_parameter";
		case Tag_M_key:
			return "M_key";
		case Tag_L_popedom:
			return "L_popedom";
		case Tag_D_data:
			return "D_data";
		case Tag_M_notify:
			return "M_notify";
		case Tag_M_register:
			return "M_register";
		case Tag_L_openRecord:
			return "L_openRecord";
		case Tag_L_alertRecord:
			return "L_alertRecord";
		case Tag_L_openRecord3:
			return "L_openRecord3";
		case Tag_L_alertRecord3:
			return "L_alertRecord3";
		case Tag_M_busyTime:
			return "M_busyTime";
		case Tag_M_sourceMsisdn:
			return "M_sourceMsisdn";
		case Tag_M_serverURL:
			return "M_serverURL";
		case Tag_D_workStatus:
			return "D_workStatus";

		case Tag_M_request:
			return "M_request";
		case Tag_M_response:
			return "M_response";
		case Tag_M_secureHead:
			return "M_secureHead";
		case Tag_M_secureData:
			return "M_secureData";
		case Tag_M_authData:
			return "M_authData";
		case Tag_M_sessionId:
			return "M_sessionId";
		case Tag_M_counter:
			return "M_counter";
		case Tag_M_tag:
			return "M_tag";
		case Tag_M_customParam:
			return "M_customParam";
		case Tag_M_paramName:
			return "M_paramName";
		case Tag_M_paramValue:
			return "M_paramValue";
		case Tag_M_feature:
			return "M_feature";
		case Tag_M_vendor:
			return "M_vendor";
		case Tag_M_ICCID:
			return "M_ICCID";

		case Tag_D_DUID:
			return "D_DUID";
		case Tag_D_alertMode:
			return "D_alertMode";
		case Tag_L_networkMode:
			return "L_networkMode";
		case Tag_L_SdCapacity:
			return "L_SdCapacity";
		case Tag_L_SdFreeSpace:
			return "L_SdFreeSpace";
		case Tag_L_fileRecord3:
			return "Tag_L_fileRecord3";
		case Tag_M_location:
			return "M_location";
		case Tag_M_CameraParam:
			return "M_CameraParam";
		case Tag_M_CaptureProfile:
			return "M_CaptureProfile";
		case Tag_M_pattern:
			return "M_pattern";
		case Tag_M_resultValue:
			return "M_resultValue";

		case Tag_L_buildingID:
			return "L_buildingID";
		case Tag_L_floorID:
			return "L_floorID";
		case Tag_L_SoundModeID:
			return "L_SoundModeID";

		// These labels are negative byte values, such as -128 for Tag_L_AllowAlwaysOpen; they
		// match because the argument is a byte compared against the same cast value.
		case Tag_L_AllowAlwaysOpen:
			return "L_AllowAlwaysOpen";
		case Tag_L_AllowLongTimeOpenedAlert:
			return "L_AllowLongTimeOpenedAlert";
		case Tag_L_RemoteControllerID:
			return "L_RemoteControllerID";
		case Tag_L_CardGuestType:
			return "L_CardGuestType";
		case Tag_L_ForcePin:
			return "L_ForcePin";
		case Tag_D_TimeFormat:
			return "D_TimeFormat";
		case Tag_L_TimeOpen:
			return "L_TimeOpen";
		case Tag_L_IdentificationCardID:
			return "L_IdentificationCardID";
		case Tag_L_WorkSector:
			return "L_WorkSector";
		case Tag_L_RoomState:
			return "L_RoomState";
		case Tag_D_OVER:
			return "D_OVER";
		case Tag_M_DoorComState:
			return "Tag_M_DoorComState";
		case Tag_L_PINRetry:
			return "Tag_L_PINRetry";
		case Tag_D_ComPort:
			return "Tag_D_ComPort";
		case Tag_M_Custom:
			return "Tag_M_Custom";
		case Tag_L_PopedomStatus:
			return "Tag_L_PopedomStatus";
		case Tag_M_GetOperateType:
			return "Tag_M_GetOperateType";
		}

		// Any tag without a case lands here. The mask is needed because tags are signed bytes:
		// (byte) 0x91 is -111, and toHexString(-111) would print "ffffff91", whereas masking gives
		// "91".
		return "(UnknownTag-0x" + Integer.toHexString(tag & 0xff) + ")";
	}

}
