/*
 * Drives the call screens end to end under Robolectric and checks what each user action leads to
 * on the SIP side and in the call records. A test first brings an account online with online(), or
 * only logs it in. It then starts a screen such as the dial pad, the record list or the more
 * screen, and clicks its views. It waits with waitFor until the SIP side's recorded events, DTMF
 * digits or echoed packet count reach the expected value. Calls that end are checked again through
 * RecordManager's stored records, and callScreen() picks up each CallView the app launches so the
 * same intent reaches it.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.Core.CoreService;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.More.MoreView;
import com.calbevex.QQVoice.Phone.CallView;
import com.calbevex.QQVoice.Phone.PhoneView;
import com.calbevex.QQVoice.Record.RecordData;
import com.calbevex.QQVoice.Record.RecordInfoView;
import com.calbevex.QQVoice.Record.RecordManager;
import com.calbevex.QQVoice.Record.RecordView;
import com.calbevex.QQVoice.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTest {

	/**
	 * Logs the number in with password "pw", creates CoreService, registers QQVoiceCore and blocks
	 * until the core's static state becomes STATE_ONLINE. Every test here that places or takes a
	 * SIP call runs this first.
	 */
	private void online(String phone) throws Exception {
		loggedIn(phone, "pw");
		Robolectric.buildService(CoreService.class).create();
		QQVoiceCore.getInstance().register();
		waitFor(() -> QQVoiceCore.state == QQVoiceCore.STATE_ONLINE);
	}

	/**
	 * Sets the ring stream to volume 5 with no flags. The incoming-call tests run this before they
	 * watch the ringtone player.
	 */
	private void ringVolume() {
		((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
	 * activity has no such view.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next intent the app started, asserts that it targets CallView, and starts CallView
	 * with that same intent so its extras reach the screen. If nothing was started the intent is
	 * null and getComponent throws.
	 */
	private CallView callScreen() {
		Intent intent = nextStarted();
		assertEquals(CallView.class.getName(), intent.getComponent().getClassName());
		return started(CallView.class, intent);
	}

	@Test
	public void dialPadCallConnectsCarriesDtmfAndHangsUpIntoTheRecords() throws Exception {
		online("13500000001");
		PhoneView phone = started(PhoneView.class, new Intent());
		// Eleven key presses, 1 3 8 1 2 3 4 5 6 7 8, build the number asserted on the next line.
		for (int id : new int[] { R.id.d_one, R.id.d_three, R.id.d_eight, R.id.d_one, R.id.d_two, R.id.d_three,
				R.id.d_four, R.id.d_five, R.id.d_six, R.id.d_seven, R.id.d_eight }) {
			phone.findViewById(id).performClick();
		}
		assertEquals("13812345678", text(phone, R.id.number_tv));
		phone.findViewById(R.id.call_ll_id).performClick();
		CallView call = callScreen();
		assertEquals("呼叫中...", text(call, R.id.callstatus_tv));
		// The timer text shows the call has connected and at least one second has been counted,
		// while staying within the first ten seconds.
		waitFor(() -> text(call, R.id.callstatus_tv).startsWith("00:00:0") && !text(call, R.id.callstatus_tv).equals("00:00:00"));
		// More than five packets echoed back shows that audio flows both ways before the menu
		// actions are tried.
		waitFor(() -> standIns.sip.echoedPackets > 5);
		call.findViewById(R.id.menu_mute).performClick();
		call.findViewById(R.id.menu_speaker).performClick();
		assertEquals("切换语音模式", text(call, R.id.bottom_rightbutton));
		waitFor(() -> standIns.sip.events.contains("ACK"));
		call.findViewById(R.id.menu_dialpad).performClick();
		call.findViewById(R.id.d_nine).performClick();
		call.findViewById(R.id.d_pound).performClick();
		// DTMF is sent asynchronously, so the test waits for both digits before it checks their
		// order.
		waitFor(() -> standIns.sip.dtmf.size() == 2);
		assertEquals("[9, #]", standIns.sip.dtmf.toString());
		assertTrue(text(call, R.id.callinfo_tv).endsWith("-9#"));
		// The left button hangs up. The screen finishes at once, but BYE and the record write
		// happen later, so both are polled.
		call.findViewById(R.id.bottom_leftbutton).performClick();
		assertTrue(call.isFinishing());
		waitFor(() -> standIns.sip.events.contains("BYE"));
		waitFor(() -> RecordManager.getInstance(app).queryData().size() == 1);
		RecordData r = RecordManager.getInstance(app).queryData().get(0);
		assertEquals("13812345678", r.getNumber());
		assertEquals(RecordData.RECORD_CALLOUT, r.getType());
	}

	@Test
	public void busyNumberEndsTheCallScreen() throws Exception {
		online("13500000002");
		// Marks the number busy on the SIP side so the INVITE is refused.
		standIns.sip.busyNumbers.add("13800000486");
		// The call is accepted locally with 0, and the busy answer arrives only later through the
		// call screen.
		assertEquals(0, QQVoiceCore.getInstance().call("13800000486"));
		CallView.showCallView(app, CallView.CALLTYPE_OUT, null, "13800000486");
		CallView call = callScreen();
		// The screen closes itself after the busy answer, with no hang-up click.
		waitFor(() -> call.isFinishing());
		assertEquals("通话结束", text(call, R.id.callstatus_tv));
	}

	@Test
	public void incomingCallOpensTheScreenAndIsAnsweredThenTheFarEndHangsUp() throws Exception {
		// the default ringtone can't be played here, and a player acts as a device's would
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ringVolume();
		online("13500000003");
		// Calls the account's own Number, taken from ConfigUtil, from 13811114444. The app reacts
		// by starting CallView.
		standIns.sip.callUser(ConfigUtil.getString("Number"), "13811114444");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		CallView call = callScreen();
		assertEquals("收到呼叫...", text(call, R.id.callstatus_tv));
		// On an incoming call the right button answers.
		call.findViewById(R.id.bottom_rightbutton).performClick();
		waitFor(() -> standIns.sip.events.contains("ANSWERED"));
		waitFor(() -> standIns.sip.echoedPackets > 5);
		// The far end hangs up, so the screen has to finish on its own and the call is recorded as
		// accepted.
		standIns.sip.hangUp();
		waitFor(() -> call.isFinishing());
		waitFor(() -> RecordManager.getInstance(app).queryData().size() == 1);
		assertEquals(RecordData.RECORD_CALLACCEPT, RecordManager.getInstance(app).queryData().get(0).getType());
	}

	@Test
	public void incomingCallRingsTheChosenRingtoneUntilTheScreenGoes() throws Exception {
		// The chosen ringtone is stored under the "ringtone" key, and the screen is expected to
		// play this URI.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		ConfigUtil.setString("ringtone", tone.toString());
		// Registers the URI with the shadow player at a duration of 1000 ms and no preparation
		// delay, so the player can prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects every shadow player as it is created, so the first one is the ringtone player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ringVolume();
		online("13500000009");
		standIns.sip.callUser(ConfigUtil.getString("Number"), "13811116666");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Builds the activity through a controller so the test can destroy it later.
		ActivityController<CallView> screen = Robolectric.buildActivity(CallView.class, nextStarted()).setup();
		assertEquals(DataSource.toDataSource(app, tone), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Destroying the screen must release the player to END.
		screen.destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// After destroy, exactly one receiver for call events is left registered in the app.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(CoreReceiver.ACTION_CALL_EVENT)).size());
	}

	@Test
	public void incomingCallIsRejected() throws Exception {
		online("13500000004");
		standIns.sip.callUser(ConfigUtil.getString("Number"), "13811115555");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		CallView call = callScreen();
		call.findViewById(R.id.bottom_leftbutton).performClick();
		// The left button on a ringing screen rejects the call. The SIP side logs the rejection
		// with that code.
		waitFor(() -> standIns.sip.events.contains("REJECTED 486"));
		assertTrue(call.isFinishing());
	}

	@Test
	public void recordsListDeleteAndClear() throws Exception {
		loggedIn("13500000005", "pw");
		RecordManager rm = RecordManager.getInstance(app);
		// Two of the three records share a number, and the later one has time 3000.
		rm.addRecord(new RecordData("13811110001", RecordData.RECORD_CALLOUT, 1000L, "1分0秒"));
		rm.addRecord(new RecordData("13811110002", RecordData.RECORD_CALLMISS, 2000L, "0分0秒"));
		rm.addRecord(new RecordData("13811110001", RecordData.RECORD_CALLOUT, 3000L, "2分0秒"));
		RecordView view = started(RecordView.class, new Intent());
		ListView list = (ListView) view.findViewById(R.id.records_list);
		shadowOf(list).populateItems();
		// The list shows one row per number, 2 rows, with 3000 as the newest entry of the first
		// number.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("13811110001", ((RecordData) list.getAdapter().getItem(0)).getNumber());
		assertEquals(3000L, ((RecordData) list.getAdapter().getItem(0)).getTime());
		// A long click on row 1 returns true and opens a confirm dialog instead of an activity.
		// Confirming deletes that row, which leaves 1 row.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1));
		assertNull(nextStarted());
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.positiveButton).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// Clear also asks for confirmation; confirming empties the list and closes the dialog.
		view.findViewById(R.id.clear_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void recordDetailsLoadOlderOnPullAndCallFromARow() throws Exception {
		online("13500000006");
		RecordManager rm = RecordManager.getInstance(app);
		// Fifteen records for one number with times 0 to 14000 ms, more than the first page of the
		// detail list shows.
		for (int i = 0; i < 15; i++) {
			rm.addRecord(new RecordData("13811110003", RecordData.RECORD_CALLOUT, 1000L * i, i + "秒"));
		}
		RecordInfoView info = started(RecordInfoView.class, new Intent().putExtra("contactName", "13811110003"));
		RefreshListView list = (RefreshListView) info.findViewById(R.id.info_list);
		int before = list.getAdapter().getCount();
		// A pull gesture from y 10 down to y 800 makes the list load older entries, so the count
		// must grow.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 800, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 800, 0));
		assertTrue(list.getAdapter().getCount() > before);
		shadowOf(list).populateItems();
		// Clicking a row asks for confirmation, and confirming places a call to that row's number.
		list.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		CallView call = callScreen();
		waitFor(() -> standIns.sip.events.contains("INVITE 13811110003"));
		call.findViewById(R.id.bottom_leftbutton).performClick();
	}

	@Test
	public void callbackSettingSendsTheCallToTheAccountServer() throws Exception {
		// Only logs in and does not register the core. The callback path goes through the account
		// server, not SIP.
		loggedIn("13500000007", "pw").bindPhone = "13922224444";
		standIns.account.byNumber("13500000007").callbackMinutes = 10;
		// With Callback on and 10 callback minutes, the dialled 10086 goes to the server, which
		// calls the bound phone first.
		ConfigUtil.setBoolean("Callback", true);
		PhoneView phone = started(PhoneView.class, new Intent());
		for (int id : new int[] { R.id.d_one, R.id.d_zero, R.id.d_zero, R.id.d_eight, R.id.d_six }) {
			phone.findViewById(id).performClick();
		}
		phone.findViewById(R.id.call_ll_id).performClick();
		waitFor(() -> standIns.account.log.toString().contains("callback: calling 13922224444, then 10086"));
		// No call screen opens and the SIP call state stays idle.
		assertNull(nextStarted());
		assertEquals(QQVoiceCore.CALLSTATE_IDLE, QQVoiceCore.callState);
	}

	@Test
	public void customerServiceCalls80000() throws Exception {
		online("13500000008");
		MoreView more = started(MoreView.class, new Intent());
		// The customer-service row opens a call screen labelled with the customer-service text and
		// dials 80000.
		more.findViewById(R.id.callcs_layout).performClick();
		CallView call = callScreen();
		assertEquals("客服", text(call, R.id.callinfo_tv));
		waitFor(() -> standIns.sip.events.contains("INVITE 80000"));
		call.findViewById(R.id.bottom_leftbutton).performClick();
	}
}
