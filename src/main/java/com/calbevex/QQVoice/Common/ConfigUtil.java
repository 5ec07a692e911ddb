/*
 * Static wrapper over one SharedPreferences object. initConfig must run before any getter or
 * setter, because config is null until then. Each setter commits synchronously. The class also
 * derives the image cache directory and reads the app's version name.
 */
package com.calbevex.QQVoice.Common;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.calbevex.QQVoice.QQVoiceApp;

/**
 * 全局配置，保存在 "QQVoiceConfig" 中
 */
public class ConfigUtil {
	private static SharedPreferences config;
	/** 套餐图片的缓存目录 */
	public static String imgDir;

	public static void initConfig(SharedPreferences preferences) {
		config = preferences;
		// imgDir is the app cache directory plus /images, and it is only computed here.
		imgDir = QQVoiceApp.getInstance().getCacheDir().getAbsolutePath() + "/images";
	}

	public static String getString(String key) {
		// A missing key reads as the empty string.
		return getString(key, "");
	}

	public static String getString(String key, String defValue) {
		return config.getString(key, defValue);
	}

	public static void setString(String key, String value) {
		config.edit().putString(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return config.getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		config.edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return config.getBoolean(key, defValue);
	}

	public static void setBoolean(String key, boolean value) {
		config.edit().putBoolean(key, value).commit();
	}

	public static void remove(String key) {
		config.edit().remove(key).commit();
	}

	/** 当前软件版本号 */
	public static String getVersion() {
		QQVoiceApp app = QQVoiceApp.getInstance();
		try {
			// Reads versionName from the package manager for this app's own package.
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns the empty string if the package lookup fails.
			return "";
		}
	}
}
