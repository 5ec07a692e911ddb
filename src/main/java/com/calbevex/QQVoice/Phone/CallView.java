/*
 * Runs the in-call panel for one call, incoming or outgoing, using the callType, callName and
 * callNumber extras that showCallView puts in the launch intent. Button taps, core call events
 * from a broadcast receiver, and timer ticks posted through mHandler onto the main thread all end
 * up in callStart, which starts the duration counter, or in callEnd, which saves a RecordData on a
 * background thread and finishes. cvMode is the shared state that decides what the right bottom
 * button does and shows, and reloadRightButton must run after each change to it. An incoming call
 * holds a screen wake lock and plays a ringtone or vibration until it is answered or ended. A
 * proximity listener blanks the panel while something is near the sensor.
 */
package com.calbevex.QQVoice.Phone;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Contact.Contact;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.QQVoice.Contact.ContactsView;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.Record.RecordData;
import com.calbevex.QQVoice.Record.RecordManager;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.voice.VoiceCore;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Read its extras straight from the launch intent's Bundle, so start it through showCallView,
 * which always sets all three keys.
 */
public class CallView extends Activity {
	private static final String TAG = "CALLVIEW";
	
	/* phone call type */
	public static final int CALLTYPE_IN = 0; // call in
	/**
	 * onCreate tests only for CALLTYPE_OUT, so any other value, not just CALLTYPE_IN, takes the
	 * incoming path there.
	 */
	public static final int CALLTYPE_OUT = 1; // call out
	
	/* phone call panel mode */
	private static final int CVMODE_NORMAL = 0;
	/**
	 * cvMode picks the right bottom button's click action and how reloadRightButton draws it;
	 * CVMODE_NORMAL has no action and hides the button.
	 */
	private static final int CVMODE_CALLIN = 1;
	private static final int CVMODE_SHOWPAD = 2;
	private static final int CVMODE_SPEAKERON = 3;
	
	private RelativeLayout rl_allLayout;
	private LinearLayout callmenu, dialpad;
	private Button leftBottomButton, rightBottomButton;
	private TimerTask mEndTask, mTimerTask, mDelayTask;
	private TextView callInfoTV, callStatusTV;
	private Timer mTimer;
	private Handler mHandler;
	private PowerManager powerManager;
	private WindowManager windowManager;
	private VoiceCore voiceCore;
	/**
	 * callAudioMode is the audio mode last requested by onCreate or switchAudioMode. kgEnabled is
	 * true while this screen is not holding the keyguard off. rightButtonShow is the flag
	 * reloadRightButton uses in place of the view's real visibility.
	 */
	private boolean callAudioMode, kgEnabled, speakerOn, muteOn, rightButtonShow;
	/**
	 * callTime counts whole seconds, one per MSG_UPDATE tick. recordType is the type callEnd
	 * saves: outgoing or missed at first, and accepted only once answerCall has run.
	 */
	private int cvMode, callType, recordType, callTime;
	private String callNumber, callName;
	private long callStartTime;
	private BroadcastReceiver callReceiver;
	private QQVoiceCore callCore;
	private Resources res;
	private Button muteButton, dialpadButton, speakerButton, contactsButton;
	private int whiteColor, blackColor;
	/**
	 * Screen-bright wake lock shared by the ringing path in switchMode and by the proximity
	 * listener. Every release path also sets it to null.
	 */
	private WakeLock inWakeLock;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private View blackScreenView;
	private Ringtone oRingtone;
	private MediaPlayer mMediaPlayer;
	private Vibrator v;
	/**
	 * Waits 0 ms, vibrates 1000 ms, then pauses 1000 ms. startRingtone repeats from index 1, so
	 * the 1000 ms on and 1000 ms off cycle runs until cancel.
	 */
	private static final long[] vibratePattern = new long[] { 0, 1000, 1000 };
	private SensorManager sensorManager;
	/**
	 * Maximum range of the proximity sensor; a reading below it counts as near. It stays 0 when no
	 * proximity sensor is found, and then no listener is registered.
	 */
	private float maxRange;
	private boolean isRegisterPostionSensor;
	private PositionSensorLinstener positionLinstener;

