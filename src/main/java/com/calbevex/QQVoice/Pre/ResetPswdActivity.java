/*
 * Password-reset screen that runs in two stages on one layout. In the phone stage, the number is
 * validated and a RequestCodeThread asks the server for a verification code. On success, the
 * handler shows the reset stage and starts a 15-second countdown that keeps the voice-code button
 * disabled. In the reset stage, the code and passwords are validated and CheckCodeThread verifies
 * the code; only on its success does the handler start ResetPwdThread, whose success saves the
 * login ID and opens LoginView. Worker threads read fields filled by the check methods and report
 * back to the handler through message codes.
 */
package com.calbevex.QQVoice.Pre;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.QQVoice.BaseResult;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.EncryptUtil;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.entity.CodeResult;
import com.calbevex.QQVoice.entity.ParseCodeResult;
import com.calbevex.QQVoice.parsers.ParserUtil;
import com.calbevex.QQVoice.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description：重设密码
 */
public class ResetPswdActivity extends Activity implements View.OnClickListener {

	public static final String TAG="DialogActivity";
	EditText et_telephone;
	ImageView iv_close;
	Button btnRequestCode;
	private String resetPhone;
	private String resetCode;
	private String resetPswd;
	/**
	 * Set by the area picker; decides which prefix RequestCodeThread adds to the number. Defaults
	 * to mainland.
	 */
	private boolean isMainland=true;//是否是中国大陆
	private LinearLayout ll_requestCode;
	private LinearLayout ll_resetPswd;
	private Button btn_choiceArea;
	private Button btnVoiceCode;
	private EditText et_checkCode,et_newPswd,et_confirmPswd;
	/**
	 * Seconds left in the voice-code countdown; reset to 15 by showResetPswdLayout and decremented
	 * once per UPDATE_TIME message.
	 */
	private int time=15;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Upper-cased EncryptUtil.MD5 output of the new password, set by ResetPwdThread and sent to
	 * the server instead of the typed text.
	 */
	public String md5RegPwd;
	protected int resultCode=10;
	
	/**
	 * Handler message codes: 10x for code requests, 20x for code checking, 30x for the reset
	 * itself and 400 for countdown ticks.
	 */
	public static final int GETCODESUCESS = 100;
	 
	public static final int GETCODEFAIL = 101;
	
	public static final int CHECK_CODE_SUCCESS = 200;
	 
	public static final int CHECK_CODE_FAIL = 201;
	
	public static final int CHECK_CODE_ERROR = 202;
	 
	public static final int RESETPWDSUCESS = 300;
	
	public static final int GETCODEERROR = 102;
	 
	public static final int RESETPWDFAIL = 301;
	
	private static final int RESETPWDERROR = 302;
	
	public static final int REQUEST_VOICE_SUCCESS = 103;
	//语音请求验证码失败
	public static final int REQUEST_VOICE_FAIL = 104;
	
	protected static final int UPDATE_TIME = 400;
	//请求验证码
	public static final int REQUEST_SMS_CODE = 1;
	//请求语音验证码
	public static final int REQUEST_VOICE_CODE = 2;
	
