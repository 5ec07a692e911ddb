/*
 * Collects a feedback text and an optional email on one screen and submits them to the server off
 * the main thread. A tap on submit checks that the text is not empty, then starts
 * SendAdviceAsyncTask, whose background step posts the form through sendAdvice and reads the reply
 * with parseResponse. The shared resultCode field carries the outcome: it is reset to -1 before
 * each send, set from the server's XML reply on the worker thread, and read back on the main
 * thread to choose the success or failure dialog.
 */
package com.calbevex.QQVoice.More;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdviceView extends BaseActivity{
	private static final String TAG = "AdviceView";
	
	private EditText et_advice;
	private EditText et_email;
	
	/**
	 * Server status for the latest submission; -1 means no value was parsed and 1 means accepted.
	 */
	private int resultCode;
	
	private String adviceText;
	private String email;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.advice);
		super.onCreate(savedInstanceState);
		resultCode = -1;
		
		et_advice = (EditText) findViewById(R.id.advice_value);
		et_email = (EditText) findViewById(R.id.email_value);
		
		Util.hideKeyboard(this, et_advice);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdviceView.this.finish();
			}
		});
		
		Button submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAction();
			}
		});
	}
	
	private void submitAction(){
		adviceText = et_advice.getText().toString();
		// Only an empty string is rejected; the text is not trimmed, so text made only of spaces
		// is sent.
		if(adviceText.length() == 0){
			CustomDialog.showAlert(this, null, "请输入您的建议，谢谢！", "确定", null, null, null);
		} else {
			email = et_email.getText().toString();
			if(email == null){
				email = "";
			}
			// doInBackground never reads the integer argument; it only fills the execute
			// signature.
			new SendAdviceAsyncTask().execute(100);
		}
	}
	
	private void sendAdvice(){
		// Both values come from stored config and default to empty strings; the password goes only
		// to HttpUtil.makePostRequest, not into the parameter map.
		String uid = ConfigUtil.getString("UID", "");
		String passwd = ConfigUtil.getString("Password", "");
		try{
			String adviceUTF8 = new String(adviceText.getBytes(), "UTF-8");
			// 设置访问的参数
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "feedback");
			paramMap.put("uid", uid);
			paramMap.put("email", email);
			paramMap.put("text", adviceUTF8);
			
			// 生成 HTTP POST 请求
			HttpPost httpReq = HttpUtil.makePostRequest(paramMap, passwd);
			
			HttpParams httpParams = new BasicHttpParams(); 
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8"); 
			HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8"); 
			
			HttpClient httpClient = new DefaultHttpClient(httpParams); 
			HttpResponse httpResponse = httpClient.execute(httpReq);
			// Only a 200 reply is parsed; any other status, or any exception in this block, leaves
			// resultCode at -1, which the task reports as a failure.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Logger.i(TAG, "advice strResult:"+strResult);
				
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseResponse(is);
			}
		} catch (Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Scans the direct children of the root element for the first one named result and parses its
	 * first child's text as an integer. Example: a reply whose root holds result with text 1 sets
	 * resultCode to 1. If there is no such element, resultCode keeps its prior value. An empty
	 * result element or non-numeric text throws, and the catch in sendAdvice then leaves -1.
	 */
	private void parseResponse(InputStream is) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// With doctype declarations disallowed, a reply that contains one fails to parse and
			// ends as a failure.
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
	
	private void adviseSuccess(){
		CustomDialog.showAlert(this, "提交成功", "谢谢您的支持和建议！", "确定", null, null, null);
		// The fields are cleared only after success, so a failed submission keeps what the user
		// typed for a retry.
		et_advice.setText("");
		et_email.setText("");
	}
	
	private void adviseFailed(){
		HttpUtil.alertWebError(AdviceView.this, resultCode, "提交失败");
	}
	
	private class SendAdviceAsyncTask extends AsyncTask<Integer, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset before every run so that a value from an earlier submission cannot be shown as
			// this one's result.
			resultCode = -1;
		}
		@Override
		protected String doInBackground(Integer... params) {
			sendAdvice();
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {super.onProgressUpdate(progress);}
		@Override
		protected void onPostExecute(String result) {
			// Only 1 means success. Every other value, including -1 when nothing was parsed, goes
			// to the web-error alert. Nothing is shown once the screen is closing.
			if(!isFinishing())
			switch(resultCode){
			case 1:
				adviseSuccess();
				break;
			default:
				adviseFailed();
				break;
			}
			super.onPostExecute(result);
		}
	}
}
