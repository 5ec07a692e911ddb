/*
 * Application object that keeps a static handle to itself and, at process start, sets up the
 * shared config, the crash handler, the contact list and the voice core.
 */
package com.calbevex.QQVoice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.WindowManager;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CrashHandler;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.voice.VoiceCore;

public class QQVoiceApp extends Application {

	public static boolean isServerAble = true;  //服务器是否可用
	private static QQVoiceApp instance = null; // 单例句柄
	private Context ctx;

	private SharedPreferences gConfig;

	public static QQVoiceApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		ctx = getApplicationContext();

		gConfig = getSharedPreferences("QQVoiceConfig", MODE_PRIVATE);
		// Config is initialized before the crash handler, contact loading and voice core set up
		// below.
		ConfigUtil.initConfig(gConfig);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(ctx);
		
		ContactManager.getInstance().loadContacts(true, true);

		// 初始化语音核心
		VoiceCore.getInstance(ctx);
	}

	/**
	 * 获取全局上下文
	 * 
	 * @return context
	 */
	public Context getAppContext() {
		return ctx;
	}

	public SharedPreferences getConfig() {
		return gConfig;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public Display getDisplay(){
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay();
	}
}
