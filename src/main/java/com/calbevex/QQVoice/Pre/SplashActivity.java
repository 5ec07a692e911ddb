/*
 * Intro screen that fades through the pages of a ViewFlipper, one page per click. On the fourth
 * click it records the current version code and opens LoginView, asking for auto-login only when
 * both a login ID and a password are stored.
 */
package com.calbevex.QQVoice.Pre;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ViewFlipper;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.R;

//预执行
public class SplashActivity extends Activity {
	
	private ViewFlipper vf;
	GestureDetector mGestureDetector;
	private int count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		vf = (ViewFlipper)this.findViewById(R.id.vf_image);
	}
	 
	public void click(View v) {
		// count starts at 0 and is never reset here: clicks 1 to 3 fade to the next page, and
		// click 4 leaves.
		count++;
		if(count > 3) {
			// Records the current version code under isNewVision before leaving.
			ConfigUtil.setInt("isNewVision", CoreConfig.QQVOICE_VERSIONCODE);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			if(ConfigUtil.getString("LoginID", "").length()>0 &&
					ConfigUtil.getString("Password","").length()>0)
				bundle.putBoolean("autoLogin", true);
			else
				bundle.putBoolean("autoLogin", false);
			intent.putExtras(bundle);
			intent.setClass(this, LoginView.class);
		 
			startActivity(intent);
			finish();
		}
		else {
			pre(null);
		}
	}

	public void pre(View view) {
	  	// The outgoing page fades out over 2 s and the incoming one fades in over 1 s; both
	  	// animations are set before showNext so they apply to this flip.
	  	AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0f);
		outAnimation.setDuration(2000); 
		AlphaAnimation inAnimation = new AlphaAnimation(0f, 1.0f);
		inAnimation.setDuration(1000); 

		vf.setOutAnimation(outAnimation);
		vf.setInAnimation(inAnimation);

		vf.showNext();
	}
	
 
}