	/**
	 * Built when the activity is constructed, so it runs on the main thread. Results from the
	 * worker threads and ticks from the timer reach the views only through here.
	 */
	public Handler handler = new Handler() {

		@Override
	 	public void handleMessage(android.os.Message msg) {
			CodeResult codeRes;
			BaseResult baseRes;
			switch(msg.what) {
				case GETCODESUCESS:
					//获得验证码成功 
					Toast.makeText(ResetPswdActivity.this, getString(R.string.sending_checkcode), Toast.LENGTH_SHORT).show();
					// Only the SMS request switches stages; REQUEST_VOICE_SUCCESS below just shows
					// a toast.
					showResetPswdLayout();
					break;
				case GETCODEFAIL:
					//获得验证码失败
					if(msg.obj!=null)
					{
						codeRes = (CodeResult) msg.obj;
						// The numeric server result carried in obj is turned into readable text by
						// HttpUtil.getErrorInfoByCode.
						Toast.makeText(ResetPswdActivity.this, HttpUtil.getErrorInfoByCode(codeRes.getResult()), Toast.LENGTH_SHORT).show();
					}
						break;
				case GETCODEERROR:
					//查询错误
					Toast.makeText(ResetPswdActivity.this, getString(R.string.request_code_error), Toast.LENGTH_SHORT).show();
						break;
				case REQUEST_VOICE_SUCCESS:
					//语音验证码
					Toast.makeText(ResetPswdActivity.this, getString(R.string.voice_code_success), Toast.LENGTH_SHORT).show();
						break;
				case REQUEST_VOICE_FAIL:
					//语音验证码失败
					if (msg.obj != null)
					{
						codeRes = (CodeResult) msg.obj;
						Toast.makeText(ResetPswdActivity.this, HttpUtil.getErrorInfoByCode(codeRes.getResult()), Toast.LENGTH_SHORT).show();
						}
					break;
				// Passing the code check is what starts the reset request, so the two server calls
				// are chained through this handler rather than run in one thread.
				case CHECK_CODE_SUCCESS:
					//验证码校验成功
					new ResetPwdThread().start();
					break;
				case CHECK_CODE_FAIL:
					//验证码错误
					if (msg.obj != null)
					{
							baseRes = (BaseResult) msg.obj;
							Toast.makeText(ResetPswdActivity.this,HttpUtil.getErrorInfoByCode(baseRes.getResult()), Toast.LENGTH_SHORT).show();
					}
					break;
				case CHECK_CODE_ERROR:
					 Toast.makeText(ResetPswdActivity.this, R.string.check_error, Toast.LENGTH_SHORT).show();
					break;
				case RESETPWDSUCESS:
					//重置密码成功
					Logger.i(TAG, "--------auto login---------");
					// Stores the phone as the saved login ID, passes the new password to LoginView
					// in the newPswd extra, then closes this screen with a fade.
					Intent intent = new Intent(
							ResetPswdActivity.this, LoginView.class);
					ConfigUtil.setString("LoginID", resetPhone);
					intent.putExtra("newPswd", resetPswd);
					startActivity(intent);
					Toast.makeText(ResetPswdActivity.this, R.string.reset_pswd_success, Toast.LENGTH_SHORT).show();
					ResetPswdActivity.this.finish();
					ResetPswdActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.aplha_out);
					break;
				case RESETPWDFAIL:
					//验证码重置密码失败
					if (msg.obj != null)
					{
							baseRes = (BaseResult) msg.obj;
							Toast.makeText(ResetPswdActivity.this, HttpUtil.getErrorInfoByCode(baseRes.getResult()), Toast.LENGTH_SHORT).show();
					}
						break;
				case RESETPWDERROR:
					//重置错误
					Toast.makeText(ResetPswdActivity.this, R.string.operate_error, Toast.LENGTH_SHORT).show();
						break;
				case UPDATE_TIME:
					// Countdown tick: with time at 15, the first tick shows 14. When it reaches 0,
					// 15 seconds after showResetPswdLayout, the timer stops and the button is
					// re-enabled with its plain label.
					time--;
					btnVoiceCode.setText("语音验证码（" + time + "）");
					if(time<=0)
					{
						timer.cancel();
						btnVoiceCode.setEnabled(true);
						btnVoiceCode.setText("语音验证码");
					}
					else
					{
						btnVoiceCode.setEnabled(false);
					}
					break;
			}
		};
	};

	/**
	 * Switches to the reset stage and starts the countdown. The TimerTask runs on the Timer's own
	 * thread, so it only posts UPDATE_TIME and leaves the button updates to the handler.
	 */
	private void showResetPswdLayout()
	{
		//获得验证码成功隐藏获得验证码布局，显示修改密码布局
		ll_requestCode.setVisibility(View.GONE);
		ll_resetPswd.setVisibility(View.VISIBLE);
		//倒计时15秒
		time=15;
		timerTask=new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(UPDATE_TIME);
			}
		};
		timer=new Timer();
		// The first tick comes after one second, then one tick per second.
		timer.schedule(timerTask, 1000, 1000);
		
	}

	@Override
	protected void onDestroy() {
		// Stops the timer thread from posting ticks once the screen is gone; timer is null if no
		// code was ever received.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		init();
	}

	/**
	 * Binds the widgets of both stages; each clickable one routes to onClick, which dispatches on
	 * the view id.
	 */
	public void init() {
		ll_requestCode = (LinearLayout)findViewById(R.id.request_code_layout);
		btnRequestCode = (Button) findViewById(R.id.reset_pswd_next_btn);
		iv_close = (ImageView) findViewById(R.id.close_dialog_iv1);
		et_telephone = (EditText) findViewById(R.id.reset_phone_et);
		iv_close.setOnClickListener(this);
		btnRequestCode.setOnClickListener(this);
		btn_choiceArea=(Button)findViewById(R.id.choice_area_btn);
		btn_choiceArea.setOnClickListener(this);
		TextView tv_chinaArea=(TextView)findViewById(R.id.china_area_tv);
		TextView tv_otherArea=(TextView)findViewById(R.id.other_area_tv);
		tv_chinaArea.setOnClickListener(this);
		tv_otherArea.setOnClickListener(this);
		
		ll_resetPswd=(LinearLayout)findViewById(R.id.reset_pwd_linearlayout);
		btnVoiceCode=(Button)findViewById(R.id.voice_checkcode_btn);
		btnVoiceCode.setOnClickListener(this);
		// This local close icon belongs to the reset stage; the field keeps the phone-stage one.
		ImageView iv_close=(ImageView)findViewById(R.id.close_dialog_iv2);
		iv_close.setOnClickListener(this);
		et_checkCode=(EditText)findViewById(R.id.checkcode_et);
		et_newPswd=(EditText)findViewById(R.id.newpasswod_et);
		et_confirmPswd=(EditText)findViewById(R.id.confirm_pswd_et);
		Button btn_submitModfiy=(Button)findViewById(R.id.submit_modfiy_btn);
		btn_submitModfiy.setOnClickListener(this);
		
	}

	//请求验证码模块
	public class RequestCodeThread extends Thread {
		/**
		 * REQUEST_SMS_CODE or REQUEST_VOICE_CODE, as passed from onClick.
		 */
		int checkType;
		
		public RequestCodeThread(int type) {
			super();
			checkType=type;
		}
		
		@Override
		public void run() {
			super.run();
			Message msg=Message.obtain();
			
			try {
				// resetPhone is filled by checkPhone, but the voice-code button does not call it,
				// so a voice request uses the number from the last SMS request.
				String phoneNum=resetPhone;
				// Voice requests always get an international prefix: mainland numbers get 0086
				// unless they already start with it (123 becomes 0086123), and other numbers get
				// 00 (44123 becomes 0044123). SMS requests only prefix non-mainland numbers with
				// 00.
				if(checkType==REQUEST_VOICE_CODE)
				{
					if(isMainland)
					{
						if(!phoneNum.startsWith("0086"))
							phoneNum="0086"+phoneNum;
					}
					else
					{
						phoneNum="00"+phoneNum;
					}
				}
				else	//请求短信验证码手机号码前加00,不需要加+！
				{
					if(!isMainland)
					{
						phoneNum="00"+phoneNum;
					}
				}
				//获得验证码请求
				java.io.InputStream xml = HttpInterface.getInstance().getCodeInterface(phoneNum);  
				ParseCodeResult pcr= new ParseCodeResult(xml);
				CodeResult coderesult = pcr.getCodeResult();
				msg.obj=coderesult;
				// A result of 1 means success; any other value sends the matching fail code with
				// the CodeResult attached.
				if (1 == coderesult.getResult())
				{
					if(checkType==REQUEST_VOICE_CODE)
					{
						msg.what = REQUEST_VOICE_SUCCESS;
					}
					else
					{
						msg.what = GETCODESUCESS;
					}
				}
				else
				{
					if(checkType==REQUEST_VOICE_CODE)
					{
						msg.what = REQUEST_VOICE_FAIL;
					}
					else
					{
						msg.what = GETCODEFAIL;
					}
				}
			
			handler.sendMessage(msg);	
			} catch (Exception e) {
				// Any exception, including a parse failure, reports GETCODEERROR even for a voice
				// request, so the generic request-error text is shown.
				msg.what = GETCODEERROR;
				handler.sendMessage(msg);
			}
		}
		
	}
	
	//判断电话是否为空
	public boolean checkPhone()
	{
		// Sets resetPhone as a side effect, which RequestCodeThread later reads. Only an empty
		// number is rejected; no format check is made.
		resetPhone=et_telephone.getText().toString();
		if(resetPhone==null||resetPhone.equals(""))
		{
			Toast.makeText(this, R.string.number_cannot_null, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	//判断数据的填写
	public boolean checkPswdFrom()
	{
		// Fills resetCode and resetPswd for CheckCodeThread and ResetPwdThread, so it must succeed
		// before either starts. The trimmed code needs at least 6 characters; longer codes pass.
		resetCode=et_checkCode.getText().toString().trim();
		if(resetCode==null||resetCode.length()==0)
		{
			Toast.makeText(this, R.string.checkcode_cannot_null, Toast.LENGTH_SHORT).show();
			return false;
		}
		else if(resetCode.length()<6)
		{
			  Toast.makeText(this, R.string.check_fail, Toast.LENGTH_SHORT).show();
			  return false;
		}
		resetPswd = et_newPswd.getText().toString().trim();
		String confirmPasswd = et_confirmPswd.getText().toString().trim();
		// Both password fields are trimmed, so a password made only of spaces counts as empty, and
		// surrounding spaces never become part of the new password.
		if(resetPswd.length()==0)
		{
            Toast.makeText(this, R.string.check_fail, Toast.LENGTH_SHORT).show();
            return false;
		}
		
		if(confirmPasswd.length()==0)
		{
            Toast.makeText(this, R.string.check_fail, Toast.LENGTH_SHORT).show();
            return false;
		}
		// The mismatch check comes last, so an empty confirmation reports check_fail rather than
		// the mismatch message.
		if(!resetPswd.equals(confirmPasswd))
 		{
			Toast.makeText(this, R.string.login_confirm_iswrong, Toast.LENGTH_SHORT).show();
			return false;
 		}

		return true;
	}
	//点击事件的处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//获得验证码
		case R.id.reset_pswd_next_btn:
			if(checkPhone())
			{
				new RequestCodeThread(REQUEST_SMS_CODE).start();
			}
			break;
			//点击关闭按钮
		case R.id.close_dialog_iv1:
		case R.id.close_dialog_iv2:
			this.finish();
			break;
			//切换区号
		case R.id.choice_area_btn:
		showChoiceArea();
			break;
			//选择大陆地区
		case R.id.china_area_tv:
		isMainland=true;
		hideChoiceArea();
		et_telephone.setHint(R.string.input);
		btn_choiceArea.setText(R.string.china_area);
			break;
			//选择其他地区
		case R.id.other_area_tv:
		isMainland=false;
		hideChoiceArea();
		et_telephone.setHint(R.string.plz_country_numb);
		btn_choiceArea.setText(R.string.other_area);
			break;
			//语音验证码
		case R.id.voice_checkcode_btn:
			//获得语音验证码
		new RequestCodeThread(REQUEST_VOICE_CODE).start();
		Toast.makeText(this, "正在获得语音验证码，请稍后...", Toast.LENGTH_SHORT).show();
		break;
			//提交修改
		case R.id.submit_modfiy_btn:
		// Only a fully valid form starts the chain of code check followed by reset.
		if(checkPswdFrom()){
			new CheckCodeThread().start();
		}
			break;
		}
	}

	
	//选择区号
	public void showChoiceArea()
	{
		// INVISIBLE hides the intro but keeps its space while the area picker is shown.
		LinearLayout  layout=(LinearLayout) this.findViewById(R.id.retset_intro_layout);
		layout.setVisibility(View.INVISIBLE);
		
		layout=(LinearLayout) this.findViewById(R.id.choice_area_layout);
		layout.setVisibility(View.VISIBLE);
	}
	
	//隐藏选择区号
	public void hideChoiceArea()
	{
		LinearLayout  layout=(LinearLayout) this.findViewById(R.id.retset_intro_layout);
		layout.setVisibility(View.VISIBLE);
		
		layout=(LinearLayout) this.findViewById(R.id.choice_area_layout);
		layout.setVisibility(View.GONE);
		// Each area choice clears the typed number, since the hint switches between mainland and
		// country-code input.
		et_telephone.setText("");
	}
	
	
	//验证码校验
	public class CheckCodeThread extends Thread {

		@Override
		public void run() {
			super.run();
			Message msg=Message.obtain();
			try {
				 
				BaseResult baseRes;
				
				Logger.i(TAG, "reset phone:"+resetPhone);
				// The code is checked against resetPhone as typed, without the prefix
				// RequestCodeThread adds; isViald on the parsed result picks success or failure.
				baseRes = ParserUtil.getInstance().parserBaseResult(HttpInterface.getInstance().checkCodeInterface(2, resetPhone, resetCode));
				msg.obj=baseRes;
				if (baseRes.isViald())
				{
				 	//验证码校验成功
					msg.what = CHECK_CODE_SUCCESS;
				}
				else
				{
					//验证码校验失败 
					msg.what = CHECK_CODE_FAIL; 
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what=CHECK_CODE_ERROR;
				handler.sendMessage(msg);
			}
		}
		
	}
	//-------------------- 重置密码 -----------------------
	//md5
	public class ResetPwdThread extends Thread {
 
		@Override
		public void run() {
			super.run();
			// The message comes from handler.obtainMessage, so it already targets that handler;
			// the hashing step runs outside the try, before the network call.
			Message msg=handler.obtainMessage();
			md5RegPwd = EncryptUtil.MD5(resetPswd).toUpperCase();
			Logger.i(TAG, "resetpswd request");
			try {
					 						
				// A result of 1 is success; the parsed result travels in obj so the fail branch
				// can show the server's error text.
				BaseResult result =  ParserUtil.getInstance().parserBaseResult(HttpInterface.getInstance().resetPwdInterface(resetPhone, md5RegPwd));
				msg.obj=result;
				if(1 == result.getResult())
				{
					//重置密码成功
					msg.what=RESETPWDSUCESS;
				}
				else
				{
					//重置密码失败
					msg.what=RESETPWDFAIL;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = RESETPWDERROR;
				handler.sendMessage(msg);
			}
		}
		
	}
}
