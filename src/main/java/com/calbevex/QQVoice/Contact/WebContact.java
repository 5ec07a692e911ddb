/*
 * Stores a contact on a remote server. The add, update and remove methods each queue a background
 * task that turns the contact into an XML fragment and posts it with a setcontact command. The
 * static loadContacts sends a getcontact GET and parses the XML reply into new WebContacts, which
 * it appends to the caller's list. It then tells ContactManager whether loading succeeded and
 * broadcasts a completion intent. Number types are ints from 0 to 3, mapped both to display labels
 * and to server labels, and the parser maps a server label back to its type and display label.
 */
package com.calbevex.QQVoice.Contact;

import android.content.Intent;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Common.ThreadPoolUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;

public class WebContact extends Contact {
	private static final String TAG = "WebContact";

	/**
	 * Each new contact gets a fresh UUID as its id; when parsing, the parser overwrites it with
	 * the server's id through setID.
	 */
	public WebContact() {
		super.cid = Util.makeUUID();
		super.type = Contact.TYPE_WEB;
	}
	
	/** 联系人号码类型：移动 */
	public static final int NUMBERTYPE_MOBILE = 0;
	/** 联系人号码类型：住宅 */
	public static final int NUMBERTYPE_HOME = 1;
	/** 联系人号码类型：单位 */
	public static final int NUMBERTYPE_OFFICE = 2;
	/** 联系人号码类型：UUCall */
	public static final int NUMBERTYPE_QQVOICE = 3;

	/** 联系人号码类型-自定义标签 */
	public static final Map<Integer, String> typeLabelMap = new HashMap<Integer, String>() {
		private static final long serialVersionUID = -5048630740825272232L;
		
		{
			put(NUMBERTYPE_MOBILE, "移动电话");
			put(NUMBERTYPE_HOME, "家庭电话");
			put(NUMBERTYPE_OFFICE, "办公电话");
			put(NUMBERTYPE_QQVOICE, "云话号码");
		}
	};

	/** 联系人号码类型-自定义标签 */
	public static final Map<Integer, String> typeServerLabelMap = new HashMap<Integer, String>() {
		private static final long serialVersionUID = -3396129078506063328L;
		{
			// typeServerLabelMap and labelTypeMap must stay exact inverses, and labelLabelMap must
			// use the same keys. The parser relies on this to turn a server label back into a type.
			put(NUMBERTYPE_MOBILE, "MobileNumber");
			put(NUMBERTYPE_HOME, "HomeNumber");
			put(NUMBERTYPE_OFFICE, "OfficeNumber");
			put(NUMBERTYPE_QQVOICE, "UUCallNumber");

		}
	};

	public static final Map<String, String> labelLabelMap = new HashMap<String, String>() {
		private static final long serialVersionUID = -922196093262095333L;
		{
			// Maps a server label straight to its display text; the parser uses it to set the
			// label of each parsed number, so "HomeNumber" becomes 家庭电话.
			put("MobileNumber", "移动电话");
			put("HomeNumber", "家庭电话");
			put("OfficeNumber", "办公电话");
			put("UUCallNumber", "云话号码");
		}
	};

