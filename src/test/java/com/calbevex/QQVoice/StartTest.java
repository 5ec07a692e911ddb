/*
 * UI flow tests of the launch path: the first-run guide, login success and failure, auto-login,
 * the status line that follows registration broadcasts, and switching the main tabs. Each test
 * starts an activity through the base class and drives its views. It then checks the next started
 * intent, the shown dialog or the app's static state, waiting where the work runs off the main
 * thread.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.Pre.LoginView;
import com.calbevex.QQVoice.Pre.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstRunShowsTheGuideThenLogin() {
		// An isNewVision of 0 makes LoginView finish at once and start SplashActivity.
		ConfigUtil.setInt("isNewVision", 0);
		LoginView login = started(LoginView.class, new Intent());
		assertTrue(login.isFinishing());
		Intent guide = nextStarted();
		assertEquals(SplashActivity.class.getName(), guide.getComponent().getClassName());
		SplashActivity splash = started(SplashActivity.class, guide);
		// The first three clicks start nothing; the fourth opens LoginView and stores 5 in
		// isNewVision.
		for (int i = 0; i < 3; i++) splash.click(null);
		assertNull(nextStarted());
		splash.click(null);
		assertEquals(LoginView.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(5, ConfigUtil.getInt("isNewVision", 0));
	}

	@Test
	public void loginOpensMainTabAndGoesOnline() throws Exception {
		standIns.account.addAccount("13900000001", "secret");
		LoginView login = started(LoginView.class, new Intent());
		((EditText) login.findViewById(R.id.login_name)).setText("13900000001");
		((EditText) login.findViewById(R.id.login_passwd)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		// LoginView finishing marks the end of the login. By then MainTab must be the next screen,
		// the core must be online, isServerAble must be true and isFirstRegist must be cleared.
		waitFor(() -> login.isFinishing());
		assertEquals(MainTab.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(QQVoiceCore.STATE_ONLINE, QQVoiceCore.state);
		assertTrue(QQVoiceApp.isServerAble);
		assertFalse(LoginView.isFirstRegist);
	}

	@Test
	public void wrongPasswordStaysWithTheError() throws Exception {
		standIns.account.addAccount("13900000002", "secret");
		LoginView login = started(LoginView.class, new Intent());
		((EditText) login.findViewById(R.id.login_name)).setText("13900000002");
		((EditText) login.findViewById(R.id.login_passwd)).setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().length() > 0);
		assertEquals(app.getString(R.string.login_account_pwd_wrong),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void autoLoginWithSavedKeysGoesStraightThrough() throws Exception {
		loggedIn("13900000003", "secret");
		// With keys already saved by loggedIn, the autoLogin extra skips the form and goes
		// straight to MainTab.
		LoginView login = started(LoginView.class, new Intent().putExtra("autoLogin", true));
		waitFor(() -> login.isFinishing());
		assertEquals(MainTab.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void statusLineFollowsTheRegistrationBroadcasts() throws Exception {
		com.calbevex.QQVoice.More.AboutView screen = started(com.calbevex.QQVoice.More.AboutView.class, new Intent());
		android.view.View line = screen.findViewById(R.id.top_line_imageview);
		// A regResult of 1000 must clear isServerAble and give the status line the offline
		// drawable; a later 200 must restore the online one.
		app.sendBroadcast(new Intent(com.calbevex.QQVoice.Core.CoreReceiver.ACTION_SIPREG_EVENT).putExtra("regResult", 1000));
		waitFor(() -> !QQVoiceApp.isServerAble);
		assertEquals(R.drawable.img_server_offline, shadowOf(line.getBackground()).getCreatedFromResId());
		app.sendBroadcast(new Intent(com.calbevex.QQVoice.Core.CoreReceiver.ACTION_SIPREG_EVENT).putExtra("regResult", 200));
		waitFor(() -> QQVoiceApp.isServerAble);
		assertEquals(R.drawable.img_server_online, shadowOf(line.getBackground()).getCreatedFromResId());
	}

	@Test
	public void mainTabTabsSwitch() throws Exception {
		loggedIn("13900000004", "secret");
		MainTab main = started(MainTab.class, new Intent());
		// The dial pad is the default tab; each checked radio button selects the tab with the
		// matching tag.
		assertEquals("tag_dialpad", main.getTabHost().getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.tab_contacts)).setChecked(true);
		assertEquals("tag_contacts", main.getTabHost().getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.tab_more)).setChecked(true);
		assertEquals("tag_more", main.getTabHost().getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.tab_record)).setChecked(true);
		assertEquals("tag_record", main.getTabHost().getCurrentTabTag());
		// Notification id 10 must be posted once MainTab is running.
		assertNotNull(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(10));
	}
}
