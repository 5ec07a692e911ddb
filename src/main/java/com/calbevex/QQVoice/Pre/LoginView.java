/*
 * Logs in against the account server, then waits for the SIP registration before opening the main
 * tabs. loginAction and the auto-login path both feed login, whose background task sends the login
 * command, saves the account on success, loads contacts and restarts the core; the registration
 * outcome arrives later as a broadcast, handled by loginRegReceiver only while waitingRegister is
 * set. The progress dialog shown by login stays up across both steps and is hidden by whichever
 * step ends the attempt.
 */
package com.calbevex.QQVoice.Pre;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.EncryptUtil;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.MainTab;
import com.calbevex.QQVoice.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 登录：帐号和密码（或保存的帐号自动登录）经帐号服务器验证后保存，再向 SIP 服务器注册，注册成功后进入主界面
 */
public class LoginView extends BaseActivity implements View.OnClickListener {
	/** 第一次注册 SIP 成功前为 true */
	public static boolean isFirstRegist = true;

	private EditText et_name;
	private EditText et_passwd;
	private BroadcastReceiver loginRegReceiver;
	/**
	 * Written on the background thread and read by the receiver on the main thread, hence
	 * volatile; it keeps broadcasts that don't follow a login from this screen from acting.
	 */
	private volatile boolean waitingRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.logins);
		super.onCreate(savedInstanceState);
		// A stored version code other than the current one, including the default 0 on first
		// start, sends the user to SplashActivity instead.
		if (ConfigUtil.getInt("isNewVision", 0) != CoreConfig.QQVOICE_VERSIONCODE) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}
		et_name = (EditText) findViewById(R.id.login_name);
		et_passwd = (EditText) findViewById(R.id.login_passwd);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.reg_button).setOnClickListener(this);
		findViewById(R.id.reset_password_btn).setOnClickListener(this);
		et_name.setText(ConfigUtil.getString("LoginID"));

		loginRegReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cleared first, so only the first broadcast after a login is acted on.
				if (!waitingRegister) return;
				waitingRegister = false;
				hideCustomProgressDialog();
				// A missing regResult reads as 0 and counts as a failure.
				if (intent.getIntExtra("regResult", 0) == 200) {
					isFirstRegist = false;
					startActivity(new Intent(LoginView.this, MainTab.class));
					finish();
				} else {
					showFailure(getString(R.string.login_fail_info));
				}
			}
		};
		registerReceiver(loginRegReceiver, new IntentFilter(CoreReceiver.ACTION_SIPREG_EVENT));

		Bundle extras = getIntent().getExtras();
		// A new password from the extras is typed into the field and hashed by loginAction;
		// otherwise a start after registration or for auto-login reuses the saved hash.
		String newPswd = extras == null ? null : extras.getString("newPswd");
		if (newPswd != null) {
			et_passwd.setText(newPswd);
			loginAction();
		} else if (extras != null && (extras.getBoolean("registSuccess") || extras.getBoolean("autoLogin"))
				&& ConfigUtil.getString("Password").length() > 0) {
			login(ConfigUtil.getString("LoginID"), ConfigUtil.getString("Password"));
		}
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate returned early for the splash screen.
		if (loginRegReceiver != null) {
			unregisterReceiver(loginRegReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			loginAction();
			break;
		case R.id.reg_button:
			startActivity(new Intent(this, RegisterView.class));
			break;
		case R.id.reset_password_btn:
			startActivity(new Intent(this, ResetPswdActivity.class));
			break;
		}
	}

	private void loginAction() {
		String name = et_name.getText().toString().trim();
		String plain = et_passwd.getText().toString().trim();
		if (name.length() == 0 || plain.length() == 0) {
			showFailure(getString(R.string.login_account_pwd_empty));
			return;
		}
		// The saved password is this uppercase MD5, so auto-login passes it to login unchanged.
		login(name, EncryptUtil.MD5(plain).toUpperCase());
	}

	/** passwd 为大写 MD5 */
	private void login(final String name, final String passwd) {
		if (!Util.checkNetwork(this)) {
			showFailure(getString(R.string.NetWork_unavailable));
			return;
		}
		showCustomProgressDialog(getString(R.string.loginning));
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int result = requestLogin(name, passwd);
				if (result == 1) {
					ContactManager.getInstance().loadContacts(false, true);
					// Set before the restart so that a registration broadcast raised by it is not
					// ignored.
					waitingRegister = true;
					QQVoiceCore.getInstance().reStart();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// On success the dialog stays up for the registration broadcast; codes 3 and 4
				// have their own messages, and other codes go through HttpUtil.
				if (result != 1) {
					hideCustomProgressDialog();
					showFailure(result == 3 ? getString(R.string.login_account_not_exist)
							: result == 4 ? getString(R.string.login_account_pwd_wrong) : HttpUtil.getErrorInfoByCode(result));
				}
			}
		}.execute();
	}

	/** 帐号服务器的 login 命令；成功时保存帐号信息，返回结果码 */
	private int requestLogin(String name, String passwd) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "login");
			// A name that Util.isNumeric accepts is sent as the number, anything else as the name.
			params.put(Util.isNumeric(name) ? "number" : "name", name);
			params.put("password", EncryptUtil.desEncode("YOUR_DES_KEY", passwd));
			HttpResponse response = new DefaultHttpClient().execute(HttpUtil.makeHttpRequest(params, passwd));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return -1;
			}
			// Every child element of the root that has content becomes a map entry of its name and
			// its first child's text; a repeated name keeps the last value.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(EntityUtils.toString(response.getEntity(), "UTF-8").getBytes("UTF-8")))
					.getDocumentElement().getChildNodes();
			Map<String, String> values = new HashMap<String, String>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getFirstChild() != null) {
					values.put(node.getNodeName(), node.getFirstChild().getNodeValue());
				}
			}
			// A missing result makes parseInt throw, and the catch returns -1, as for a non-200
			// status.
			int result = Integer.parseInt(values.get("result"));
			if (result == 1) {
				ConfigUtil.setString("LoginID", name);
				ConfigUtil.setString("Password", passwd);
				ConfigUtil.setString("UID", values.get("uid"));
				ConfigUtil.setString("Number", values.get("number"));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private void showFailure(String message) {
		CustomDialog.showAlert(this, getString(R.string.login_fail), message, getString(R.string.sure), null, null, null);
	}
}
