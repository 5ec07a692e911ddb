/*
 * Static helpers used across the app: a network check, dial-number cleanup, a search for a free
 * UDP port, Chinese-to-pinyin conversion and matching, stream reading, formatting, keyboard
 * control, and a shared list of open activities that exitApp finishes. getPinYin and matchPinYin
 * work as a pair: getPinYin joins syllables with underscores, and matchPinYin splits on them
 * again.
 */
package com.calbevex.QQVoice.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calbevex.QQVoice.QQVoiceApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Util {
	/** 所有打开的界面 */
	public static List<Activity> acitvitys = new ArrayList<Activity>();

	/**
	 * One shared format, set once in the static block, that gives lowercase pinyin without tone
	 * marks.
	 */
	private static final HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();
	static {
		PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/** 网络是否可用；ctx 为空时用全局上下文 */
	public static boolean checkNetwork(Context ctx) {
		if (ctx == null) {
			ctx = QQVoiceApp.getInstance();
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network, as well as when the active network is not
		// connected.
		return info != null && info.isConnected();
	}

	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 拨号号码处理：去掉手机号前的国家码 0086/86 与多余的 0
	 */
	public static String adjustNumber(String number) {
		// Order matters: 0086 is tried before 86 and 0. Each prefix must be followed by 1, and
		// exactly 11 digits must remain after it. For example, 8613800138000 becomes 13800138000,
		// while 86123 is returned unchanged.
		for (String prefix : new String[] { "0086", "86", "0" }) {
			if (number.startsWith(prefix + "1") && number.length() == prefix.length() + 11) {
				return number.substring(prefix.length());
			}
		}
		return number;
	}

	/** 从 port 起找一个空闲的 UDP 端口 */
	public static int getAvailablePort(int port) {
		// Tries up to 100 ports, from port through port+99, by opening and closing a socket on
		// each; returns 0 when none can be bound.
		for (int p = port; p < port + 100; p++) {
			try {
				new DatagramSocket(p).close();
				return p;
			} catch (SocketException e) {
			}
		}
		return 0;
	}

	/**
	 * 汉字转为小写拼音，音节之间用 "_" 分隔（"张三" 为 "zhang_san"）；其它连续字符作为一节原样保留（小写）
	 */
	public static String getPinYin(String str) {
		if (str == null || str.length() == 0) {
			// Null or empty input gives "#", so the result is never an empty string.
			return "#";
		}
		StringBuilder sb = new StringBuilder();
		// Starting as true puts a separator before a non-Han run only when something already
		// precedes it. For example, "ab张c" gives "ab_zhang_c".
		boolean lastHan = true;
		for (char c : str.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN_FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			// A null array (a non-Han character) and a swallowed format exception both go to the
			// else branch.
			if (py != null && py.length > 0) {
				if (sb.length() > 0) sb.append('_');
				// A character with several readings uses only the first one in the array.
				sb.append(py[0]);
				lastHan = true;
			} else {
				if (lastHan && sb.length() > 0) sb.append('_');
				sb.append(Character.toLowerCase(c));
				lastHan = false;
			}
		}
		return sb.toString();
	}

	public static boolean isLetter(String str) {
		// Only the first character is checked, and only ASCII letters count.
		return str != null && str.length() > 0 && ((str.charAt(0) >= 'a' && str.charAt(0) <= 'z') || (str.charAt(0) >= 'A' && str.charAt(0) <= 'Z'));
	}

	/** key 是否为 name 拼音某一音节的开头，或在拼音首字母之中（与 Contact.containKey 的拼音匹配相同） */
	public static boolean matchPinYin(String name, String key) {
		// For the name "张三" the syllables are zhang and san. The keys "zh", "san", "s" and the
		// initials "zs" all match, but "as" does not.
		String keyStr = key.toLowerCase();
		StringBuilder initials = new StringBuilder();
		for (String syllable : getPinYin(name).split("_")) {
			// Empty pieces, such as those caused by an underscore in the name itself, are skipped
			// so that charAt(0) cannot fail.
			if (syllable.length() == 0) continue;
			if (syllable.startsWith(keyStr)) return true;
			initials.append(syllable.charAt(0));
		}
		return initials.toString().contains(keyStr);
	}

	public static String toUTF8String(InputStream is) throws IOException {
		return new String(InputStreamToByte(is), "UTF-8");
	}

	public static byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// Copies the stream in 4096-byte chunks until read returns -1.
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		is.close();
		return out.toByteArray();
	}

	/** 毫秒时间转为 "yyyy-MM-dd HH:mm" */
	public static String formatTime(long time) {
		// Creates a new formatter on each call and uses the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	public static int DipToPixels(Context ctx, int dip) {
		// Adding 0.5 rounds to the nearest pixel: 10 dip at density 1.5 gives 15.
		return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void hideKeyboard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** 让输入框取得焦点并弹出键盘，光标放在末尾 */
	public static void beginEdit(Context ctx, EditText et) {
		et.requestFocus();
		et.setSelection(et.getText().length());
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	public static String makeUUID() {
		return UUID.randomUUID().toString();
	}

	public static void openUri(Context ctx, String uri) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/** 关闭所有界面 */
	public static void exitApp() {
		// Looping over a copy keeps iteration valid even if finishing an activity changes
		// acitvitys.
		for (Activity activity : new ArrayList<Activity>(acitvitys)) {
			activity.finish();
		}
		acitvitys.clear();
	}

	/** 图片地址的文件名部分；没有图片地址时为 null */
	public static String getImageName(String url) {
		// Returns everything after the last slash. A URL with no slash comes back whole, and one
		// ending in / gives the empty string.
		return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
	}

	public static SpannableString setTextUnderline(String text) {
		SpannableString ss = new SpannableString(text);
		// The underline covers the whole text.
		ss.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		return ss;
	}
}
