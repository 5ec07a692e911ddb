/*
 * Tests the combo purchase flow against the account server. combos() reloads the list through
 * ComboManager, and recharge() opens the payment screen for one combo. The tests cover the list's
 * type filter, pull-to-refresh and image loading. They also cover each payment route, checking the
 * dialog text the user sees and the server's balance, orders and log. The last tests follow the
 * sharing screens and the lottery share that records an award.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.QQVoice.More.ActivitiesRecordActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.More.ComboActivity;
import com.calbevex.QQVoice.More.ComboManager;
import com.calbevex.QQVoice.More.GiveChargeCenterActivity;
import com.calbevex.QQVoice.More.RechargeActivity;
import com.calbevex.QQVoice.More.ShareActivity;
import com.calbevex.QQVoice.More.WeiboShareActivity;
import com.calbevex.QQVoice.entity.Combo;
import com.calbevex.QQVoice.view.RefreshListView;
import com.calbevex.standin.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CombosTest extends AppTest {

	/**
	 * Returns the text of R.id.message in the latest dialog, or null while no dialog is showing.
	 * This lets waitFor poll until a result dialog appears.
	 */
	private static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.message)).getText().toString() : null;
	}

	/**
	 * The static load flag is cleared before loading, so waitFor cannot return early on a flag
	 * left set by an earlier load.
	 */
	private ComboActivity combos() throws Exception {
		ComboManager.isloadComplete = false;
		ComboManager.getInstance().loadCombo();
		waitFor(() -> ComboManager.isloadComplete);
		return started(ComboActivity.class, new Intent());
	}

	/**
	 * Opens the payment screen for the combo with this ware id. If no combo matches, nothing is
	 * started and started() gets a null intent. The method waits until the balance field is
	 * filled, meaning the account data has arrived.
	 */
	private RechargeActivity recharge(String wareId) throws Exception {
		ComboActivity view = combos();
		for (Combo c : ComboManager.getInstance().getCombos()) {
			if (c.getId().equals(wareId)) view.recharge(c);
		}
		RechargeActivity r = started(RechargeActivity.class, nextStarted());
		waitFor(() -> ((TextView) r.findViewById(R.id.current_cash_tv)).getText().length() > 0);
		return r;
	}

	@Test
	public void comboListFilterRefreshAndImages() throws Exception {
		loggedIn("13300000001", "pw");
		ComboActivity view = combos();
		RefreshListView list = (RefreshListView) view.findViewById(R.id.combos_listview);
		// Five combos are listed, not counting header rows.
		assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());
		// a row whose image is still loading is reused for the 50 card before the load ends
		ComboActivity.imageCache.clear();
		// Creates the row for position 2 and reuses that same view for position 4 while the first
		// image may still be loading.
		View card = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
		list.getAdapter().getView(list.getHeaderViewsCount() + 4, card, list);
		// For three seconds the main looper is idled every 50 ms, so any posted image callback
		// runs. After each pass the row must still show the fifty_card drawable.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(R.drawable.fifty_card, shadowOf(((ImageView) card.findViewById(R.id.comboImage_imageview)).getDrawable()).getCreatedFromResId());
		}
		view.findViewById(R.id.type_select_linearlayout).performClick();
		LinearLayout types = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
		View monthly = null;
		// Starts at child 1 and picks the type item tagged "2".
		for (int i = 1; i < types.getChildCount(); i++) {
			View item = types.getChildAt(i).findViewById(R.id.combo_type_item_ll);
			if ("2".equals(item.getTag())) monthly = item;
		}
		monthly.performClick();
		// Only one combo has type 2.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		shadowOf(list).populateItems();
		// Waits until the default image is cached under the server's base URL, so the refresh
		// below does not race that load.
		waitFor(() -> ComboActivity.imageCache.containsKey(standIns.account.baseUrl() + "/img/combo_default.png"));
		// A second type-2 ware on the server must show up after the pull refresh, giving 2 rows.
		standIns.account.wares.add(new AccountServer.Ware("106", "包月加量", "每月600分钟", "combo_default.png", "50.0", "2", "600", "30天"));
		try {
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 800, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 800, 0));
			waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
		} finally {
			// Removes the added ware even if the wait fails, so the server's ware list is back to
			// what it was.
			standIns.account.wares.remove(standIns.account.wares.size() - 1);
		}
	}

	@Test
	public void aFailedReloadIsNotReportedAsSuccess() throws Exception {
		loggedIn("13300000008", "pw");
		String server = ConfigUtil.getString("HttpServer");
		// One address points at port 1 on the loopback host, and the other points at an image, so
		// each reload fails. Before each one, a load from the real server succeeds with code 1, so
		// a later -1 proves a failure is not left reported as the earlier success.
		for (String failing : new String[] { "http://127.0.0.1:1/cmd", standIns.account.baseUrl() + "/img/combo_default.png" }) {
			ConfigUtil.setString("HttpServer", server);
			combos();
			assertEquals(1, ComboManager.getResultCode());
			ConfigUtil.setString("HttpServer", failing);
			combos();
			assertEquals(-1, ComboManager.getResultCode());
		}
	}

	@Test
	public void buyWithCashWhenTheBalanceCoversIt() throws Exception {
		AccountServer.Account a = loggedIn("13300000002", "pw");
		// With a balance of 40, buying combo 101 leaves 10.0 and 300 minutes, so it costs 30.
		a.balance = 40;
		RechargeActivity r = recharge("101");
		r.findViewById(R.id.cash_pay_relatelayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> "套餐购买成功".equals(message()));
		assertEquals(10.0, a.balance, 0.001);
		assertEquals(300, a.minutes);
		waitFor(() -> "10.00".equals(((TextView) r.findViewById(R.id.current_cash_tv)).getText().toString()));
		// The balance is now below the price, so the cash route shows the shortage message without
		// a confirm dialog.
		r.findViewById(R.id.cash_pay_relatelayout).performClick();
		assertEquals("对不起，您当前现金余额不足，请先充值！", message());
	}

	@Test
	public void alipayOrderIsAnsweredUnpaid() throws Exception {
		loggedIn("13300000003", "pw");
		RechargeActivity r = recharge("101");
		r.findViewById(R.id.alipay_pay_relatelayout).performClick();
		// The Alipay route ends with a dialog whose text is 6001, after the server has taken the
		// order.
		waitFor(() -> "6001".equals(message()));
		assertTrue(standIns.account.orders.values().toString().contains("createalipayorder"));
	}

	@Test
	public void phoneCardIsCheckedThenAnsweredUnpaid() throws Exception {
		loggedIn("13300000004", "pw");
		RechargeActivity r = recharge("105");
		assertEquals(View.VISIBLE, r.findViewById(R.id.cardCharge_linearlayout).getVisibility());
		// Card details that are too short, a 4-digit serial and a 4-digit password, are rejected
		// on the device. Focus moves to the serial field and no order is sent for this account.
		r.findViewById(R.id.mobileCard_relatelayout).performClick();
		((EditText) r.findViewById(R.id.card_account_edittext)).setText("50");
		((EditText) r.findViewById(R.id.card_serial_edittext)).setText("1234");
		((EditText) r.findViewById(R.id.card_password_edittext)).setText("5678");
		r.findViewById(R.id.confirm_recharge_button).performClick();
		assertTrue(r.findViewById(R.id.card_serial_edittext).isFocused());
		assertTrue(standIns.account.orders.isEmpty() || !standIns.account.orders.values().toString().contains("13300000004"));
		((EditText) r.findViewById(R.id.card_serial_edittext)).setText("12345678901234567");
		((EditText) r.findViewById(R.id.card_password_edittext)).setText("123456789012345678");
		r.findViewById(R.id.confirm_recharge_button).performClick();
		waitFor(() -> standIns.account.log.toString().contains("unpaid") && "".equals(message()));
		assertTrue(standIns.account.orders.values().toString().contains("yeepayCreateOrder"));
	}

	@Test
	public void qCoinOrderIsCreated() throws Exception {
		loggedIn("13300000005", "pw");
		RechargeActivity r = recharge("104");
		r.findViewById(R.id.qmoney_pay_relatelayout).performClick();
		waitFor(() -> standIns.account.orders.values().toString().contains("createorder"));
	}

	@Test
	public void qCoinOrderOfACallbackComboIsCreatedOnceTheBoundPhoneIsChecked() throws Exception {
		AccountServer.Account a = loggedIn("13300000007", "pw");
		// The bound phone is set to the account's own number before the callback combo 102 is
		// bought with Q coins.
		a.bindPhone = "13300000007";
		RechargeActivity r = recharge("102");
		r.findViewById(R.id.qmoney_pay_relatelayout).performClick();
		// The server holds the order string exactly, with the account's uid, the ware id and
		// unpaid.
		waitFor(() -> standIns.account.orders.values().contains("createorder " + a.uid + " 102 unpaid"));
	}

	@Test
	public void shareOffersTheSystemShareText() throws Exception {
		ShareActivity share = started(ShareActivity.class, new Intent());
		share.findViewById(R.id.other_share_layout).performClick();
		Intent chooser = nextStarted();
		// If the started intent is a chooser, the wrapped send intent is read from EXTRA_INTENT;
		// otherwise the started intent itself is checked.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT) != null ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("QQVoice"));
	}

	@Test
	public void lotteryShareDrawsAnAwardThatTheActivityRecordsList() throws Exception {
		AccountServer.Account a = loggedIn("13300000006", "pw");
		GiveChargeCenterActivity center = started(GiveChargeCenterActivity.class, new Intent());
		ListView activities = (ListView) center.findViewById(R.id.activities_listview);
		// Clicks the first non-header activity, which opens the share screen without the generic
		// share row.
		shadowOf(activities).performItemClick(activities.getHeaderViewsCount());
		ShareActivity share = started(ShareActivity.class, nextStarted());
		assertEquals(View.GONE, share.findViewById(R.id.other_share_layout).getVisibility());
		share.findViewById(R.id.sina_share_layout).performClick();
		WeiboShareActivity weibo = started(WeiboShareActivity.class, nextStarted());
		// Submitting the Weibo share draws an award. The dialog ends with the minutes text and the
		// account gains one activity.
		weibo.findViewById(R.id.share_submit_button).performClick();
		waitFor(() -> message() != null && message().endsWith("分钟通话时长"));
		assertEquals(1, a.activities.size());
		center.findViewById(R.id.activities_record_button).performClick();
		ActivitiesRecordActivity records = started(ActivitiesRecordActivity.class, nextStarted());
		ListView list = (ListView) records.findViewById(R.id.activites_listview);
		// The activity record list loads from the server, so the test polls until its single row
		// appears.
		waitFor(() -> list.getAdapter().getCount() == 1);
	}
}
