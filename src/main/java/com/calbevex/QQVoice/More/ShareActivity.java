/*
 * Shows a screen of share options and reacts to taps on it. Two layouts open WeiboShareActivity
 * after setting its static SHARE_TYPE field, a third sends a random line from the share_content
 * string array through an ACTION_SEND chooser, and the back button closes the screen. Each time
 * the screen resumes, the "shareType" extra sets WeiboShareActivity.isLottery, and for "Lottery"
 * the third option and its divider are hidden.
 */
package com.calbevex.QQVoice.More;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.R;

import java.util.Random;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "url";
	private RelativeLayout rl_sinaShare,rl_tencentShare,rl_otherShare;
	private Button btn_back;
	private String[] shareMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.share);
		super.onCreate(savedInstanceState);
		shareMessage = getResources().getStringArray(R.array.share_content);
		rl_sinaShare = (RelativeLayout)findViewById(R.id.sina_share_layout);
		rl_tencentShare = (RelativeLayout)findViewById(R.id.tencent_sharelayout);
		rl_otherShare = (RelativeLayout)findViewById(R.id.other_share_layout);
		btn_back = (Button)findViewById(R.id.back_button);
		btn_back.setOnClickListener(this);
		rl_otherShare.setOnClickListener(this);
		rl_sinaShare.setOnClickListener(this);
		rl_tencentShare.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			String shareType = getIntent().getStringExtra("shareType");
			// Any value other than "Lottery", including a missing extra, resets the static flag to
			// false, so a flag left by an earlier lottery share is cleared.
			if (null != shareType && "Lottery".equals(shareType)) {				
				WeiboShareActivity.isLottery = true;
				findViewById(R.id.gray_line_view).setVisibility(View.GONE);
				rl_otherShare.setVisibility(View.GONE);
			} else {
				WeiboShareActivity.isLottery = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.sina_share_layout:
			Intent sinaShare = new Intent(this,WeiboShareActivity.class);
			// The type is handed over as a static field, not an Intent extra, so it has to be set
			// before startActivity.
			WeiboShareActivity.SHARE_TYPE = 2;
			startActivity(sinaShare);
			break;
		case R.id.tencent_sharelayout:
			Intent tecentShare = new Intent(this,WeiboShareActivity.class);
			WeiboShareActivity.SHARE_TYPE = 1;
			startActivity(tecentShare);
			break;
		case R.id.other_share_layout:
			othershare();
			break;
			
		default:
			break;
		}
	}
	
	private void othershare(){
			Intent shareintent = new Intent(Intent.ACTION_SEND);//得到Intent
			shareintent.setType("text/plain");
			shareintent.putExtra(Intent.EXTRA_SUBJECT,"QQVoice免费网络电话分享");//设置分享主题
			String inviteWords = getResources().getString(R.string.invite_words);
			// inviteWords is sent only when the array is null.
			if (shareMessage != null) {
				// nextInt needs a positive bound, so an empty array would throw here; with 3
				// entries the index is 0, 1 or 2.
				int index = new Random().nextInt(shareMessage.length);
				shareintent.putExtra(Intent.EXTRA_TEXT, shareMessage[index]);
			} else {
				shareintent.putExtra(Intent.EXTRA_TEXT, inviteWords);
			}
			startActivity(shareintent);
		
	}
}
