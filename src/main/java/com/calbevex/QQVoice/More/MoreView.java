/*
 * The "More" settings screen. Every row in more_setting opens a subscreen through showSubView,
 * except the customer-service row, which places a call directly. The recharge and gift-credit rows
 * carry a "new" badge, shown while the ConfigUtil flags "newOnlineRecharge" and "newGetRecharge"
 * are true (the default). showSubView sets the matching flag to false when the row is opened,
 * which hides the badge the next time onCreate runs.
 */
package com.calbevex.QQVoice.More;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.Phone.CallView;
import com.calbevex.QQVoice.R;

public class MoreView extends BaseActivity {
	protected static final String TAG = "MoreView";

	/**
	 * These are local keys for the switch in showSubView; their values only need to differ from
	 * one another.
	 */
	private final int SUBVIEW_RECHARGE = 6;
	private final int SUBVIEW_SHARE = 5;
	private final int SUBVIEW_ACCINFO = 0;
	private final int SUBVIEW_UPDATEPASSWD = 1;
	private final int SUBVIEW_CALLBACK = 2;
	private final int SUBVIEW_ADVICE = 3;
	private final int SUBVIEW_ABOUT = 4;
	//赠送话费中心
	private final int SUBVIEW_ACTIVITY =7;

	private RelativeLayout rl_recharge;
	private RelativeLayout rl_share;
	private RelativeLayout rl_giveCharge; //赠送话费中心

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set first, because all the findViewById calls below depend on it.
		setContentView(R.layout.more_setting);
		super.onCreate(savedInstanceState);
		//赠送话费中心
		rl_giveCharge = (RelativeLayout)findViewById(R.id.telephone_charge_layout);
		rl_giveCharge.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSubView(SUBVIEW_ACTIVITY);
			}});
		// The lookup runs inside the row, because both badge rows contain a view with the id
		// iv_more_newIcon; a lookup across the whole activity would return the first one.
		ImageView iv_newIcon = (ImageView) rl_giveCharge.findViewById(R.id.iv_more_newIcon);
		// The default of true shows the badge until the first visit. The flag is read only here,
		// so an already-open screen keeps the badge visible until it is recreated.
		boolean new_share = ConfigUtil.getBoolean("newGetRecharge", true);
		if(!new_share){
			iv_newIcon.setVisibility(View.GONE);
		}
		//充值
		rl_recharge = (RelativeLayout) findViewById(R.id.recharge_layout);
		rl_recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubView(SUBVIEW_RECHARGE);
			}
		});
		ImageView newIcon = (ImageView) rl_recharge.findViewById(R.id.iv_more_newIcon);
		boolean new_recharge = ConfigUtil.getBoolean("newOnlineRecharge", true);
		if(!new_recharge){
			newIcon.setVisibility(View.GONE);
		}
		
		//推荐好友
		rl_share = (RelativeLayout) findViewById(R.id.share_layout);
		rl_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubView(SUBVIEW_SHARE);
			}
		});
		//客服语音
		RelativeLayout callCSLayout = (RelativeLayout) this
				.findViewById(R.id.callcs_layout);
		callCSLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callCS();
			}
		});

		RelativeLayout accInfoLayout = (RelativeLayout) this
				.findViewById(R.id.accinfo_layout);
		accInfoLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSubView(SUBVIEW_ACCINFO);
			}
		});

		RelativeLayout updatePasswdLayout = (RelativeLayout) this
				.findViewById(R.id.updatepasswd_layout);
		updatePasswdLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSubView(SUBVIEW_UPDATEPASSWD);
			}
		});

		RelativeLayout callbackLayout = (RelativeLayout) this
				.findViewById(R.id.callback_layout);
		callbackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSubView(SUBVIEW_CALLBACK);
			}
		});

		RelativeLayout adviceLayout = (RelativeLayout) this
				.findViewById(R.id.advice_layout);
		adviceLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSubView(SUBVIEW_ADVICE);
			}
		});

		RelativeLayout aboutLayout = (RelativeLayout) this
				.findViewById(R.id.about_layout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSubView(SUBVIEW_ABOUT);
			}
		});
	}

	/**
	 * 呼叫客服
	 */
	private void callCS() {
		// Any non-zero return from call is treated as failure and shows an alert. Only 0 opens the
		// outgoing call screen, labelled 客服 with the same number.
		if (QQVoiceCore.getInstance().call("80000") != 0) {
			CustomDialog.showAlert(this, "呼叫失败", "抱歉，您的呼叫未成功发起，请稍后再试!",
					"确定", null, null, null);
		} else {
			CallView.showCallView(this, CallView.CALLTYPE_OUT, "客服", "80000");
		}
	}

	private void showSubView(int subViewType) {
		// This stays null for an unknown type, so nothing is started.
		Intent showIntent = null;
		switch (subViewType) {
		case SUBVIEW_ACCINFO:
			showIntent = new Intent(this, AccInfoView.class);
			break;		
		case SUBVIEW_SHARE:
			showIntent = new Intent(this, ShareActivity.class);
			break;
		case SUBVIEW_RECHARGE:
			// The badge flag is cleared before the subscreen launches, whether or not the user
			// does anything there.
			ConfigUtil.setBoolean("newOnlineRecharge", false);
			showIntent = new Intent(this, ComboActivity.class);
			break;
		case SUBVIEW_ACTIVITY:
			ConfigUtil.setBoolean("newGetRecharge", false);
			showIntent = new Intent(this, GiveChargeCenterActivity.class);
			break;
		case SUBVIEW_UPDATEPASSWD:
			showIntent = new Intent(this, UpdatePasswdView.class);
			break;

		case SUBVIEW_CALLBACK:
			showIntent = new Intent(this, CallbackView.class);
			break;

		case SUBVIEW_ADVICE:
			showIntent = new Intent(this, AdviceView.class);
			break;

		case SUBVIEW_ABOUT:
			showIntent = new Intent(this, AboutView.class);
			break;

		default:
			break;

		}

		// The null check skips the default case, which leaves no intent to start.
		if (showIntent != null) {
			startActivity(showIntent);
		}
	}
}
