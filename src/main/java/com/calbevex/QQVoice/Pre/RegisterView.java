/*
 * Drives a phone-number sign-up screen: the user enters a number and a password twice, asks for a
 * text or voice verification code, then submits that code to register. Each network step runs on a
 * RegAsyncTask background thread, which sends an HTTP GET built by HttpUtil and parses the XML
 * reply into the shared resultCode field. onPostExecute then reads resultCode on the UI thread,
 * shows the outcome and resets it to -1. A successful registration stores account values in
 * SharedPreferences, immediately asks for bonus minutes, and collects the success message in
 * regInfo. One Handler drives two one-second countdowns fed by Timer threads: a 15-second wait on
 * the voice-code button and a 3-second auto-login after success.
 */
package com.calbevex.QQVoice.Pre;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.EncryptUtil;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterView extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "RegisterView";
	
	/**
	 * Request kinds given to RegAsyncTask; doInBackground picks the network call from them and
	 * onPostExecute picks the message shown.
	 */
	private final int REQ_GETCODE = 0;
	private final int REQ_REGISTER = 1;//普通手机，有验证码的注册
	private final int REQ_VOICE_CODE = 2;

	private SharedPreferences gConfig;
	
	private String phoneNumber;
	private String plainPasswd;
	private String passwd;	//密码加密
	private String authCode;
	/**
	 * Success text built by parseRegResponse and parseExpResponse and shown in the success dialog;
	 * it is created once in onCreate and only ever appended to.
	 */
	private StringBuffer regInfo;
	
	/**
	 * Outcome written by the parse methods on the background thread and read by onPostExecute: 1
	 * means success, and -1 marks a local failure such as a bad HTTP status, an exception or a
	 * missing field. Every onPostExecute branch resets it to -1, so a later request never starts
	 * from a stale success.
	 */
	private int resultCode;
	private CustomDialog progressDlg;
	
	private Timer timer;
	private TimerTask timerTask;
	private Handler handler;
	/**
	 * Seconds left before the voice-code button is enabled again; decremented once per UPDATE_TIME
	 * message.
	 */
	private int timeCount;
	
	/**
	 * Message codes for the handler: UPDATE_TIME ticks the code countdown and UPDATE_BUTTON_TIME
	 * ticks the auto-login countdown.
	 */
	protected static final int UPDATE_TIME = 10;
	protected static final int UPDATE_BUTTON_TIME = 11;
	
	private EditText et_phone; 
	private Button btn_getCode;
	private Button btn_noReceivedSms;
	private Button btn_choiceArea;
	private LinearLayout ll_registform;
	private RelativeLayout rl_registFailed;
	private TextView tv_failedReason;
	private PopupWindow popupWindow;
	
	public static boolean isRSuccess_login = false;
	private DialogInterface.OnClickListener loginListener;
	
	/**
	 * Guards loginAction so LoginView is started only once, even when both the dialog button and
	 * the countdown reach it.
	 */
	private boolean islogined;
	public Button btn_success;
	public CustomDialog customDialog;
	
	private Timer registTimer;
	private TimerTask registTimerTask;
	/**
	 * Seconds left before auto-login, counted down from 3 by registSuccessTiming.
	 */
	private int registCount;
	
	/**
	 * Set from the area popup; decides which international prefix getAuthcode puts in front of the
	 * number.
	 */
	private boolean isMainland = true;
	

	//更新TextView上的时间显示
	public RegisterView() {
		// The handler is created in the constructor, so it is bound to the main thread that builds
		// the activity. The Timer threads only post messages, and all view changes happen here.
		// Example: timing sets timeCount to 15; after 15 ticks it reaches 0, the button is enabled
		// again, the timer is cancelled and the label changes to the voice-code offer.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case UPDATE_TIME:
						--timeCount;
						btn_noReceivedSms.setText("收不到短信（" + timeCount + "）？");
						if (timeCount <= 0) {
							btn_noReceivedSms.setEnabled(true);
							timer.cancel();
							btn_noReceivedSms.setText("获取语音验证码");
						}
						break;
					case UPDATE_BUTTON_TIME:
						// Success countdown: 3, 2, 1 appear on the dialog button, and at 0 the
						// dialog is closed and loginAction runs, the same path as tapping the
						// button.
						--registCount;
						btn_success.setText("马上登录（" + registCount + "）");
						if(registCount <= 0){
							if(customDialog != null){
								customDialog.dismiss();
								customDialog = null;
							}
							loginAction();
						}
						break;
				}
			}
		};

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.registers);
		super.onCreate(savedInstanceState);
		
		gConfig = QQVoiceApp.getInstance().getConfig();
		regInfo = new StringBuffer();
		// Starts in the failure state until a parse method reports otherwise.
		resultCode = -1;
		//初始化区号控件
		btn_choiceArea = (Button) findViewById(R.id.choice_area_btn);
		btn_choiceArea.setOnClickListener(this);
		
		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterView.this.finish();
			}
		});

		btn_getCode = (Button)findViewById(R.id.getcode_button);
		btn_getCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCodeAction(REQ_GETCODE);
			}
		});
		
		btn_noReceivedSms = (Button)findViewById(R.id.not_received_btn);
		btn_noReceivedSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCodeAction(REQ_VOICE_CODE);
			}
		});
		
		Button registerButton = (Button)findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerAction();
			}
		});

		loginListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loginAction();
			}
		};
		
		et_phone = (EditText) findViewById(R.id.phone_et);
		// The area button is shown only while the phone field has focus.
		et_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					btn_choiceArea.setVisibility(View.VISIBLE);
				}else btn_choiceArea.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling both timers stops further ticks from being posted to the handler after the
		// activity is gone.
		if(timer != null) timer.cancel();
		timerTask = null;
		if(registTimer != null) registTimer.cancel();
		registTimerTask = null;
	}
	
	/**
	 * Reads the trimmed number and passwords into fields and alerts on the first rule that fails:
	 * empty number, then an empty password or confirmation, then a mismatch. Because both
	 * passwords are trimmed, " abc " and "abc" count as equal. The fields it fills are read later
	 * by the request methods.
	 */
	public boolean checkForm(){
		
		EditText field = (EditText)findViewById(R.id.phone_et);
		phoneNumber = field.getText().toString().trim();

		field = (EditText)findViewById(R.id.passwd_et);
		plainPasswd = field.getText().toString().trim();

		field = (EditText)findViewById(R.id.confirm_et);
		String ConfirmPasswd = field.getText().toString().trim();
		
		boolean retval = true;
		
		if (phoneNumber.length() == 0) {
			CustomDialog.showAlert(this,"手机号码不能为空","请输入有效的手机号码，谢谢！", "确定", null, null, null);
			retval = false;
		}else if (plainPasswd.length() == 0||ConfirmPasswd.length() == 0) {
			CustomDialog.showAlert(this, "密码不能为空", "请输入您要设置的密码，谢谢！", "确定", null, null, null);
			retval = false;
		}else if (!plainPasswd.equals(ConfirmPasswd)) {
			CustomDialog.showAlert(this,null,"抱歉，您两次输入的密码不一致，请重新输入，谢谢！","确定", null, null, null);
			retval = false;
		}
		
		return retval;
	}
	
	private void getCodeAction(int reqType){
		if (checkForm()) {
			// The password sent is the uppercase hex MD5 of the trimmed plain text. The request
			// methods DES-encode it and also pass it to HttpUtil along with the parameters.
			this.passwd = EncryptUtil.MD5(plainPasswd).toUpperCase();
			new RegAsyncTask(reqType).execute(0);
		}	
	}
	
	private void registerAction(){
		if (checkForm()) {
			this.passwd = EncryptUtil.MD5(plainPasswd).toUpperCase();

			EditText field = (EditText)findViewById(R.id.authcode_et);
			authCode = field.getText().toString().trim();
			// An empty code only shows an alert. Otherwise the progress dialog opened here is
			// dismissed in the REQ_REGISTER branch of onPostExecute.
			if(authCode.length() == 0){
				CustomDialog.showAlert(this,null, "请输入验证码，谢谢！", "确定", null, null, null);
			}else{
				progressDlg = CustomDialog.showProgressDialog(this,"注册中，请稍候...",null, null);
				new RegAsyncTask(REQ_REGISTER).execute(0);
			}
		}		
	}
	
	public void showRegistFailedView(String failedReason){
		ll_registform.setVisibility(View.GONE);
		rl_registFailed.setVisibility(View.VISIBLE);
		tv_failedReason.setText(failedReason);
	}
	
	/**
	 * Starts LoginView with the registSuccess flag unless it was already started, then closes this
	 * screen.
	 */
	private synchronized void loginAction(){
		Intent loginIntent = new Intent(RegisterView.this,LoginView.class);
		loginIntent.putExtra("registSuccess", true);
		if (!islogined) {
			startActivity(loginIntent);
		}
		islogined = true;
		finish();
	}
	
	/**
	 * Adds a dialling prefix to phoneNumber before asking for a code. For a mainland number like
	 * 13800000000, a voice request becomes 008613800000000, and a text request leaves the number
	 * unchanged. A non-mainland entry gets "00" for both kinds of request. checkForm rereads the
	 * field on each click, so prefixes never pile up, and registration sends the number as typed.
	 */
	private void getAuthcode(int reqType) {
		try {
			if(reqType == REQ_VOICE_CODE){
				if(isMainland){
					if(!phoneNumber.startsWith("0086")){
						phoneNumber = "0086" + phoneNumber;
					}
				}else{
					phoneNumber = "00" + phoneNumber;
				}
			}else{
				if(!isMainland){
					phoneNumber = "00" + phoneNumber;
				}
			}

			// The hashed password is DES-encoded before it goes into the request parameters.
			String	desPassword = EncryptUtil.desEncode("YOUR_DES_KEY", this.passwd);
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "getexpcode");
			params.put("phone", phoneNumber);
			params.put("password", desPassword);
			
			String resultURL = HttpUtil.getRequestURL(params,passwd);
			if (CoreConfig.LOG_ENABLE) Log.v("Http Requets URL:",resultURL);
			
			HttpGet request = HttpUtil.makeHttpRequest(params,passwd);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			// A status other than 200, or any exception, leaves resultCode at -1, so onPostExecute
			// reports a failure.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity());
				Logger.i(TAG, "strResult:" + result);
				InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
				parseCodeResponse(is);
			}else{
				resultCode = -1;
			}
		}catch (Exception e) {
			e.printStackTrace();
			resultCode = -1;
		}
	}
	
	/**
	 * Asks the server for bonus call minutes using the UID read through ConfigUtil and the
	 * verification code just used. It only logs failures and leaves resultCode alone, so a
	 * completed registration still counts as a success.
	 */
	private void getExp(){
		try {
			String uid = ConfigUtil.getString("UID");
    		Map<String, String> params = new HashMap<String, String>();
    		params.put("cmd", "getexpfee");
    		params.put("uid", uid);
    		params.put("phone", phoneNumber);
    		params.put("code", authCode);
            String resultURL = HttpUtil.getRequestURL(params, passwd);
            if (CoreConfig.LOG_ENABLE) Log.v("Http Requets URL:", resultURL);
            
            HttpGet request = HttpUtil.makeHttpRequest(params, passwd);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	String result = EntityUtils.toString(response.getEntity());
	            InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
	            parseExpResponse(is);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private void register() {
		try {
			String desPassword = EncryptUtil.desEncode("YOUR_DES_KEY", this.passwd);
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "clientreg");
			params.put("name", phoneNumber);
			params.put("password", desPassword);
			params.put("password2", desPassword);
			params.put("code", authCode);
			
			String resultURL = HttpUtil.getRequestURL(params, passwd);
			if (CoreConfig.LOG_ENABLE) Log.v("Http Requets URL:", resultURL);			
			
			HttpGet request = HttpUtil.makeHttpRequest(params, passwd);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity());
				InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
				parseRegResponse(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The registration request that RegAsyncTask sends: name, the DES-encoded password twice, the
	 * code, client info and device ID. After a 200 reply, parseRegResponse runs, and on success it
	 * chains getExp, all still on the background thread.
	 */
	private void registerExt() {
		try {
			String desPassword = EncryptUtil.desEncode("YOUR_DES_KEY", this.passwd);
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "clientregext");
			params.put("name", phoneNumber);
			params.put("password", desPassword);
			params.put("password2", desPassword);
			params.put("code", authCode);
			params.put("osinfo", CoreConfig.getClientInfo());
			params.put("mac", CoreConfig.getDevID());
			
			String resultURL = HttpUtil.getRequestURL(params, passwd);
			if (CoreConfig.LOG_ENABLE) Log.v("Http Requets URL:", resultURL);			
			
			HttpGet request = HttpUtil.makeHttpRequest(params, passwd);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity());
				InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
				parseRegResponse(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the text of the first result element under the root as resultCode. If there is no
	 * such element, the value stays as it was. Non-numeric text throws NumberFormatException,
	 * which getAuthcode catches and turns into -1.
	 */
	private void parseCodeResponse(InputStream is) throws Exception {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();

		NodeList childList = rootElement.getChildNodes();
		for (int i = 0; i < childList.getLength(); ++i) {
			Node item = childList.item(i);
			if (Node.ELEMENT_NODE != item.getNodeType()) continue;
			if ("result".equals(item.getNodeName())) {
				Node textItem = item.getFirstChild();
				if (null != textItem) {
					String s = textItem.getNodeValue();
					resultCode = Integer.parseInt(s);
					break;
				}
			}
		}
	}
	
	/**
	 * Walks the root's children in document order, so the checks depend on the reply's order. A
	 * result other than 1 stops before any later uid or number is saved. An empty uid or number
	 * sets -1 and stops. Reaching the end always calls getExp, even if no result element appeared.
	 */
	private void parseRegResponse(InputStream is) throws Exception {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		
		NodeList childList = rootElement.getChildNodes();
		SharedPreferences.Editor edit = gConfig.edit();
		
		for (int i = 0; i < childList.getLength(); ++i) {
			Node item = childList.item(i);
			if (Node.ELEMENT_NODE != item.getNodeType()) continue;
			
			if ("result".equals(item.getNodeName())) {
				Node textItem = item.getFirstChild();
				if (null != textItem) {
					String s = textItem.getNodeValue();
					resultCode = Integer.parseInt(s);
					if (resultCode != 1) return;
				}
			}else if("uid".equals(item.getNodeName())){
				Node textItem = item.getFirstChild();
				String s = null;
				if (null != textItem) {
					s = textItem.getNodeValue();
				}

				if ((s != null) && (s.length() > 0)) {
					edit.putString("UID", s);
					edit.commit();
				}else{
					resultCode = -1;
					return;
				}
			}else if("number".equals(item.getNodeName())){
				Node textItem = item.getFirstChild();
				String s = null;
				if (null != textItem) {
					s = textItem.getNodeValue();
				}

				// A non-empty number becomes both the login ID and the stored number, saved with
				// the password hash and a just-registered flag.
				if ((s != null) && (s.length() > 0)) {
					edit.putString("LoginID", s);
					edit.putString("Number", s);
					edit.putString("Password", EncryptUtil.MD5(plainPasswd).toUpperCase());
					edit.putBoolean("isJustRegist", true);
					edit.commit();
					// Example: number 12345 appends the success string resource, then "12345)\n".
					regInfo.append(getResources().getString(R.string.regist_success));
					regInfo.append(s);
					regInfo.append(")\n");
				}else{
					resultCode = -1;
					return;
				}
			}
		}
		//直接接着调用getExp，而不用返回信息后再调
		getExp();
	}
	
	/**
	 * Turns the bonus reply into a sentence appended to regInfo. Example: minute 10 and
	 * callbackminute 20 add "并获赠10分钟免费通话,20分钟回拨时长;", then the callback-number note, then the
	 * closing line. A result other than 1 ends the loop, but minutes already read are still used.
	 */
	private void parseExpResponse(InputStream is) throws Exception{
		String callMinute = "";
		int intCall = 0;
		String callbackMinute = "";
		int intCallback = 0;
		
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		
		NodeList childList = rootElement.getChildNodes();
		for (int i = 0; i < childList.getLength(); ++i) {
			Node item = childList.item(i);
			if (Node.ELEMENT_NODE != item.getNodeType()) continue;
			
			if ("result".equals(item.getNodeName())) {
				Node textItem = item.getFirstChild();
				if (null != textItem) {
					String s = textItem.getNodeValue();
					// the bonus request's result leaves the registration's resultCode as it is
					if (Integer.parseInt(s) != 1) break;
				}
			}else if("minute".equals(item.getNodeName())){
				//normal call
				Node textItem = item.getFirstChild();
				if (null != textItem) {
					callMinute = textItem.getNodeValue();
					if ((callMinute != null) && (callMinute.length() > 0)) {
						intCall = Integer.parseInt(callMinute);
					}
				}
			}else if("callbackminute".equals(item.getNodeName())){
				//callback call
				Node textItem = item.getFirstChild();
				if (null != textItem) {
					callbackMinute = textItem.getNodeValue();
					if ((callbackMinute != null) && (callbackMinute.length() > 0)) {
						intCallback = Integer.parseInt(callbackMinute);
					}
				}
			}
		}
		
		// Amounts of 0 or below, or missing ones, add no bonus text.
		if(intCall > 0 || intCallback > 0){
			regInfo.append("并获赠");
			if(intCall > 0){
				regInfo.append(callMinute);
				regInfo.append("分钟免费通话");
			}
			if(intCallback > 0) regInfo.append(String.format(",%s分钟回拨时长;",callbackMinute));
		}
		// This note depends only on the text being non-empty, so a callbackminute of "0" still
		// adds it.
		if ((callbackMinute != null) && (callbackMinute.length() > 0)) {
			regInfo.append(String.format("（回拨服务的手机号为%s）\n", phoneNumber));
		}
		// The closing line is always appended, whatever the bonus reply held.
		regInfo.append("快快登录给亲朋好友打个电话吧！");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.china_area_tv:
			isMainland = true;
			btn_choiceArea.setText(R.string.china_area);
			hideChoiceArea();
			et_phone.setHint(R.string.input);
			break;
		case R.id.other_area_tv:
			isMainland = false;
			btn_choiceArea.setText(R.string.other_area);
			et_phone.setHint(R.string.plz_country_numb);
			hideChoiceArea();
			break;
		case R.id.choice_area_btn:
			showChoiceArea();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Cancels any running countdown first, so repeated requests never run two timers. The first
	 * tick comes after one second, which turns the label from 15 to 14.
	 */
	public void timing() {
		if(timer != null) timer.cancel();
		timeCount = 15;
		btn_noReceivedSms.setVisibility(View.VISIBLE);
		btn_noReceivedSms.setText("收不到短信（15）");
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// 需要做的事:发送消息
				handler.sendEmptyMessage(UPDATE_TIME);
			}

		};
		timer = new Timer();
		timer.schedule(timerTask, 1000, 1000);
		btn_noReceivedSms.setEnabled(false);
	}
		
	/**
	 * Three-second auto-login countdown. The first tick comes after one second, when the button
	 * label changes from (3) to (2).
	 */
	public void registSuccessTiming() {
        registCount = 3;
        registTimer = new Timer();
		registTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 需要做的事:发送消息
				handler.sendEmptyMessage(UPDATE_BUTTON_TIME);
			}
		};
		registTimer.schedule(registTimerTask, 1000, 1000);
	}
	
	/**
	 * Runs one request kind off the UI thread and reports it through the shared resultCode instead
	 * of its String result, which is always null.
	 */
	private class RegAsyncTask extends AsyncTask<Integer, Integer, String> {
		private int reqType;
		public RegAsyncTask(int reqType) {
			this.reqType = reqType;
		}
		@Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();
	    }  
		
		@Override  
	    protected String doInBackground(Integer... params) {
			switch (reqType) {
			case REQ_GETCODE:
				getAuthcode(REQ_GETCODE);
				break;
			case REQ_REGISTER:
				registerExt();
				break;
			case REQ_VOICE_CODE:
				getAuthcode(REQ_VOICE_CODE);
				break;
			}
	        return null;
	    }
		
	    @Override  
	    protected void onProgressUpdate(Integer... progress) {  
	        super.onProgressUpdate(progress);
	    }  
	  
	    @Override  
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread. The isFinishing checks skip dialogs when the screen is
	    	// closing, while the countdown still starts after a code request succeeds.
	    	if(reqType == REQ_VOICE_CODE){
	    		if(resultCode == 1){
	    			if(!isFinishing()){
	    				CustomDialog.showAlert(RegisterView.this, "获取成功", "语音验证码将会以呼叫的形式发送到您的手机上!", "确定", null, null, null);
	    			}
	    			timing();
	    		} else {
	    			if(!isFinishing()){
		    			HttpUtil.alertWebError(RegisterView.this, resultCode,"获取语音验证码失败!");
	    			}
	    		}
	    		resultCode = -1;
	    	}else if(reqType == REQ_GETCODE){
	    		if (resultCode == 1) {
	    			if(!isFinishing()){
		    			CustomDialog.showAlert(RegisterView.this, "获取成功", "验证码将被发送到您的手机上!", "确定", null, null, null);
	    			}
	    			timing();
				} else {
					if(!isFinishing()){
						HttpUtil.alertWebError(RegisterView.this, resultCode,"获取验证码失败!");
					}
				}
	    		resultCode = -1;
	    	} else if(reqType == REQ_REGISTER) {
	    		// Dismisses the dialog opened by registerAction before any message is shown.
	    		progressDlg.dismiss();
				if (resultCode == 1) {
					if(!isFinishing()){
						// The dialog's positive button is looked up so the handler can rewrite its
						// label each second.
						customDialog = CustomDialog.showDialog(RegisterView.this,"注册成功!",regInfo.toString(),"马上登录(3)",loginListener,null,null);
						View view = customDialog.getWindow().getDecorView();
						btn_success = (Button)view.findViewById(R.id.positiveButton);
						registSuccessTiming();
					}
				} else {
					if(!isFinishing()){
						HttpUtil.alertWebError(RegisterView.this, resultCode,"注册失败!");
					}
				}
	    		resultCode = -1;
	    	}
	    	super.onPostExecute(result);  
	    }  
	}

	/**
	 * The popup is as wide as the measured loginname_layout, 84 dp tall, and placed just below it.
	 * Example: a layout top at 300 px in the window with height 120 px gives y = 420. The layout
	 * must already be measured, or the width and height read as 0.
	 */
	public void showChoiceArea() {
		View view = View.inflate(this, R.layout.choice_area_layout, null);
		TextView tv_mainland = (TextView) view.findViewById(R.id.china_area_tv);
		tv_mainland.setOnClickListener(this);
		TextView tv_other = (TextView) view.findViewById(R.id.other_area_tv);
		tv_other.setOnClickListener(this);

		RelativeLayout loginname_layout = (RelativeLayout) findViewById(R.id.loginname_layout);
		popupWindow = new PopupWindow(view, loginname_layout.getMeasuredWidth(),
				Util.DipToPixels(this, 84), true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		int[] location = new int[] { 0, 0 };
		loginname_layout.getLocationInWindow(location);
		int y = location[1] + loginname_layout.getMeasuredHeight();

		popupWindow.showAtLocation(loginname_layout, Gravity.TOP, 0, y);
	}

	/**
	 * Only dismisses a popup that is showing, and drops the reference so showChoiceArea builds a
	 * new one each time.
	 */
	public void hideChoiceArea() {
		if (popupWindow!=null
				&&popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
}