	public static final Map<String, Integer> labelTypeMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1559779336256020525L;
		{
			put("MobileNumber", NUMBERTYPE_MOBILE);
			put("HomeNumber", NUMBERTYPE_HOME);
			put("OfficeNumber", NUMBERTYPE_OFFICE);
			put("UUCallNumber", NUMBERTYPE_QQVOICE);

		}
	};

	@Override
	public void add() {
		// Each of these runs on a ThreadPoolUtil worker, so it returns before the server is
		// contacted and gives the caller no result.
		ThreadPoolUtil.execute(new UpdateThread(UPDATE_ADD));
	}

	@Override
	public void update() {
		ThreadPoolUtil.execute(new UpdateThread(UPDATE_MODIFY));
	}

	@Override
	public void remove() {
		ThreadPoolUtil.execute(new UpdateThread(UPDATE_DELETE));
	}

	/**
	 * Sent as the "type" parameter of setcontact; UPDATE_DELETE also makes updateToServer send
	 * only the id.
	 */
	private final int UPDATE_ADD = 1;
	private final int UPDATE_MODIFY = 2;
	private final int UPDATE_DELETE = 3;

	/**
	 * Carries the operation code to updateToServer on the outer contact, the one whose add, update
	 * or remove queued it.
	 */
	private class UpdateThread implements Runnable {
		private int updateType;
		
		private Contact contact;
		
		public UpdateThread(int type) {
			updateType = type;
		}

		@Override
		public void run() {
			updateToServer(updateType);
		}
	}

	private static class LoadThread implements Runnable {
		private ArrayList<Contact> contacts;
		
		public LoadThread(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}

		@Override
		public void run() {
			loadContacts(contacts);
		}
	}

	/**
	 * With async true the load runs on the pool and this always returns true, so the real outcome
	 * arrives only through ContactManager and the broadcast; otherwise it returns the result of
	 * the blocking load.
	 */
	public static boolean loadContacts(ArrayList<Contact> contacts,
			boolean async) {
		boolean ret = true;

		if (async) {
			ThreadPoolUtil.execute(new LoadThread(contacts));
		} else {
			ret = loadContacts(contacts);
		}

		return ret;
	}

	/**
	 * Blocking load that appends parsed contacts to the given list without clearing it first.
	 * Success needs HTTP 200 and a result element of 1, and any exception counts as failure. The
	 * ContactManager update and the broadcast below happen in every case.
	 */
	public static boolean loadContacts(ArrayList<Contact> contacts) {
		ContactParser contactParser = new ContactParser(contacts);
		boolean isSuccess = false;

		try {
			// The stored password is upper-cased before HttpUtil uses it to build the request.
			String md5Passwd = ConfigUtil.getString("Password").toUpperCase();
			String uid = ConfigUtil.getString("UID");

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "getcontact");
			paramMap.put("uid", uid);
			HttpGet httpRequest = HttpUtil.makeHttpRequest(paramMap, md5Passwd);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpClient client = new DefaultHttpClient(params);

			HttpResponse httpResponse = client.execute(httpRequest);
			httpResponse.setParams(params);

			// 表示成功返回http响应
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = Util.toUTF8String(httpResponse.getEntity().getContent());
				
				Logger.i("CONTACT", "contact:" + strResult);

				// The body is encoded again as UTF-8 bytes to match the encoding that Xml.parse is
				// told to use in ContactParser.
				ByteArrayInputStream is = new ByteArrayInputStream((strResult.getBytes("UTF-8")));

				int resultCode = contactParser.parse(is);

				// A missing or non-1 result leaves isSuccess false, even if some contacts were
				// already added to the list.
				if (resultCode == 1) {
					isSuccess = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sorting follows only a successful load. The flag and the broadcast tell waiting code
		// that the server load finished, whatever its outcome.
		ContactManager contactManager = ContactManager.getInstance();
		if (isSuccess) {
			contactManager.webReady(true, true);
			contactManager.sortContacts(false);
		} else {
			contactManager.webReady(true, false);
		}
		ContactManager.isContactServerComplete = true;
		Intent loadContactIntent = new Intent();
		loadContactIntent.setAction(ContactManager.CONTACT_WEB_COMPLETE);
		QQVoiceApp.getInstance().sendBroadcast(loadContactIntent);
		
		return isSuccess;
	}

	/** 转义XML特殊字符 */
	private static String escapeXml(String s) {
		if (s == null) return null;
		// "&" must be replaced first, or the entities added by the later replacements would be
		// escaped again. For example, "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * 同步联系人到服务器
	 */
	public void updateToServer(int updateType) {
		String type = String.valueOf(updateType);
		StringBuffer sb = new StringBuffer();
		// A delete sends just the id, as in <contact id="x"/>. An add or modify sends the name and
		// one item per number, each named by its server label, as in <item
		// name="MobileNumber">123</item>.
		if (updateType == UPDATE_DELETE) {
			sb.append(String.format("<contact id=\"%s\"/>", cid));
		} else {
			sb.append(String.format("<contact id=\"%s\" name=\"%s\">", cid, escapeXml(name)));
			for (ContactNumber n : numbersMap.values()) {
				String label = typeServerLabelMap.get(n.getType());
				String number = n.getNumber();
				sb.append(String.format("<item name=\"%s\">%s</item>", label, escapeXml(number)));
			}
			sb.append("</contact>");
		}

		// Any exception is printed and swallowed, so the pool task ends without reporting failure.
		try {
			String data = sb.toString();
			String utf8Data = new String(data.getBytes(), "UTF-8");

			// Unlike loadContacts, missing settings default to empty strings here, and the request
			// also carries a token from HttpUtil.
			String uid = ConfigUtil.getString("UID", "");
			String md5Passwd = ConfigUtil.getString("Password", "");
			String tk = HttpUtil.getToken();

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "setcontact");
			paramMap.put("uid", uid);
			paramMap.put("token", tk);
			paramMap.put("type", type);
			paramMap.put("data", utf8Data);
			HttpPost postRequest = HttpUtil.makePostRequest(paramMap, md5Passwd);

			HttpClient client = new DefaultHttpClient();

			HttpResponse httpResponse = client.execute(postRequest);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				ByteArrayInputStream is = new ByteArrayInputStream((strResult.getBytes("UTF-8")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parser built from android.sax listeners. Its fields hold the contact and item being read, so
	 * one instance should parse only one stream at a time.
	 */
	private static class ContactParser {
		private Contact contact;
		private ArrayList<Contact> contacts;

		private String label;
		private String number;
		private String originalLabel;

		/**
		 * Stays -1 unless a result element is read.
		 */
		private int resultCode = -1;

		public ContactParser(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}

		public int parse(InputStream inStream) {
			RootElement root = new RootElement("root");

			// Expected layout: <root><result>n</result><contact id name><item
			// name=label>number</item>...</contact>...</root>.
			Element resultNode = root.getChild("result");
			resultNode.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					resultCode = Integer.parseInt(body);
				}
			});

			Element contactNode = root.getChild("contact");
			// 每个<contact>元素开始时创建一个联系人，读取id和name属性
			contactNode.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					contact = new WebContact();

					// A missing id becomes "" and an empty name becomes a single space; the end
					// listener then drops any contact whose id is blank after trimming.
					String id = attributes.getValue("id");
					if (id == null) id = "";
					contact.setID(id);

					String name = attributes.getValue("name");
					if (name == null || name.length() == 0) name = " ";
					contact.setName(name);
				}
			});

			// <contact>元素结束时，将有效的联系人加入集合中
			contactNode.setEndElementListener(new EndElementListener() {
				public void end() {			
					if (contact != null && contact.getID() != null && contact.getID().trim().length() > 0) {
						contacts.add(contact);
					}
				}
			});

			Element itemNode = contactNode.getChild("item");
			itemNode.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// Keeps the raw server label for the type lookup at the end of the item, while
					// label holds its display text.
					originalLabel = attributes.getValue("name");
					label = labelLabelMap.get(originalLabel);
				}
			});

			itemNode.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					number = body;
					int numType = labelTypeMap.get(originalLabel);
					// The looked-up type is passed as both the first and the last argument.
					contact.setNumber(numType, label, number, numType);
				}
			});

			// 开始解析
			try {
				// Parse errors are printed and swallowed, and the contacts and result code read
				// before the error are kept.
				Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return resultCode;
		}
	}


	/**
	 * Stops at the first number with a matching id, so the key-set loop does not continue after
	 * the map has been changed.
	 */
	@Override
	public void removeNumber(long id) {
		for (String k:numbersMap.keySet()) {
			if (numbersMap.get(k).getID() == id) {
				numbersMap.remove(k);
				break;
			}
		}
	}
}
