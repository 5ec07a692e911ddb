/*
 * Drives the account screens end to end against the account and SIP servers of StandIns:
 * registration, password reset and change, login, logout and exit, version checks, account info,
 * feedback, phone binding and crash reporting. Each test fills views and clicks buttons. It then
 * polls with waitFor until the expected dialog, toast, started activity or server-side record
 * appears. Finally it checks the saved settings and the server state.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CrashHandler;
import com.calbevex.QQVoice.Core.CoreService;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.More.AboutView;
import com.calbevex.QQVoice.More.AccInfoView;
import com.calbevex.QQVoice.More.AdviceView;
import com.calbevex.QQVoice.More.CallbackView;
import com.calbevex.QQVoice.More.UpdatePasswdView;
import com.calbevex.QQVoice.Pre.LoginView;
import com.calbevex.QQVoice.Pre.RegisterView;
import com.calbevex.QQVoice.Pre.ResetPswdActivity;
import com.calbevex.standin.AccountServer;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	/**
	 * The most recent dialog; waitForDialog also checks that it is still showing.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void waitForDialog(final String message) throws Exception {
		// Title and message are joined, so the text may appear in either one.
		waitFor(() -> dialog() != null && dialog().isShowing() && (text(dialog(), R.id.message) + text(dialog(), R.id.title)).contains(message));
	}

	private static void fill(android.app.Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * Registers a phone with the password pass1. It requests a code, reads the code the account
	 * server issued to that phone, submits it and waits for the success dialog.
	 */
	private static void register(String phone) throws Exception {
		RegisterView reg = started(RegisterView.class, new Intent());
		fill(reg, R.id.phone_et, phone);
		fill(reg, R.id.passwd_et, "pass1");
		fill(reg, R.id.confirm_et, "pass1");
		reg.findViewById(R.id.getcode_button).performClick();
		waitForDialog("验证码将被发送到您的手机上");
		fill(reg, R.id.authcode_et, standIns.account.lastCode(phone));
		reg.findViewById(R.id.register_button).performClick();
		waitForDialog("注册成功");
	}

	@Test
	public void registerWithTheSentCodeThenLogIn() throws Exception {
		register("13600000001");
		// The success message mentions the free call minutes, and no plain password is kept after
		// registering.
		assertTrue(text(dialog(), R.id.message).contains("30分钟免费通话"));
		assertEquals("", ConfigUtil.getString("PlainPassword"));
		dialog().findViewById(R.id.positiveButton).performClick();
		Intent login = nextStarted();
		// Confirming the dialog starts login flagged registSuccess; LoginView then logs in by
		// itself, finishes and opens MainTab, and the saved number matches the account's.
		assertTrue(login.getBooleanExtra("registSuccess", false));
		LoginView view = started(LoginView.class, login);
		waitFor(() -> view.isFinishing());
		assertEquals(MainTab.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(ConfigUtil.getString("Number"), standIns.account.byNumber("13600000001").number);
	}

	@Test
	public void aRefusedBonusLeavesTheRegistrationASuccess() throws Exception {
		// With the bonus refused by the server, registration must still reach its success dialog;
		// bonusOpen is restored in finally because standIns is shared by later tests.
		standIns.account.bonusOpen = false;
		try {
			register("13600000011");
		} finally {
			standIns.account.bonusOpen = true;
		}
	}

	@Test
	public void registerRefusesEmptyFieldsAndAWrongConfirm() throws Exception {
		RegisterView reg = started(RegisterView.class, new Intent());
		reg.findViewById(R.id.register_button).performClick();
		// The checks run in order: empty phone first, then empty password before a code is
		// requested, then a mismatched confirmation; no code is ever issued for this phone.
		assertEquals("手机号码不能为空", text(dialog(), R.id.title));
		fill(reg, R.id.phone_et, "13600000002");
		reg.findViewById(R.id.getcode_button).performClick();
		assertEquals("密码不能为空", text(dialog(), R.id.title));
		fill(reg, R.id.passwd_et, "a");
		fill(reg, R.id.confirm_et, "b");
		reg.findViewById(R.id.register_button).performClick();
		assertTrue(text(dialog(), R.id.message).contains("两次输入的密码不一致"));
		assertNull(standIns.account.lastCode("13600000002"));
	}

	@Test
	public void resetPasswordRefusesAWrongCodeAndLogsInWithTheNewOne() throws Exception {
		standIns.account.addAccount("13600000003", "old"); // no account saved on this phone
		// Threads present before the screen opens, so that the countdown timer started by the next
		// step can be told apart.
		java.util.Set<Thread> threads = Thread.getAllStackTraces().keySet();
		org.robolectric.android.controller.ActivityController<ResetPswdActivity> screen = org.robolectric.Robolectric.buildActivity(ResetPswdActivity.class, new Intent()).setup();
		ResetPswdActivity reset = screen.get();
		fill(reset, R.id.reset_phone_et, "13600000003");
		reset.findViewById(R.id.reset_pswd_next_btn).performClick();
		waitFor(() -> reset.findViewById(R.id.reset_pwd_linearlayout).getVisibility() == android.view.View.VISIBLE);
		java.util.Set<Thread> countdown = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Keeps only new threads named Timer-, the default name of a java.util.Timer thread;
		// exactly one must appear.
		countdown.removeIf(t -> threads.contains(t) || !t.getName().startsWith("Timer-"));
		assertEquals(1, countdown.size());
		String code = standIns.account.lastCode("13600000003");
		// Any code other than the issued one: 111111 when the issued code is 000000, else 000000.
		fill(reset, R.id.checkcode_et, code.equals("000000") ? "111111" : "000000");
		fill(reset, R.id.newpasswod_et, "new");
		fill(reset, R.id.confirm_pswd_et, "new");
		reset.findViewById(R.id.submit_modfiy_btn).performClick();
		// A wrong code is reported by a toast and leaves the screen open for a retry.
		waitFor(() -> app.getString(R.string.register_register_error5).equals(ShadowToast.getTextOfLatestToast()));
		fill(reset, R.id.checkcode_et, code);
		reset.findViewById(R.id.submit_modfiy_btn).performClick();
		waitFor(() -> reset.isFinishing());
		// Destroying the activity must end the countdown thread.
		screen.destroy();
		waitFor(() -> !countdown.iterator().next().isAlive());
		Intent login = nextStarted();
		// The login intent carries the new password, and LoginView logs in with it.
		assertEquals("new", login.getStringExtra("newPswd"));
		LoginView view = started(LoginView.class, login);
		waitFor(() -> view.isFinishing());
		assertEquals(MainTab.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void logOutReturnsToLogin() throws Exception {
		loggedIn("13600000004", "pw");
		// Registers with the SIP server so that logout has a session to end.
		QQVoiceCore.getInstance().register();
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_ONLINE);
		AccInfoView info = started(AccInfoView.class, new Intent());
		info.findViewById(R.id.logout_button).performClick();
		// Logout opens LoginView and sets the core offline at once, sets LoginView.isFirstRegist
		// and broadcasts FINISH_MAINTAB; the UNREGISTER reaches the SIP server later.
		assertEquals(LoginView.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(QQVoiceCore.STATE_OFFLINE, QQVoiceCore.state);
		assertTrue(LoginView.isFirstRegist);
		boolean finishSent = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) finishSent |= "com.calbevex.action.FINISH_MAINTAB".equals(i.getAction());
		assertTrue(finishSent);
		waitFor(() -> standIns.sip.events.contains("UNREGISTER " + ConfigUtil.getString("Number")));
	}

	@Test
	public void exitStopsSipAndTheServiceAndCancelsTheNotification() throws Exception {
		loggedIn("13600000005", "pw");
		MainTab main = started(MainTab.class, new Intent());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 10 is shown while the main tab runs and must be cancelled on exit.
		assertNotNull(shadowOf(nm).getNotification(10));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.confirm_exit_yunhua), text(dialog(), R.id.message));
		SecurityManager previous = System.getSecurityManager();
		// System.exit would end the test JVM, so checkExit throws with the status instead; the
		// empty checkPermission allows everything else, including restoring the previous manager
		// in finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog().findViewById(R.id.positiveButton).performClick();
			fail("the app did not exit");
		} catch (SecurityException e) {
			// The app exits with status 10.
			assertEquals("exit 10", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		// Before exiting, the app cancels the notification, stops CoreService and finishes the
		// activity.
		assertNull(shadowOf(nm).getNotification(10));
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionCheckFromMainTabAndAbout() throws Exception {
		loggedIn("13600000006", "pw");
		standIns.account.updateVersion = "1.4.0";
		// With update 1.4.0 and updateForced 2, MainTab shows the new-version dialog with a
		// later-upgrade button.
		standIns.account.updateForced = 2;
		try {
			started(MainTab.class, new Intent());
			waitForDialog(app.getString(R.string.new_version_alert));
			assertEquals("下次升级", ((TextView) dialog().findViewById(R.id.negativeButton)).getText().toString());
			AboutView about = started(AboutView.class, new Intent());
			// AboutView shows a version ending in LATEST_VERSION; once the server reports that
			// same version, a check reports it as current.
			assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().endsWith(AccountServer.LATEST_VERSION));
			standIns.account.updateVersion = AccountServer.LATEST_VERSION;
			about.findViewById(R.id.check_version_btn).performClick();
			waitForDialog(app.getString(R.string.current_new_version));
		} finally {
			// Both values are restored for the tests that follow.
			standIns.account.updateVersion = AccountServer.LATEST_VERSION;
			standIns.account.updateForced = 0;
		}
	}

	@Test
	public void accountInfoShowsBalanceAndMinutes() throws Exception {
		AccountServer.Account a = loggedIn("13600000007", "pw");
		a.balance = 12.5;
		a.minutes = 45;
		a.bindPhone = "13911110000";
		AccInfoView info = started(AccInfoView.class, new Intent());
		// Values arrive in the background. The test waits for the minutes and expects balance,
		// bound phone and number to be filled by then, with the balance at two decimals (12.5
		// shows as 12.50).
		waitFor(() -> "45分钟".equals(((TextView) info.findViewById(R.id.minute_value)).getText().toString()));
		assertEquals("12.50元", ((TextView) info.findViewById(R.id.balance_value)).getText().toString());
		assertEquals("13911110000", ((TextView) info.findViewById(R.id.phone_value)).getText().toString());
		assertEquals(a.number, ((TextView) info.findViewById(R.id.number_value)).getText().toString());
	}

	@Test
	public void changePasswordReRegistersAndTheOldOneNoLongerWorks() throws Exception {
		AccountServer.Account a = loggedIn("13600000008", "old");
		UpdatePasswdView view = started(UpdatePasswdView.class, new Intent());
		fill(view, R.id.oldpasswd_value, "old");
		fill(view, R.id.newpasswd_value, "new");
		fill(view, R.id.confirm_value, "new");
		view.findViewById(R.id.confirm_button).performClick();
		waitForDialog("密码修改成功");
		// After a change no plain password is kept, the stored one equals the server's, and the
		// core goes online again with it.
		assertEquals("", ConfigUtil.getString("PlainPassword"));
		assertEquals(a.password, ConfigUtil.getString("Password"));
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_ONLINE);
		// The old password is now refused at once, with no wait.
		fill(view, R.id.oldpasswd_value, "old");
		fill(view, R.id.newpasswd_value, "x");
		fill(view, R.id.confirm_value, "x");
		view.findViewById(R.id.confirm_button).performClick();
		assertTrue(text(dialog(), R.id.message).contains("原密码有误"));
	}

	@Test
	public void feedbackIsSentAndEmptyRefused() throws Exception {
		loggedIn("13600000009", "pw");
		AdviceView view = started(AdviceView.class, new Intent());
		// An empty submission is refused with a dialog; a filled one reaches the server, whose
		// last feedback entry ends with the text.
		view.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入您的建议，谢谢！", text(dialog(), R.id.message));
		fill(view, R.id.advice_value, "通话很清楚");
		view.findViewById(R.id.submit_button).performClick();
		waitForDialog("提交成功");
		assertTrue(standIns.account.feedback.get(standIns.account.feedback.size() - 1).endsWith("通话很清楚"));
	}

	@Test
	public void bindPhoneAndSwitchCallbackOn() throws Exception {
		AccountServer.Account a = loggedIn("13600000010", "pw");
		CallbackView view = started(CallbackView.class, new Intent());
		((RadioButton) view.findViewById(R.id.cb_other)).setChecked(true);
		// Choosing another phone shows the fields for binding it.
		assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.updatephone_layout).getVisibility());
		fill(view, R.id.phonenumber_value, "13922223333");
		view.findViewById(R.id.getcode_button).performClick();
		waitForDialog("获取成功");
		fill(view, R.id.authcode_value, standIns.account.lastCode("13922223333"));
		view.findViewById(R.id.submit_button).performClick();
		waitForDialog("手机号绑定成功");
		// Binding updates both the server account and the saved BindPhone setting.
		assertEquals("13922223333", a.bindPhone);
		assertEquals("13922223333", ConfigUtil.getString("BindPhone"));
		// A fresh CallbackView turns callback on, and confirming saves Callback as true.
		CallbackView again = started(CallbackView.class, new Intent());
		((CheckBox) again.findViewById(R.id.callback_switch)).setChecked(true);
		again.findViewById(R.id.confirm_button).performClick();
		assertTrue(ConfigUtil.getBoolean("Callback", false));
	}

	@Test
	public void crashHandlerIsInstalledAndReports() throws Exception {
		// The app installs CrashHandler as the default handler. A thread's uncaught exception is
		// passed to it, and its report reaches the server log. The default handler is unchanged
		// afterwards.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.setUncaughtExceptionHandler((thread, e) -> CrashHandler.getInstance().uncaughtException(thread, e));
		t.start();
		t.join();
		waitFor(() -> standIns.account.log.toString().contains("IllegalStateException: boom"));
		assertSame(h, Thread.getDefaultUncaughtExceptionHandler());
	}
}
