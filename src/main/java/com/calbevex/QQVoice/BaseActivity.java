/*
 * Base for activities that show a server-status icon and load data off the UI thread. onCreate
 * adds each instance to the shared Util.acitvitys list and paints the icon from the static
 * QQVoiceApp.isServerAble flag. It also subscribes to registration broadcasts that repaint the
 * icon and update that flag, and onDestroy undoes both. requestDataFromServer shows a progress
 * dialog and queues a BaseTask on the shared thread pool. The task posts its result to a
 * BaseHandler, which hides the dialog and either shows an alert or hands the response to the
 * DataCallback.
 */
package com.calbevex.QQVoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.RequestEntity;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.QQVoice.utils.ThreadPoolManager;

/**
 * 数据与View分离
 * 
 */
public abstract class BaseActivity extends Activity {
	/**
	 * 请求数据成功
	 */
	public final static int REQUESET_SUCCESS = 100;
	/**
	 * 请求数据失败
	 */
	public final static int REQUEST_FAIL = 101;
	/** 网络连接断开 */
	public final static int NET_ERROR = 102;
	
	/** log 标识 */
	private final static String TAG = "BaseActivity";
	
	protected ImageView iv_topline;
	/**
	 * 广播对象
	 */
	protected BroadcastReceiver regReceiver;
	private CustomDialog progressDialog;
	protected ProgressDialog sysProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.acitvitys.add(this);
		/** 初始化线条图标 显示服务器状态  */
		iv_topline = (ImageView)findViewById(R.id.top_line_imageview);
		if(iv_topline != null){
			// The flag is static, so an activity created after a broadcast starts with the last
			// reported state.
			if(QQVoiceApp.isServerAble){
 				iv_topline.setBackgroundResource(R.drawable.img_server_online);
			}else{
				iv_topline.setBackgroundResource(R.drawable.img_server_offline); 	
			}
		}
		receiverServerIsAble();
	}
	
	
	
	/***
	 * 接受广播改变图标显示
	 */
	
	public void receiverServerIsAble(){
		// Any regResult other than 200 marks the server offline, including a missing extra, which
		// is read as 0; the static flag is updated too, so activities created later start in the
		// same state.
		regReceiver  = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String intentAction = intent.getAction();
				int result = intent.getIntExtra("regResult", 0);
				if (intentAction.equals(CoreReceiver.ACTION_SIPREG_EVENT)) {
					switch(result){
						case 200:
							if (iv_topline != null) iv_topline.setBackgroundResource(R.drawable.img_server_online);
							QQVoiceApp.isServerAble = true;
							break;
						default:
							if (iv_topline != null) iv_topline.setBackgroundResource(R.drawable.img_server_offline);
							QQVoiceApp.isServerAble = false;
							break;
					}
				}
			}
			
		};
		 IntentFilter intentfilter = new IntentFilter();
		 intentfilter.addAction(CoreReceiver.ACTION_SIPREG_EVENT);   //注册状态改变
		 intentfilter.setPriority(0);
		 registerReceiver(regReceiver, intentfilter);
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the catch lets teardown continue.
		try{
			unregisterReceiver(regReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		boolean isHas = false;
		// The list is scanned with equals first, so remove is called only when this instance is
		// present.
		for (Activity activity : Util.acitvitys) {
			if(equals(activity)){
				isHas = true;
			}
		}
		if(isHas){
			Util.acitvitys.remove(this);
		}
		super.onDestroy();
	}
	
	/**
	 * BaseHandler is built with Handler's default constructor, so it binds to the Looper of the
	 * calling thread. The calling thread must have a Looper, normally the UI thread, and the
	 * dialogs and callback then run there rather than on the pool thread.
	 */
	protected void requestDataFromServer(RequestEntity request, DataCallback callBack, String alertMessage) {
		showCustomProgressDialog(alertMessage);
		BaseHandler handler = new BaseHandler(BaseActivity.this, callBack, request);
		BaseTask taskThread = new BaseTask(BaseActivity.this, request, handler);
		ThreadPoolManager.getInstance().addTask(taskThread);
	}
	
	// 显示菊花进度
	protected void showCustomProgressDialog(String message) {
		// A dialog still showing from an earlier request is dismissed before the new one is kept.
		hideCustomProgressDialog();
		progressDialog = CustomDialog.showProgressDialog(BaseActivity.this, message, null,null);
	}

	// 隐藏菊花进度
	public void hideCustomProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 消失进度框
	public void hideSysProgressDialog() {
		// When the activity is finishing or the dialog is not showing, nothing is dismissed and
		// the reference is kept.
		if (!this.isFinishing() && sysProgressDialog != null&& sysProgressDialog.isShowing()) {
			sysProgressDialog.dismiss();
			sysProgressDialog = null;
		}
	}

	// 显示进度框
	public void showSysProgressDialog(String message) {
		sysProgressDialog = new ProgressDialog(this);
		sysProgressDialog.setMessage(message);
		sysProgressDialog.setCancelable(false);
		sysProgressDialog.setCanceledOnTouchOutside(false);
		sysProgressDialog.show();
	}
	
	/**
	 * 公共线程获取数据
	 */
	class BaseTask implements Runnable {
		private Context ctx;
		private RequestEntity reqEntity;
		private Handler handler;

		public BaseTask(Context ctx, RequestEntity reqEntity, Handler handler) {
			this.ctx = ctx;
			this.reqEntity = reqEntity;
			this.handler = handler;
		}
		
		/**
		 * Runs on a pool thread. With no network it sends NET_ERROR with a null object; otherwise
		 * it sends REQUESET_SUCCESS even when the HTTP call returned null, and the handler tells
		 * those cases apart.
		 */
		public void run() {
			Message msg = handler.obtainMessage();
			Object response = null;
			if (Util.checkNetwork(ctx)) {
				response = HttpInterface.getInstance().response(reqEntity);
				msg.what = REQUESET_SUCCESS;
			} else {
				msg.what = NET_ERROR;
			}
			msg.obj = response;
			handler.sendMessage(msg);
		}
	}

	/**
	 * isSuccess is true on every call that BaseHandler makes.
	 */
	public interface DataCallback<T> {
		public void processData(T data, boolean isSuccess);
	}

	class BaseHandler extends Handler {
		private DataCallback callback;
		private RequestEntity reqEntity;
		private Context context;

		@SuppressWarnings("unused")
		public BaseHandler(Context context, DataCallback dataCallback, RequestEntity reqEntity) {
			this.context = context;
			this.callback = dataCallback;
			this.reqEntity = reqEntity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideCustomProgressDialog();
			switch (msg.what) {
			case REQUESET_SUCCESS:
				// A null response, like the network-error case, shows an alert and never reaches
				// the callback, so callers hear only of non-null responses.
				if (msg.obj == null) {
					Logger.i(TAG, "----------请求数据失败-------");
					CustomDialog.showAlert(BaseActivity.this, null, getString(R.string.request_fail),getString(R.string.sure), null, null, null);
				} else {
					Logger.i(TAG, "----------处理数据-------");
					callback.processData(msg.obj, true);
				}
				break;
			case NET_ERROR:
				CustomDialog.showAlert(BaseActivity.this,getString(R.string.NetWork_unavailable), null, getString(R.string.sure), null, null, null);
				break;
			default:
				break;
			}
		}
	}

}
