/*
 * Checks the contacts screens against the shadow contacts provider and the account server's web
 * contacts. insert() and provider() write and read the provider directly, so results are checked
 * apart from the app's own views. contactsView() loads local contacts and sets the static complete
 * flag before it starts ContactsView. The tests cover sorting with letter headers, search, the
 * letter bar, the detail screen's SMS, callback and call actions, and add, edit and delete of
 * local and web contacts. The last test covers the order in which the view and the loads can
 * arrive.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.QQVoice.Contact.ContactInfoView;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.QQVoice.Contact.ContactsView;
import com.calbevex.QQVoice.Phone.PhoneView;
import com.calbevex.QQVoice.view.LetterListView;
import com.calbevex.QQVoice.view.SwitchView;
import com.calbevex.standin.AccountServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTest {

	private void insert(String name, String... numbers) throws Exception {
		// The batch first inserts a raw contact. Each data row then back-references result 0, the
		// new raw contact id, so the name and all numbers belong to that one contact.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String n : numbers) {
			// Each number is stored with type 2, Phone.TYPE_MOBILE.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, n).withValue(Phone.TYPE, 2).build());
		}
		app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** name -> numbers, as the provider holds them */
	private List<String> provider(String name) {
		List<String> numbers = new ArrayList<String>();
		// Rows are matched by display name and sorted by number as text. This is why a number
		// starting 010 comes before one starting 139.
		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.DISPLAY_NAME + "=?", new String[] { name }, Phone.NUMBER);
		while (c.moveToNext()) numbers.add(c.getString(0));
		c.close();
		return numbers;
	}

	private ContactsView contactsView() throws Exception {
		// Loads local contacts and marks the load as complete. ContactsView then sees the flag set
		// when it starts.
		ContactManager.getInstance().loadContacts(true, false);
		ContactManager.isContactLoadComplete = true;
		return started(ContactsView.class, new Intent());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Each adapter item must be a String, or the cast throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	@Test
	public void localContactsSortedWithHeadersAndSearch() throws Exception {
		insert("张三", "13811110001");
		insert("Alice", "13811110002");
		insert("李四", "01088886666");
		insert("赵六", "13811110004");
		ContactsView view = contactsView();
		ListView list = (ListView) view.findViewById(R.id.contact_listview);
		// Names sort by their initial letter, with Alice before the Chinese names.
		assertEquals(Arrays.asList("Alice", "李四", "张三", "赵六"), names(list));
		View z = list.getAdapter().getView(2, null, list);
		// Row 2 is the first name under Z, so it shows the header. Row 3 has the same letter, so
		// its header is hidden.
		assertEquals("Z", ((TextView) z.findViewById(R.id.header_text)).getText().toString());
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.header_text).getVisibility());
		EditText search = (EditText) view.findViewById(R.id.search_et);
		// Search matches by name characters, by a digit run inside a number (8888 in 01088886666)
		// and by name initials (zs).
		search.setText("李");
		assertEquals(Arrays.asList("李四"), names(list));
		search.setText("8888");
		assertEquals(Arrays.asList("李四"), names(list));
		search.setText("zs");
		assertEquals(Arrays.asList("张三"), names(list));
		search.setText("");
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void letterBarJumpsToTheFirstContactOfTheLetter() throws Exception {
		insert("张三", "13811110001");
		insert("赵六", "13811110004");
		insert("周七", "13811110005");
		insert("Alice", "13811110002");
		ContactsView view = contactsView();
		ListView list = (ListView) view.findViewById(R.id.contact_listview);
		LetterListView bar = (LetterListView) view.findViewById(R.id.letterlistview);
		// Lays the bar out 20 px wide and 270 px tall. A touch at y 265, near its bottom edge,
		// must move the list to row 1, the first name after Alice.
		bar.layout(0, 0, 20, 270);
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 265, 0));
		waitFor(() -> list.getFirstVisiblePosition() == 1 || list.getSelectedItemPosition() == 1);
	}

	@Test
	public void contactDetailsCallCallbackAndSmsInvite() throws Exception {
		AccountServer.Account a = loggedIn("13400000002", "pw");
		// The bound phone and 5 callback minutes let the detail screen's callback button work.
		a.bindPhone = "13955556666";
		a.callbackMinutes = 5;
		insert("孙九", "13877778888");
		contactsView();
		ContactManager.getInstance().setCurContacts(ContactManager.getInstance().contactsWithName("孙九"));
		ContactInfoView info = started(ContactInfoView.class, new Intent().putExtra("contactIndex", 0));
		assertEquals("13877778888", ((TextView) ((LinearLayout) info.findViewById(R.id.numbers_layout)).getChildAt(0).findViewById(R.id.number_tv)).getText().toString());
		info.findViewById(R.id.message_invite_layout).performClick();
		Intent sms = nextStarted();
		assertEquals("smsto:13877778888", sms.getDataString());
		// The callback button stays disabled until the server request ends. The log then shows the
		// bound phone called first, then the contact.
		info.findViewById(R.id.callback_button).performClick();
		assertFalse(info.findViewById(R.id.callback_button).isEnabled());
		waitFor(() -> info.findViewById(R.id.callback_button).isEnabled());
		assertTrue(standIns.account.log.toString().contains("callback: calling 13955556666, then 13877778888"));
		// The account was only logged in, so the core is registered and brought online before the
		// direct call.
		com.calbevex.QQVoice.Core.QQVoiceCore.getInstance().register();
		waitFor(() -> com.calbevex.QQVoice.Core.QQVoiceCore.state == com.calbevex.QQVoice.Core.QQVoiceCore.STATE_ONLINE);
		info.findViewById(R.id.call_button).performClick();
		assertEquals("com.calbevex.QQVoice.Phone.CallView", nextStarted().getComponent().getClassName());
		waitFor(() -> standIns.sip.events.contains("INVITE 13877778888"));
	}

	@Test
	public void addEditAndDeleteALocalContact() throws Exception {
		ContactsView contacts = contactsView();
		contacts.findViewById(R.id.add_contact).performClick();
		ContactInfoView add = started(ContactInfoView.class, nextStarted());
		((EditText) add.findViewById(R.id.name_et)).setText("王五");
		for (String number : new String[] { "13911112222", "01066667777" }) {
			// Each press asks for a number type. Choosing item 2 adds a row, and the number goes
			// into the newest row.
			add.findViewById(R.id.addnumber_button).performClick();
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			LinearLayout rows = (LinearLayout) add.findViewById(R.id.numbers_layout);
			((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.number_et)).setText(number);
		}
		add.findViewById(R.id.right_button).performClick();
		waitFor(() -> add.isFinishing());
		// Both numbers reach the provider, in provider() sort order.
		assertEquals(Arrays.asList("01066667777", "13911112222"), provider("王五"));

		ContactManager.getInstance().setCurContacts(ContactManager.getInstance().contactsWithName("王五"));
		ContactInfoView edit = started(ContactInfoView.class, new Intent().putExtra("contactIndex", 0));
		// The first right_button click opens editing and the second saves the new name. The third
		// opens editing again so the delete button can be used.
		edit.findViewById(R.id.right_button).performClick();
		((EditText) edit.findViewById(R.id.name_et)).setText("王五一");
		edit.findViewById(R.id.right_button).performClick();
		waitFor(() -> provider("王五一").size() == 2);
		edit.findViewById(R.id.right_button).performClick();
		edit.findViewById(R.id.del_button).performClick();
		assertTrue(edit.isFinishing());
		// Delete removes the contact from the provider before the screen closes.
		assertTrue(provider("王五一").isEmpty());
	}

	@Test
	public void addAContactFromTheDialPadKeepsOnlyTheEditedNumber() throws Exception {
		contactsView();
		PhoneView phone = started(PhoneView.class, new Intent());
		for (int id : new int[] { R.id.d_one, R.id.d_three, R.id.d_nine }) phone.findViewById(id).performClick();
		phone.findViewById(R.id.d_addcontact).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.top_button).performClick();
		Intent intent = nextStarted();
		// The dial pad passes the typed digits to the new contact in the withNumber extra.
		assertEquals("139", intent.getStringExtra("withNumber"));
		ContactInfoView add = started(ContactInfoView.class, intent);
		((EditText) add.findViewById(R.id.name_et)).setText("钱八");
		LinearLayout rows = (LinearLayout) add.findViewById(R.id.numbers_layout);
		assertEquals("139", ((EditText) rows.getChildAt(0).findViewById(R.id.number_et)).getText().toString());
		((EditText) rows.getChildAt(0).findViewById(R.id.number_et)).setText("13900001111");
		add.findViewById(R.id.right_button).performClick();
		waitFor(() -> add.isFinishing());
		// The edited number replaces the one passed in, so the provider holds only one number.
		assertEquals(Arrays.asList("13900001111"), provider("钱八"));
	}

	@Test
	public void webContactsLoadAddEditAndDelete() throws Exception {
		AccountServer.Account a = loggedIn("13400000001", "pw");
		// The server stores web contacts as XML keyed by id.
		a.contacts.put("w1", "<contact id=\"w1\" name=\"网友甲\"><item name=\"MobileNumber\">13822223333</item></contact>");
		ContactManager.getInstance().loadContacts(false, false);
		ContactsView view = contactsView();
		SwitchView sv = (SwitchView) view.findViewById(R.id.contact_switch_sv);
		// A swipe on the switch from x 2 to x 60 moves the list to web contacts.
		sv.onTouch(sv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
		sv.onTouch(sv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 2, 0));
		ListView list = (ListView) view.findViewById(R.id.contact_listview);
		assertEquals(Arrays.asList("网友甲"), names(list));

		view.findViewById(R.id.add_contact).performClick();
		ContactInfoView add = started(ContactInfoView.class, nextStarted());
		((EditText) add.findViewById(R.id.name_et)).setText("网友乙");
		((EditText) add.findViewById(R.id.mobile_layout).findViewById(R.id.number_et)).setText("13844445555");
		add.findViewById(R.id.right_button).performClick();
		// A new web contact is sent to the server under a new key. Its id is then found by name
		// for the edit.
		waitFor(() -> a.contacts.size() == 2);
		String id = null;
		for (String k : a.contacts.keySet()) if (a.contacts.get(k).contains("网友乙")) id = k;
		assertTrue(a.contacts.get(id).contains("<item name=\"MobileNumber\">13844445555</item>"));

		ContactManager.getInstance().setCurContacts(ContactManager.getInstance().contactsWithName("网友乙"));
		ContactInfoView edit = started(ContactInfoView.class, new Intent().putExtra("contactIndex", 0).putExtra("isLocal", false));
		edit.findViewById(R.id.right_button).performClick();
		((EditText) edit.findViewById(R.id.office_layout).findViewById(R.id.number_et)).setText("01055556666");
		edit.findViewById(R.id.right_button).performClick();
		final String webId = id;
		// Filling the office number and saving adds an OfficeNumber item to that contact's XML.
		waitFor(() -> a.contacts.get(webId).contains("OfficeNumber"));
		edit.findViewById(R.id.right_button).performClick();
		edit.findViewById(R.id.del_button).performClick();
		waitFor(() -> !a.contacts.containsKey(webId));
	}

	@Test
	public void switchingToWebContactsBeforeTheLocalOnesLoadedShowsThemOnceLoaded() throws Exception {
		AccountServer.Account a = loggedIn("13400000003", "pw");
		a.contacts.put("w3", "<contact id=\"w3\" name=\"网友丙\"><item name=\"MobileNumber\">13822225555</item></contact>");
		// Both static flags are cleared so that the view starts before any contacts have loaded.
		ContactManager.isContactLoadComplete = false;
		ContactManager.isContactServerComplete = false;
		ContactsView view = started(ContactsView.class, new Intent());
		SwitchView sv = (SwitchView) view.findViewById(R.id.contact_switch_sv);
		sv.onTouch(sv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
		sv.onTouch(sv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 2, 0));
		// The web load runs only after the switch, so the list must fill once it arrives.
		ContactManager.getInstance().loadContacts(false, false);
		ListView list = (ListView) view.findViewById(R.id.contact_listview);
		waitFor(() -> list.getAdapter() != null && names(list).equals(Arrays.asList("网友丙")));
		// The static flag is set again, so it is left in the same state as after contactsView().
		ContactManager.isContactLoadComplete = true;
	}
}