	/* message type */
	private static final int MSG_UPDATE = 0;
	/**
	 * what codes for mHandler. The timer tasks run on the Timer thread and only post these codes,
	 * so the UI work they trigger runs on the main thread.
	 */
	private static final int MSG_FINISH = 1;
	private static final int MSG_CALLEND = 2;
	
	public static boolean pactive = false;
	public static long pactivetime;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// requestWindowFeature must come before setContentView, so the title and full-screen setup
		// run first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		setContentView(R.layout.call_panel);
		
		registerPositionSensor();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		callCore = QQVoiceCore.getInstance();
		voiceCore = VoiceCore.getInstance(QQVoiceApp.getInstance().getAppContext());
		rl_allLayout = (RelativeLayout) findViewById(R.id.rl_allLayout);
		
		// Set when the panel opens, not when the call is answered; callEnd saves this value as the
		// record's start time.
		callStartTime = System.currentTimeMillis();
		callTime = 0;
		inWakeLock = null;
		
		res = getResources();
		whiteColor = res.getColor(R.color.white);
		blackColor = res.getColor(R.color.black);

		// get parameters of call panel show
		Bundle extras = getIntent().getExtras();
		// getInt gives 0 when callType is absent, and 0 equals CALLTYPE_IN; the name and number
		// come back null when absent.
		callType = extras.getInt("callType");
		callName = extras.getString("callName");
		callNumber = extras.getString("callNumber");

		// init UI controls
		callInfoTV = (TextView) findViewById(R.id.callinfo_tv);
		callStatusTV = (TextView) findViewById(R.id.callstatus_tv);
		// refreshInfo later appends the dialled keys to this same text.
		callInfoTV.setText(callName);
		
		dialpad = (LinearLayout) findViewById(R.id.dialpad);
		// INVISIBLE rather than GONE keeps the dial pad's layout space reserved while it is
		// hidden.
		dialpad.setVisibility(View.INVISIBLE);
		callmenu = (LinearLayout) findViewById(R.id.callmenu_layout);
		
