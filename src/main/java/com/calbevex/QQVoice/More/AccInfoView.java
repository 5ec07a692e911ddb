/*
 * Shows account details for the number saved in the app config. onCreate reads the uid, number and
 * password once. Each onResume starts three background tasks: one for user info, one for balance
 * and one for usable services. Each task sends one HTTP GET, parses the XML reply into this
 * activity's string fields, and then, back on the UI thread, copies only its own fields into
 * TextViews. The bound phone from the user-info reply is also written back to the config. Logout
 * unregisters the core, opens LoginView, broadcasts a finish request and closes this screen.
 */
package com.calbevex.QQVoice.More;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.EncryptUtil;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.Pre.LoginView;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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

public class AccInfoView extends BaseActivity{
	
	private static final String TAG = "AccInfoView";
	
	/**
	 * The app-wide config: read for credentials in onCreate, and edited by parseUserInfo for the
	 * BindPhone key.
	 */
	private SharedPreferences gConfig;
	
	/**
	 * These are filled once in onCreate, with an empty string for any missing key, so later
	 * changes to the config are not seen here.
	 */
	private String uid;
	private String number;
	private String passwd;
	
	/**
	 * Display strings written by the parse methods on a worker thread and read by onPostExecute.
	 * They stay null until a reply sets them, and a failed request leaves earlier values in place.
	 */
	private String phoneValue;
	private String balanceValue;
	private String balanceExpire;
	
	private String minuteValue;
	private String minuteExpire;
	private String feecardValue;
	private String feecardExpire;
	private String callbackValue;
	private String callbackExpire;
	
