/*
 * Describes one access rule (popedom) and serialises it for a card. The rule covers the guest
 * type, the exception flag, the target type and IDs, and optional date, time-of-day and weekday
 * limits. toArray writes a length byte, then a control byte that packs the flags. After that it
 * writes only the sections whose flags are set: the date range, the time window, the weekday mask
 * and the 4-byte target IDs, in that order. The setters only record values; all encoding happens
 * in toArray.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;

import java.util.Date;

public class WCardPopedom {

	public static final int CardGuestType_Guest = 0;
	public static final int CardGuestType_Host = 1;
	
	public static final int CardOperTargetType_Door = 0;
	public static final int CardOperTargetType_Building = 1;
	public static final int CardOperTargetType_Floor = 2;
	public static final int CardOperTargetType_Region = 3;
	
	private int cardGuestType = CardGuestType_Guest;
	private boolean isExcept = false;
	private int targetType = CardOperTargetType_Door;
	/**
	 * Each ID becomes 4 bytes in toArray; a null or empty array writes no target section.
	 */
	private int[] targetIDs;
	
	// 日期、时间、星期限制
	private boolean useDate = false;
	private boolean useTime = false;
	private boolean useWeek = false;
	
	/** 连续使用 */
	private boolean useContinuousTime = false;
	/** 无限制使用 */
	private boolean useUnlimitedTime = false;
	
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
	 * Turns on the date and time limits and marks the range as continuous. The hours and minutes
	 * come from Date.getHours/getMinutes, which use the default time zone.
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

	public void setStartEndDate(Date startDate, Date endDate) {

		this.useDate = true;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	public void setStartEndTime(int startHour, int startMinute, int endHour, int endMinute) {

		this.useTime = true;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}
	
	/**
	 * Stores the dates and times but sets no use flags, so nothing is written unless setUseDate or
	 * setUseTime is also called.
	 */
	public void setStartEndDateTime(Date startTime, Date endTime) {

		this.startDate = startTime;
		this.endDate = endTime;
		this.startHour = startTime.getHours();
		this.startMinute = startTime.getMinutes();
		this.endHour = endTime.getHours();
		this.endMinute = endTime.getMinutes();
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

	public void setWeekDays(boolean sunday, boolean monday, boolean tuesday, boolean wednesday, 
		boolean thursday, boolean friday, boolean saturday) {
		
		this.useWeek = true;
		this.onSunday = sunday;
		this.onMonday = monday;
		this.onTuesday = tuesday;
		this.onWednesday = wednesday;
		this.onThursday = thursday;
		this.onFriday = friday;
		this.onSaturday = saturday;
	}
	
	public void setUnlimitedTime(boolean useUnlimitedTime) {
		this.useUnlimitedTime = useUnlimitedTime;
	}

	public void setCardGuestType(int cardGuestType) {
		this.cardGuestType = cardGuestType;
	}

	public void setExcept(boolean isExcept) {
		this.isExcept = isExcept;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public void setTargetIDs(int[] targetIDs) {
		this.targetIDs = targetIDs;
	}

	/**
	 * Builds an 8-character bit string, most significant bit first: target type (2 bits), except,
	 * guest type (1 bit), not-continuous, week, time, date. For example, a host rule on floors
	 * with date and time limits, continuous and not an exception, gives "10"+"0"+"1"+"0"+"011" =
	 * 0x93.
	 */
	private byte gnrControllByte() {
		
		String tmpStr = "";
		if (this.useUnlimitedTime) {
			// Unlimited use clears the week, time and date flags on the object itself. Because
			// toArray calls this before checking those flags, their sections are skipped as well.
			this.useWeek = this.useTime = this.useDate = false;
		}
		tmpStr = (this.useWeek? "1": "0") + (this.useTime? "1": "0") + (this.useDate? "1": "0");
		tmpStr = (this.useContinuousTime? "0": "1") + tmpStr;
		tmpStr = ByteUtils.toBinary(this.cardGuestType, 1) + tmpStr;
		tmpStr = (this.isExcept? "1": "0") + tmpStr;
		tmpStr = ByteUtils.toBinary(this.targetType, 2) + tmpStr;
		return ByteUtils.parseBinary(tmpStr);
	}
	
	public byte[] toArray() {
		
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(gnrControllByte());
		
		if (this.useDate  && null != this.startDate && null != this.endDate) {
			// Day number = ((year-2000)*12 + month)*31 + day, written as 2 bytes. For example,
			// year offset 5, month 1, day 2 gives (60+1)*31+2 = 1893. The date section is skipped
			// if either date is null, even when useDate is set.
			int startDayNum = ((this.startDate.getYear() + 1900 - 2000) * 12 + (this.startDate.getMonth() + 1)) * 31 + this.startDate.getDate();
			int endDayNum = ((this.endDate.getYear() + 1900 - 2000) * 12 + (this.endDate.getMonth() + 1)) * 31 + this.endDate.getDate();
			buffer.add(ByteUtils.getArrayFromLong(startDayNum, 2));
			buffer.add(ByteUtils.getArrayFromLong(endDayNum, 2));
		}
		
		if (this.useTime) {
			// Each hour and minute takes one byte, written as start hour, start minute, end hour,
			// end minute.
			buffer.add((byte)this.startHour);
			buffer.add((byte)this.startMinute);
			buffer.add((byte)this.endHour);
			buffer.add((byte)this.endMinute);
		}
		
		if (this.useWeek) {
			// Seven bits from Saturday down to Sunday, so Sunday is the lowest bit. For example,
			// Monday and Friday give "0100010" = 0x22.
			String weekBits = (this.onSaturday? "1": "0") + (this.onFriday? "1": "0")
				+ (this.onThursday? "1": "0") + (this.onWednesday? "1": "0") + (this.onTuesday? "1": "0")
				+ (this.onMonday? "1": "0") + (this.onSunday? "1": "0");
			buffer.add(ByteUtils.parseBinary(weekBits));
		}
		
		if (null != this.targetIDs && this.targetIDs.length > 0) {
			for (int i=0; i<this.targetIDs.length; i++) {
				buffer.add(ByteUtils.getArrayFromLong(this.targetIDs[i], 4));
			}
		}
		
		byte[] content = buffer.toArrayAndClose();
		
		ByteBuffer result = new ByteBuffer();
		// The length byte counts the control byte and every section. For example, control byte +
		// dates + times + one target = 1+4+4+4 = 13.
		result.add((byte)content.length);
		result.add(content);
		return result.toArrayAndClose();
	}
}
