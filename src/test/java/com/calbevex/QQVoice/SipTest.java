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
	public void outgoingCallRingsAnswersCarriesVoiceAndDtmfAndHangsUp() throws Exception {
		QQVoiceCore core = registered("13700000003");
		assertEquals(0, core.call("13812345678"));
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_RING));
		waitFor(() -> callEvents().contains(QQVoiceCore.CALL_ANSWER));
		assertEquals(QQVoiceCore.CALLSTATE_ON, QQVoiceCore.callState);
		waitFor(() -> standIns.sip.echoedPackets > 5);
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
