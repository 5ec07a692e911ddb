/*
 * Lets the user change the account password. confirmAction checks the three fields on the device,
 * comparing the uppercase MD5 of the old password with the stored "Password" value, then starts
 * UpdatePasswdAsyncTask. In the background, updatePasswd sends a changepwd GET with DES-encoded
 * hashes of both passwords and a token, and parseResponse stores the number in the reply's
 * <result> element in resultCode. onPostExecute then treats 1 as success, saving the new hash and
 * restarting the core, and any other value as failure.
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
import com.calbevex.QQVoice.Common.EncryptUtil;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePasswdView extends BaseActivity {

	private Button backButton;
	private Button confirmButton;
	private EditText et_oldPasswd;
	private EditText et_newPasswd;
	private EditText et_confirmPasswd;
	private String oldPasswd;
	private String newPasswd;
	private String confirmPasswd;
	/**
	 * Holds the server's result code. -1 means nothing was parsed, and only 1 counts as success.
	 */
	private int resultCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.change_password);
		super.onCreate(savedInstanceState);
		resultCode = -1;
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirmAction();
			}
		});
		et_oldPasswd = (EditText) findViewById(R.id.oldpasswd_value);
		et_newPasswd = (EditText) findViewById(R.id.newpasswd_value);
		et_confirmPasswd = (EditText) findViewById(R.id.confirm_value);

	}

	private void confirmAction() {
		// Trimming makes a field of only spaces count as empty and keeps surrounding spaces out of
		// the password.
		oldPasswd = et_oldPasswd.getText().toString().trim();
		newPasswd = et_newPasswd.getText().toString().trim();
		confirmPasswd = et_confirmPasswd.getText().toString().trim();
		if (oldPasswd.length() == 0 || newPasswd.length() == 0
				|| confirmPasswd.length() == 0) {
			CustomDialog.showAlert(this, null, "密码字段不能为空，请输入完整信息后再重新尝试！",
					"确定", null, null, null);
			return;
		} else if (!newPasswd.equals(confirmPasswd)) {
			et_confirmPasswd.requestFocus();
			CustomDialog.showAlert(this, null, "新密码不匹配，请重新输入后再尝试！",
					"确定", null, null, null);
			return;

		} else if (!EncryptUtil.MD5(oldPasswd).toUpperCase()
				.equals(ConfigUtil.getString("Password"))) {
			et_oldPasswd.requestFocus();
			CustomDialog.showAlert(this, null, "抱歉，您输入的原密码有误，请重新输入后再尝试！",
					"确定", null, null, null);
			return;

		} else {
			// Resetting before each attempt stops a 1 left by an earlier success from being read
			// when this request fails.
			resultCode = -1;
			new UpdatePasswdAsyncTask().execute(0);
		}

	}

	private void updatePasswd() {
		// Both lookups default to an empty string when nothing is stored.
		String uid = ConfigUtil.getString("UID", "");
		String passwd = ConfigUtil.getString("Password", "");
		try {
			String token = HttpUtil.getToken();
			// Each password is sent as its uppercase MD5 hex, DES-encoded with the same key, so
			// the typed text itself is not put in the parameters.
			String desOldPasswd = EncryptUtil.desEncode("DES_KEY_PLACEHOLDER", EncryptUtil.MD5(oldPasswd).toUpperCase());
			String desNewPasswd = EncryptUtil.desEncode("DES_KEY_PLACEHOLDER", EncryptUtil.MD5(newPasswd).toUpperCase());
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "changepwd");
			paramMap.put("uid", uid);			
			paramMap.put("oldpwd", desOldPasswd);
			paramMap.put("newpwd", desNewPasswd);
			paramMap.put("token", token);
			
			HttpGet httpReq = HttpUtil.makeHttpRequest(paramMap, passwd);
			HttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpReq);
			// A non-200 status, or any exception below, leaves resultCode at -1, which
			// onPostExecute reports as a failure.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				ByteArrayInputStream is = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				parseResponse(is);	
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reads the <result> element of the server reply into resultCode
	private void parseResponse(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);
		Element rootElement = document.getDocumentElement();
		NodeList childList = rootElement.getChildNodes();
		// Only direct children of the root element are scanned, and the first <result> found wins.
		// For example, <result>1</result> sets resultCode to 1.
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {

				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					resultCode = Integer.parseInt(resultValue);
					break;
				}
			}
		}
	}

	private void updateSuccess() {
		// Saving the new hash makes later old-password checks in confirmAction compare against the
		// new password. The core is restarted only after that save.
		String md5Password = EncryptUtil.MD5(newPasswd).toUpperCase();
		ConfigUtil.setString("Password", md5Password);
		QQVoiceCore.getInstance().reStart();
		et_confirmPasswd.setText("");
		et_newPasswd.setText("");
		et_oldPasswd.setText("");
		CustomDialog.showAlert(this, null, "密码修改成功！", "确定", null, null, null);

	}

	private void updateFailed() {
		// resultCode is passed on so the helper can choose a message for that code.
		HttpUtil.alertWebError(this, resultCode, "密码修改失败");

	}

	private class UpdatePasswdAsyncTask extends
			AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			updatePasswd();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs on the UI thread after updatePasswd has returned, so the value written in
			// the background is read here.
			switch (resultCode) {
			case 1:
				updateSuccess();				
				break;
			default:			
				updateFailed();
			}
			super.onPostExecute(result);
		}

	}
}
