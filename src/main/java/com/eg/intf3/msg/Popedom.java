/*
 * Holds one permission record for a card, fingerprint, remote controller or identification card,
 * fills it from an XML element via fromXml, and turns it into a TLV byte message via toArray.
 * Callers set fields through the setters or fromXml, then call toArray, which appends one TLV per
 * present identifier or PIN plus fixed door, guest-type and schedule TLVs. gnrDTimeFormat packs
 * the schedule from the use flags and the date, clock and weekday fields, and an all-zero result
 * is replaced by a fixed every-weekday schedule. An object built with the boolean constructor is
 * time-only and serialises to just a timestamp and an end marker.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

import ssin.util.DateProcess;
import ssin.util.MyConverter;

public class Popedom implements Serializable {

	private static final long serialVersionUID = -3092835326988909534L;

	/**
	 * Operation codes sent as the single byte of the operate TLV; the cast in toArray keeps only
	 * the low eight bits of whatever value is set.
	 */
	public static final int PopedomOperate_Add_or_Modify = 0;
	public static final int PopedomOperate_Delete = 1;
	public static final int PopedomOperate_Modify = 2;
	public static final int PopedomOperate_ClearAll = 3;
	public static final int PopedomOperate_ReportLoss = 4;
	public static final int PopedomOperate_CancelReportLoss = 5;

	/**
	 * Permission kinds sent as the single byte of the popedomType TLV.
	 */
	public static final int PopedomType_OpenDoor = 1;
	public static final int PopedomType_Night_Patrol = 2;
	public static final int PopedomType_Finger_Identify = 3;
	public static final int PopedomType_Check_Attendance = 4;
	public static final int PopedomType_Meeting_Sign_In = 5;

	/**
	 * Status values are only stored and returned by this class; toArray does not encode status.
	 */
	public static final int PopedomStatus_OK = 0;
	public static final int PopedomStatus_Lost = 1;
	public static final int PopedomStatus_None = 2;
	public static final int PopedomStatus_UnKnow = 0x10;

	private int operate;
	private int type;

	/**
	 * Identifier arrays are sent unchanged, and a null or empty one (as judged by
	 * ByteUtils.isEmpty) leaves its TLV out of the message.
	 */
	private byte[] cardNo;
	private byte[] fingerID;
	private byte[] fingerCode;
	private byte[] remoteControllerID;
	private byte[] identificationCardID;
	/**
	 * PIN strings are encoded by String.getBytes with the platform default charset; null leaves
	 * the TLV out.
	 */
	private String pin;
	private String forcePin;
	/**
	 * timeOpenBit0 is 0 for timer open and 1 for timer close; timeOpenBit21 is 0, 1 or 2 for door
	 * 1, door 2 or both; gnrLTimeOpen packs the two into one byte.
	 */
	private int timeOpenBit0 = 0;
	private int timeOpenBit21 = 0;
	private int cardGuestType = 0;
	/**
	 * Seconds since the epoch truncated to int, taken at construction; only the time-only message
	 * sends it, as four bytes.
	 */
	private int time = 0;
	/**
	 * Kept as 0 or 1 and sent as the end-marker byte, but only in time-only messages.
	 */
	private int isLast = 0;

	/**
	 * Each flag sets one bit of the flag byte in gnrDTimeFormat and also decides whether the
	 * matching date, clock or weekday bytes are filled or left zero.
	 */
	private boolean useDate = false;
	private boolean useTime = false;
	private boolean useWeek = false;
	private boolean useContinuousTime = false;
	private boolean useUnlimitedTime = false;

	/**
	 * The dates feed the day-number bytes only when useDate is set; the hour and minute fields
	 * feed the clock bytes only when useTime is set.
	 */
	private Date startDate;
	private Date endDate;
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	private boolean onSunday = false;
	private boolean onMonday = false;
	private boolean onTuesday = false;
	private boolean onWednesday = false;
	private boolean onThursday = false;
	private boolean onFriday = false;
	private boolean onSaturday = false;

	/**
	 * Used by fromXml and toString only; toArray never emits it.
	 */
	private String customId;

	/**
	 * When true, toArray ignores every other field except time and isLast.
	 */
	private boolean justTime;

	private int status;

	/**
	 * Default record: add-or-modify, open-door type, no identifiers, status None, and the current
	 * time.
	 */
	public Popedom() {
		operate = PopedomOperate_Add_or_Modify;
		type = PopedomType_OpenDoor;
		cardNo = null;
		fingerID = null;
		fingerCode = null;
		time = (int) (System.currentTimeMillis() / 1000);
		justTime = false;
		status = PopedomStatus_None;
	}

	/**
	 * Whatever the argument, the object enters time-only mode with isLast 1; operate, type and
	 * status keep their field default of 0.
	 */
	public Popedom(boolean justTime) {
		time = (int) (System.currentTimeMillis() / 1000);
		isLast = 1;
		this.justTime = true;
	}

	public Popedom(byte[] cardNo) {
		this();
		this.cardNo = cardNo;
	}

	/**
	 * Stores the number as an eight-byte array, the same width setCardNoL uses.
	 */
	public Popedom(long cardNo) {
		this();
		this.cardNo = ByteUtils.getArrayFromLong(cardNo, 8);
	}

	public Popedom(byte[] fingerID, byte[] fingerCode) {
		this();
		this.fingerID = fingerID;
		this.fingerCode = fingerCode;
	}

	/**
	 * The finger number becomes a four-byte array, matching setFingerIDInt.
	 */
	public Popedom(int fingerID, byte[] fingerCode) {
		this();
		this.fingerID = ByteUtils.getArrayFromLong(fingerID, 4);
		this.fingerCode = fingerCode;
	}

	/**
	 * In time-only mode only the time and end marker are written and the method returns early.
	 * Otherwise operate and type always come first, then each present identifier or PIN, then the
	 * door/timer byte, the guest-type byte and the schedule block, which are written every time.
	 */
	public byte[] toArray() {
		ByteBuffer buffer = new ByteBuffer();
		if (justTime) {
			buffer.add(new TLV(Constants.Tag_M_time, ByteUtils.getArrayFromLong(time,
					4)));
			buffer.add(new TLV(Constants.Tag_D_OVER, new byte[] { (byte) isLast }));
			return buffer.toArrayAndClose();
		}
		buffer.add(new TLV(Constants.Tag_M_operate, new byte[] { (byte) operate }));
		buffer.add(new TLV(Constants.Tag_L_popedomType, new byte[] { (byte) type }));
		if (!ByteUtils.isEmpty(cardNo)) {
			buffer.add(new TLV(Constants.Tag_L_cardNo, cardNo));
		}
		if (!ByteUtils.isEmpty(fingerID)) {
			buffer.add(new TLV(Constants.Tag_M_fingerID, fingerID));
			// fingerCode is written only inside this branch, so a finger code with no finger ID is
			// never sent.
			if (!ByteUtils.isEmpty(fingerCode)) {
				buffer.add(new TLV(Constants.Tag_M_fingerCode, fingerCode));
			}
		}
		if (!ByteUtils.isEmpty(remoteControllerID)) {
			buffer.add(new TLV(Constants.Tag_L_RemoteControllerID, remoteControllerID));
		}
		if (!ByteUtils.isEmpty(identificationCardID)) {
			buffer.add(new TLV(Constants.Tag_L_IdentificationCardID, identificationCardID));
		}
		if (pin != null) {
			buffer.add(new TLV(Constants.Tag_L_PIN, pin.getBytes()));
		}
		if (forcePin != null) {
			buffer.add(new TLV(Constants.Tag_L_ForcePin, forcePin.getBytes()));
		}
		// Written even when the door and timer were never set, in which case both fields are 0 and
		// so is the packed value.
		buffer.add(new TLV(Constants.Tag_L_TimeOpen, new byte[] { gnrLTimeOpen() }));
		buffer.add(new TLV(Constants.Tag_L_CardGuestType, new byte[] { (byte) cardGuestType }));
		byte[] dTimeForamt = gnrDTimeFormat();
		// With no use flag set and no weekday data every byte is zero, so the sum is zero and the
		// all-week default below is sent instead; any set flag makes the flag byte nonzero and
		// keeps the computed block.
		if (ByteUtils.sumOfArray(dTimeForamt) == 0) {
			dTimeForamt = gnrAllValidDTimeFormat();
		}
		buffer.add(new TLV(Constants.Tag_D_TimeFormat, dTimeForamt));
		return buffer.toArrayAndClose();
	}

	public int getOperate() {
		return operate;
	}

	public void setOperate(int operate) {
		this.operate = operate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getCardNo() {
		return cardNo;
	}

	public long getCardNoL() {
		return ByteUtils.getLongFromArray(cardNo);
	}

	public void setCardNo(byte[] cardNo) {
		this.cardNo = cardNo;
	}

	public void setCardNoL(long cardNo) {
		this.cardNo = ByteUtils.getArrayFromLong(cardNo, 8);
	}

	public byte[] getFingerID() {
		return fingerID;
	}

	public int getFingerIDInt() {
		return ByteUtils.getIntFromArray(fingerID);
	}

	public void setFingerID(byte[] fingerID) {
		this.fingerID = fingerID;
	}

	public void setFingerIDInt(int fingerID) {
		this.fingerID = ByteUtils.getArrayFromLong(fingerID, 4);
	}

	public byte[] getFingerCode() {
		return fingerCode;
	}

	public void setFingerCode(byte[] fingerCode) {
		this.fingerCode = fingerCode;
	}

	public byte[] getRemoteControllerID() {
		return remoteControllerID;
	}

	public int getRemoteControllerIDInt() {
		return ByteUtils.getIntFromArray(remoteControllerID);
	}

	public void setRemoteControllerID(byte[] remoteControllerID) {
		this.remoteControllerID = remoteControllerID;
	}

	public void setRemoteControllerIDInt(int remoteControllerID) {
		this.remoteControllerID = ByteUtils.getArrayFromLong(remoteControllerID, 4);
	}

	public byte[] getIdentificationCardID() {
		return identificationCardID;
	}

	public long getIdentificationCardIDL() {
		return ByteUtils.getLongFromArray(identificationCardID);
	}

	public void setIdentificationCardID(byte[] identificationCardID) {
		this.identificationCardID = identificationCardID;
	}

	public void setIdentificationCardIDL(long identificationCardID) {
		this.identificationCardID = ByteUtils.getArrayFromLong(identificationCardID, 8);
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getForcePin() {
		return forcePin;
	}

	public void setForcePin(String forcePin) {
		this.forcePin = forcePin;
	}

	public int getCardGuestType() {
		return cardGuestType;
	}

	public void setCardGuestType(int cardGuestType) {
		this.cardGuestType = cardGuestType;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast ? 1 : 0;
	}

	public boolean isLast() {
		return (isLast == 1);
	}

	/**
	 * Timer open is the default because timeOpenBit0 starts at 0.
	 */
	public void setTimerOpen() {
		this.timeOpenBit0 = 0;
	}

	public boolean isTimerOpen() {
		if (timeOpenBit0 == 0) {
			return true;
		}
		return false;
	}

	public void setTimerClose() {
		this.timeOpenBit0 = 1;
	}

	public boolean isTimerClose() {
		if (timeOpenBit0 == 1) {
			return true;
		}
		return false;
	}

	/**
	 * The three door setters share timeOpenBit21, so each call replaces the earlier choice; door 1
	 * is the default value 0.
	 */
	public void setControlDoor1() {
		this.timeOpenBit21 = 0;
	}

	public boolean isControlDoor1() {
		if (timeOpenBit21 == 0) {
			return true;
		}
		return false;
	}

	public void setControlDoor2() {
		this.timeOpenBit21 = 1;
	}

	public boolean isControlDoor2() {
		if (timeOpenBit21 == 1) {
			return true;
		}
		return false;
	}

	public void setControlDoor1And2() {
		this.timeOpenBit21 = 2;
	}

	public boolean isControlDoor1And2() {
		if (timeOpenBit21 == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a bit string of the two-digit binary door value followed by the timer bit, e.g. both
	 * doors (2) with timer close gives "10" plus "1", that is "101", and parses it into one byte.
	 */
	private byte gnrLTimeOpen() {
		String strb = "" + ByteUtils.toBinary(timeOpenBit21, 2) + timeOpenBit0;
		return ByteUtils.parseBinary(strb);
	}

	/**
	 * Fallback schedule: zero date and clock bytes, all seven weekday bits set, and a flag string
	 * whose only 1 sits in the useWeek position of the order used by gnrDTimeFormat.
	 */
	private byte[] gnrAllValidDTimeFormat() {
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(new byte[4]);
		buffer.add(new byte[4]);
		buffer.add(ByteUtils.parseBinary("1111111"));
		buffer.add(ByteUtils.parseBinary("00100"));
		return buffer.toArrayAndClose();
	}

	/**
	 * Packs the schedule as four date bytes, four clock bytes, a weekday byte and a flag byte. The
	 * date bytes are filled only when useDate is on and both dates are set; otherwise they stay
	 * zero while the useDate flag bit can still be 1.
	 */
	private byte[] gnrDTimeFormat() {
		ByteBuffer buffer = new ByteBuffer();

		if (useDate && startDate != null && endDate != null) {
			// Day numbers count 31-day months from a year offset that is the calendar year minus
			// 2000, since getYear returns years since 1900. For offset 5, month 3, day 15:
			// (5*12+3)*31+15 = 1968, written as two bytes. The deprecated Date getters use the
			// default time zone.
			int startDayNum = ((startDate.getYear() + 1900 - 2000) * 12
					+ (startDate.getMonth() + 1))
					* 31 + startDate.getDate();
			int endDayNum = ((endDate.getYear() + 1900 - 2000) * 12
					+ (endDate.getMonth() + 1))
					* 31 + endDate.getDate();
			buffer.add(ByteUtils.getArrayFromLong(startDayNum, 2));
			buffer.add(ByteUtils.getArrayFromLong(endDayNum, 2));
		} else {
			buffer.add(new byte[4]);
		}

		if (useTime) {
			// Hours and minutes go out as single raw bytes; the single-field setters keep them
			// within 0-23 and 0-59, but setStartEndTime and the Date-based setters write them
			// without that check.
			buffer.add((byte) startHour);
			buffer.add((byte) startMinute);
			buffer.add((byte) endHour);
			buffer.add((byte) endMinute);
		} else {
			buffer.add(new byte[4]);
		}

		if (useWeek) {
			// Saturday is the leftmost character and Sunday the rightmost, e.g. Monday and Friday
			// only gives "0100010".
			String weekBits = ""
					+ (onSaturday ? "1" : "0")
					+ (onFriday ? "1" : "0")
					+ (onThursday ? "1" : "0")
					+ (onWednesday ? "1" : "0")
					+ (onTuesday ? "1" : "0")
					+ (onMonday ? "1" : "0")
					+ (onSunday ? "1" : "0");
			buffer.add(ByteUtils.parseBinary(weekBits));
		} else {
			buffer.add((byte) 0x00);
		}

		// Flag order from the left is unlimited, continuous, week, time, date; setContinuousTime
		// alone yields "01011".
		String flagBits = "" + (useUnlimitedTime ? "1" : "0")
				+ (useContinuousTime ? "1" : "0") + (useWeek ? "1" : "0")
				+ (useTime ? "1" : "0") + (useDate ? "1" : "0");
		buffer.add(ByteUtils.parseBinary(flagBits));

		return buffer.toArrayAndClose();
	}

	public boolean isUseDate() {
		return useDate;
	}

	public void setUseDate(boolean useDate) {
		this.useDate = useDate;
	}

	public boolean isUseTime() {
		return useTime;
	}

	public void setUseTime(boolean useTime) {
		this.useTime = useTime;
	}

	public boolean isUseWeek() {
		return useWeek;
	}

	public void setUseWeek(boolean useWeek) {
		this.useWeek = useWeek;
	}

	public boolean isUseContinuousTime() {
		return useContinuousTime;
	}

	public void setUseContinuousTime(boolean useContinuousTime) {
		this.useContinuousTime = useContinuousTime;
	}

	public boolean isUseUnlimitedTime() {
		return useUnlimitedTime;
	}

	public void setUseUnlimitedTime(boolean useUnlimitedTime) {
		this.useUnlimitedTime = useUnlimitedTime;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getStartHour() {
		return startHour;
	}

	/**
	 * An out-of-range value is dropped without notice and the earlier hour stays; the three
	 * setters below behave the same for their ranges.
	 */
	public void setStartHour(int startHour) {
		if (startHour < 0 || startHour > 23)
			return;
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		if (startMinute < 0 || startMinute > 59)
			return;
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		if (endHour < 0 || endHour > 23)
			return;
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		if (endMinute < 0 || endMinute > 59)
			return;
		this.endMinute = endMinute;
	}

	public boolean isOnSunday() {
		return onSunday;
	}

	public void setOnSunday(boolean onSunday) {
		this.onSunday = onSunday;
	}

	public boolean isOnMonday() {
		return onMonday;
	}

	public void setOnMonday(boolean onMonday) {
		this.onMonday = onMonday;
	}

	public boolean isOnTuesday() {
		return onTuesday;
	}

	public void setOnTuesday(boolean onTuesday) {
		this.onTuesday = onTuesday;
	}

	public boolean isOnWednesday() {
		return onWednesday;
	}

	public void setOnWednesday(boolean onWednesday) {
		this.onWednesday = onWednesday;
	}

	public boolean isOnThursday() {
		return onThursday;
	}

	public void setOnThursday(boolean onThursday) {
		this.onThursday = onThursday;
	}

	public boolean isOnFriday() {
		return onFriday;
	}

	public void setOnFriday(boolean onFriday) {
		this.onFriday = onFriday;
	}

	public boolean isOnSaturday() {
		return onSaturday;
	}

	public void setOnSaturday(boolean onSaturday) {
		this.onSaturday = onSaturday;
	}

	/**
	 * Turns on date, clock and continuous mode together and takes hours and minutes from the two
	 * Date values, whose getters are called directly, so neither may be null. useWeek keeps
	 * whatever it was.
	 */
	public void setContinuousTime(Date startTime, Date endTime) {
		this.useDate = true;
		this.useTime = true;
		this.useContinuousTime = true;
		this.startDate = startTime;
		this.endDate = endTime;
		this.startHour = startTime.getHours();
		this.startMinute = startTime.getMinutes();
		this.endHour = endTime.getHours();
		this.endMinute = endTime.getMinutes();
	}

	/**
	 * Copies dates and clock times but sets no use flag, so toArray encodes them only if the
	 * caller also turns on useDate or useTime.
	 */
	public void setDateTime(Date startTime, Date endTime) {
		this.startDate = startTime;
		this.endDate = endTime;
		this.startHour = startTime.getHours();
		this.startMinute = startTime.getMinutes();
		this.endHour = endTime.getHours();
		this.endMinute = endTime.getMinutes();
	}

	public void setStartEndDate(Date startDate, Date endDate) {
		this.useDate = true;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Turns on useTime and stores the values without the range checks done by setStartHour and the
	 * others.
	 */
	public void setStartEndTime(int startHour, int startMinute, int endHour,
			int endMinute) {
		this.useTime = true;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}

	/**
	 * Turns on useWeek even when every argument is false, which gives a zero weekday byte but a
	 * nonzero flag byte, so the all-week fallback is not used.
	 */
	public void setWeekDays(boolean sunday, boolean monday, boolean tuesday,
			boolean wednesday, boolean thursday, boolean friday,
			boolean saturday) {
		this.useWeek = true;
		this.onSunday = sunday;
		this.onMonday = monday;
		this.onTuesday = tuesday;
		this.onWednesday = wednesday;
		this.onThursday = thursday;
		this.onFriday = friday;
		this.onSaturday = saturday;
	}

	/**
	 * Readable schedule for toString: unlimited wins over continuous; otherwise the date, clock
	 * and weekday parts are joined, giving an empty string when none is set. Minutes print without
	 * zero padding, e.g. 8:5.
	 */
	private String timeFormatShow() {
		if (useUnlimitedTime) {
			return "Unlimited Time";
		}
		if (useContinuousTime) {
			return "TimePeriod: "
					+ DateProcess.toString(startDate, "yyyy-MM-dd HH:mm")
					+ " ~ "
					+ DateProcess.toString(endDate, "yyyy-MM-dd HH:mm");
		}
		String str = "";
		if (useDate) {
			str += " DatePeriod: "
					+ DateProcess.toString(startDate, "yyyy-MM-dd") + " ~ "
					+ DateProcess.toString(endDate, "yyyy-MM-dd");
		}
		if (useTime) {
			str += " TimePeriod: " + startHour + ":" + startMinute + " ~ "
					+ endHour + ":" + endMinute;
		}
		if (useWeek) {
			str += " WeekDays: " + (onSunday ? "Sunday " : "")
					+ (onMonday ? "Monday " : "") + (onTuesday ? "Tuesday " : "")
					+ (onWednesday ? "Wednesday " : "")
					+ (onThursday ? "Thursday " : "") + (onFriday ? "Friday " : "")
					+ (onSaturday ? "Saturday " : "");
		}
		return str;
	}

	public String getCustomId() {
		return customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public boolean isJustTime() {
		return justTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Prints identifiers through MyConverter and the PINs as plain text; fingerCode and status are
	 * not included.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Popedom [");
		builder.append("operate=" + operate);
		builder.append(", type=" + type);
		builder.append(", cardNo=" + (cardNo != null ? MyConverter.showByteArray16(cardNo) : "null"));
		builder.append(", fingerID=" + (fingerID != null ? MyConverter.showByteArray16(fingerID) : "null"));
		builder.append(", remoteControllerID=" + (remoteControllerID != null ? MyConverter.showByteArray16(remoteControllerID) : "null"));
		builder.append(", identificationCardID=" + (identificationCardID != null ? MyConverter.showByteArray16(identificationCardID) : "null"));
		builder.append(", pin=" + pin);
		builder.append(", forcePin=" + forcePin);
		builder.append(", timerOpen=" + isTimerOpen());
		builder.append(", controlDoor1=" + isControlDoor1());
		builder.append(", controlDoor2=" + isControlDoor2());
		builder.append(", controlDoor12=" + isControlDoor1And2());
		builder.append(", cardGuestType=" + cardGuestType);
		builder.append(", isLast=" + this.isLast());
		builder.append(", timeFormat=" + timeFormatShow());
		builder.append(", customId=" + this.getCustomId());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Fills this object from child elements of root and returns "ok", or an error message instead
	 * of throwing; any exception from number, hex or date parsing becomes a "fromXml error"
	 * message. Fields already set before an error stay changed, since nothing is rolled back.
	 */
	public String fromXml(Element root) {
		try {
			boolean useNumber = false;
			// Only the presence of the attribute matters, never its value. With it, cardNo,
			// fingerID and remoteControllerID are read as decimal numbers, otherwise as hex;
			// fingerCode and identificationCardID are always hex.
			if (root.hasAttribute("useNumber")) {
				useNumber = true;
			}
			Element elm;
			Element elm2;
			elm = XmlUtils.findElementByTag(root, "operate");
			if (elm != null) {
				setOperate(Integer.parseInt(elm.getTextContent().trim()));
			}
			elm = XmlUtils.findElementByTag(root, "type");
			if (elm != null) {
				setType(Integer.parseInt(elm.getTextContent().trim()));
			}
			elm = XmlUtils.findElementByTag(root, "cardNo");
			if (elm != null) {
				if(!useNumber) {
					setCardNo(ByteUtils.hexToByteArray(elm.getTextContent().trim()));
				} else {
					setCardNoL(Long.parseLong(elm.getTextContent().trim()));
				}
			}
			elm = XmlUtils.findElementByTag(root, "fingerID");
			if(elm != null) {
				if(!useNumber) {
					setFingerID(ByteUtils.hexToByteArray(elm.getTextContent().trim()));
				} else {
					setFingerIDInt(Integer.parseInt(elm.getTextContent().trim()));
				}
			}
			elm = XmlUtils.findElementByTag(root, "fingerCode");
			if(elm != null) {
				setFingerCode(ByteUtils.hexToByteArray(elm.getTextContent().trim()));
			}
			elm = XmlUtils.findElementByTag(root, "remoteControllerID");
			if (elm != null) {
				if(!useNumber) {
					setRemoteControllerID(ByteUtils.hexToByteArray(elm.getTextContent().trim()));
				} else {
					setRemoteControllerIDInt(Integer.parseInt(elm.getTextContent().trim()));
				}
			}
			elm = XmlUtils.findElementByTag(root, "identificationCardID");
			if (elm != null) {
				setIdentificationCardID(ByteUtils.hexToByteArray(elm.getTextContent().trim()));
			}
			elm = XmlUtils.findElementByTag(root, "pin");
			if (elm != null) {
				setPin(elm.getTextContent().trim());
			}
			elm = XmlUtils.findElementByTag(root, "forcePin");
			if (elm != null) {
				setForcePin(elm.getTextContent().trim());
			}
			elm = XmlUtils.findElementByTag(root, "timerOpen");
			if (elm != null) {
				// 0 selects timer open; any other number selects timer close.
				if (Integer.parseInt(elm.getTextContent().trim()) == 0) {
					setTimerOpen();
				} else {
					setTimerClose();
				}
			}
			elm = XmlUtils.findElementByTag(root, "controlDoor");
			if (elm != null) {
				int controlDoor = Integer.parseInt(elm.getTextContent().trim());
				// 0 and 1 pick a single door; every other number, negatives included, picks both
				// doors.
				if (controlDoor == 0) {
					setControlDoor1();
				} else if (controlDoor == 1) {
					setControlDoor2();
				} else {
					setControlDoor1And2();
				}
			}
			elm = XmlUtils.findElementByTag(root, "cardGuestType");
			if (elm != null) {
				setCardGuestType(Integer.parseInt(elm.getTextContent().trim()));
			}
			elm = XmlUtils.findElementByTag(root, "isLast");
			if (elm != null) {
				setLast(Integer.parseInt(elm.getTextContent().trim()) == 1);
			}
			// Schedule modes are checked in order: an unlimited element wins and its content is
			// not read; otherwise continuous time; only when neither is present are date, clock
			// and week read, and those three can combine.
			elm = XmlUtils.findElementByTag(root, "useUnlimitedTime");
			if (elm != null) {
				setUseUnlimitedTime(true);
			} else {
				elm = XmlUtils.findElementByTag(root, "useContinuousTime");
				if (elm != null) {
					elm2 = XmlUtils.findElementByTag(elm, "startTime");
					if (elm2 == null) {
						return "Lack of necessary Element: useContinuousTime->startTime";
					}
					Date dStartTime = DateProcess.toDate(elm2.getTextContent().trim(), "yyyy-MM-dd HH:mm");
					
					elm2 = XmlUtils.findElementByTag(elm, "endTime");
					if (elm2 == null) {
						return "Lack of necessary Element: useContinuousTime->endTime";
					}
					Date dEndTime = DateProcess.toDate(elm2.getTextContent().trim(), "yyyy-MM-dd HH:mm");
					
					// An end equal to the start passes; only an end earlier than the start is
					// rejected.
					if (dStartTime == null || dEndTime == null
							|| dEndTime.getTime() < dStartTime.getTime()) {
						return "Time format is not valid: useContinuousTime";
					}
					setContinuousTime(dStartTime, dEndTime);
				} else {
					elm = XmlUtils.findElementByTag(root, "useDate");
					if (elm != null) {
						elm2 = XmlUtils.findElementByTag(elm, "startDate");
						if (elm2 == null) {
							return "Lack of necessary Element: useDate->startDate";
						}
						Date dStartDate = DateProcess.toDate(elm2
								.getTextContent().trim(), "yyyy-MM-dd");
						
						elm2 = XmlUtils.findElementByTag(elm, "endDate");
						if (elm2 == null) {
							return "Lack of necessary Element: useDate->endDate";
						}
						
						Date dEndDate = DateProcess.toDate(elm2
								.getTextContent().trim(), "yyyy-MM-dd");
						if (dStartDate == null || dEndDate == null
								|| dEndDate.getTime() < dStartDate.getTime()) {
							return "Time format is not valid: useDate";
						}
						setStartEndDate(dStartDate, dEndDate);
					}

					elm = XmlUtils.findElementByTag(root, "useTime");
					if (elm != null) {
						elm2 = XmlUtils.findElementByTag(elm, "startTime");
						if (elm2 == null) {
							return "Lack of necessary Element: useTime->startTime";
						}
						// The clock text is joined to a fixed day so the "yyyy-MM-dd HH:mm"
						// pattern accepts it, and only hours and minutes are kept afterwards. No
						// ordering check is made, so an end earlier than the start is not rejected
						// here.
						Date dStartTime = DateProcess.toDate("2013-12-06 "
								+ elm2.getTextContent().trim(),
								"yyyy-MM-dd HH:mm");
								
						elm2 = XmlUtils.findElementByTag(elm, "endTime");
						if (elm2 == null) {
							return "Lack of necessary Element: useTime->endTime";
						}
						Date dEndTime = DateProcess.toDate("2013-12-06 "
								+ elm2.getTextContent().trim(),
								"yyyy-MM-dd HH:mm");
						if (dStartTime == null || dEndTime == null) {
							return "Time format is not valid: useTime";
						}
						setStartEndTime(dStartTime.getHours(),
								dStartTime.getMinutes(), dEndTime.getHours(),
								dEndTime.getMinutes());
					}

					elm = XmlUtils.findElementByTag(root, "useWeek");
					if (elm != null) {
						// Each day is switched on when its child element exists, whatever text it
						// holds.
						boolean sunday = XmlUtils.findElementByTag(elm,
								"sunday") != null;
						boolean monday = XmlUtils.findElementByTag(elm,
								"monday") != null;
						boolean tuesday = XmlUtils.findElementByTag(elm,
								"tuesday") != null;
						boolean wednesday = XmlUtils.findElementByTag(elm,
								"wednesday") != null;
						boolean thursday = XmlUtils.findElementByTag(elm,
								"thursday") != null;
						boolean friday = XmlUtils
								.findElementByTag(elm, "friday") != null;
						boolean saturday = XmlUtils.findElementByTag(elm,
								"saturday") != null;
						setWeekDays(sunday, monday, tuesday, wednesday,
								thursday, friday, saturday);
					}
				}
			}
			// Read after the schedule, so an early return on a schedule error leaves customId
			// unset.
			elm = XmlUtils.findElementByTag(root, "customId");
			if(elm != null) {
				setCustomId(elm.getTextContent().trim());
			}
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
		return "ok";
	}
}
