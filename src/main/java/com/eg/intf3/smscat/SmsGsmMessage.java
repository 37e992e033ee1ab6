/*
 * Holds one outgoing SMS: a target number plus either text or binary data, with type recording
 * which of the two the constructor chose.
 */
package com.eg.intf3.smscat;

import ssin.util.MyConverter;

public class SmsGsmMessage {
	
	/**
	 * These are the only type values isValid accepts; any other value set through setType makes
	 * the message invalid.
	 */
	public final static int SMSMsgType_Binary = 0;
	public final static int SMSMsgType_Text = 1;
	
	private int type;
	
	private String text;
	private byte[] data;
	
	private String cellNumber;
	
	public SmsGsmMessage(String cellNumber,String text){
		this.cellNumber = cellNumber;
		type = SMSMsgType_Text;
		this.text = text;
		data = null;
	}
	
	public SmsGsmMessage(String cellNumber, byte[] data){
		this.cellNumber = cellNumber;
		type = SMSMsgType_Binary;
		text = null;
		this.data = data;
	}
	
	public boolean isBinary(){
		if(type == SMSMsgType_Binary)return true;
		return false;
	}
	
	/**
	 * Needs a non-empty number and a non-empty payload for the current type, so a binary message
	 * with a zero-length array fails; the payload of the other type is not checked.
	 */
	public boolean isValid(){
		if(cellNumber == null || cellNumber.equals(""))return false;
		
		switch(type){
			case SMSMsgType_Binary:
				if(data == null || data.length == 0)return false;
				break;
			case SMSMsgType_Text:
				if(text == null || text.equals(""))return false;
				break;
			default:
				return false;
		}
		
		return true;
	}
	
	public String showInfo(){
		if(isBinary()){
			return "SMS: ToCell=" + cellNumber + ", Data=" + MyConverter.showByteArray16(data);
		}else{
			return "SMS: ToCell=" + cellNumber + ", Text=" + text;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber;
	}
	
}