	/**
	 * Selects both the request a GetInfoAsyncTask makes and the group of views its onPostExecute
	 * fills.
	 */
	private final int INFO_USER    = 0;
	private final int INFO_BALANCE = 1;
	private final int INFO_SERVICE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_info);
		super.onCreate(savedInstanceState);
		
		gConfig = QQVoiceApp.getInstance().getConfig();
		uid    = gConfig.getString("UID", "");
		number = gConfig.getString("Number", "");
		passwd = gConfig.getString("Password", "");
		
		// Button combo_buy
		Button btn_comboBuy = (Button)findViewById(R.id.combo_buy);
		btn_comboBuy.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent comboBuyIntent = new Intent(AccInfoView.this, ComboActivity.class);
				startActivity(comboBuyIntent);
			}
		});
		
		// Button back_button
		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
				finish();
			}
		});
		
		// Button logout_button
		Button logoutButton = (Button)findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
				logoutAction();
			}
		});
		
		// number value
		TextView numberTV = (TextView)findViewById(R.id.number_value);
		// The number is shown at once from config; every other value arrives only when its task
		// finishes.
		numberTV.setText(number);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// get account infomation
		new GetInfoAsyncTask(INFO_USER).execute(100);
		new GetInfoAsyncTask(INFO_BALANCE).execute(100);
		new GetInfoAsyncTask(INFO_SERVICE).execute(100);
	}
	
	// logout action
	private void logoutAction() {
		QQVoiceCore core = QQVoiceCore.getInstance();
		// The core is unregistered before the login screen opens.
		core.unRegister();
		
		Bundle bundle = new Bundle();	        	
		// LoginView receives autoLogin=false in the extras.
		bundle.putBoolean("autoLogin", false);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(AccInfoView.this, LoginView.class);
		startActivity(intent);
		
		// A broadcast with ACTION_FINISH_MAINTAB goes out to close the main tab screen.
		sendBroadcast(new Intent(CoreReceiver.ACTION_FINISH_MAINTAB));
		LoginView.isFirstRegist = true;
		
		finish();
	}
	
	// get user information
	private void getUserInfo() {
		try {
			// Only this request carries the password, DES-encoded with EncryptUtil. The balance
			// and service requests send the uid instead. The plain password is also passed to
			// makeHttpRequest.
			String desPasswd = EncryptUtil.desEncode("YOUR_DES_KEY", passwd);
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "getuserinfo");
			paramMap.put("number", number);
			paramMap.put("password", desPasswd);
			
			HttpGet httpReq = HttpUtil.makeHttpRequest(paramMap, passwd);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpReq);
			
			// A non-200 status skips parsing and leaves the fields as they were. Any exception is
			// printed and swallowed, so onPostExecute still runs and shows the previous values.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				// The body string is turned back into UTF-8 bytes because the DOM parser reads a
				// stream.
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseUserInfo(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// get balance information
	private void getBalanceInfo() {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "getbalance");
			paramMap.put("uid", uid);
			
			HttpGet httpReq = HttpUtil.makeHttpRequest(paramMap, passwd);
			// The full request URI, query included, is logged.
			Logger.i(TAG, "getbalance:" + String.valueOf(httpReq.getURI()));
			
			HttpClient httpClient = new DefaultHttpClient();
	    	HttpResponse httpResponse = httpClient.execute(httpReq);
	    	
	    	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseBalanceInfo(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// get service information
	private void getServiceInfo() {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "getusablebiz");
			paramMap.put("uid", uid);
			
			HttpGet httpReq = HttpUtil.makeHttpRequest(paramMap, passwd);
			
			HttpClient httpClient = new DefaultHttpClient();
	    	HttpResponse httpResponse = httpClient.execute(httpReq);
	    	
	    	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseServiceInfo(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only direct children of the root are checked, and elements other than result and bindphone
	 * are ignored. Children are handled in document order, so a result not equal to 1 returns
	 * early, but elements before it have already been applied. A result element with no text makes
	 * getFirstChild null, and a non-numeric value throws, so either case ends parsing in
	 * getUserInfo's catch.
	 */
	private void parseUserInfo(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		
		NodeList childList = rootElement.getChildNodes();
		SharedPreferences.Editor edit = gConfig.edit();
		
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					if (Integer.parseInt(resultValue) != 1) {
						phoneValue = "获取数据失败";
						return;
					}
				} else if("bindphone".equals(node.getNodeName())) {
					// 绑定的手机号
					String bindphone = null;
					Node phoneNode = node.getFirstChild();
					// A missing text child and empty text are handled alike: the BindPhone key is
					// removed and an empty phone is shown.
					if(phoneNode != null){
						bindphone = phoneNode.getNodeValue();
						if (bindphone != null && bindphone.length() > 0) {
							edit.putString("BindPhone", bindphone);
							phoneValue = bindphone;
							
						} else {
							edit.remove("BindPhone");
							phoneValue = "";
						} 
					} else {
						edit.remove("BindPhone");
						phoneValue = "";
						
					}
					// The edit is committed each time a bindphone element is met, so the key is
					// saved even if a later element fails.
					edit.commit();
				}
			}
		}
	}
	
	private void parseBalanceInfo(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		
		NodeList childList = rootElement.getChildNodes();
		SharedPreferences.Editor edit = gConfig.edit();
		
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					if (Integer.parseInt(resultValue) != 1) {
						balanceValue = "获取数据失败";
						balanceExpire = "获取数据失败";
						return;
					}
				} else if ("balance".equals(node.getNodeName())){
					// getTextContent joins the text of all descendants, and an empty element gives
					// the "0" default.
					String balance = node.getTextContent();
					if (balance != null && balance.length() > 0) {
						balanceValue = balance + "元";
					} else {
						balanceValue = "0元";
					}
				} else if ("expiredate".equals(node.getNodeName())){
					String expiredate = node.getTextContent();
					// An empty value or "0" means no expiry date, and the expiry label is left
					// blank.
					if (expiredate != null && expiredate.length() > 0 && !expiredate.equals("0")) {
						// The expiry is in epoch seconds, and one second is subtracted before
						// formatting, so a value exactly at midnight shows the previous day. For
						// example, 86400 becomes 86399, which formats as "1970-01-01 " in a UTC
						// time zone.
						balanceExpire = formatTime(Long.parseLong(expiredate) - 1);
					} else {
						balanceExpire = "";
					}
				}
			}
		}
	}
	
	/**
	 * Follows the same pattern as parseBalanceInfo, but covers three value/expiry pairs: minutes,
	 * callback minutes and fee card. A failing result fills all six with the failure text. Nothing
	 * is written to the config here.
	 */
	private void parseServiceInfo(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		
		NodeList childList = rootElement.getChildNodes();
		
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					int resultCode = Integer.parseInt(resultValue);
					if (resultCode != 1) {
						minuteValue = "获取数据失败";
						minuteExpire = "获取数据失败";
						callbackValue = "获取数据失败";
						callbackExpire = "获取数据失败";
						feecardValue = "获取数据失败";
						feecardExpire = "获取数据失败";
						return;
					}
				} else if ("threshold".equals(node.getNodeName())){
					String threshold = node.getTextContent();
					if (threshold != null && threshold.length() > 0) {
						minuteValue = threshold + "分钟";
					} else {
						minuteValue = "0分钟";
					}
				} else if ("expiredate".equals(node.getNodeName())){
					String expiredate = node.getTextContent();
					if (expiredate != null && expiredate.length() > 0 && !expiredate.equals("0")) {
						minuteExpire = formatTime(Long.parseLong(expiredate) - 1);
					} else {
						minuteExpire = "";
					}
				} else if ("callbackthreshold".equals(node.getNodeName())){
					String callbackthreshold = node.getTextContent();
					if (callbackthreshold != null && callbackthreshold.length() > 0) {
						callbackValue = callbackthreshold + "分钟";
					} else {
						callbackValue = "0分钟";
					}
				} else if ("callbackexpiredate".equals(node.getNodeName())){
					String callbackexpiredate = node.getTextContent();
					if (callbackexpiredate != null && callbackexpiredate.length() > 0 && !callbackexpiredate.equals("0")) {
						callbackExpire = formatTime(Long.parseLong(callbackexpiredate) - 1);
					} else {
						callbackExpire = "";
					}
				} else if ("fee".equals(node.getNodeName())){
					String fee = node.getTextContent();
					if (fee != null && fee.length() > 0) {
						// The fee arrives in hundredths. For example, "1250" becomes 12.5, which
						// is formatted with two decimals as "12.50" followed by the unit.
						double dFee = Double.parseDouble(fee) / 100;
						feecardValue = String.format("%.2f元", dFee);
					} else {
						feecardValue = "0元";
					}
				} else if ("feeexpiredate".equals(node.getNodeName())){
					String feeexpiredate = node.getTextContent();
					if (feeexpiredate != null && feeexpiredate.length() > 0 && !feeexpiredate.equals("0")) {
						feecardExpire = formatTime(Long.parseLong(feeexpiredate) - 1);
					} else {
						feecardExpire = "";
					}
				}
			}
		}
	}
	
	// seconds since epoch -> date string
	private String formatTime(long s) {
		// The seconds are converted to milliseconds for Date. The output uses the device's default
		// time zone, and the pattern leaves a trailing space.
		Date date = new Date(s*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
        String dateStr = sdf.format(date);
		return dateStr;
	
	}
	
	// get information in task
	private class GetInfoAsyncTask extends AsyncTask<Integer, Integer, String> {
		private int infoType;
		
		public GetInfoAsyncTask(int infoType) {
			this.infoType = infoType;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {			
			// An unknown type does no request, and onPostExecute then updates no views.
			switch (infoType) {
			case INFO_USER:
				getUserInfo();
				break;
			case INFO_BALANCE:
				getBalanceInfo();
				break;
			case INFO_SERVICE:
				getServiceInfo();
				break;
			default:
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
			
			// AsyncTask runs this on the UI thread after doInBackground returns, so the fields set
			// by the parse method are ready to read here.
			if (infoType == INFO_USER) {
				// phone
				TextView phoneTV = (TextView)findViewById(R.id.phone_value);
				phoneTV.setText(phoneValue);
			} else if (infoType == INFO_BALANCE){
				// balance
				TextView balanceTV = (TextView)findViewById(R.id.balance_value);
				balanceTV.setText(balanceValue);
							
				TextView exprieTV = (TextView)findViewById(R.id.balance_expire);
				exprieTV.setText(balanceExpire);
				
			}
			if (infoType == INFO_SERVICE) {
				// minute
				TextView minuteTV = (TextView)findViewById(R.id.minute_value);
				minuteTV.setText(minuteValue);
				
				TextView minuteExpireTV = (TextView)findViewById(R.id.minute_expire);
				minuteExpireTV.setText(minuteExpire);
				
				// callback minute
				TextView callbackValueTV = (TextView)findViewById(R.id.callback_value);
				callbackValueTV.setText(callbackValue);
				
				TextView callbackExpireTV = (TextView)findViewById(R.id.callback_expire);
				callbackExpireTV.setText(callbackExpire);
				
				// telephone card
				TextView feecardValueTV = (TextView)findViewById(R.id.feecard_value);
				feecardValueTV.setText(feecardValue);
				
				TextView feecardExpireTV = (TextView)findViewById(R.id.feecard_expire);
				feecardExpireTV.setText(feecardExpire);
			}
			super.onPostExecute(result);
		}
	}
}
