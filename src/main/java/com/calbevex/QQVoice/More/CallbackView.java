/*
 * Lets the user turn a callback option on or off and bind a phone number through a two-step
 * exchange with the server. The first step sends the typed number to request a verification code.
 * The second step sends that same number with the typed code and a token to bind it. Both steps
 * run in CallbackAsyncTask, which picks getAuthcode or sendBindRequest by request type, lets
 * parseResponse store the server's result in the shared resultCode field, and then shows a dialog
 * on the main thread. The switch state is written to config only when the confirm button is
 * pressed.
 */
package com.calbevex.QQVoice.More;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 设置回拨
 */
public class CallbackView extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	// 请求
	private final int REQ_GETCODE = 0;
	/**
	 * Request type constants passed to CallbackAsyncTask; the two values must stay distinct
	 * because doInBackground and onPostExecute branch on them.
	 */
	private final int REQ_BINDPHONE = 1;
	
	private String uid;
	private String passwd;
	
	private int resultCode;
	/**
	 * Set only by getCodeAction, so binding uses the number that was sent for the code, even if
	 * the text field was edited afterward.
	 */
	private String phoneNumber;
	private String authCode;
	
	// 页面元素
	private CheckBox callbackSwitch;
	private LinearLayout numberLayout, updatePhoneLayout ,codeLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.callback_setting);
		super.onCreate(savedInstanceState);
		
		// 初始化变量
		uid = ConfigUtil.getString("UID", "");
		passwd = ConfigUtil.getString("Password", "");
		resultCode = -1;
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallbackView.this.finish();
			}
		});
		
		callbackSwitch = (CheckBox)findViewById(R.id.callback_switch);
		callbackSwitch.setButtonDrawable(R.drawable.checkicon_selector);
		// The checkbox starts from the stored Callback flag, default false, but changes are saved
		// only in confirmAction; leaving with the back button discards them.
		callbackSwitch.setChecked(ConfigUtil.getBoolean("Callback", false));
		
		RadioButton radioDefault = (RadioButton)findViewById(R.id.cb_default);
		radioDefault.setButtonDrawable(R.drawable.radiobutton_icon_selector);
		radioDefault.setOnCheckedChangeListener(this);
		RadioButton radioOther = (RadioButton)findViewById(R.id.cb_other);
		radioOther.setButtonDrawable(R.drawable.radiobutton_icon_selector);
		radioOther.setOnCheckedChangeListener(this);
		
		updatePhoneLayout = (LinearLayout) findViewById(R.id.updatephone_layout);
		
		ImageView iv_getCode = (ImageView) findViewById(R.id.getcode_button);
		iv_getCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCodeAction();
			}
		});
		
		ImageView iv_submit = (ImageView) findViewById(R.id.submit_button);
		iv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAction();
			}
		});
		
		Button confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmAction();
			}
		});
	}

	/**
	 * Only cb_default is handled: when it becomes unchecked the phone update section appears, and
	 * when it becomes checked the section is hidden. Changes on cb_other are ignored here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int buttonId = buttonView.getId();
		switch(buttonId){
		case R.id.cb_default:
			showSubView(!isChecked);
			break;
		}
	}
	
	private void showSubView(boolean show){
		if(show){
			updatePhoneLayout.setVisibility(View.VISIBLE);
		} else {
			updatePhoneLayout.setVisibility(View.GONE);
		}
	}
	
	private void getCodeAction(){
		EditText et_phonenumber = (EditText) findViewById(R.id.phonenumber_value);
		phoneNumber = et_phonenumber.getText().toString().trim();
		// Because of trim(), a number made only of spaces counts as empty and shows the prompt
		// instead of sending a request.
		if(phoneNumber == null || phoneNumber.length() == 0){
			CustomDialog.showAlert(this, null, "请输入手机号码！", "确定", null, null, null);
		} else {
			new CallbackAsyncTask(REQ_GETCODE).execute(0);
		}
	}
	
	private void submitAction(){
		// phoneNumber is set only after getCodeAction has accepted a non-empty number, so no bind
		// can be sent before that step; until then the user is asked to fetch a code first.
		if(phoneNumber!=null && phoneNumber.length()!=0){
			EditText et_authcode = (EditText) findViewById(R.id.authcode_value);
			authCode = et_authcode.getText().toString().trim();
			if(authCode.length() == 0){
				CustomDialog.showAlert(this, null, "请输入验证码！", "确定", null, null, null);
			} else {
				new CallbackAsyncTask(REQ_BINDPHONE).execute(0);
			}
		}
		else{
			CustomDialog.showAlert(this, null, "请先填入手机号码获取验证码！", "确定", null, null, null);
		}
	}
	
	private void confirmAction(){
		ConfigUtil.setBoolean("Callback", callbackSwitch.isChecked());
		this.finish();
	}
	
	/**
	 * Takes the first direct child of the root element named result and parses its first child's
	 * text into resultCode; for example, result text 1 gives 1. Without such an element resultCode
	 * keeps the -1 set in onPreExecute. An empty element or non-numeric text throws, and the
	 * caller's catch leaves -1.
	 */
	private void parseResponse(InputStream is) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时保持默认设置
		}
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		NodeList childList = rootElement.getChildNodes();
		for(int i=0; i<childList.getLength(); ++i){
			Node node = childList.item(i);
			if(Node.ELEMENT_NODE == node.getNodeType()){
				if("result".equals(node.getNodeName())){
					String resultValue = node.getFirstChild().getNodeValue();
					resultCode = Integer.parseInt(resultValue);
					break;
				}
			}
		}
	}
	
	// 获取验证码
	private void getAuthcode(){
		try {
			// 设置访问的参数
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "getbindcode");
			paramMap.put("uid", uid);
			paramMap.put("phone", phoneNumber);
			
			// The URL is built only for logging when CoreConfig.LOG_ENABLE is set; the request
			// itself comes from makeHttpRequest with the same map and password.
			String reqURL = HttpUtil.getRequestURL(paramMap, passwd);
			if(CoreConfig.LOG_ENABLE){Log.v("Http Requets URL:", reqURL);}
			
			HttpGet httpReq = HttpUtil.makeHttpRequest(paramMap, passwd);
			
			// 执行请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpReq);
			// Non-200 statuses and exceptions leave resultCode at -1, which onPostExecute reports
			// through alertWebError.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseResponse(is);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// 发送绑定请求
	private void sendBindRequest(){
		try {
			// The token is fetched inside the try, so an exception from it is caught like a
			// network failure and leaves resultCode at -1.
			String token = HttpUtil.getToken();
			
			// 设置访问的参数
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "bindphone");
			paramMap.put("uid", uid);
			paramMap.put("phone", phoneNumber);
			paramMap.put("code", authCode);
			paramMap.put("token", token);
			
			String reqURL = HttpUtil.getRequestURL(paramMap, passwd);
			if(CoreConfig.LOG_ENABLE){Log.v("Http Requets URL:", reqURL);}
			
			// 生成 HTTP GET 请求
			HttpGet httpReq = HttpUtil.makeHttpRequest(paramMap, passwd);
			
			// 执行请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpReq);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseResponse(is);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Runs one request on a worker thread and reports its outcome on the main thread; the request
	 * type fixed at construction decides both the background call and the dialog texts.
	 */
	private class CallbackAsyncTask extends AsyncTask<Integer, Integer, String>{
		
		private int reqType;
		
		/**
		 * 
		 * @param reqType 0:get code; 1:bind requets;
		 */
		public CallbackAsyncTask(int reqType){
			this.reqType = reqType;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before each request so that the dialog reflects only this request's reply.
			CallbackView.this.resultCode = -1;
		}
		@Override
		protected String doInBackground(Integer... params) {
			// 根据请求类型进行对应的动作
			switch(reqType){
			case REQ_GETCODE:
				getAuthcode();
				break;
			case REQ_BINDPHONE:
				sendBindRequest();
				break;
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {super.onProgressUpdate(progress);}
		@Override
		protected void onPostExecute(String result) {
			// Result 1 means success for either request type; every other value, including -1,
			// goes to the web-error alert. The isFinishing checks keep dialogs off a screen that
			// is closing.
			if(reqType == REQ_GETCODE){
				if(CallbackView.this.resultCode == 1){
					if(CallbackView.this.isFinishing()) return;
					CustomDialog.showAlert(CallbackView.this, "获取成功", "验证码将被发送到您的手机上!", "确定", null, null, null);
				} else {
					if(CallbackView.this.isFinishing()) return;
					HttpUtil.alertWebError(CallbackView.this, CallbackView.this.resultCode, "获取验证码失败");
				}
			}
			else if(reqType == REQ_BINDPHONE){
				if(CallbackView.this.resultCode == 1){
					// 保存绑定手机号
					ConfigUtil.setString("BindPhone", phoneNumber);
					// 提示成功，点击确定退出当前页面
					if(CallbackView.this.isFinishing()) return;
					CustomDialog.showAlert(CallbackView.this, "手机号绑定成功", null, "确定", new ExitActivityListener(CallbackView.this), null, null);
				} else {
					if(CallbackView.this.isFinishing()) return;
					HttpUtil.alertWebError(CallbackView.this, CallbackView.this.resultCode, "手机号绑定失败");
				}
			}
			
			super.onPostExecute(result);
		}
	}
}
