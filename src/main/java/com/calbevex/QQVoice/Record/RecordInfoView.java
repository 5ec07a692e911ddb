/*
 * Shows the record history for one name. onCreate collects the distinct numbers of every contact
 * with that name, or uses the name itself when none match, then builds the adapter and wires
 * pull-to-refresh, back and contact buttons. onResume retries the contact lookup by number if
 * nothing matched, retitles the screen and reloads the adapter from RecordManager. Pulling the
 * list asks RecordManager for more records and checks its static hasMore flag before redrawing.
 * The contact button either offers to add a new contact or opens ContactInfoView.
 */
package com.calbevex.QQVoice.Record;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.utils.HardInfo;
import com.calbevex.QQVoice.Contact.Contact;
import com.calbevex.QQVoice.Contact.ContactInfoView;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.view.RefreshListView;

import java.util.ArrayList;

public class RecordInfoView extends BaseActivity {
	private final static String TAG = "RecordInfoView";
	
	private ArrayList<String> numbers;
	private ArrayList<RecordData> recordList;
	private RefreshListView infoView;
	private RecordInfoAdapter recordAdapter;
	private ArrayList<Contact> contacts;
	private ContactManager contactManager;
	private RecordManager recordManager;
	private Button backButton;
	private Button contactButton;
	private String contactName;
	private boolean firstShow;          //标识Activity第一次显示
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.recordinfo_list);
		super.onCreate(savedInstanceState);
		
		infoView = (RefreshListView) findViewById(R.id.info_list);
		infoView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				recordManager.loadRecords(numbers, true);
				// hasMore is a static field read right after this load; when it is false, the list
				// stays unchanged and a toast says there are no more records.
				if (RecordManager.hasMore == false) {
					Toast.makeText(RecordInfoView.this, "没有更多通信记录了", Toast.LENGTH_SHORT).show();
				}else {
					refreshView();
				}
				
				// Called on both branches, so the list always leaves its refreshing state.
				infoView.onRefreshComplete();
			}
		});
		// Disable List divider
		infoView.setDivider(null);
		// MOTO适配
		if (HardInfo.getBrand().contains("MOTO")) {
			// On devices whose brand contains MOTO, the list height is switched to wrap its
			// content.
			ViewGroup.LayoutParams para = infoView.getLayoutParams();
			para.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			infoView.setLayoutParams(para);
		}

		firstShow = true;
		// The launching intent must carry an extras bundle holding contactName.
		Bundle bundle = getIntent().getExtras();
		bundle.getInt("recordIndex");
		contactName = bundle.getString("contactName");
		
		numbers = new ArrayList<String>();
		contactManager = ContactManager.getInstance();
		contacts = contactManager.contactsWithName(contactName);
		contactManager.setCurContacts(contacts);
		// Numbers from all same-named contacts are merged in first-seen order, with duplicates
		// skipped.
		for (Contact c: contacts) {
			ArrayList<String> curNumbers = c.getNumbers();
			for (String number: curNumbers) {
				if (!numbers.contains(number)) {
					numbers.add(number);
				}
			}
		}
		// With no matching contact, contactName itself becomes the only number to load, which is
		// why reloadContact later searches by number with the same string.
		if (numbers.isEmpty()) {
			numbers.add(contactName);
		}
		recordManager = RecordManager.getInstance(this);
		recordAdapter = new RecordInfoAdapter(this, contactName, numbers);
		infoView.setAdapter(recordAdapter);
		
		// Title
		TextView tv_login = (TextView) findViewById(R.id.top_title);
		tv_login.setText(contactName);

		// back button
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 保存对话框的监听器对象
		DialogInterface.OnClickListener addListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactInfoView.alertAddContact(RecordInfoView.this, contactName);
				dialog.dismiss();
			}
		};

		contactButton = (Button) findViewById(R.id.contact_button);
		// The add-contact icon marks the no-match case, and the click handler checks the same
		// count.
		if (contacts.size() == 0) {
			contactButton.setBackgroundResource(R.drawable.contact_add);
		}
		contactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// contacts is read at click time, so a contact found later by reloadContact
				// switches this button to opening the details.
				if (contacts.size() == 0) {
					CustomDialog.showAlert(RecordInfoView.this, null,
							"该联系人不存在！是否添加到通讯录中？", "添加", addListener, "取消", null);
				} else {
					Bundle bundle = new Bundle();
					// ContactManager's current contacts were set by this view beforehand; index 0
					// and the mode tell ContactInfoView it was opened from here.
					bundle.putInt("contactIndex", 0);
					bundle.putInt("showMode", ContactInfoView.MODE_FROMRECORDVIEW);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(RecordInfoView.this, ContactInfoView.class);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, the first one after onCreate included, so a contact added from the
		// add dialog is picked up on return.
		reloadContact();
		refreshView();
		super.onResume();
	}
	
	private void refreshView() {
		recordAdapter.reloadData(true);
	}
	
	private void reloadContact() {
		// Only when the name matched nothing does it retry with contactName as a number; any match
		// makes the title show the first contact's name instead of the raw string.
		if (contacts.isEmpty()) {
			contacts = contactManager.contactsWithNumber(contactName);
			contactManager.setCurContacts(contacts);
		}
		
		if (contacts.size() > 0) {
			TextView tv_login = (TextView) findViewById(R.id.top_title);
			tv_login.setText(contacts.get(0).getName());
		}
	}
}
