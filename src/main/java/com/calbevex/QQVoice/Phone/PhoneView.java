/*
 * Dial-pad screen that builds a phone number in a text label and starts a call with it. Each
 * keypad handler appends one character through refreshNumbers, which also plays that key's tone.
 * The delete key trims one character, and a long press clears the whole number. The label's text
 * is the only number buffer: while it is empty the dial-rule panel is shown in its place, and
 * while it is non-empty the label is shown instead. call() reads that buffer, remembers it in
 * lastNumber for redial, and sends it to a version dialog, a callback request or a direct call,
 * then resets the pad.
 */
package com.calbevex.QQVoice.Phone;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.Callbacker;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Contact.ContactInfoView;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.R;
import com.calbevex.voice.VoiceCore;

public class PhoneView extends BaseActivity {

  private QQVoiceCore core;
  private TextView numberTV;
  private VoiceCore voiceCore;
  private LinearLayout dialRuleLayout;
  /**
   * Last non-empty number passed to call(); set to "" in onCreate so call() can read its length
   * before any call has been made.
   */
  private String lastNumber;

  @Override
  public void onCreate(Bundle icicle) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.phone3);
    super.onCreate(icicle);
    lastNumber = "";
    dialRuleLayout = (LinearLayout) findViewById(R.id.dialrule_layout);
    numberTV = (TextView) findViewById(R.id.number_tv);

    iv_topline = (ImageView) findViewById(R.id.top_line_imageview);

    // Offers to save whatever is currently typed as a contact, including an empty string.
    ImageButton addContactButton = (ImageButton) this.findViewById(R.id.d_addcontact);
    addContactButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
    	  String number = PhoneView.this.numberTV.getText().toString();
      	ContactInfoView.alertAddContact(PhoneView.this, number);
      }
    });
    
    Button callButton = (Button) this.findViewById(R.id.call_ll_id);
    callButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
    	  
    	  call();
    	  
      }
    });
    

    ImageButton d_delButton = (ImageButton) this.findViewById(R.id.btn_del_id);
    d_delButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        String number = PhoneView.this.numberTV.getText().toString();

        // Nothing to delete on an empty buffer; without this, substring would be given a negative
        // end index and throw.
        if (number.length() == 0)
          return  ;

        number = number.substring(0, number.length() - 1);
        PhoneView.this.numberTV.setText(number);

        // Removing the last character, e.g. "5" becoming "", swaps the label back for the
        // dial-rule panel, keeping the empty-buffer rule that refreshNumbers relies on.
        if (number.length() == 0) {
          dialRuleLayout.setVisibility(View.VISIBLE);
          numberTV.setVisibility(View.GONE);
        }
      }
    });
    d_delButton.setOnLongClickListener(new OnLongClickListener() {
      //当长按删除按钮的时候
      @Override
      public boolean onLongClick(View v) {
        // Clears the whole number at once and restores the dial-rule panel; returning true
        // consumes the long press, so the click handler does not also trim a character.
        PhoneView.this.numberTV.setText("");
        dialRuleLayout.setVisibility(View.VISIBLE);
        numberTV.setVisibility(View.GONE);
        return true;
      }
    });

    // Each of the twelve keys below (0-9, * and #) only appends its own character through
    // refreshNumbers.
    LinearLayout d_oneButton = (LinearLayout) this.findViewById(R.id.d_one);
    d_oneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("1");

      }
    });

    LinearLayout d_twoButton = (LinearLayout) this.findViewById(R.id.d_two);
    d_twoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("2");

      }
    });

    LinearLayout d_threeButton = (LinearLayout) this.findViewById(R.id.d_three);
    d_threeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("3");

      }
    });

    LinearLayout d_fourButton = (LinearLayout) this.findViewById(R.id.d_four);
    d_fourButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("4");

      }
    });

    LinearLayout d_fiveButton = (LinearLayout) this.findViewById(R.id.d_five);
    d_fiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("5");

      }
    });

    LinearLayout d_sixButton = (LinearLayout) this.findViewById(R.id.d_six);
    d_sixButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("6");

      }
    });

    LinearLayout d_sevenButton = (LinearLayout) this.findViewById(R.id.d_seven);
    d_sevenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("7");

      }
    });

    LinearLayout d_eightButton = (LinearLayout) this.findViewById(R.id.d_eight);
    d_eightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("8");

      }
    });

    LinearLayout d_nineButton = (LinearLayout) this.findViewById(R.id.d_nine);
    d_nineButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("9");
      }
    });
    
    LinearLayout d_zeroButton = (LinearLayout) this.findViewById(R.id.d_zero);
    d_zeroButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("0");
      }
    });

    LinearLayout d_starButton = (LinearLayout) this.findViewById(R.id.d_star);
    d_starButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("*");
      }
    });

    LinearLayout d_poundButton = (LinearLayout) this.findViewById(R.id.d_pound);
    d_poundButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshNumbers("#");
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
  }


  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Appends one keypad character and plays its tone. The panel swap runs on every press, so the
   * first character typed into an empty buffer makes the label visible. Only the first char of
   * add_number reaches playKeyTone, which is enough because every caller passes a single
   * character.
   */
  private void refreshNumbers(String add_number) {
    dialRuleLayout.setVisibility(View.GONE);
    numberTV.setVisibility(View.VISIBLE);

    String number = this.numberTV.getText().toString() + add_number;
    numberTV.setText(number);

    // The VoiceCore instance is looked up from the application context on each key press; the
    // field only holds the latest result.
    voiceCore = VoiceCore.getInstance(QQVoiceApp.getInstance().getAppContext());
    voiceCore.playKeyTone(add_number.charAt(0));
  }

  /**
   * Without a network this returns before touching the buffer, so the typed number is kept.
   */
  private void call() {
    if (!Util.checkNetwork(this))
			return;
	    String phone = numberTV.getText().toString();
	
	    // An empty buffer acts as redial: the previous number is put back on the label but not
	    // dialed, so a second press of call is needed to place it.
	    if (phone.length() == 0) {
	      if (lastNumber.length() > 0) {
	        numberTV.setText(lastNumber);
	        dialRuleLayout.setVisibility(View.GONE);
	        numberTV.setVisibility(View.VISIBLE);
	      }
	      
	    } else {
	      // Recorded before any branch, so even the version code counts: after dialing *#06#,
	      // pressing call on an empty pad refills *#06#.
	      lastNumber = phone;
	      // 版本号查询
	      if (phone.equals("*#06#")) {
	        // The special code shows the version string from CoreConfig in a dialog instead of
	        // placing a call, then empties the pad.
	        String version = "云话内部版本号";
	        String message = CoreConfig.QQVOICE_VERSION;
	        CustomDialog.showAlert(this, version, message, "确定", null, null, null);
	        dialRuleLayout.setVisibility(View.VISIBLE);
	        numberTV.setText("");
	        numberTV.setVisibility(View.GONE);
	      } else {
	        // When the stored Callback flag is on (it defaults to off), the number goes to
	        // Callbacker instead of the core, and no call screen is opened here.
	        if (ConfigUtil.getBoolean("Callback", false)) {
	        	Callbacker.startCallback(this, phone, null);
	        } else {
	          // The core call returns 0 on success, and only then is the outgoing call screen
	          // shown; any other value shows a failure alert.
	          int ret = QQVoiceCore.getInstance().call(phone);
	          if (ret != 0) {
	        	  String title = "呼叫失败";
	        	  String message = "抱歉，您的呼叫未成功发起，请稍后再试!";
	            CustomDialog.showAlert(this, title, message, "确定", null, null, null);
	          }
	          else {
	        	  CallView.showCallView(this, CallView.CALLTYPE_OUT, null, phone);
	          }
	        }
	        // Both the callback and the direct-call paths end by emptying the pad, even when the
	        // call failed, so a retry goes through the lastNumber redial.
	        dialRuleLayout.setVisibility(View.VISIBLE);
	        numberTV.setText("");
	        numberTV.setVisibility(View.GONE);
	      }
	      
	  }
  }
}
