/*
 * Runs the purchase screen for the package held in the static currentCombo. Payment can go through
 * the account's cash balance, the Alipay secure payment plugin, a Q-money order, or a prepaid
 * phone card charged through a Yeepay gateway URL. onCreate picks the card panel or the package
 * panel from the combo's type id, and onResume fetches the balance. Network work runs on
 * ThreadPoolUtil workers or AsyncTasks and reports back through payHandler, whose message codes
 * pick the result dialog. Call-back packages first fetch user info to confirm a bound phone, with
 * the chosen method kept in currentPayMethod until that check returns.
 */
package com.calbevex.QQVoice.More;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.BaseResult;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.Common.ThreadPoolUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.alipay.MobileSecurePayHelper;
import com.calbevex.QQVoice.alipay.MobileSecurePayer;
import com.calbevex.QQVoice.alipay.ResultChecker;
import com.calbevex.QQVoice.entity.BlanceResult;
import com.calbevex.QQVoice.entity.Combo;
import com.calbevex.QQVoice.entity.ComboType;
import com.calbevex.QQVoice.entity.PayInfoResult;
import com.calbevex.QQVoice.entity.UserInfoResult;
import com.calbevex.QQVoice.parsers.ParserUtil;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.QQVoice.utils.YeepayUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

/**
 * 套餐充值。包括支付宝、易宝接口。
 */
