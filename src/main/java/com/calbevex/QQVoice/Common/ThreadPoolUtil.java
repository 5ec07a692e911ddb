/*
 * Passes a task to the shared ThreadPoolManager instance through addTask.
 */
package com.calbevex.QQVoice.Common;

import com.calbevex.QQVoice.utils.ThreadPoolManager;

public class ThreadPoolUtil {
	public static void execute(Runnable task) {
		ThreadPoolManager.getInstance().addTask(task);
	}
}
