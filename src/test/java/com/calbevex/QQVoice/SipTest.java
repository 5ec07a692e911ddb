package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.Core.QQVoiceCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipTest extends AppTest {

	/**
	 * Collects the int extra of every broadcast with the given action, in send order. An intent
	 * without the key contributes -1.
	 */
	private List<Integer> extras(String action, String key) {
		List<Integer> values = new ArrayList<Integer>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) values.add(i.getIntExtra(key, -1));
		}
		return values;
	}

	private List<Integer> callEvents() {
		return extras(CoreReceiver.ACTION_CALL_EVENT, "callEvent");
	}

	private QQVoiceCore registered(String phone) throws Exception {
		loggedIn(phone, "secret");
		QQVoiceCore core = QQVoiceCore.getInstance();
		assertTrue(core.register());
		// register() returning true only starts the attempt; the 200 broadcast confirms that the
		// digest was accepted.
		waitFor(() -> extras(CoreReceiver.ACTION_SIPREG_EVENT, "regResult").contains(200));
		assertEquals(QQVoiceCore.STATE_ONLINE, QQVoiceCore.state);
		return core;
	}

	@Test
	public void registerWithDigestGoesOnline() throws Exception {
		registered("13700000001");
		assertTrue(standIns.sip.bindings.containsKey(ConfigUtil.getString("Number")));
	}

	@Test
	public void wrongPasswordFailsRegistration() throws Exception {
		loggedIn("13700000002", "secret");
		ConfigUtil.setString("Password", "0123456789ABCDEF0123456789ABCDEF");
		QQVoiceCore.getInstance().register();
		waitFor(() -> extras(CoreReceiver.ACTION_SIPREG_EVENT, "regResult").contains(403));
		assertEquals(QQVoiceCore.STATE_OFFLINE, QQVoiceCore.state);
	}

	@Test
	public void alarmRefreshesTheRegistrationAndAFailureIsReported() throws Exception {
		registered("13700000007");
		android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		// Counts the REGISTER events seen so far, so the wait below checks that the alarm caused
		// exactly one more.
		int before = java.util.Collections.frequency(standIns.sip.events, "REGISTER " + ConfigUtil.getString("Number"));
		new com.calbevex.QQVoice.receiver.SIPTimerReceiver().onReceive(app, new Intent());
		waitFor(() -> java.util.Collections.frequency(standIns.sip.events, "REGISTER " + ConfigUtil.getString("Number")) == before + 1);
		// isFirstRegist is static and shared by all tests, so it is set false only for this part
		// and restored in the finally block.
		com.calbevex.QQVoice.Pre.LoginView.isFirstRegist = false;
		standIns.account.byNumber("13700000007").password = "0123456789ABCDEF0123456789ABCDEF";
		try {
			new com.calbevex.QQVoice.receiver.SIPTimerReceiver().onReceive(app, new Intent());
			waitFor(() -> standIns.account.log.toString().contains("SIP register failed,Error Code:403"));
			assertEquals(QQVoiceCore.STATE_OFFLINE, QQVoiceCore.state);
		} finally {
			com.calbevex.QQVoice.Pre.LoginView.isFirstRegist = true;
		}
	}

	@Test
	public void lostNetworkGoesOfflineAndItsReturnRegistersAgain() throws Exception {
		registered("13700000008");
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		com.calbevex.QQVoice.receiver.NetCheckReceiver receiver = new com.calbevex.QQVoice.receiver.NetCheckReceiver();
		// Called once while both networks are still connected, before any change is made.
		receiver.onReceive(app, new Intent());
		android.net.NetworkInfo wifi = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
		android.net.NetworkInfo mobile = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);
		shadowOf(wifi).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
		shadowOf(mobile).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
		receiver.onReceive(app, new Intent());
		// With both networks down, a 1000 registration result is broadcast and the core must go
		// offline.
		assertTrue(extras(CoreReceiver.ACTION_SIPREG_EVENT, "regResult").contains(1000));
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_OFFLINE);
		shadowOf(mobile).setConnectionStatus(android.net.NetworkInfo.State.CONNECTED);
		receiver.onReceive(app, new Intent());
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_ONLINE);
		// a wifi-only device has no mobile network to look up
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
		// Mobile info is now null and wifi is still disconnected, so the receiver must treat this
		// as no network.
		receiver.onReceive(app, new Intent());
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_OFFLINE);
		shadowOf(wifi).setConnectionStatus(android.net.NetworkInfo.State.CONNECTED);
		receiver.onReceive(app, new Intent());
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_ONLINE);
	}

	@Test
	public void aRetryOnceTheServerSwitchIsUsedFailsTheRegistration() throws Exception {
		QQVoiceCore core = registered("13700000009");
		// retryRDS is private, so reflection sets it false. onRetryRegister(408) must then end the
		// registration, going offline and broadcasting 408.
		java.lang.reflect.Field retry = QQVoiceCore.class.getDeclaredField("retryRDS");
		retry.setAccessible(true);
		retry.set(core, false);
		core.onRetryRegister(408);
		assertEquals(QQVoiceCore.STATE_OFFLINE, QQVoiceCore.state);
		assertTrue(extras(CoreReceiver.ACTION_SIPREG_EVENT, "regResult").contains(408));
	}

	@Test
	public void aCallAfterTheCoreStoppedStartsItAgain() throws Exception {
		QQVoiceCore core = registered("13700000010");
		core.stop();
		assertEquals(0, core.call("13812340021"));
		waitFor(() -> standIns.sip.events.contains("INVITE 13812340021"));
	}

	@Test
	public void outgoingCallRingsAnswersCarriesVoiceAndDtmfAndHangsUp() throws Exception {
		QQVoiceCore core = registered("13700000003");
		assertEquals(0, core.call("13812345678"));
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_RING));
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_ANSWER));
		assertEquals(QQVoiceCore.CALLSTATE_ON, QQVoiceCore.callState);
		waitFor(() -> standIns.sip.echoedPackets > 5);
		waitFor(() -> standIns.sip.events.contains("ACK"));
		core.sendDTMF('5');
		core.sendDTMF('#');
		waitFor(() -> standIns.sip.dtmf.size() == 2);
		assertEquals("[5, #]", standIns.sip.dtmf.toString());
		core.hangupCall();
		waitFor(() -> standIns.sip.events.contains("BYE"));
		assertEquals(QQVoiceCore.CALLSTATE_IDLE, QQVoiceCore.callState);
		assertTrue(callEvents().contains(QQVoiceCore.CALL_HANGUP));
	}

	@Test
	public void busyNumberEndsTheCall() throws Exception {
		QQVoiceCore core = registered("13700000004");
		// A number in busyNumbers makes the call end with CALL_END and never reach CALL_ANSWER.
		standIns.sip.busyNumbers.add("13800000486");
		assertEquals(0, core.call("13800000486"));
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_END));
		assertEquals(QQVoiceCore.CALLSTATE_IDLE, QQVoiceCore.callState);
		assertFalse(callEvents().contains(QQVoiceCore.CALL_ANSWER));
	}

	@Test
	public void incomingCallIsAnsweredThenEndedByTheFarEnd() throws Exception {
		QQVoiceCore core = registered("13700000005");
		standIns.sip.callUser(ConfigUtil.getString("Number"), "13811112222");
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_IN));
		assertEquals(QQVoiceCore.CALLSTATE_INCOMING, QQVoiceCore.callState);
		core.answerCall();
		waitFor(() -> standIns.sip.events.contains("ANSWERED"));
		assertEquals(QQVoiceCore.CALLSTATE_ON, QQVoiceCore.callState);
		waitFor(() -> standIns.sip.echoedPackets > 5);
		standIns.sip.hangUp();
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_HANGUP));
		assertEquals(QQVoiceCore.CALLSTATE_IDLE, QQVoiceCore.callState);
	}

	@Test
	public void incomingCallIsRejected() throws Exception {
		QQVoiceCore core = registered("13700000006");
		standIns.sip.callUser(ConfigUtil.getString("Number"), "13811113333");
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_IN));
		core.rejectCall();
		waitFor(() -> standIns.sip.events.contains("REJECTED 486"));
		assertEquals(QQVoiceCore.CALLSTATE_IDLE, QQVoiceCore.callState);
	}
}
