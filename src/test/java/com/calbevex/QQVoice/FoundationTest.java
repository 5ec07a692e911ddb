/*
 * Unit checks of the app's base helpers, each driven directly with fixed inputs and no server: the
 * update-reply parser, number and pinyin helpers, the settings store, alarm scheduling and the
 * pull-to-refresh list. The parse helper feeds an XML string's UTF-8 bytes to ParseUpdateResult
 * and returns its UpdateResult, so update replies can be tested without HTTP. The alarm and list
 * tests use Robolectric's shadow AlarmManager and a real activity context in place of a device.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.calbevex.QQVoice.Common.AlarmUtil;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.entity.UpdateResult;
import com.calbevex.QQVoice.parsers.ParseUpdateResult;
import com.calbevex.QQVoice.receiver.SIPTimerReceiver;
import com.calbevex.QQVoice.view.RefreshListView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	private static UpdateResult parse(String xml) throws Exception {
		return new ParseUpdateResult(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getUpdateResult();
	}

	@Test
	public void checkupdateReplyDecidesTheUpdate() throws Exception {
		// With result 1 and forced 1, an update is needed, and each '#' in desc becomes a line
		// break under a heading line: "a#b" reads as the heading, then "a", then "b".
		UpdateResult forced = parse("<root><result>1</result><forced>1</forced><version>2.0</version><url>u</url><desc>a#b</desc></root>");
		assertTrue(forced.needUpdate());
		assertEquals("更新信息:\na\nb", forced.getDesc());
		// forced 0 means no update. Result 2 with forced 1 also means no update, so forced only
		// counts when the result code is 1.
		assertFalse(parse("<root><result>1</result><forced>0</forced><version>1.0</version><url>u</url><desc>x</desc></root>").needUpdate());
		assertFalse(parse("<root><result>2</result><forced>1</forced></root>").needUpdate());
	}

	@Test
	public void numbersAndPinyin() {
		assertTrue(Util.isNumeric("13800138000"));
		assertFalse(Util.isNumeric("138-0013"));
		assertFalse(Util.isNumeric(""));
		// A leading "0086" or a single leading "0" is dropped from a mobile number, but
		// "01088886666" is expected back unchanged.
		assertEquals("13800138000", Util.adjustNumber("008613800138000"));
		assertEquals("13800138000", Util.adjustNumber("013800138000"));
		assertEquals("01088886666", Util.adjustNumber("01088886666"));
		// Syllables are joined with '_' and Latin letters are lower-cased, so "Bob李" gives
		// "bob_li".
		assertEquals("zhang_san", Util.getPinYin("张三"));
		assertEquals("bob_li", Util.getPinYin("Bob李"));
		// A match is accepted on the syllables' initials ("zs") or on a whole syllable ("san"),
		// but not on a syllable the name lacks.
		assertTrue(Util.matchPinYin("张三", "zs"));
		assertTrue(Util.matchPinYin("张三", "san"));
		assertFalse(Util.matchPinYin("张三", "li"));
	}

	@Test
	public void configDefaultsAndRemove() {
		assertEquals("", ConfigUtil.getString("UID"));
		assertEquals(6060, ConfigUtil.getInt("ServerPort", 6060));
		ConfigUtil.setString("BindPhone", "139");
		// After remove the key counts as unset again, so the given default "none" is returned
		// rather than "139".
		ConfigUtil.remove("BindPhone");
		assertEquals("none", ConfigUtil.getString("BindPhone", "none"));
	}

	@Test
	public void alarmIsScheduledAndCancelled() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The delay is in seconds: 20 gives a trigger time of elapsedRealtime + 20000 ms. The
		// context is null here, so the helper is expected to work without one.
		AlarmUtil.alarm(null, 20, SIPTimerReceiver.class);
		assertEquals(SystemClock.elapsedRealtime() + 20000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		// A delay of 0 cancels the alarm for that receiver, leaving nothing scheduled.
		AlarmUtil.alarm(null, 0, SIPTimerReceiver.class);
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void pullingTheListDownRefreshesIt() {
		RefreshListView list = new RefreshListView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, new String[] { "a" }));
		// A one-element array lets the anonymous listener count calls into a variable captured
		// from this method.
		final int[] refreshed = { 0 };
		list.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshed[0]++;
			}
		});
		// A 30-pixel drag (y 10 to 40) must not refresh; the later drag to y 600 must fire
		// onRefresh exactly once.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 40, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 40, 0));
		assertEquals(0, refreshed[0]);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
		assertEquals(1, refreshed[0]);
	}
}
