/*
 * Process-wide holder of two contact lists, local and web, which loads them, keeps them ordered by
 * pinyin name, and answers lookups over them. Loading empties a list and marks it not ready
 * through the synchronized localReady and webReady flags, and getters and lookups treat a list
 * that is not ready as empty. LocalContact and WebContact fill the lists; for the local list,
 * isAtOnce moves the load onto the thread pool. Insertions place contacts by binary search with
 * NameComparator, so a list must already be ordered by that comparator. The current contact and
 * current list fields hold a selection shared by all callers.
 */
package com.calbevex.QQVoice.Contact;

import android.text.TextUtils;

import com.calbevex.QQVoice.Common.ThreadPoolUtil;
import com.calbevex.QQVoice.Common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactManager {
	
	public static String CONTACT_COMPLETE = "com.calbevex.QQVoice.loadContactComplete";
	public static String CONTACT_WEB_COMPLETE = "com.calbevex.QQVoice.loadWebContactComplete";
	
	public static boolean isContactLoadComplete = false;
	public static boolean isContactServerComplete;

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ContactManager cmInstance = null;

	/**
	 * Chooses the list that contactsContainKey searches and that getCurContact(int) falls back to.
	 */
	private boolean isLocal = true;

	private boolean localReady = false;
	private boolean webReady = false;
	
	private ArrayList<Contact> localContacts = new ArrayList<Contact>();
	private ArrayList<Contact> webContacts = new ArrayList<Contact>();
	private Contact curContact;
	/**
	 * Selected list; when it is null, getCurContact(int) fills it with the local or web list
	 * according to isLocal.
	 */
	private ArrayList<Contact> curContacts;
	
	
	/**
	 * Bucket keys in the order sortContact joins them: A to Z, then "#".
	 */
	public static String[] letters = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
		"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	
	private ContactManager() {
		
	}

	public static ContactManager getInstance() {
		if (null == cmInstance) {
			cmInstance = new ContactManager();
		}

		return cmInstance;
	}

	public void loadContacts(boolean isAtOnce) {
		loadFromLocal(isAtOnce);
		loadFromServer(isAtOnce);
	}

	public void loadContacts() {
		loadFromLocal(false);
		loadFromServer(false);
	}

	/**
	 * Loads only the source picked by the parameter, which shadows the field and leaves it
	 * unchanged.
	 */
	public void loadContacts(boolean isLocal, boolean isAtOnce) {
		if (isLocal) {
			loadFromLocal(isAtOnce);
		} else {
			loadFromServer(isAtOnce);
		}
	}

	/**
	 * Marks the local list not ready and empties it before reloading; with isAtOnce the load runs
	 * on the thread pool and this method returns before it finishes, otherwise it runs on the
	 * calling thread.
	 */
	public void loadFromLocal(boolean isAtOnce) {
		localReady(true, false);
		localContacts.clear();
		
		if (isAtOnce) {
			ThreadPoolUtil.execute(new LoadThread());
		} else {
			LocalContact.loadSortedContacts(localContacts);
		}
	}

	public void loadFromServer(boolean isAtOnce) {
		// Same reset as loadFromLocal, applied to the web list; WebContact.loadContacts receives
		// isAtOnce and decides how to load.
		webReady(true, false);
		this.webContacts.clear();
		WebContact.loadContacts(this.webContacts, isAtOnce);
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	/**
	 * Combined getter and setter: with isSetValue false the value argument is ignored and the flag
	 * is only read, under the same lock the setter uses.
	 */
	public synchronized boolean localReady(boolean isSetValue, boolean value) {
		if (isSetValue) {
			this.localReady = value;
		}
		return this.localReady;
	}
	
	public synchronized boolean webReady(boolean isSetValue, boolean value) {
		if (isSetValue) {
			this.webReady = value;
		}
		return this.webReady;
	}
	
	/**
	 * Runs the local load off the caller's thread, writing into the shared localContacts list.
	 */
	private class LoadThread implements Runnable {

		@Override
		public void run() {
			LocalContact.loadSortedContacts(localContacts);
		}
		
	}
	
	/**
	 * Recomputes pinyin through Util.getPinYin on every comparison instead of reading the cached
	 * namePinyin; when the letter test below ties, a case-insensitive string comparison decides.
	 */
	private class NameComparator implements Comparator<Contact> {

		@Override
		public int compare(Contact contact1, Contact contact2) {
			String name1 = Util.getPinYin(contact1.getName());
			String name2 = Util.getPinYin(contact2.getName());

			// Names starting with a letter come before all others
			if ((!Character.isLetter(name1.charAt(0))) && (Character.isLetter(name2.charAt(0)))) {
				return 1;
			} else if ((!Character.isLetter(name2.charAt(0))) && (Character.isLetter(name1.charAt(0)))) {
				return -1;
			}
			
			return name1.compareToIgnoreCase(name2);
		}

	}

	public ArrayList<Contact> getContacts(boolean isLocal) {
		if (isLocal) {
			return getLocalContacts();
		} else {
			return getWebContacts();
		}
	}

	/**
	 * Once the list is ready this returns the live list, not a copy; before that it returns a new
	 * empty list, so changes made to that list are lost.
	 */
	public ArrayList<Contact> getLocalContacts() {
		if (!localReady(false, false)) {
			return new ArrayList<Contact>();
		}
		
		return this.localContacts;
	}
	
	public ArrayList<Contact> getWebContacts() {
		if (!webReady(false, false)) {
			return new ArrayList<Contact>();
		}
		
		return this.webContacts;
	}
	
	/**
	 * Exceptions thrown while sorting, such as from the comparator, are printed and swallowed.
	 */
	public synchronized void sortContacts(boolean isLocal) {
		try {
			if (isLocal) {
				Collections.sort(this.localContacts, new NameComparator());
			} else {
				Collections.sort(this.webContacts, new NameComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public synchronized void sortContacts(ArrayList<Contact> contacts) {
		try {
			Collections.sort(contacts, new NameComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the contact's own update, then fully re-sorts its list because the name may have
	 * changed; a type other than the two constants skips sorting.
	 */
	public boolean updateContact(Contact contact) {
		contact.update();
		if (contact.getType() == Contact.TYPE_LOCAL) {
			Collections.sort(localContacts, new NameComparator());
		} else if(contact.getType() == Contact.TYPE_WEB) {
			Collections.sort(webContacts, new NameComparator());
		}
		return true;
	}
	
	public boolean addContact(Contact contact) {
		// Inserts at the sorted position: binarySearch returns -(insertion point) - 1 when no
		// equal element exists, so -3 becomes index 2, and an equal match inserts at the found
		// index. Any type other than TYPE_LOCAL goes into the web list.
		if (contact.getType() == Contact.TYPE_LOCAL) {
			int result = Collections.binarySearch(this.localContacts, contact, new NameComparator());
			if (result < 0) {
				result = -result - 1;				
			}
			localContacts.add(result, contact);
		} else {
			int result = Collections.binarySearch(this.webContacts, contact, new NameComparator());
			if (result < 0) {
				result = -result - 1;				
			}
			webContacts.add(result, contact);
		}
		return true;
	}
	
	public boolean removeContact(Contact contact) {
		// Removes the contact from the in-memory list by equals before calling its own remove.
		if (contact.getType() == Contact.TYPE_LOCAL) {
			localContacts.remove(contact);
		} else {
			webContacts.remove(contact);
		}
		contact.remove();
		return true;
	}
	
	/**
	 * Exact case-insensitive name match that searches local contacts before web ones; the first
	 * hit wins, or null is returned when nothing matches.
	 */
	public Contact contactWithName(String contactName) {
		if (localReady(false, false)) {
			for (Contact c : this.localContacts) {
				if (c.withName(contactName)) {
					return c;
				}
			}
		}
		
		if (webReady(false, false)) {
			for (Contact c : this.webContacts) {
				if (c.withName(contactName)) {
					return c;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Exact match against number keys, searching the local list first and then the web list.
	 */
	public Contact contactWithNumber(String number) {
		if (localReady(false, false)) {
			for (Contact c : this.localContacts) {
				if (c.containNumber(number)) {
					return c;
				}
			}
		}
		
		if (webReady(false, false)) {
			for (Contact c : this.webContacts) {
				if (c.containNumber(number)) {
					return c;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects every match from whichever lists are ready, with local contacts first.
	 */
	public ArrayList<Contact> contactsWithName(String contactName) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		if (localReady(false, false)) {
			for (Contact c : this.localContacts) {
				if (c.withName(contactName)) {
					contacts.add(c);
				}
			}
		}
		
		if (webReady(false, false)) {
			for (Contact c : this.webContacts) {
				if (c.withName(contactName)) {
					contacts.add(c);
				}
			}
		}
		
		return contacts;
	}
	
	public ArrayList<Contact> contactsWithNumber(String number) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		if (localReady(false, false)) {
			for (Contact c : this.localContacts) {
				if (c.containNumber(number)) {
					contacts.add(c);
				}
			}
		}
		
		if (webReady(false, false)) {
			for (Contact c : this.webContacts) {
				if (c.containNumber(number)) {
					contacts.add(c);
				}
			}
		}
		
		return contacts;
	}
	
	/**
	 * Substring match on numbers: for example, key "123" matches "0123456".
	 */
	public ArrayList<Contact> contactsWithInfo(String number) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		if (localReady(false, false)) {
			for (Contact c : this.localContacts) {
				if (c.containInfo(number)) {
					contacts.add(c);
				}
			}
		}
		
		if (webReady(false, false)) {
			for (Contact c : this.webContacts) {
				if (c.containInfo(number)) {
					contacts.add(c);
				}
			}
		}
		
		return contacts;
	}
	
	/**
	 * Unlike the other searches, this covers only the list selected by the isLocal field.
	 */
	public ArrayList<Contact> contactsContainKey(String key) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		if (isLocal) {
			if (localReady(false, false)) {
				for (Contact c : this.localContacts) {
					if (c.containKey(key)) {
						contacts.add(c);
					}
				}
			}
		} else {
			if (webReady(false, false)) {
				for (Contact c : this.webContacts) {
					if (c.containKey(key)) {
						contacts.add(c);
					}
				}
			}
		}
			
		return contacts;
	}
	
	/**
	 * Merges the numbers of every contact with exactly this name and drops duplicates; if none are
	 * found, the name itself becomes the only entry, so the result is never empty.
	 */
	public ArrayList<String> numbersOfName(String name) {
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<Contact> contacts = contactsWithName(name);
		for (Contact c : contacts) {
			ArrayList<String> curNumbers = c.getNumbers();
			for (String num : curNumbers) {
				if (!numbers.contains(num)) {
					numbers.add(num);
				}
			}
		}
		if (numbers.isEmpty()) {
			numbers.add(name);
		}

		return numbers;
	}

	public void setCurContacts(ArrayList<Contact> contacts) {
		this.curContacts = contacts;		
	}
	
	public void setCurContact(Contact contact) {
		this.curContact = contact;		
	}
	
	public ArrayList<Contact> getCurContacts() {
		return this.curContacts;		
	}
	
	public Contact getCurContact() {
		return this.curContact;		
	}
	/**
	 * Also updates curContact: an index at or past the end stores null and returns it.
	 */
	public Contact getCurContact(int index) {
		if (this.curContacts == null) {
			this.curContacts = isLocal ? this.localContacts : this.webContacts;
		}
		if (this.curContacts.size() > index) {
			curContact = this.curContacts.get(index);
		} else {
			curContact = null;
		}
		return curContact;
	}
	
	/**
	 * Builds one list from the letter buckets in letters order, sorting each bucket in place; keys
	 * not in letters are ignored, and a null map gives an empty list.
	 */
	public ArrayList<Contact> sortContact(HashMap<String, ArrayList<Contact>> subMap) {
		ArrayList<Contact> sortedContact = new ArrayList<Contact>();
		if (subMap == null) {
			return sortedContact;
		}
		for (int i = 0; i < letters.length; i++ ) {
			String key = letters[i];
			ArrayList<Contact> arrays = subMap.get(key);
			if (arrays != null && arrays.size() > 0) {
				Collections.sort(arrays, new NameComparator());
				sortedContact.addAll(arrays);
			}
		}
		
		return sortedContact;
	}

	
	/**
	 * Uses the cached getNamePinyin rather than recomputing. Traced through the branches: an empty
	 * pinyin sorts after a non-empty one, two empty ones compare equal, and two non-empty ones put
	 * letters first, then fall back to a case-insensitive comparison.
	 */
	public static Comparator<Contact> contactComparator = new Comparator<Contact>() {

		@Override
		public int compare(Contact o1, Contact o2) {
			String py1 = TextUtils.isEmpty(o1.getName())? "" : o1.getNamePinyin();
			String py2 = TextUtils.isEmpty(o2.getName())? "" : o2.getNamePinyin();
			if (!TextUtils.isEmpty(py1) || TextUtils.isEmpty(py2)) {
				if (!TextUtils.isEmpty(py1) || !TextUtils.isEmpty(py2)) {
					if (TextUtils.isEmpty(py1) || TextUtils.isEmpty(py2)) {
						return -1;
					}
					if (!Character.isLetter(py1.charAt(0)) && Character.isLetter(py2.charAt(0))) {
						return 1;
					} else if (!Character.isLetter(py2.charAt(0)) && Character.isLetter(py1.charAt(0))) {
						return -1;
					} else {
						return py1.compareToIgnoreCase(py2);
					}
				} else {
					return 0;
				}
			} else {
				return 1;
			}
		}		
	};
}
