/*
 * Abstract contact record holding an id, a display name, a cached pinyin form and a map of phone
 * numbers keyed by number text, plus search helpers for filtering contacts. Subclasses supply the
 * add, update, remove and removeNumber operations; the base class keeps only in-memory state.
 * Numbers enter through addNumber or setNumber, which wrap the text in a ContactNumber and store
 * it under its number string, so the map keys drive getNumbers, containNumber and containInfo.
 */
package com.calbevex.QQVoice.Contact;

import android.text.TextUtils;

import com.calbevex.QQVoice.Common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class Contact {
	/**
	 * ContactManager compares type against these values to choose the local or web list for a
	 * contact.
	 */
	public static int TYPE_LOCAL = 0;
	public static int TYPE_WEB = 1;
				
	public String cid;
	public String name;
	public String namePinyin;
	public int type;
	public ArrayList<String> numbers = new ArrayList<String>();
	/**
	 * Keyed by the number string, so storing a second entry with the same number replaces the
	 * first.
	 */
	public Map<String, ContactNumber> numbersMap = new HashMap<String, ContactNumber>();
	
	public abstract void add();
	public abstract void update();
	public abstract void remove();
	public abstract void removeNumber(long id);
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
	
	public void setID(String cid) {
		this.cid = cid;
	}
	
	public String getID() {
		return cid;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		// An empty or null name is overwritten in the field with a single space, so later reads
		// and sorting never see an empty name.
		if (name == null || name.length() == 0) {
			name = " ";
		}
		return this.name;
	}
	
	/**
	 * Unlike setNumber, this flags the entry as new; both replace any entry that has the same
	 * number.
	 */
	public void addNumber(int type, String label, String number) {
		ContactNumber pn = new ContactNumber(type, label, number);
		pn.setNew(true);
		putNumber(pn);
	}
	
	public void setNumber(int type, String label, String number) {
		ContactNumber ppN = new ContactNumber(type, label, number);
		putNumber(ppN);
	}
	
	public void setNumber(int type, String label, String number, long ppId) {
		ContactNumber ppN = new ContactNumber(type, label, number, ppId);
		putNumber(ppN);			
	}
	
	private void putNumber(ContactNumber newNumber) {
		numbersMap.put(newNumber.getNumber(), newNumber);
	}
	
	public ArrayList<String> getNumbers() {
		// Builds a fresh list from the map keys each call, in HashMap iteration order.
		ArrayList<String> numbers = new ArrayList<String>();
		Set<String> setNumbers = numbersMap.keySet();
		for (String number : setNumbers) {
			numbers.add(number);
		}
		return numbers;
	}
	
	public boolean withName(String name) {
		return this.name != null && this.name.equalsIgnoreCase(name);
	}
	
	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}
	
	public String getNamePinyin() {
		// Computes the pinyin from name once and caches it in the field; a value given through
		// setNamePinyin is kept unless it is empty.
		if (TextUtils.isEmpty(namePinyin)) {
			namePinyin = Util.getPinYin(name);
		}
		return namePinyin;
	}
	
	public boolean containKey(String key) {
		// Case-insensitive match in three stages: a name substring; then, for numeric keys, a
		// number substring search whose result is final; then pinyin.
		String keyStr = key.toLowerCase();
		
		if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(keyStr)) {
			return true;
		}
		
		if (Util.isNumeric(key)) {
			return containInfo(key);
		}
		
		String namePinYin = getNamePinyin();
		if (TextUtils.isEmpty(namePinYin)) {
			return false;
		}
		
		// Match either the start of any syllable or the initials ("jianpin")
		String[] pinyinArray = namePinYin.split("_");
		// Example: with pinyin "zhang_san", key "sa" matches the syllable "san", and key "zs"
		// matches the initials built here; empty segments from doubled underscores are skipped.
		StringBuilder jianPinBuf = new StringBuilder();
		for (String pinyin : pinyinArray) {
			if (pinyin.length() == 0) {
				continue;
			}
			if (pinyin.startsWith(keyStr)) {
				return true;
			}
			jianPinBuf.append(pinyin.charAt(0));
		}
		if (jianPinBuf.toString().contains(keyStr)) {
			return true;
		}
		return false;
	}

	public boolean containNumber(String number) {
		return numbersMap.containsKey(number);
	}
	
	public boolean containInfo(String key) {
		Set<String> numbers = numbersMap.keySet();
		for (String number : numbers) {
			if (number.contains(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same first two stages as containKey, but hands the pinyin stage to Util.matchPinYin on the
	 * raw name.
	 */
	public boolean containKey2(String key) {
		if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(key.toLowerCase())) {
			return true;
		}

		if (Util.isNumeric(key)) {
			return containInfo(key);
		}

		return Util.matchPinYin(this.name, key);
	}
	
	/**
	 * Inner class, so each instance belongs to an enclosing Contact; id is -1 when none is passed,
	 * and isNew is true only from the no-arg constructor or when passed explicitly.
	 */
	public class ContactNumber {
		private boolean isNew;
		private int type;
		private long id;
		private String label;
		private String number;
		
	    public ContactNumber() {
	    	id = -1L;
	    	this.isNew = true;
	    }
	    
	    public ContactNumber(int type, String label, String number) {
	    	this.type = type;
	    	this.label = label;
	    	this.number = number;
	    	id = -1L;
	    	this.isNew = false;
	    }
	    
	    public ContactNumber (int type, String label, String number, boolean isNew) {
	    	this.type = type;
	    	this.label = label;
	    	this.number = number;
	    	this.isNew = isNew;
	    	this.id = -1L;
	    }
	    
	    public ContactNumber(int type, String label, String number, long id) {
	    	this.type = type;
	    	this.label = label;
	    	this.number = number;
	    	this.id = id;
	    	this.isNew = false;
	    }
	    
	    public ContactNumber(int type, String label, String number, boolean isNew, long id) {
	    	this.type = type;
	    	this.label = label;
	    	this.number = number;
	    	this.isNew = isNew;
	    	this.id = id;
	    }
	    
	    public void setNew(boolean isNew) {
	    	this.isNew = isNew;
	    }
	    
	    public boolean isNew() {
	    	return isNew;
	    }
	    
	    public void setType(int type) {
	    	this.type = type;
	    }
		
	    public int getType() {
	    	return this.type;
	    }
	    
		public void setID(long id) {
			this.id = id;
		}
		
		public long getID() {
			return this.id;
		}
		
		public void setLabel(String label) {
			this.label = label;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public void setNumber(String number) {
			this.number = number;
		}
		
		public String getNumber() {
			return this.number;
		}
	}
}