public class RechargeActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Panel ids passed to showWhereArea. COMBO_BUY shares the value 4 with MSG_CUSH_PAY_RESULT,
	 * but the two are never compared with each other: one selects a panel, the other is a Handler
	 * message code.
	 */
	private static final int DETAIL = 1, CARD_INPUT = 2 , CARD_PAY = 3 ,COMBO_BUY = 4;
	/**
	 * Message code for an order request that the server refused or that threw. The Alipay plugin's
	 * own result comes back with what = 1 instead (see doAlipay).
	 */
	public static final int MSG_ALIPAY_RESULT = 5;

	/**
	 * Passed to setResult only by the exit button, so the calling activity can tell that exit from
	 * a plain back.
	 */
	public static final int RECHAREG_RESULT_CODE = 10;
	private MobileSecurePayHelper alipayHelper;
	/* 当前选择的套餐 */
	public static Combo currentCombo;
	private int currentArea, preArea;
	/* 页面UI控件 */
	private TextView tv_currentCash;
	private Resources resources;
	private Button btn_back, btn_exit, btn_cardPay;
	private TextView tv_topTitle;
	private RelativeLayout rl_unicomPay, rl_telecomPay, rl_mobilePay;
	private LinearLayout ll_comboPayArea, ll_cardInputArea, ll_cardPayArea, ll_comboDetail,
			ll_alipayPay, ll_qmoneyPay, ll_qqvoicePay;
	private ImageView iv_comboImage, iv_comboDetailExit;
	private TextView tv_comboDescript, tv_comboDetailBtn, tv_comboTitle,
			tv_detail;
	private EditText et_cardSerial, et_cardAccunt, et_cardpassword;

	/* 支付方式 */
	private boolean isCard, isCardInput;
	/**
	 * One of these is stored in cardPayWay by showCardInputArea. It is sent to the server with the
	 * card details, and cardPay compares against it to pick a validator.
	 */
	private static final String UNICOM = "UNICOM", TELECOM = "TELECOM",SZX = "";
	/* 进度条对话框 */
	private CustomDialog progressDialog;
	/* 服务器返回结果码 */
	private int resultCode = -1;
	/* 易宝支付通道 */
	private String cardPayWay = "";
	/* 用户现金余额 */
	private double currentBlance = 0;
	/* 用户账号 */
	private SharedPreferences gConfig;
	/**
	 * Read from the app's SharedPreferences in onCreate, before onResume issues the first balance
	 * request. uid and passwd go with every server call here.
	 */
	private String uid, number, passwd;
	/* 支付方式 */
	private static final int ALIPAY_PAY = 100, CASH_PAY = 101,
			YEEPAY_PAY = 102, QMEONEY_PAY = 103;
	/**
	 * Holds which button started the bound-phone check, so MSG_USERINFO_COMPLETE can resume that
	 * same payment.
	 */
	private int currentPayMethod;
	public static final int MSG_CUSH_PAY_RESULT = 4;
	/* 提示弹出框 */
	private CustomDialog confirmDialog;
	/* 消息类型 */
	private static final int MSG_BLANCE = 8, MSG_USERINFO_COMPLETE = 9;
	/**
	 * MSG_YEEPAY_RESULT carries the server's code when the card order itself fails.
	 * MSG_YEEPAY_PAY_RESULT carries the r1_Code read from the gateway response, or -2 on HTTP or
	 * parse failure.
	 */
	private static final int MSG_YEEPAY_RESULT = 6, MSG_YEEPAY_PAY_RESULT = 7;
	/* 充值卡充值的信息 */
	private String card_account;
	/**
	 * Captured from the input fields by cardPay, then read by YeepayThread on a worker thread.
	 */
	private String card_pwd;
	private String card_Numb;

	private static final String TAG = "RechargeActivity";

	/**
	 * Must run after setContentView(R.layout.recharge2), or every lookup returns null. setListener
	 * relies on these fields being filled.
	 */
	private void init() {
		tv_currentCash = (TextView) findViewById(R.id.current_cash_tv);
		tv_topTitle = (TextView) findViewById(R.id.top_title);
		btn_back = (Button) findViewById(R.id.back_button);
		btn_exit = (Button) findViewById(R.id.exit_button);
		iv_comboImage = (ImageView) findViewById(R.id.comboImage_imageView);
		tv_comboDescript = (TextView) findViewById(R.id.combo_descript);
		tv_comboDetailBtn = (TextView) findViewById(R.id.comboDetail_textveiw);
		tv_comboDetailBtn.setText(Util
				.setTextUnderline(getString(R.string.combo_detail)));
		ll_comboDetail = (LinearLayout) findViewById(R.id.comboDetail_linearlayout);
		tv_comboTitle = (TextView) findViewById(R.id.comboTitle_textview);
		iv_comboDetailExit = (ImageView) findViewById(R.id.exitIcon_imageview);
		tv_detail = (TextView) findViewById(R.id.comboDetailText_textview);
		ll_cardInputArea = (LinearLayout) findViewById(R.id.cardInput_area_linearlayout);
		et_cardSerial = (EditText) findViewById(R.id.card_serial_edittext);
		et_cardAccunt = (EditText) findViewById(R.id.card_account_edittext);
		et_cardpassword = (EditText) findViewById(R.id.card_password_edittext);
		btn_cardPay = (Button) findViewById(R.id.confirm_recharge_button);
		ll_cardPayArea = (LinearLayout) findViewById(R.id.cardCharge_linearlayout);
		rl_unicomPay = (RelativeLayout) findViewById(R.id.unicomCard_relatelayout);
		rl_telecomPay = (RelativeLayout) findViewById(R.id.telecomCard_relatelayout);
		rl_mobilePay = (RelativeLayout) findViewById(R.id.mobileCard_relatelayout);
		ll_comboPayArea = (LinearLayout) findViewById(R.id.combopayArea_linearlayout);
		ll_alipayPay = (LinearLayout) findViewById(R.id.alipay_pay_relatelayout);
		ll_qmoneyPay = (LinearLayout) findViewById(R.id.qmoney_pay_relatelayout);
		ll_qqvoicePay = (LinearLayout) findViewById(R.id.cash_pay_relatelayout);
	}

	public void setListener() {
		btn_back.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		iv_comboDetailExit.setOnClickListener(this);
		tv_comboDetailBtn.setOnClickListener(this);
		btn_cardPay.setOnClickListener(this);
		ll_qqvoicePay.setOnClickListener(this);
		ll_alipayPay.setOnClickListener(this);
		ll_qmoneyPay.setOnClickListener(this);
		rl_unicomPay.setOnClickListener(this);
		rl_telecomPay.setOnClickListener(this);
		rl_mobilePay.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so init, called next, finds the views of
		// recharge2.
		setContentView(R.layout.recharge2);
		super.onCreate(savedInstanceState);
		resources = getResources();
		init();
		setListener();
		getIntent();
		// Throws if currentCombo is null; the null test on the next line only covers getTypeId.
		Logger.i(TAG, "combo typeId:"+currentCombo.getTypeId());
		// Charge-card combos open on the card type chooser. Every other combo opens on the package
		// payment options.
		if (currentCombo != null && currentCombo.getTypeId() != null&&ComboManager.TELEPHONE_CHARGE_CARD.equals(currentCombo.getTypeId())) {
			isCard = true;
			showWhereArea(CARD_PAY);
		} else {
			isCard = false;
			showWhereArea(COMBO_BUY);
		}
		// Fills the panels after the choice above; COMBO_BUY's activity-card tweak has already run
		// by now.
		initComboData(currentCombo);
		gConfig = QQVoiceApp.getInstance().getConfig();
		uid = gConfig.getString("UID", "");
		number = gConfig.getString("Number", "");
		passwd = gConfig.getString("Password", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including coming back from CallbackView, so the
		// balance shown stays current.
		getBlance();
	}

	/**
	 * Fetches the balance on a pool thread. If the request or parse throws, it still sends the
	 * empty BlanceResult, so the handler always gets exactly one MSG_BLANCE and decides through
	 * isViald.
	 */
	public void getBlance() {

		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				Message msg = payHandler.obtainMessage();
				BlanceResult br = new BlanceResult();
				msg.what = MSG_BLANCE;
				try {
					br = ParserUtil
							.getInstance()
							.parserBlance(
									HttpInterface.getInstance()
											.getBlanceResult(uid, passwd));
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.obj = br;
				payHandler.sendMessage(msg);
			}
		});
	}

	/*
	 * 初始化套餐数据
	 */
	private void initComboData(Combo c) {
		// For charge cards, the image depends only on the fee string matching "50.0" or "100.0"
		// exactly. Any other fee leaves the image from the layout.
		if (c != null) {
			if (c.getTypeId().equals(ComboManager.TELEPHONE_CHARGE_CARD)) {
				TextView tv_comboServer = (TextView) findViewById(R.id.comboServer_textView);
				TextView tv_comboAccount = (TextView) findViewById(R.id.comboAccount_textView);
				TextView tv_comboExpire = (TextView) findViewById(R.id.comboExpire_textView);
				tv_comboDescript.setVisibility(View.GONE);
				tv_comboServer.setVisibility(View.VISIBLE);
				tv_comboExpire.setVisibility(View.VISIBLE);
				tv_comboAccount.setVisibility(View.VISIBLE);
				if (c.getFee().equals("50.0")) {
					iv_comboImage.setImageResource(R.drawable.fifty_card);
					et_cardAccunt.setText("");
					tv_comboAccount.setText("");
				}
				if (c.getFee().equals("100.0")) {
					iv_comboImage.setImageResource(R.drawable.hundred_card);
					et_cardAccunt.setText("");
					tv_comboAccount.setText("");
				}

				tv_topTitle.setText("");

			} else {

				tv_topTitle.setText(c.getName());
				// With external storage mounted, the image is read from ConfigUtil.imgDir by the
				// file name derived from the URL. Otherwise the in-memory cache in ComboActivity
				// is used. Either source falls back to combo_default.
				if (Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
					String filename = Util.getImageName(c.getImgUrl());
					File imagefile = filename == null ? null : new File(ConfigUtil.imgDir, filename);
					if (imagefile == null || !imagefile.exists()) {
						iv_comboImage.setImageResource(R.drawable.combo_default);
					} else {
						Bitmap bitmap = BitmapFactory.decodeFile(imagefile
								.getAbsolutePath());
						iv_comboImage.setImageBitmap(bitmap);
					}
				} else {
					if (ComboActivity.imageCache.containsKey(c.getImgUrl())) {
						Bitmap bitmap = ComboActivity.imageCache
								.get(c.getImgUrl()).get();
						// The cached entry's get() can yield null even when the key exists, so
						// both outcomes are handled.
						if (bitmap != null) {
							iv_comboImage.setImageBitmap(bitmap);
						} else {
							iv_comboImage
									.setImageResource(R.drawable.combo_default);
						}
					} else {
						iv_comboImage.setImageResource(R.drawable.combo_default);
					}
				}
			}
			String descript = c.getDescript();
			tv_comboDescript.setText(descript);
			// 初始化粗略图标题数据
			ArrayList<ComboType> comboTypes = ComboManager.getInstance()
					.getComboTypes();
			// Starts empty so a combo with no matching type leaves the detail text empty. When
			// several types share the id, the last match sets both title and rules.
			String[] rule = new String[] {};
			for (ComboType ct : comboTypes) {
				if (c.getTypeId().equals(ct.getId())) {
					tv_comboTitle.setText(ct.getName() + "");
					rule = ct.getRule();
				}
			}
			// 初始化详细说明
			StringBuilder detail = new StringBuilder();
			if (rule != null) {
				for (int i = 0; i < rule.length; i++) {
					// Numbers each rule from 1 with CRLF line ends; rules {"a","b"} give
					// "1a\r\n2b\r\n".
					detail.append((i + 1) + "" + rule[i] + "\r\n");
				}
			}
			// 显示详细说明
			if (detail != null)
				tv_detail.setText(detail.toString());
		}
	}

	/**
	 * Any key, not only back, returns from the card input panel to the card type chooser and is
	 * consumed. Otherwise the default handling runs, where back finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (ll_cardInputArea.getVisibility() == View.VISIBLE) {
			showWhereArea(CARD_PAY);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/*支付接口*/
		String path = "http://tech.yeepay.com:8080/robot/debug.action?";

		String yeepayPath = "https://www.yeepay.com/app-merchant-proxy/command.action?";

		String p0_Cmd = "ChargeCardDirect";

		String p1_MerId = "";
		String test_MerID = "";
		String test_key = "";
		String p2_Order = "";

		String p3_Amt = "0.01";

		String p4_verifyAmt = "0.01";

		String p5_Pid = "";

		String p6_Pcat = "";

		String p7_Pdesc = "";

		String p8_Url = "";
		String pa_MP = "";

		String pa7_cardAmt = "30";
		String pa8_cardNo = "";

		String pa9_cardPwd = "";

		String pr_NeedResponse = "1";
		String pz_userId = "";

		String pz1_userRegTime = "";
		String hmac = "";
		String key = "";

		/**
		 * A field, so entries from an earlier call stay in the map and are only replaced where the
		 * same key is put again.
		 */
		private HashMap<String,String> yeepayParamsMap = new HashMap<String,String>();
	/**
	 * Builds a direct-charge request to the Yeepay command URL. Each value is put in the map and
	 * also appended to plainHmac in a fixed order, so the signed string follows that order while
	 * the query string follows HashMap iteration order. Each value is URL-encoded with the
	 * one-argument encode, and hmac is appended last, signed with the field key. The loop variable
	 * named key is out of scope there.
	 */
	public void yeepay(String order,String amount,String productName,String cardAmt,String cardNo,String cardPwd,String userID){
		StringBuilder plainHmac = new StringBuilder();
		yeepayParamsMap.put("p0_Cmd", p0_Cmd);
		plainHmac.append(p0_Cmd);
		yeepayParamsMap.put("", p1_MerId);
		plainHmac.append(p1_MerId);
		yeepayParamsMap.put("p2_Order", order);
		plainHmac.append(order);
		yeepayParamsMap.put("", amount);
		plainHmac.append(amount);
		yeepayParamsMap.put("p4_verifyAmt", "true");
		plainHmac.append("true");
		yeepayParamsMap.put("p5_Pid", productName);
		plainHmac.append(productName);
		yeepayParamsMap.put("p6_Pcat", "");
		plainHmac.append("");
		yeepayParamsMap.put("p7_Pdesc", "");
		plainHmac.append("");
		yeepayParamsMap.put("p8_Url", "");
		plainHmac.append("");
		yeepayParamsMap.put("", "");
		plainHmac.append("");
		yeepayParamsMap.put("", cardAmt);
		plainHmac.append(cardAmt);
		yeepayParamsMap.put("", cardNo);
		plainHmac.append(cardNo);
		yeepayParamsMap.put("", cardPwd);
		plainHmac.append(cardPwd);
		yeepayParamsMap.put("", cardPayWay);
		plainHmac.append(cardPayWay);
		yeepayParamsMap.put("pr_NeedResponse", "1");
		plainHmac.append("1");
		yeepayParamsMap.put("", userID);
		plainHmac.append(userID);
		yeepayParamsMap.put("pz1_userRegTime", "");
		plainHmac.append("");

		final StringBuffer urlSb = new StringBuffer(yeepayPath);
		for(String key:yeepayParamsMap.keySet()){
			String value = yeepayParamsMap.get(key);
			value = URLEncoder.encode(value);
			urlSb.append(key+"="+value+"&");
		}
		hmac = YeepayUtils.hmacSign(plainHmac.toString(), key);
		urlSb.append("hmac="+hmac);
		// The task performs a GET with a 30 s connect and 20 s read timeout and logs the body on
		// HTTP 200.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				HttpGet httpGet = new HttpGet(urlSb.toString());
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
				httpGet.setParams(httpParams);
				try {
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						Log.i("Yeepay", strResult);
						String succ = "";
								Toast
								.makeText(
										RechargeActivity.this,
										succ,
										2).show();
					} else {
						Toast
								.makeText(
										RechargeActivity.this,
										"",
										2).show();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}};
	}

	/*充值卡支付*/
	private void yeepay(String orderInfo) {
		Message msg = payHandler.obtainMessage();
		msg.what = MSG_YEEPAY_PAY_RESULT;
		HttpGet httpGet = new HttpGet(orderInfo);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		httpGet.setParams(httpParams);
		try {
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				Logger.i(TAG, strResult);
				ByteArrayInputStream is = new ByteArrayInputStream(strResult
						.getBytes("UTF-8"));
				int r1_code = yeepayResultParser(is);
				msg.obj = r1_code;
			} else {
				msg.obj = -2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = -2;
		}
		payHandler.sendMessage(msg);
	}

	/**
	 * Reads key=value lines and keeps the last r1_Code found, defaulting to -2. "r1_Code=1" gives
	 * 1. A non-numeric value is caught and keeps the earlier value. A bare "r1_Code" line throws
	 * ArrayIndexOutOfBounds, which reaches the caller's catch and becomes -2.
	 */
	private int yeepayResultParser(InputStream in) {
		String line;
		int r1_code = -2;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while ((line = br.readLine()) != null) {
				if (br != null) {
					String[] s = line.split("=");
					if (s[0].equals("r1_Code")) {
						r1_code = Integer.parseInt(s[1].trim());
					}
				}
			}
			br.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r1_code;
	}

	/*
	 * 页面显示
	 */
	public void showWhereArea(int whereArea) {
		// All four panels are hidden first, so exactly one is visible after the switch.
		ll_cardInputArea.setVisibility(View.GONE);
		ll_cardPayArea.setVisibility(View.GONE);
		ll_comboDetail.setVisibility(View.GONE);
		ll_comboPayArea.setVisibility(View.GONE);
		// 切换显示区域
		switch (whereArea) {
		case DETAIL:
			ll_comboDetail.setVisibility(View.VISIBLE);
			break;
		case CARD_INPUT:
			ll_cardInputArea.setVisibility(View.VISIBLE);
			break;
		case CARD_PAY:
			ll_cardPayArea.setVisibility(View.VISIBLE);
			break;
		case COMBO_BUY:
			ll_comboPayArea.setVisibility(View.VISIBLE);
			// Activity-card combos hide the cash option. An unknown area id falls to default,
			// which behaves the same as COMBO_BUY.
			if (currentCombo.getTypeId().equals(ComboManager.ACTIVITY_CARD)) {
				ll_comboPayArea.findViewById(R.id.carsh_linearlayout)
						.setVisibility(View.GONE);
			}
			break;
		default:
			ll_comboPayArea.setVisibility(View.VISIBLE);
			if (currentCombo.getTypeId().equals(ComboManager.ACTIVITY_CARD)) {
				ll_comboPayArea.findViewById(R.id.carsh_linearlayout)
						.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Shows progress, then loads user info on a pool thread. The answer arrives only as
	 * MSG_USERINFO_COMPLETE, whose handler hides the progress; the returned value is always null.
	 * A failed request sends the empty UserInfoResult.
	 */
	public String getCallBackPhone() {
		showProgress("正在检查回拨号...");
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				UserInfoResult infoResult = new UserInfoResult();
				try {
					infoResult = ParserUtil.getInstance().parserUserInfo(
							HttpInterface.getInstance().getUserInfo());
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = payHandler.obtainMessage();
				msg.what = MSG_USERINFO_COMPLETE;
				msg.obj = infoResult;
				payHandler.sendMessage(msg);
			}
		});
		return null;
	}

	/**
	 * Opens CallbackView for binding a phone. When the user comes back, onResume refreshes the
	 * balance but does not resume the payment.
	 */
	private DialogInterface.OnClickListener bindPhoneListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(RechargeActivity.this, CallbackView.class);
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.exit_button:
			// Sets the result before finish so the caller receives RECHAREG_RESULT_CODE.
			setResult(RECHAREG_RESULT_CODE);
			finish();
			break;
		case R.id.comboDetail_textveiw:
			showWhereArea(DETAIL);
			break;

		case R.id.confirm_recharge_button:
			cardPay();
			break;
		case R.id.unicomCard_relatelayout:
			showCardInputArea(UNICOM);
			break;
		case R.id.mobileCard_relatelayout:
			showCardInputArea(SZX);
			break;
		case R.id.telecomCard_relatelayout:
			showCardInputArea(TELECOM);
			break;

		case R.id.exitIcon_imageview:
			// Returns to whichever panel the detail view was opened from: card input, card type
			// chooser, or package options.
			if (isCardInput && isCard) {
				showWhereArea(CARD_INPUT);
			} else if (isCard) {
				showWhereArea(CARD_PAY);
			} else {
				showWhereArea(COMBO_BUY);
			}
			isCardInput = false;
			break;

		case R.id.alipay_pay_relatelayout:
			// Call-back packages must pass the bound-phone check before any of the three payment
			// methods runs.
			if (currentCombo.getTypeId().equals(ComboManager.CALL_BACK_CARD)) {
				currentPayMethod = ALIPAY_PAY;
				getCallBackPhone();
			} else {
				alipay();
			}
			break;
		case R.id.qmoney_pay_relatelayout:
			if (currentCombo.getTypeId().equals(ComboManager.CALL_BACK_CARD)) {
				currentPayMethod = QMEONEY_PAY;
				getCallBackPhone();
			} else {
				new QMoneySyncTask().execute(currentCombo);
			}

			break;
		case R.id.cash_pay_relatelayout:
			if (currentCombo.getTypeId().equals(ComboManager.CALL_BACK_CARD)) {
				currentPayMethod = CASH_PAY;
				getCallBackPhone();
			} else {
				cashPay();
			}
			break;

		}
	}

	/**
	 * Parses the fee string and refuses when it exceeds the balance: fee 30.0 with balance 20
	 * gives 10 > 0, so the alert is shown. An equal balance passes. If the fee does not parse, the
	 * check is skipped and the confirmation dialog is still shown.
	 */
	private void cashPay() {
		// 勾兑金额与现金余额
		try {
			Double fee = Double.valueOf(currentCombo.getFee());
			if ((fee - currentBlance) > 0) {
				CustomDialog.showAlert(RechargeActivity.this, "", "对不起，您当前现金余额不足，请先充值！", "", null,
						null, null);
				return;
			}
		} catch (Exception e) {
		}
		CustomDialog.showCustomDialog(RechargeActivity.this, getResources()
				.getString(R.string.confirm_cash_pay), null, getResources()
				.getString(R.string.sure), paySubmitListener, getResources()
				.getString(R.string.Cancel), payCancelListener, true);
	}

	/**
	 * 支付按钮监听事件
	 */
	private DialogInterface.OnClickListener paySubmitListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			showProgress("正在进行支付");
			ThreadPoolUtil.execute(new CashPayThread());
		}
	};

	// 支付取消按钮监听事件
	private DialogInterface.OnClickListener payCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/* 现金支付线程 */
	private class CashPayThread extends Thread {
		@Override
		public void run() {
			Message msg = payHandler.obtainMessage();
			resultCode = 703;
			BaseResult result = new BaseResult();
			try {
				result = ParserUtil
						.getInstance()
						.parserBaseResult(
								HttpInterface.getInstance().cashBuyCombo(
										currentCombo.getId(), uid, passwd));
			} catch (Exception e) {
				e.printStackTrace();
				result.setResult(0);
			}
			msg.what = MSG_CUSH_PAY_RESULT;
			msg.obj = result;
			payHandler.sendMessage(msg);

		}
	}

	/**
	 * Non-cancelable dialog kept in progressDialog so hideProgress can dismiss it. Each call
	 * replaces the stored reference.
	 */
	public void showProgress(String message) {
		ProgressBar progressBar = (ProgressBar) LayoutInflater.from(this)
				.inflate(R.layout.progressbar, null);
		progressDialog = CustomDialog.showCustomDialog(this, message,
				progressBar, null, null, null, null, false);
	}

	/**
	 * The null check and reset make extra calls harmless, for example when a result arrives after
	 * progress was already hidden.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Pull-parses the order XML. It returns the <orderid> text, or null if absent, and stores
	 * <result> into resultCode as a side effect. A non-numeric <result> throws
	 * NumberFormatException to the caller.
	 */
	private String parseOrder(InputStream is) throws Exception {
		String order = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("result".equals(parser.getName())) {
					resultCode = Integer.parseInt(parser.nextText());
				} else if ("orderid".equals(parser.getName())) {
					order = parser.nextText();
					Logger.i(TAG, "order:" + order);
				}
				break;
			}
			type = parser.next();
		}
		return order;
	}

	/**
	 * 支付宝支付
	 */
	private void alipay() {
		/* 检测是否安装了支付宝安全支付控件 */
		alipayHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = alipayHelper.detectMobile_sp();
		// The order is requested only when detectMobile_sp returns true.
		if (isMobile_spExist) {
			showProgress("正在获取订单");
			/* 获取请求串信息 */
			ThreadPoolUtil.execute(new AlipayThread());
		}
	}

	/**
	 * 支付宝支付结果处理
	 * 
	 * @param msg
	 */
	private void onAlipayMsg(Message msg) {
		String strRet;
		try {
			strRet = (String) msg.obj;
			Logger.e(TAG,strRet);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			/* 支付宝支付结果 */
			String resultStatus = "resultStatus={";
			int imemoStart = strRet.indexOf("resultStatus=");
			imemoStart += resultStatus.length();
			int imemoEnd = strRet.indexOf("};memo=");
			resultStatus = strRet.substring(imemoStart, imemoEnd);
			ResultChecker resultChecker = new ResultChecker(strRet);
			int retVal = resultChecker.checkSign();
			// A failed signature check wins over any status, even 9000.
			if (retVal == 1) {
				/* 签名验证失败 */
				CustomDialog.showAlert(RechargeActivity.this, "", getResources()
						.getString(R.string.check_sign_failed), "", null,
						null, null);
			} else {
				if (resultStatus.equals("9000")) {
					/* resultStatus 为9000代表支付成功 */
					CustomDialog.showAlert(RechargeActivity.this, "",
							"购买套餐成功", "", null, null, null);
				} else {
					/* 其他状态值则为支付失败 */
					CustomDialog.showAlert(RechargeActivity.this, "", "" + resultStatus,
							"", null, null, null);
				}
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				CustomDialog.showAlert(RechargeActivity.this, "", strRet, "", null,
						null, null);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/* 支付宝支付线程 */
	private class AlipayThread extends Thread {
		@Override
		public void run() {
			Message msg = payHandler.obtainMessage();
			resultCode = 703;
			PayInfoResult result = new PayInfoResult();
			try {
				result = ParserUtil
						.getInstance()
						.parsePayInfo(
								HttpInterface.getInstance()
										.getAlipayInterface(uid,
												currentCombo.getId(),
												currentCombo.getFee(), passwd));
				if (result.isViald()) {
					doAlipay(result.getOrder());
				} else {
					msg.what = MSG_ALIPAY_RESULT;
					msg.obj = result.getResult();
					payHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = MSG_ALIPAY_RESULT;
				msg.obj = 703;
				payHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Checks for the plugin again before paying. msp.pay delivers its result to payHandler with
	 * what = 1, which the handler's case 1 routes to onAlipayMsg.
	 */
	private void doAlipay(String orderInfo) {
		boolean isMobile_spExist = alipayHelper.detectMobile_sp();
		if (isMobile_spExist) {
			MobileSecurePayer msp = new MobileSecurePayer();
			// 支付结果以消息 1 回调到 payHandler
			boolean bRet = msp.pay(orderInfo, payHandler, 1, this);
			if (bRet) {
				/* 隐藏等待界面的进度条 */
				hideProgress();
			}
		}
	}

	/**
	 * 验证移动充值卡
	 */
	public boolean mobileCardCheck(String number,String password){
		// [0-9]* also matches an empty string; cardPay has already rejected empty fields. Accepted
		// length pairs (serial, password) are 17/18, 10/8 and 16/17, so 17/17 fails and focuses
		// the serial field.
		boolean flag = false;
		Pattern p = Pattern.compile("[0-9]*");
		Matcher mNumber = p.matcher(number);
		Matcher mPass = p.matcher(password);
		if (!mNumber.matches()) {
			et_cardSerial.requestFocus();
			Toast.makeText(RechargeActivity.this, "", Toast.LENGTH_SHORT)
					.show();
		} else if (!mPass.matches()) {
			et_cardpassword.requestFocus();
			Toast.makeText(RechargeActivity.this, "",
					Toast.LENGTH_SHORT).show();
		} else if ((number.length() == 17 && password.length() == 18)||(number.length() == 10 && password.length() == 8)||(number.length() == 16 && password.length() == 17)) {
				flag = true;
		} else {
			et_cardSerial.requestFocus();
			Toast.makeText(RechargeActivity.this, "",Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
	/**
	 * Requires exactly 19 serial digits and 18 password digits. Null input returns false with no
	 * toast.
	 */
	public boolean telecomCardCheck(String number,String password){
		boolean flag = false;
		if(number!=null&&password!=null){
			Pattern pNumber = Pattern.compile("[0-9]{19}");
			Pattern pPassword = Pattern.compile("[0-9]{18}");
			Matcher mNumber = pNumber.matcher(number);
			Matcher mPass = pPassword.matcher(password);
			if (!mNumber.matches()) {
				et_cardSerial.requestFocus();
				Toast.makeText(RechargeActivity.this, "", Toast.LENGTH_SHORT)
						.show();
			} else if (!mPass.matches()) {
				et_cardpassword.requestFocus();
				Toast.makeText(RechargeActivity.this, "",
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}	
		}

		return flag;
	}
	/**
	 * Null input returns false without a toast or focus change.
	 */
	public boolean unionCardCheck(String number,String password){
		boolean flag = false;
		if(number!=null&&password!=null){
			/*联通充值卡卡号15位，密码19位*/
			Pattern pNumber = Pattern.compile("[0-9]{15}");
			Pattern pPassword = Pattern.compile("[0-9]{19}");
			Matcher mNumber = pNumber.matcher(number);
			Matcher mPass = pPassword.matcher(password);
			if (!mNumber.matches()) {
				et_cardSerial.requestFocus();
				Toast.makeText(RechargeActivity.this, "", Toast.LENGTH_SHORT)
						.show();
			} else if (!mPass.matches()) {
				et_cardpassword.requestFocus();
				Toast.makeText(RechargeActivity.this, "",
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}	
		}

		return flag;
	}
	/**
	 * Trims the three fields and checks serial, password, then amount for emptiness, in that
	 * order, stopping at the first empty one. The validator is chosen by cardPayWay, and any value
	 * that matches neither of the first two tests uses the unicom rules.
	 */
	private void cardPay() {
		card_Numb = et_cardSerial.getText().toString().trim();
		card_pwd = et_cardpassword.getText().toString().trim();
		card_account = et_cardAccunt.getText().toString().trim();
		/*充值卡充值*/
		if (card_Numb.equals("")) {
			Toast.makeText(this, "充值卡序列号不能为空\t", Toast.LENGTH_SHORT).show();
		} else if (card_pwd.equals("")) {
			Toast.makeText(this, "充值卡密码不能为空\t", Toast.LENGTH_SHORT).show();
		} else if (card_account.equals("")) {
			Toast.makeText(this, "充值卡金额不能为空\t", Toast.LENGTH_SHORT).show();
		} else {
			boolean result = true;
			if(cardPayWay.equals("")){
				result = mobileCardCheck(card_Numb, card_pwd);
			}else if(cardPayWay.equals(TELECOM)){
				result = telecomCardCheck(card_Numb, card_pwd);
			}else{
				result = unionCardCheck(card_Numb, card_pwd);
			}
			if (result) {
				showProgress("正在获取订单");
				/* 获取请求串信息 */
				ThreadPoolUtil.execute(new YeepayThread());
			}
		}
	}

	/**
	 * Switches panels directly instead of through showWhereArea, which is enough because only the
	 * card type panel is visible at this point.
	 */
	private void showCardInputArea(String cardType) {
		isCardInput = true;
		ll_cardPayArea.setVisibility(View.GONE);
		ll_cardInputArea.setVisibility(View.VISIBLE);
		cardPayWay = cardType;
	}

	/**
	 * Sends the card details, fee and combo id to the server for an order. A valid answer's order
	 * is used as the gateway URL by yeepay(String) on this same thread. Otherwise
	 * MSG_YEEPAY_RESULT carries the server code, or 703 if the request threw. super.run() does
	 * nothing here because the thread has no target.
	 */
	private class YeepayThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = payHandler.obtainMessage();
			resultCode = 703;
			PayInfoResult result = new PayInfoResult();
			try {
				result = ParserUtil
						.getInstance()
						.parsePayInfo(
								HttpInterface.getInstance()
										.getYeepayInterface(uid,
												currentCombo.getFee(),
												card_account, card_Numb,
												card_pwd, cardPayWay,
												currentCombo.getId(), passwd));
				if (result.isViald()) {
					yeepay(result.getOrder());
				} else {
					msg.what = MSG_YEEPAY_RESULT;
					msg.obj = result.getResult();
					payHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = MSG_YEEPAY_RESULT;
				msg.obj = 703;
				payHandler.sendMessage(msg);
			}
		}
	}


	/**
	 * Created in a field initializer, so it binds to the thread that builds the activity and
	 * handleMessage runs there. Workers post their results here instead of touching views
	 * themselves.
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 支付宝返回的支付结果
				onAlipayMsg(msg);
				break;
			case MSG_ALIPAY_RESULT:
				hideProgress();
				Integer resultCode = (Integer) msg.obj;
				// 1 is the success code for the order request. Any other code is shown through
				// HttpUtil.alertWebError.
				if (resultCode == 1) {
					CustomDialog.showAlert(RechargeActivity.this, "", "套餐购买成功",
							"", null, null, null);
				} else {
					HttpUtil.alertWebError(RechargeActivity.this, resultCode,
							"");
				}
				break;
			case MSG_YEEPAY_RESULT:
				hideProgress();
				Integer yee_resultCode = (Integer) msg.obj;
				if (yee_resultCode == 1) {
					CustomDialog.showAlert(RechargeActivity.this, "", "套餐购买成功",
							"", null, null, null);
				} else {
					HttpUtil.alertWebError(RechargeActivity.this,
							yee_resultCode, "");
				}
				break;
			case MSG_YEEPAY_PAY_RESULT:
				hideProgress();
				// The r1_Code from yeepayResultParser; only 1 counts as success, and -2 stands for
				// HTTP or parse failure.
				if ((Integer) msg.obj == 1) {
					CustomDialog.showAlert(RechargeActivity.this, "", "套餐购买成功",
							"", null, null, null);
				} else {
					CustomDialog.showAlert(RechargeActivity.this, "",
							"", "", null, null, null);
				}
				break;
			case MSG_CUSH_PAY_RESULT:
				hideProgress();
				BaseResult cash_pay_result = (BaseResult) msg.obj;
				if (cash_pay_result.isViald()) {
					CustomDialog.showAlert(RechargeActivity.this, "", "套餐购买成功",
							"", null, null, null);
					// Refreshes the balance after a cash purchase so currentBlance and the label
					// reflect the deduction.
					getBlance();
				} else {
					HttpUtil.alertWebError(RechargeActivity.this,
							cash_pay_result.getResult(), "");
				}
				break;
			case MSG_BLANCE:
				BlanceResult br = (BlanceResult) msg.obj;
				if (br.isViald()) {
					tv_currentCash.setText(br.getBlance() + "");
					// If the balance text does not parse, the label still shows it but
					// currentBlance keeps its earlier value.
					try {
						currentBlance = Double.valueOf(br.getBlance());
					} catch (Exception e) {
					}
				} else {
					tv_currentCash.setText("");
				}
				break;
			case MSG_USERINFO_COMPLETE:
				hideProgress();
				UserInfoResult infoResult = (UserInfoResult) msg.obj;
				if (infoResult.isViald()) {
					// 处理用户返回消息 是否绑定了手机号 .
					String bindPhone = infoResult.getBindphone();
					// A non-empty bound phone resumes the payment saved in currentPayMethod.
					// Otherwise the user is asked to bind one through bindPhoneListener.
					if (bindPhone != null && !bindPhone.equals("")) {
						switch (currentPayMethod) {
						case RechargeActivity.ALIPAY_PAY:
							alipay();
							break;
						case RechargeActivity.CASH_PAY:
							cashPay();
							break;
						case RechargeActivity.QMEONEY_PAY:
							new QMoneySyncTask().execute(currentCombo);
							break;

						default:
							break;
						}
					} else {
						// Skips the dialog when the activity is already finishing, since the
						// result can arrive after the user has left.
						if (!RechargeActivity.this.isFinishing()) {
							CustomDialog.showAlert(RechargeActivity.this, "",
									resources
											.getString(R.string.confirm_bindphone),
									"", bindPhoneListener, "", null);
						}
					}
				} else {
					if (!RechargeActivity.this.isFinishing())
						HttpUtil.alertWebError(RechargeActivity.this,
								infoResult.getResult(), "");
				}
				break;

			}
		}
	};

	/**
	 * Q币下单任务
	 */
	private class QMoneySyncTask extends AsyncTask<Combo, Void, String> {
		@Override
		protected String doInBackground(Combo... params) {
			String s = null;
			try {
				Combo combo = params[0];
				// Only the first combo passed to execute is used; a null combo returns null
				// without a request.
				if (combo != null) {
					s = parseOrder(HttpInterface.getInstance().createOrder(
							combo.getId(), combo.getFee(), uid, passwd));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress("");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideProgress();
			if (resultCode != 1) {
				CustomDialog.showAlert(RechargeActivity.this, "", "", "", null, null,
						null);
			}
		}
	}
}
