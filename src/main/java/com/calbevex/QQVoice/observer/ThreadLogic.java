/*
 * Runs SIP work requested by numeric codes on one background thread: the lazily created singleton
 * starts a HandlerThread and binds a handler to its looper, and sendMessage posts an empty message
 * that the handler maps to a QQVoiceCore call. The work therefore runs later on that thread in
 * posting order, not inside sendMessage.
 */
package com.calbevex.QQVoice.observer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calbevex.QQVoice.Core.QQVoiceCore;

/**
 * 在自己的线程里执行广播接收者交来的 SIP 工作：
 * 100 下线，101 释放唤醒锁，102 注册，104 网络恢复后重启协议栈并注册
 */
public class ThreadLogic {
	private static ThreadLogic instance;
	private Handler handler;

	private ThreadLogic() {
		HandlerThread thread = new HandlerThread("ThreadLogic");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				QQVoiceCore core = QQVoiceCore.getInstance();
				switch (msg.what) {
				case 100:
					core.unRegister();
					break;
				case 101:
					core.wakeLock(false);
					break;
				case 102:
					core.register();
					break;
				case 104:
					core.reStart();
					// Any other code is ignored.
					break;
				}
			}
		};
	}

	public synchronized static ThreadLogic getInstance() {
		if (instance == null) {
			instance = new ThreadLogic();
		}
		return instance;
	}

	public void sendMessage(int what) {
		handler.sendEmptyMessage(what);
	}
}