		leftBottomButton = (Button) findViewById(R.id.bottom_leftbutton);
		leftBottomButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				endCall(); // end the call
			}
		});
		
		rightBottomButton = (Button) findViewById(R.id.bottom_rightbutton);
		rightBottomButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// CVMODE_NORMAL has no case here; reloadRightButton hides the button in that mode.
				switch (cvMode) {
				case CVMODE_CALLIN:
					answerCall(); // answer the call
					break;
				case CVMODE_SHOWPAD:
					hideDialPad(); // hide dialpad
					break;
				case CVMODE_SPEAKERON:
					switchAudioMode(); // switch the audio mode
					break;
				}
			}
		});
		
		muteButton = (Button) findViewById(R.id.menu_mute);
		muteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setMute(); // mute
			}
		});
		dialpadButton = (Button) findViewById(R.id.menu_dialpad);
		dialpadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialpadButton.setTextColor(whiteColor);
				showDialPad(); // show dial pad
				dialpadButton.setTextColor(blackColor);
			}
		});
		speakerButton = (Button) findViewById(R.id.menu_speaker);
		speakerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpeaker(); // set speaker mode
			}
		});
		
		// Calls start in call audio mode with the speaker off. For an incoming call,
		// switchMode(true) below turns the core audio mode off while ringing, and answerCall turns
		// it back on.
		callAudioMode = true;
		voiceCore.setAudioMode(callAudioMode);
		// speaker off by default
		voiceCore.setSpeaker(false);
		speakerOn = false;
		reloadSpeakerView();
		
		contactsButton = (Button) findViewById(R.id.menu_contacts);
		contactsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				contactsButton.setTextColor(whiteColor);
				showContacts(); // show contact
				contactsButton.setTextColor(blackColor);
			}
		});
		
		// Each dial pad cell passes one character to refreshInfo, which shows it, plays its key
		// tone and sends it as DTMF.
		LinearLayout ll_d_one = (LinearLayout) findViewById(R.id.d_one);
		ll_d_one.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("1");
			}
		});
		LinearLayout d_twoButton = (LinearLayout) findViewById(R.id.d_two);
		d_twoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("2");
			}
		});
		LinearLayout d_threeButton = (LinearLayout) findViewById(R.id.d_three);
		d_threeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("3");
			}
		});
		LinearLayout d_fourButton = (LinearLayout) findViewById(R.id.d_four);
		d_fourButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("4");
			}
		});
		LinearLayout d_fiveButton = (LinearLayout) findViewById(R.id.d_five);
		d_fiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("5");
			}
		});
		LinearLayout d_sixButton = (LinearLayout) findViewById(R.id.d_six);
		d_sixButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("6");
			}
		});
		LinearLayout d_sevenButton = (LinearLayout) findViewById(R.id.d_seven);
		d_sevenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("7");
			}
		});
		LinearLayout ll_d_eight = (LinearLayout) findViewById(R.id.d_eight);
		ll_d_eight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("8");
			}
		});
		LinearLayout ll_d_nine = (LinearLayout) findViewById(R.id.d_nine);
		ll_d_nine.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("9");
			}
		});
		LinearLayout ll_d_zero = (LinearLayout) findViewById(R.id.d_zero);
		ll_d_zero.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("0");
			}
		});
		LinearLayout ll_d_star = (LinearLayout) findViewById(R.id.d_star);
		ll_d_star.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("*");
			}
		});
		LinearLayout ll_d_pound = (LinearLayout) findViewById(R.id.d_pound);
		ll_d_pound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshInfo("#");
			}
		});
		
		// init timer
		mTimer = new Timer();
		// Built without a Looper argument inside onCreate, so it is bound to the main thread and
		// handleMessage may touch views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE: // update time
					refreshCallTime();
					break;
				case MSG_FINISH: // finish this activity
					finish();
					break;
				case MSG_CALLEND: // onCallEnd
					onCallEnd();
					break;
				}
			}
		};
		
		// callStart schedules it at a fixed 1000 ms period. As a java.util.TimerTask, it can be
		// scheduled only once.
		mTimerTask = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(MSG_UPDATE); // use msg update
			}
		};
		
		// Scheduled only by the idle check at the end of onCreate; it goes through MSG_CALLEND so
		// onCallEnd runs on the main thread.
		mEndTask = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(MSG_CALLEND); // use msg call end
			}
		};
		
		callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				int callEvent = intent.getIntExtra("callEvent", 0);
				// get the event of call
				if (action.equals(CoreReceiver.ACTION_CALL_EVENT)) {
					// CALL_IN (also the default when the extra is missing) and any unknown event are
					// ignored.
					switch (callEvent) {
					case QQVoiceCore.CALL_RING:
						onCallRing();
						break;
					case QQVoiceCore.CALL_ANSWER:
						onCallAnswer();
						break;
					case QQVoiceCore.CALL_HANGUP:
					// All three events go through onCallEnd, so the saved record does not tell
					// them apart; its type depends only on callType and on whether answerCall ran.
					case QQVoiceCore.CALL_END:
					case QQVoiceCore.CALL_FAIL: // call over
						onCallEnd();
						break;
					}
				}
			}
		};
		
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(CoreReceiver.ACTION_CALL_EVENT);
		// The permission argument means only senders holding CoreReceiver.PERMISSION_CALL_EVENT
		// can reach this receiver.
		intentfilter.setPriority(CoreReceiver.PRIORITY_HIGH);
		registerReceiver(callReceiver, intentfilter, CoreReceiver.PERMISSION_CALL_EVENT, null);
		
		// Locks portrait on every brand except the one checked here; the brand match ignores case.
		if (!Build.BRAND.equalsIgnoreCase("archos")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// reloadRightButton changes visibility only when this flag disagrees with the wanted
		// state, so the flag must match how the layout first shows the button.
		rightButtonShow = false;
		// show the dial status
		if (callType == CALLTYPE_OUT) { // out call
			callStatusTV.setText("呼叫中...");
			recordType = RecordData.RECORD_CALLOUT;
			// show call out state
			cvMode = CVMODE_NORMAL;
			// switchMode(false) also sets cvMode to CVMODE_NORMAL, so reloadRightButton hides the
			// right button.
			switchMode(false);
		} else { // in call
			callStatusTV.setText("收到呼叫...");
			// Only answerCall changes this to accepted, so a rejected or unanswered incoming call
			// is saved as missed.
			recordType = RecordData.RECORD_CALLMISS;
			// show call in state 
			cvMode = CVMODE_CALLIN;
			// Wakes the screen, starts ringing and shows the answer button, because cvMode is
			// CVMODE_CALLIN.
			switchMode(true);
		}
		
		// end the panel after 2s if the core is already idle
		if (QQVoiceCore.callState == QQVoiceCore.CALLSTATE_IDLE) {
			// An idle core may never send an end event for this panel, so the panel closes itself
			// 2000 ms later through MSG_CALLEND.
			mTimer.schedule(mEndTask, 2000L);
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// The keyguard is off only while this screen is in front; onPause turns it back on, so
		// each disable is paired with one reenable.
		disableKeyguard();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		reenableKeyguard();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// cancel timers
		if (mTimer != null) {
			// Cancelling the Timer stops its scheduled tasks, including a pending idle-end task.
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		if (mEndTask != null) {
			mEndTask.cancel();
			mEndTask = null;
		}
		// Covers an activity destroyed while still ringing, before any end path released the lock.
		if (inWakeLock != null && inWakeLock.isHeld()) {
			inWakeLock.release();
			inWakeLock = null;
		}
		
		// isRegisterPostionSensor is set only when a proximity sensor was found and the listener
		// was registered.
		if (positionLinstener != null && isRegisterPostionSensor) {
			sensorManager.unregisterListener(positionLinstener);
		}
		// The call may not have ended, e.g. when the screen is recreated: release its receiver
		// and ringing here.
		stopRingtone();
		try {
			unregisterReceiver(callReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home, menu and search are consumed only while blackScreenView is non-null. Back is
		// always consumed. The volume keys change the core's call volume and are not passed to the
		// system.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			if (blackScreenView != null) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// adjust volume in call
			voiceCore.adjustVolume(true);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// adjust volume in call
			voiceCore.adjustVolume(false);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Left empty so back never finishes the call panel.
	 */
	@Override
	public void onBackPressed() {
	}
	
	// switch to in/out call view
	private void switchMode(boolean isCallIn) {
		// While ringing, the core audio mode is off. The wake lock is made once, reused, and
		// acquired here to wake the screen.
		if (isCallIn) { // init for in call
			voiceCore.setAudioMode(false);
			if (inWakeLock == null) {
				inWakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"QQVoice.CallIn");
				// Not reference counted: a single release undoes any number of acquire calls,
				// which this method and the proximity listener both rely on.
				inWakeLock.setReferenceCounted(false);
			}
			inWakeLock.acquire();
			startRingtone();

			// While ringing, only the reject button on the left and the answer button on the right
			// are shown.
			callmenu.setVisibility(View.GONE);
			leftBottomButton.setText("拒  绝");
			rl_allLayout.setBackgroundResource(R.drawable.bg_call_panel);
		} else { // init for out call
			
			callmenu.setVisibility(View.VISIBLE);

			leftBottomButton.setText("结  束");
			// answerCall also comes here, and this replaces CVMODE_CALLIN, so the answer button is
			// hidden. The text set just below shows only when a later mode makes the button
			// visible.
			cvMode = CVMODE_NORMAL;
			rightBottomButton.setText("隐藏拨号盘");
		}
		reloadRightButton();
	}
	
	// switch audio mode
	private void switchAudioMode() {
		// Example: with callAudioMode true and the speaker on, a device whose devMode matches the
		// prefix gets setAudioMode(true) while the field becomes false.
		callAudioMode = !callAudioMode;
		
		if (CoreConfig.devMode.startsWith("ZTE")) { // ZTE: inverted mode while speaker is on
			if (speakerOn) {
				voiceCore.setAudioMode(!callAudioMode);
			} else {
				voiceCore.setAudioMode(callAudioMode);
			}
		} else {
			voiceCore.setAudioMode(callAudioMode);
		}	
	}
	
	private void setMute() {
		// Taps are ignored unless the core reports CALLSTATE_ON, so muteOn and the button look
		// only change in that state.
		if (QQVoiceCore.callState != QQVoiceCore.CALLSTATE_ON) {
			return;
		} else {

			muteOn = !muteOn;
			if (muteOn) {
				muteButton.setBackgroundResource(R.drawable.callmenu_bg_focus);
				muteButton.setTextColor(whiteColor);
				Drawable onImg = res.getDrawable(R.drawable.muteicon_focus);
				// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
				// are set from its minimum size first.
				onImg.setBounds(0, 0, onImg.getMinimumWidth(),
						onImg.getMinimumHeight());
				muteButton.setCompoundDrawables(null, onImg, null, null);
			} else {
				muteButton.setBackgroundResource(R.drawable.callmenu_bg_normal);
				Drawable offImg = res.getDrawable(R.drawable.muteicon_normal);
				muteButton.setTextColor(blackColor);
				offImg.setBounds(0, 0, offImg.getMinimumWidth(),
						offImg.getMinimumHeight());
				muteButton.setCompoundDrawables(null, offImg, null, null);
			}
			// The core mute is set after the button's look, from the same toggled muteOn.
			voiceCore.setMute(muteOn);
		}
	}
	
	private void showDialPad() {
		// The right button becomes the hide-pad action; hideDialPad later picks speaker or normal
		// mode from speakerOn.
		cvMode = CVMODE_SHOWPAD;
		callmenu.setVisibility(View.GONE);
		dialpad.setVisibility(View.VISIBLE);
		reloadRightButton();
	}
	
	private void hideDialPad() {
		callmenu.setVisibility(View.VISIBLE);
		dialpad.setVisibility(View.INVISIBLE);
		if (speakerOn) {
			cvMode = CVMODE_SPEAKERON;
		} else {
			cvMode = CVMODE_NORMAL;
		}
		reloadRightButton();
	}
	
	// set and reload speaker view
	private void setSpeaker() {
		speakerOn = !speakerOn;
		
		// reload speaker view
		if (speakerOn) {
			cvMode = CVMODE_SPEAKERON;
		} else { // set to headfree mode
			cvMode = CVMODE_NORMAL;
			// Turning the speaker off restores call audio mode. Example: callAudioMode false →
			// switchAudioMode makes it true.
			if (!callAudioMode) {
				// change back to call audio mode
				switchAudioMode();
			}
		}
		// With VoiceCore.VOICE_GIPS the right button is not reloaded here. In speaker mode,
		// reloadRightButton hides it for that voice mode.
		if (VoiceCore.voiceMode != VoiceCore.VOICE_GIPS) {
			reloadRightButton();
		}
		reloadSpeakerView();

		// The core speaker is changed last, after any audio mode restore above.
		voiceCore.setSpeaker(speakerOn);
	}
	
	// reload call panel's right button
	private void reloadRightButton() {
		switch (cvMode) {
		case CVMODE_CALLIN: // for call in
			rightBottomButton
					.setBackgroundResource(R.drawable.graywhite_button_selector);
			rightBottomButton.setPadding(20, 0, 0, 0);
			rightBottomButton.setText("接  听");
			if (!rightButtonShow) {
				rightBottomButton.setVisibility(View.VISIBLE);
				rightButtonShow = true;
			}
			break;
		case CVMODE_SHOWPAD: // to show dial pad
			rightBottomButton
					.setBackgroundResource(R.drawable.graywhite_button_selector);
			rightBottomButton.setText("隐藏拨号盘");
			if (!rightButtonShow) {
				rightBottomButton.setVisibility(View.VISIBLE);
				rightButtonShow = true;
			}
			break;
		case CVMODE_SPEAKERON: // in speaker mode
			rightBottomButton
					.setBackgroundResource(R.drawable.graywhite_button_selector);
			rightBottomButton.setText("切换语音模式");
			if (VoiceCore.voiceMode != VoiceCore.VOICE_GIPS) {
				if (!rightButtonShow) {
					rightBottomButton.setVisibility(View.VISIBLE);
					rightButtonShow = true;
				}
			} else {
				rightButtonShow = false;
				rightBottomButton.setVisibility(View.GONE);
			}
			
			break;
		default: // for normal mode
			// Hides the button only if the flag says it is shown, then clears the flag.
			if (rightButtonShow) {
				rightBottomButton.setVisibility(View.GONE);
				rightButtonShow = false;
			}
			break;
		}
	}
	
	// reload speaker view
	private void reloadSpeakerView() {
		// Same drawing pattern as setMute; the bounds must be set before setCompoundDrawables.
		if (speakerOn) {
			speakerButton.setBackgroundResource(R.drawable.callmenu_bg_focus);
			Drawable onImg = res.getDrawable(R.drawable.loud_focus);
			speakerButton.setTextColor(whiteColor);
			onImg.setBounds(0, 0, onImg.getMinimumWidth(),
					onImg.getMinimumHeight());
			speakerButton.setCompoundDrawables(null, onImg, null, null);
		} else {
			speakerButton.setBackgroundResource(R.drawable.callmenu_bg_normal);
			Drawable offImg = res.getDrawable(R.drawable.loud_normal);
			speakerButton.setTextColor(blackColor);
			offImg.setBounds(0, 0, offImg.getMinimumWidth(),
					offImg.getMinimumHeight());
			speakerButton.setCompoundDrawables(null, offImg, null, null);
		}
	}
	
	private void showContacts() {
		Intent intent = new Intent();
		// ContactsView opens on top of this panel; nothing here ends or pauses the call.
		intent.putExtra("showOnly", true);
		intent.setClass(this, ContactsView.class);
		startActivity(intent);
	}
	
	// answer the phone call
	private void answerCall() {
		// Ringing cleanup applies only to incoming calls, and the core audio mode goes back on
		// before the core answers.
		if (callType == CALLTYPE_IN) {
			stopRingtone();
			voiceCore.setAudioMode(true);

			if (inWakeLock != null && inWakeLock.isHeld()) {
				inWakeLock.release();
				inWakeLock = null;
			}
		}

		// After the core answers, the panel switches to the in-call layout, the record becomes
		// accepted and the counter starts.
		callCore.answerCall();
		switchMode(false);
		recordType = RecordData.RECORD_CALLACCEPT;
		callStart();
	}
	
	// end the phone call
	private void endCall() {
		// Ends the call when the user taps the left button. The same button rejects an incoming
		// call while it rings.
		if (callType == CALLTYPE_IN) {
			stopRingtone();
			if (inWakeLock != null && inWakeLock.isHeld()) {
				inWakeLock.release();
				inWakeLock = null;
			}
		}
		
		// onCallEnd and onDestroy also unregister this receiver. Whichever runs later gets an
		// exception, which is caught.
		try {
			unregisterReceiver(callReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The receiver was already removed above, so any end event the core broadcasts after this
		// no longer reaches onCallEnd.
		callCore.endCall();
		voiceCore.setAudioMode(false);

		callEnd();
	}
	
	/**
	 * Example: with the text "Alice", key 1 gives "Alice-1" and key 2 then gives "Alice-12". A
	 * name that already holds "-" gets no new separator.
	 */
	private void refreshInfo(String keyStr) {
		String curInfo = callInfoTV.getText().toString();
		if (curInfo.contains("-")) {
			curInfo += keyStr;
			callInfoTV.setText(curInfo);
		} else {
			curInfo += "-";
			curInfo += keyStr;
			callInfoTV.setText(curInfo);
		}
		
		// The local key tone and the DTMF to the core both use the key's first character.
		voiceCore.playKeyTone(keyStr.charAt(0));
		callCore.sendDTMF(keyStr.charAt(0));
	}
	
	// format the call duration
	private String getCallTime(boolean bShowType) {
		// Example: callTime 3725 gives hour 1, minute 2, second 5, so "01:02:05" in timer form.
		// The text form adds the hour part only when hour is above 0.
		String callTimeStr = "";
		
		int hour, minute, second;
		hour = callTime / 3600;
		minute = (callTime % 3600) / 60;
		second = callTime % 60;
		if (bShowType) {
			callTimeStr = String.format("%02d:%02d:%02d", hour, minute,
					second);
		} else {
			if (hour > 0) {
				callTimeStr += hour + "小时";
			}
			callTimeStr += minute + "分" + second + "秒";
		}
		return callTimeStr;
	}
	
	private void refreshCallTime() {
		// The time counts ticks instead of reading the clock, so the count falls behind if ticks
		// are delayed.
		callTime++;
		callStatusTV.setText(getCallTime(true));
	}
	
	// when call start, set call state and start timer
	private void callStart() {
		callStatusTV.setText("00:00:00");
		// The first tick comes after 1000 ms, so the display goes from 00:00:00 to 00:00:01 and
		// then once a second.
		mTimer.schedule(mTimerTask, 1000L, 1000L);
	}
	
	// when stop call, set call state and finish the activity
	private void callEnd() {
		// Stops the counter before the duration is read for the record, so callTime stays fixed
		// from here on.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		// 状态显示
		callStatusTV.setText("通话结束");
		callmenu.setVisibility(View.GONE);
		dialpad.setVisibility(View.INVISIBLE);
		leftBottomButton.setVisibility(View.GONE);
		rightBottomButton.setVisibility(View.GONE);
		
		// The record is written off the main thread; content is built from callTime when the
		// thread runs.
		new Thread() {
			public void run() {
				String content = getCallTime(false);
				// add call record
				RecordData callRecord = new RecordData(callNumber,
						recordType, callStartTime, content);
				RecordManager.getInstance(CallView.this).addRecord(
						callRecord);
			}
		}.start();
		
		// finish leads to onDestroy, which cancels the Timer, stops any ringing and unregisters
		// the receiver again, with the exception caught.
		finish();
	}
	
	private void onCallRing() {

	}
	
	private void onCallAnswer() {
		// The core's answer event starts the counter; recordType is left as it is.
		callStart();
	}

	// when call end, set call state and finish the activity
	private synchronized void onCallEnd() {
		// Reached from the receiver's end events and from the idle check through MSG_CALLEND.
		// Unlike endCall, it does not ask the core to end the call.
		if (callType == CALLTYPE_IN) {
			stopRingtone();
			if (inWakeLock != null && inWakeLock.isHeld()) {
				inWakeLock.release();
				inWakeLock = null;
			}
		}
		voiceCore.setAudioMode(false);
		
		try {
			unregisterReceiver(callReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		callEnd();
	}
	
	// public function to call the dialing panel
	public static void showCallView(Context context, int callType,
			String callName, String callNumber) {
		// The name is filled in this order: the callName argument, then the contact found by
		// number, then the number itself. Example: a null name and an unknown number show the
		// number.
		Bundle bundle = new Bundle();
		bundle.putInt("callType", callType);
		// get call name from contacts
		if (callName == null || callName.length() == 0) {
			ContactManager cManager = ContactManager.getInstance();
			Contact nContact = cManager.contactWithNumber(callNumber);
			if (nContact != null) {
				callName = nContact.getName();
			}
		}
		if (callName != null && callName.length() > 0) {
			bundle.putString("callName", callName);
		} else {
			bundle.putString("callName", callNumber);
		}
		
		bundle.putString("callNumber", callNumber);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(context, CallView.class);
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private void startRingtone() {
		// && binds tighter than ||, so it vibrates in vibrate mode, or in normal mode when the
		// ringer vibrate setting is on.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		int vibrateSetting = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		if (v == null) {
			v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE
				|| ringerMode == AudioManager.RINGER_MODE_NORMAL
				&& vibrateSetting == AudioManager.VIBRATE_SETTING_ON) {
			v.vibrate(vibratePattern, 1);
		}
		// The ringtone plays only when the ring stream volume is above 0. Its URI comes from the
		// stored "ringtone" setting, or the system default ringtone when none is stored.
		if (am.getStreamVolume(AudioManager.STREAM_RING) > 0) {
			String sUriSipRingtone = ConfigUtil.getString("ringtone",
					Settings.System.DEFAULT_RINGTONE_URI.toString());
			// The isEmpty check catches a stored empty setting.
			if (!TextUtils.isEmpty(sUriSipRingtone)) {
				mMediaPlayer = new MediaPlayer();
				Uri alert = Uri.parse(sUriSipRingtone);
				try {
					mMediaPlayer.setDataSource(this, alert);
				} catch (Exception e1) {
					e1.printStackTrace();
					// nothing to play: prepare and start would throw
					mMediaPlayer.release();
					mMediaPlayer = null;
					return;
				}

				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				// Loops until stopRingtone. A failed prepare is only logged, and start() is still
				// called.
				mMediaPlayer.setLooping(true);
			
				try {
					
					mMediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mMediaPlayer.start();
			}
		}
	}

	private void stopRingtone() {
		// Both fields are set to null, so later calls from answerCall, endCall, onCallEnd or
		// onDestroy do nothing.
		if (v != null) {
			v.cancel();
			v = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void disableKeyguard() {
		// The keyguard lock is made on the first resume; kgEnabled starts true so the first call
		// disables the keyguard.
		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock("Sipdroid");
			kgEnabled = true;
		}
		
		if (kgEnabled) {
			mKeyguardLock.disableKeyguard();
			kgEnabled = false;
		}
	}
	
	private void reenableKeyguard() {
		if (!kgEnabled) {
			mKeyguardLock.reenableKeyguard();
			kgEnabled = true;
		}
	}
	
	/**
	 * Registers only the first proximity sensor in the list, at SENSOR_DELAY_GAME rate.
	 */
	private void registerPositionSensor() {
		positionLinstener = new PositionSensorLinstener();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> sensorlist = sensorManager
				.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : sensorlist) {
			if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
				isRegisterPostionSensor = true;
				maxRange = sensor.getMaximumRange(); 
				Logger.i(TAG, "marge:" + maxRange);
				sensorManager.registerListener(positionLinstener, sensor,
						SensorManager.SENSOR_DELAY_GAME);
				break;
			}
		}
	}
	
	/**
	 * Near readings release the wake lock and hide the panel; far readings show the panel and
	 * acquire the lock. Because a release sets the lock to null, the next reading makes a new one.
	 * This runs for both call types, not just while ringing. Example: with maxRange 5.0, a reading
	 * of 0 is near and 5.0 is far.
	 */
	private class PositionSensorLinstener implements SensorEventListener {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			Logger.i(TAG, "x:" + x);
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

				if (inWakeLock == null) {
					inWakeLock = powerManager.newWakeLock(
							PowerManager.SCREEN_BRIGHT_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"QQVoice.CallIn");
					inWakeLock.setReferenceCounted(false);
				}
				// something near the sensor: let the screen go dark
				if (x < maxRange) {
					if (inWakeLock != null && inWakeLock.isHeld()) {
						inWakeLock.release();
						inWakeLock = null;
						// The panel is hidden only if the screen is still on at the moment of
						// release.
						if (powerManager.isScreenOn()) {
							rl_allLayout.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					// A far reading acquires the lock only when it is not already held, so
					// repeated far readings leave it as is.
					if (inWakeLock != null && !inWakeLock.isHeld()) {
						rl_allLayout.setVisibility(View.VISIBLE);
						inWakeLock.acquire();
					}
				}
			}
		}
	}
}
