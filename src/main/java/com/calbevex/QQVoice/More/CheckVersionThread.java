/*
 * Asks the server whether the current app version needs an update and reports the answer by
 * sending a message to the Handler given at construction. ParseUpdateResult turns the reply into
 * an UpdateResult whose fields pick the message code, and any exception yields UPDATE_ERROR.
 */
package com.calbevex.QQVoice.More;

import android.os.Handler;
import android.os.Message;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.entity.UpdateResult;
import com.calbevex.QQVoice.parsers.ParseUpdateResult;

/**
 * 检测软件更新
 */
public class CheckVersionThread extends Thread {
	
	public static final int UPDATE_AVAIILABLE = 101;
	public static final int UPDATE_FORCE = 100;
	public static final int UPDATE_NEEDLESS = 102;
	public static final int UPDATE_ERROR = 103;
	
	private Handler myHandler;
	
	public CheckVersionThread(Handler handler){
		myHandler = handler;
	}
	
	@Override
	public void run(){
		super.run();
		String version = ConfigUtil.getVersion();
		// The message is obtained before the try so that the catch block can still send it as an
		// error.
		Message msg = myHandler.obtainMessage();
		try{
			UpdateResult updateresult = new ParseUpdateResult(HttpInterface.getInstance().checkUpdateInterface(version)).getUpdateResult();
			if(updateresult.needUpdate()){
				// A forced value of 1 maps to a mandatory update and 2 to an optional one; both
				// put the UpdateResult in obj for the handler.
				if(updateresult.getForced() == 1){
					msg.what = UPDATE_FORCE;
					msg.obj = updateresult;
					myHandler.sendMessage(msg);
				}
				else if(updateresult.getForced() == 2){
					msg.what = UPDATE_AVAIILABLE;
					msg.obj = updateresult;
					myHandler.sendMessage(msg);
				}
			}
			else{
				// No update is reported only for result 1 with forced 0; any other combination is
				// sent as an error.
				if(updateresult.getResult() == 1 && updateresult.getForced() == 0){
					msg.what = UPDATE_NEEDLESS;
					myHandler.sendMessage(msg);
				}
				else{
					msg.what = UPDATE_ERROR;
					myHandler.sendMessage(msg);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			msg.what = UPDATE_ERROR;
			myHandler.sendMessage(msg);
		}
	}
}
