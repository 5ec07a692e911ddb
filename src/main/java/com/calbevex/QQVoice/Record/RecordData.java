/*
 * A plain mutable holder for one record: a cid string, a number, an int type from the RECORD_
 * constants, a long time and a content string, read by the record list adapter to fill each row.
 */
package com.calbevex.QQVoice.Record;

public class RecordData {
	/**
	 * Values for type; the detail list only tells RECORD_CALLOUT apart from every other value when
	 * it picks a row icon.
	 */
	public static final int RECORD_MSGSEND = 0;
	public static final int RECORD_MSGRECV = 1;
	public static final int RECORD_CALLOUT = 2;
	public static final int RECORD_CALLACCEPT = 3;
	public static final int RECORD_CALLMISS = 4;
	private String cid;
	private String number;
	private int type;
	private long time;
	private String content;
	
	/**
	 * Leaves number and content null, while cid starts as "0x000", the same literal the
	 * four-argument constructor uses.
	 */
	public RecordData() {
		cid = "0x000" ;
	}
	
	/**
	 * The source's cid, number and content must be non-null, since each is passed to new String;
	 * type and time are copied by value.
	 */
	public RecordData(RecordData copy) {
		cid = new String(copy.getCID());
		number = new String(copy.getNumber());
		type = copy.getType();
		time = copy.getTime();
		content = new String(copy.getContent());
	}
	
	public RecordData(String num, int t, long times, String cont) {
		cid = "0x000" ;
		number = num;
		type = t;
		time = times;
		content = cont;
	}
	
	public RecordData(String c, String num, int type, long times, String cont) {
		cid = c;
		number = num;
		this.type = type;
		time = times;
		content = cont;
	}
	
	public void setCID(String c){
		cid = c;
	}
	
	public String getCID(){
		return cid ;
	}
	
	public void setNumber(String num) {
		number = num;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setType(int t) {
		type = t;
	}
	
	public int getType() {
		return type;
	}
	
	public void setTime(long times) {
		time = times;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setContent(String cont) {
		content = cont;
	}
	
	public String getContent() {
		return content;
	}
}
