/*
 * Main screen: a TabHost of four activity tabs switched by radio buttons, plus app-wide start-up
 * and shutdown. onCreate builds the tab intents, wires the tabs with the dial pad selected, and
 * registers a receiver that finishes this screen and a network receiver. It also posts an ongoing
 * notification with id 10, starts CoreService, loads records and combos, and starts a once-a-day
 * version check. A back key asks for confirmation, and confirming runs doExit, which stops the
 * core and service, undoes the registrations, cancels the notification and kills the process. The
 * exitForce flag tells onDestroy that doExit already did that cleanup.
 */
package com.calbevex.QQVoice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Contact.ContactsView;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.Core.CoreService;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.More.CheckVersionThread;
import com.calbevex.QQVoice.More.ComboManager;
import com.calbevex.QQVoice.More.MoreView;
import com.calbevex.QQVoice.Phone.PhoneView;
import com.calbevex.QQVoice.Record.RecordManager;
import com.calbevex.QQVoice.Record.RecordView;
import com.calbevex.QQVoice.entity.UpdateResult;
import com.calbevex.QQVoice.receiver.NetCheckReceiver;
import com.calbevex.QQVoice.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainTab extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	private TabHost mainTabHost;
	private RadioButton currentRadioButton;

	private Intent dialpadIntent;
	private Intent recordIntent;
	private Intent contactsIntent;
	private Intent moreIntent;
	
	private BroadcastReceiver mainTabReceiver;
	
	private NetCheckReceiver netCheckReceiver;
	
	private String sure;
	
	private String cancle;
	
	private Resources resources;
	private int whitecolor;
	private int normalcolor;
	private DialogInterface.OnClickListener exitListener; 
	private DialogInterface.OnClickListener cancelListener; 
	
	//是否显示退出提示框
	private boolean exitAlert;
	private boolean exitForce;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	
	private final static String TAG = "MainTab";
	
	/**
	 * Receives the results posted by CheckVersionThread. checkVersion(false) runs first for every
	 * message, saving today's formatted date so that later launches on the same day skip the
	 * check.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			checkVersion(false);
			final TextView tv = (TextView) View.inflate(MainTab.this, R.layout.version_update,null);
			switch (msg.what) {
			// UPDATE_FORCE shows only the upgrade button; UPDATE_AVAIILABLE also offers a "later"
			// button. Any other code shows nothing.
			case CheckVersionThread.UPDATE_FORCE:			
				if (msg.obj != null) {
					// The dialog body shows the version and description, and the button opens the
					// update URL from the result.
					final UpdateResult updateresult = (UpdateResult) msg.obj;
					tv.setText("版本号：" + updateresult.getVersion() + "\n"+ updateresult.getDesc());
					CustomDialog.showCustomDialog(MainTab.this, getString(R.string.new_version_alert), tv,"立即升级", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Util.openUri(MainTab.this,updateresult.getUrl());
							dialog.dismiss();
						}
					}, null, null, true);
				}	
				break;
			case CheckVersionThread.UPDATE_AVAIILABLE:
				if (msg.obj != null) {
					final UpdateResult updateresult = (UpdateResult) msg.obj;
					tv.setText("版本号：" + updateresult.getVersion() + "\n"+ updateresult.getDesc());
					CustomDialog.showCustomDialog(MainTab.this, getString(R.string.new_version_alert), tv,"立即升级", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Util.openUri(MainTab.this,updateresult.getUrl());
							dialog.dismiss();
						}
					}, "下次升级", null, true);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * With isCheck true, a CheckVersionThread starts only when the saved checkVersionDate differs
	 * from today's formatted string; with false, today's string is saved. Example: once a reply
	 * has been handled, a second launch that day finds the two strings equal and starts no thread.
	 * If no reply is ever handled, no date is saved and every launch checks again.
	 */
	public void checkVersion(boolean isCheck) {
		Logger.i(TAG, "------check version -------");
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月DD");
		Date today = new Date();
		String current = format.format(today);
		if (isCheck) {
			String checkDay = ConfigUtil.getString("checkVersionDate", "");
			if(!checkDay.equals(current))
				new CheckVersionThread(handler).start();
		}else {		
			ConfigUtil.setString("checkVersionDate", current);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.acitvitys.add(this);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maintab);
        // The tab intents must exist before initTabs, because buildTabSpec binds them as tab
        // content.
        dialpadIntent = new Intent(this,PhoneView.class);
        recordIntent = new Intent(this,RecordView.class);
        contactsIntent = new Intent(this,ContactsView.class);
        moreIntent = new Intent(this,MoreView.class);
        exitForce = false;
        // The resources and button labels are cached here for the exit dialog in dispatchKeyEvent.
        resources = getResources();
        whitecolor = resources.getColor(R.color.white);
        normalcolor = resources.getColor(R.color.tabbar_textcolor_normal);
        sure = resources.getString(R.string.sure);
        cancle = resources.getString(R.string.Cancel);
        
        initTabs();
        
        // Confirming exit dismisses the dialog and tears the app down in doExit; cancelling clears
        // exitAlert so that the next back press can show the dialog again.
        exitListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doExit();
				}
			};
			
		cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					exitAlert = false;
				}
			};
        
         //关闭主界面的广播接收
        mainTabReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(CoreReceiver.ACTION_FINISH_MAINTAB)){
					MainTab.this.finish();
				}
				
			}
		};
		// Only ACTION_FINISH_MAINTAB is subscribed, so another component can close this screen by
		// broadcasting it.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(CoreReceiver.ACTION_FINISH_MAINTAB);
		registerReceiver(mainTabReceiver, intentfilter);
		
		//网络监听
		netCheckReceiver = new NetCheckReceiver();
		IntentFilter netIntentFilter = new IntentFilter();
		netIntentFilter.addAction(NetCheckReceiver.NETCHECK_EVENT);
		// Priority only changes the order in which receivers get this action when it is sent as an
		// ordered broadcast.
		netIntentFilter.setPriority(1000);
		registerReceiver(netCheckReceiver, netIntentFilter);

		 mNotification = new Notification(R.drawable.notification_logo, null,
                 System.currentTimeMillis());
		 mNotificationManager = 
     		(NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		 
		 // The notification posted here uses id 10, the same id that onDestroy and doExit cancel.
		 initNotification();
		 
		startService(new Intent(this, CoreService.class)); // 启动核心服务
		
		loadData();
		
		exitAlert = false;
		
		checkVersion(true);
    }
    
    @Override
    protected void onDestroy() {
    	// doExit sets exitForce after it has already unregistered both receivers and cancelled the
    	// notification, so that cleanup is skipped here when it is set.
    	if(!exitForce){
	    	try {
	    		unregisterReceiver(mainTabReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				unregisterReceiver(netCheckReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int notificationID = 10;
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationID);
    	}
		boolean isHas = false;
		for (Activity activity : Util.acitvitys) {
			if(equals(activity)){
				isHas = true;
			}
		}
		if(isHas){
			Util.acitvitys.remove(this);
		}
		super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// exitAlert stays true while the dialog is open, so repeated presses do not stack dialogs.
    	if (!exitAlert) {
    		exitAlert = true;
    		CustomDialog.showAlert(this, getResources().getString(R.string.confirm_exit_yunhua), null, getResources().getString(R.string.sure), exitListener, getResources().getString(R.string.Cancel), cancelListener);
		}
    }
    
    private void loadData(){
    	try{
    		// Exceptions from loading records are swallowed, so the combo load below still runs.
    		RecordManager.getInstance(this).loadRecords(true);
    	}catch(Exception e){
    		
    	}
    	ComboManager.getInstance().loadCombo();
    }
    
    private void initTabs(){
    	((RadioButton)findViewById(R.id.tab_record)).setOnCheckedChangeListener(this);
    	((RadioButton)findViewById(R.id.tab_dialpad)).setOnCheckedChangeListener(this);
    	((RadioButton)findViewById(R.id.tab_more)).setOnCheckedChangeListener(this);
    	((RadioButton)findViewById(R.id.tab_contacts)).setOnCheckedChangeListener(this);
    	// Tabs are added after the listeners are set and before the dial pad button is checked,
    	// because checking it calls onCheckedChanged, which selects a tab by tag.
    	mainTabHost = getTabHost();
    	mainTabHost.addTab(buildTabSpec("tag_record",R.string.tab_record,R.drawable.recordbar_icon_normal,recordIntent));
    	// The dial pad tab starts with its focus icon because it is the button checked at the end
    	// of initTabs.
    	mainTabHost.addTab(buildTabSpec("tag_dialpad",R.string.tab_dialpad,R.drawable.phonebar_icon_focus,dialpadIntent));
    	mainTabHost.addTab(buildTabSpec("tag_contacts",R.string.tab_contacts,R.drawable.contactbar_icon_normal,contactsIntent));
    	mainTabHost.addTab(buildTabSpec("tag_more",R.string.tab_more,R.drawable.morebar_icon_normal,moreIntent));
    	((RadioButton)findViewById(R.id.tab_dialpad)).setChecked(true);
    	
    }

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content){
		return mainTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon)).setContent(content);
	}
    
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// When checking one button unchecks another, this runs twice: the old button gets its
		// normal icon, and the new one gets its focus icon and switches the tab. Example: tapping
		// contacts while on the dial pad gives the dial pad button phonebar_icon_normal and shows
		// tag_contacts with contactbar_icon_focus.
		Drawable currentbar = null;
		if(isChecked){
			View parent = (View)buttonView.getParent();
			switch(buttonView.getId()){
			case R.id.tab_record:
				currentbar = getResources().getDrawable(R.drawable.recordbar_icon_focus);
				mainTabHost.setCurrentTabByTag("tag_record");
				break;
			case R.id.tab_dialpad:
				currentbar = getResources().getDrawable(R.drawable.phonebar_icon_focus);
				mainTabHost.setCurrentTabByTag("tag_dialpad");
				break;
			case R.id.tab_contacts:
				currentbar = getResources().getDrawable(R.drawable.contactbar_icon_focus);
				mainTabHost.setCurrentTabByTag("tag_contacts");
				break;
			case R.id.tab_more:
				currentbar = getResources().getDrawable(R.drawable.morebar_icon_focus);
				mainTabHost.setCurrentTabByTag("tag_more");
				break;
			}
		}else{
			switch(buttonView.getId()){
			case R.id.tab_record:
				currentbar = getResources().getDrawable(R.drawable.recordbar_icon_normal);
				break;
			case R.id.tab_dialpad:
				currentbar = getResources().getDrawable(R.drawable.phonebar_icon_normal);
				break;
			case R.id.tab_contacts:
				currentbar = getResources().getDrawable(R.drawable.contactbar_icon_normal);
				break;
			case R.id.tab_more:
				currentbar = getResources().getDrawable(R.drawable.morebar_icon_normal);
				break;
			}
		}
		// setCompoundDrawables draws with the drawable's bounds, so the bounds are first set to
		// its minimum size.
		currentbar.setBounds(0, 0, currentbar.getMinimumWidth(), currentbar.getMinimumHeight());  
         buttonView.setCompoundDrawables(null, currentbar, null, null);  
	}
	
	public void changeTabBarIcon(){
		
	}
	
	/**
	 * Every back key event is consumed here, key down and key up alike, and never reaches super;
	 * exitAlert stops the second event of one press from opening another dialog.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean handled = false;
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
	    	if(!exitAlert){
	    		exitAlert = true;
	    		CustomDialog.showAlert(MainTab.this, null, resources.getString(R.string.confirm_exit_yunhua), sure, exitListener, cancle, cancelListener);
	    	}
	    	handled = true;
    	}else{
    		handled = super.dispatchKeyEvent(event);	
    	}
    	return handled;
    }
	
	private void doExit(){
   	 	// The steps run in order: stop the voice core and its service, and undo the receivers and
   	 	// the notification. exitForce is then set so that the onDestroy triggered by finish skips
   	 	// the same cleanup. Last, tracked activities are closed through Util.exitApp and the
   	 	// process is ended.
   	 	QQVoiceCore.getInstance().stop();
   	 	stopService(new Intent(this,CoreService.class));
   	 	try {
   	 		unregisterReceiver(mainTabReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(netCheckReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int notificationID = 10;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
		exitForce = true;
		Util.exitApp();
		finish();
		android.os.Process.killProcess(android.os.Process.myPid()); 
		System.exit(10);
    }
	
	/**
	 * FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keep this notification until it is cancelled by id 10,
	 * and tapping it opens MainTab.
	 */
	private void initNotification(){
		int notificationID = 10;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.notification_logo, resources.getString(R.string.yunhua_had_start), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = resources.getColor(R.color.black);
		notification.ledOnMS = 5000;
		
		Intent intent = new Intent(this, MainTab.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, resources.getString(R.string.yunhua), resources.getString(R.string.yunhua_is_running), pendingIntent);
		
		notificationManager.notify(notificationID, notification);
	}
	
    
}
