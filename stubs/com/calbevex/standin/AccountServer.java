/*
 * Stand-in for the account server (the HTTP "cmd" servlet), which cannot be had. A small working
 * replacement on 127.0.0.1 with real state: accounts, SMS and voice codes, free minutes, balance,
 * bound phones, web contacts, wares, orders, activity records, feedback and update information.
 * It checks each request's sign (MD5 of the sorted "name=value&" pairs and the signing key) and
 * decrypts the DES-encrypted passwords. The SMS gateway and the phone network behind callback
 * calls are outside too: the codes and callbacks it would send are written to its log instead.
 * Also the stand-in for the Yeepay card gateway that its paydata URL points at, which answers
 * unpaid. Run by hand: java -cp <classes and jars> com.calbevex.standin.AccountServer [port]
 */
package com.calbevex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AccountServer {
	public static final String SIGN_PASSWORD = "YOUR_SIGN_PASSWORD";
	public static final String DES_KEY = "YOUR_DES_KEY";
	public static final String DES_KEY_CHANGEPWD = "DES_KEY_PLACEHOLDER";
	public static final String LATEST_VERSION = "1.3.0.210";

	public static class Account {
		public String uid, number, phone, password, bindPhone = "";
		public double balance;
		public int minutes, callbackMinutes, feeCents;
		public long expire;
		public boolean expGiven;
		public final Map<String, String> contacts = new LinkedHashMap<String, String>();
		public final List<String[]> activities = new ArrayList<String[]>();
		public final List<String> weiboIds = new ArrayList<String>();
	}

	public static class Ware {
		public Ware(String id, String name, String desc, String image, String fee, String typeId, String threshold, String periodday) {
			this.id = id; this.name = name; this.desc = desc; this.image = image; this.fee = fee;
			this.typeId = typeId; this.threshold = threshold; this.periodday = periodday;
		}

		public final String id, name, desc, image, fee, typeId, threshold, periodday;

	}

	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> orders = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public final List<Ware> wares = Collections.synchronizedList(new ArrayList<Ware>());
	/** version offered by checkupdate; forced: 0 none, 1 forced, 2 optional */
	public String updateVersion = LATEST_VERSION;
	public int updateForced = 0;
	/** whether getexpfee grants the new-account bonus; when closed it answers result 0 */
	public boolean bonusOpen = true;
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Boolean> checkedPhones = new HashMap<String, Boolean>();
	private final Random random = new Random();
	private final File imageDir;
	private int nextUid = 10001;
	private HttpServer server;

	public AccountServer(File imageDir) {
		this.imageDir = imageDir;
		wares.add(new Ware("101", "包月畅聊", "每月300分钟", "combo_default.png", "30.0", "2", "300", "30天"));
		wares.add(new Ware("102", "回拨100分钟", "回拨通话100分钟", "combo_default.png", "10.0", "3", "100", "90天"));
		wares.add(new Ware("103", "50元话费", "50元通话费", "fifty_card.png", "50.0", "1", "500", "360天"));
		wares.add(new Ware("104", "体验套餐", "30分钟免费体验", null, "1.0", "0", "30", "7天"));
		wares.add(new Ware("105", "50元充值卡", "手机充值卡充值", null, "50.0", "4", "0", "360天"));
	}

	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Account addAccount(String phone, String plainPassword) {
		Account a = new Account();
		a.uid = String.valueOf(nextUid++);
		a.number = "8" + a.uid;
		a.phone = phone;
		a.password = md5(plainPassword).toUpperCase();
		accounts.put(a.uid, a);
		return a;
	}

	public Account byNumber(String number) {
		synchronized (accounts) {
			for (Account a : accounts.values()) {
				if (number != null && (number.equals(a.number) || number.equals(a.phone))) return a;
			}
		}
		return null;
	}

	/** The last code the stand-in "sent" to the phone, read from its log. */
	public String lastCode(String phone) {
		synchronized (log) {
			for (int i = log.size() - 1; i >= 0; i--) {
				Matcher m = Pattern.compile("code to (\\S+): (\\d+)").matcher(log.get(i));
				if (m.find() && m.group(1).endsWith(phone)) return m.group(2);
			}
		}
		return null;
	}

	private void log(String line) {
		log.add(line);
		System.out.println("[account stand-in] " + line);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				File f = new File(imageDir, path.substring(5));
				reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0], "image/png");
				return;
			}
			if (path.startsWith("/yeepay")) {
				log("card payment " + ex.getRequestURI().getQuery() + ": unpaid");
				reply(ex, 200, "r1_Code=0\nrq_ReturnMsg=unpaid\n".getBytes("UTF-8"), "text/plain");
				return;
			}
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				p.putAll(params(new String(readAll(ex.getRequestBody()), "UTF-8")));
			}
			reply(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + command(p) + "</root>").getBytes("UTF-8"), "text/xml; charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(ex, 500, new byte[0], "text/plain");
			} catch (Exception ignored) {
			}
		}
	}

	private static String result(int code) {
		return "<result>" + code + "</result>";
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
	}

	private synchronized String command(Map<String, String> p) throws Exception {
		String cmd = p.get("cmd");
		String sign = p.remove("sign");
		Account acc = p.containsKey("uid") ? accounts.get(p.get("uid")) : byNumber(p.containsKey("number") ? p.get("number") : p.get("name"));
		String key;
		if (p.containsKey("password")) {
			key = des(p.get("password"), DES_KEY);
		} else if ("setpwd".equals(cmd)) {
			key = des(p.get("newpwd"), DES_KEY);
		} else if (p.containsKey("uid")) {
			if (acc == null) return result(3);
			key = acc.password;
		} else {
			key = SIGN_PASSWORD;
		}
		if (sign == null || !sign.equals(sign(p, key))) {
			log(cmd + ": wrong sign");
			return result(2);
		}
		if ("checkupdate".equals(cmd)) {
			boolean newer = !updateVersion.equals(p.get("version"));
			return result(1) + el("forced", newer ? updateForced : 0) + el("version", updateVersion)
					+ el("url", "http://127.0.0.1/QQVoice.apk") + el("desc", newer ? "修正问题#提升通话质量" : "已是最新版本");
		} else if ("log2email".equals(cmd)) {
			log("report " + p.get("title") + ": " + p.get("content"));
			return result(1);
		} else if ("getexpcode".equals(cmd) || "getcode".equals(cmd) || "getbindcode".equals(cmd)) {
			String phone = p.get("phone");
			if ("getcode".equals(cmd) && byNumber(plainPhone(phone)) == null) return result(3);
			if ("getexpcode".equals(cmd) && byNumber(plainPhone(phone)) != null) return result(6);
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(plainPhone(phone), code);
			log((phone.startsWith("00") ? "voice" : "sms") + " code to " + phone + ": " + code);
			return result(1);
		} else if ("clientreg".equals(cmd) || "clientregext".equals(cmd)) {
			String phone = p.get("name");
			if (!p.get("code").equals(codes.get(phone))) return result(5);
			if (byNumber(phone) != null) return result(6);
			codes.remove(phone);
			Account a = addAccount(phone, "");
			a.password = key;
			log("registered " + phone + " as " + a.number + " from " + p.get("osinfo") + " " + p.get("mac"));
			return result(1) + el("uid", a.uid) + el("number", a.number);
		} else if ("login".equals(cmd)) {
			if (acc == null) return result(3);
			if (!acc.password.equals(key)) return result(4);
			return result(1) + el("uid", acc.uid) + el("number", acc.number);
		} else if ("checkcode".equals(cmd)) {
			String phone = plainPhone(p.get("phone"));
			if (!p.get("code").equals(codes.get(phone))) return result(5);
			checkedPhones.put(phone, true);
			return result(1);
		} else if ("setpwd".equals(cmd)) {
			String phone = plainPhone(p.get("phone"));
			Account a = byNumber(phone);
			if (a == null) return result(3);
			if (checkedPhones.remove(phone) == null) return result(5);
			codes.remove(phone);
			a.password = key;
			return result(1);
		}
		// the rest are the logged-in account's commands
		if (acc == null) return result(3);
		if (p.containsKey("password") && !acc.password.equals(key)) return result(4);
		if ("getexpfee".equals(cmd)) {
			if (!bonusOpen) return result(0);
			if (acc.expGiven) return result(1) + el("minute", 0) + el("callbackminute", 0);
			acc.expGiven = true;
			acc.minutes += 30;
			acc.callbackMinutes += 10;
			acc.expire = System.currentTimeMillis() / 1000 + 30 * 86400L;
			return result(1) + el("minute", 30) + el("callbackminute", 10);
		} else if ("getuserinfo".equals(cmd)) {
			return result(1) + el("number", acc.number) + el("bindphone", acc.bindPhone);
		} else if ("getbalance".equals(cmd)) {
			return result(1) + el("balance", String.format("%.2f", acc.balance)) + el("expiredate", acc.expire);
		} else if ("getusablebiz".equals(cmd)) {
			return result(1) + el("threshold", acc.minutes) + el("expiredate", acc.expire)
					+ el("callbackthreshold", acc.callbackMinutes) + el("callbackexpiredate", acc.expire)
					+ el("fee", acc.feeCents) + el("feeexpiredate", acc.expire);
		} else if ("changepwd".equals(cmd)) {
			if (!acc.password.equals(des(p.get("oldpwd"), DES_KEY_CHANGEPWD))) return result(4);
			acc.password = des(p.get("newpwd"), DES_KEY_CHANGEPWD);
			return result(1);
		} else if ("feedback".equals(cmd)) {
			feedback.add(acc.uid + " " + p.get("email") + ": " + p.get("text"));
			return result(1);
		} else if ("bindphone".equals(cmd)) {
			String phone = p.get("phone");
			if (!p.get("code").equals(codes.get(phone))) return result(5);
			codes.remove(phone);
			acc.bindPhone = phone;
			return result(1);
		} else if ("callback".equals(cmd)) {
			if (acc.bindPhone.length() == 0) return result(9);
			if (acc.callbackMinutes <= 0) return result(7);
			log("callback: calling " + acc.bindPhone + ", then " + p.get("number"));
			return result(1);
		} else if ("getcontact".equals(cmd)) {
			StringBuilder sb = new StringBuilder(result(1));
			for (String c : acc.contacts.values()) sb.append(c);
			return sb.toString();
		} else if ("setcontact".equals(cmd)) {
			String data = p.get("data");
			Matcher m = Pattern.compile("<contact id=\"([^\"]*)\"").matcher(data);
			if (!m.find()) return result(9);
			if ("3".equals(p.get("type"))) {
				acc.contacts.remove(m.group(1));
			} else {
				acc.contacts.put(m.group(1), data);
			}
			return result(1);
		} else if ("getware".equals(cmd)) {
			StringBuilder sb = new StringBuilder(result(1));
			String[][] types = { { "0", "体验", "新用户体验", "限新用户^每人一次" }, { "1", "话费", "通话费充值", "全国通用" },
					{ "2", "包月", "每月固定时长", "当月有效" }, { "3", "回拨", "回拨通话时长", "需绑定手机" }, { "4", "充值卡", "手机充值卡", "移动、联通、电信卡" } };
			for (String[] t : types) {
				sb.append("<type>").append(el("id", t[0])).append(el("name", t[1])).append(el("desc", t[2])).append(el("rule", t[3])).append("</type>");
			}
			for (Ware w : wares) {
				sb.append("<ware>").append(el("id", w.id)).append(el("name", w.name)).append(el("desc", w.desc))
						.append(w.image == null ? "" : el("imageUrl", baseUrl() + "/img/" + w.image)).append(el("fee", w.fee)).append(el("typeId", w.typeId))
						.append(el("threshold", w.threshold)).append(el("periodday", w.periodday)).append("</ware>");
			}
			return sb.toString();
		}
		Ware ware = null;
		for (Ware w : wares) if (w.id.equals(p.get("wareid"))) ware = w;
		if ("buyware".equals(cmd)) {
			if (ware == null) return result(9);
			double fee = Double.parseDouble(ware.fee);
			if (acc.balance < fee) return result(7);
			acc.balance -= fee;
			acc.minutes += Integer.parseInt(ware.threshold);
			return result(1);
		} else if ("createorder".equals(cmd) || "createalipayorder".equals(cmd) || "yeepayCreateOrder".equals(cmd)) {
			if (ware == null) return result(9);
			String order = "QV" + (orders.size() + 1000);
			orders.put(order, cmd + " " + acc.uid + " " + ware.id + " unpaid");
			if ("createorder".equals(cmd)) return result(1) + el("orderid", order);
			if ("createalipayorder".equals(cmd)) return result(1) + el("paydata", "out_trade_no=\"" + order + "\"&total_fee=\"" + ware.fee + "\"");
			return result(1) + el("paydata", baseUrl() + "/yeepay?order=" + order);
		} else if ("getactrecord".equals(cmd)) {
			StringBuilder sb = new StringBuilder(result(1));
			for (String[] r : acc.activities) {
				sb.append("<record>").append(el("name", r[0])).append(el("time", r[1])).append(el("award", r[2])).append("</record>");
			}
			return sb.toString();
		} else if ("weibodraw".equals(cmd)) {
			if (acc.weiboIds.contains(p.get("weiboid"))) return result(8);
			acc.weiboIds.add(p.get("weiboid"));
			int award = new int[] { 10, 50, 100 }[random.nextInt(3)];
			acc.minutes += award;
			acc.activities.add(new String[] { "微博抽奖", String.valueOf(System.currentTimeMillis() / 1000), award + "分钟" });
			return result(1) + el("awardname", award + "分钟通话时长");
		}
		return result(9);
	}

	/** A voice code goes to "0086" + phone (mainland) or "00" + phone: the account's phone without them. */
	private static String plainPhone(String phone) {
		return phone.startsWith("0086") ? phone.substring(4) : phone;
	}

	static String sign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		return md5(sb.append(key).toString()).toUpperCase();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String des(String base64, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), "UTF-8");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> params(String query) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		if (query == null || query.length() == 0) return p;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, byte[] body, String type) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		AccountServer s = new AccountServer(new File("src/main/res/drawable"));
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("account stand-in on http://127.0.0.1:" + port + "/cmd");
	}
}
