/*
 * Shows the call-log index as a list with one row per contact. The user can open a contact's
 * details, delete that contact's records after a long press, or clear all records. Each change
 * goes through the shared RecordManager and is followed by a reload of RecordViewAdapter, which
 * rebuilds its rows from the manager's index list. The adapter is created on the first onResume,
 * and every onResume reloads it so calls added while the screen was hidden appear.
 */
package com.calbevex.QQVoice.Record;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.QQVoice.R;

import java.util.ArrayList;

public class RecordView extends BaseActivity
{
	public static final String INCOMING_PHONE_TYPE = "incomming";
	public static final String OUTGOING_PHONE_TYPE = "outgoing";
	public static final String MISSED_PHONE_TYPE = "missed";

	private boolean firstShow;
	private ListView recordListView;
	private int clickedIndex;
	private ArrayList<RecordData> recordList;
	private ArrayList<String> nameList;
	private DialogInterface.OnClickListener posListener;
	
	private RecordViewAdapter recordAdapter;
	private RecordManager recordManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.records);
		super.onCreate(savedInstanceState);
		firstShow = true;
		recordListView = (ListView) findViewById(R.id.records_list);
		recordManager = RecordManager.getInstance(this);
		recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id)
			{
				Bundle b = new Bundle();
				// RecordInfoView receives the row position and the contact name shown for that
				// row.
				b.putInt("recordIndex", pos);
				b.putString("contactName", recordAdapter.getName(pos));
				Intent intent = new Intent();
				intent.putExtras(b);
				intent.setClass(RecordView.this, RecordInfoView.class);
				startActivity(intent);
			}
		});

		// 删除某一记录
		DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The row's name is expanded to all numbers of that contact, so records of every
				// number of the contact are removed, not only the one shown.
				ArrayList<String> numbers = ContactManager.getInstance()
						.numbersOfName(recordAdapter.getName(clickedIndex));
				recordManager.removeRecords(numbers);
				recordAdapter.reloadData(true);
			}
		};

		// 长按后询问是否删除该联系人的记录
		recordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id)
			{
				// The position is kept in a field because the dialog listener runs later and needs
				// it.
				clickedIndex = pos;
				CustomDialog.showAlert(RecordView.this, "删除", "是否删除该联系人的联系记录？",
						"是", removeListener, "否", null);
				// Returning true consumes the long press, so the normal item click does not also
				// open the details.
				return true;
			}
		});

		// 清除所有
		Button clearButton = (Button) findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// posListener is read when the button is clicked, by which time onCreate has
				// assigned it below.
				CustomDialog.showAlert(RecordView.this, "删除", "是否删除所有的联系记录？",
						"确定", posListener, "取消", null);
			}
		});

		posListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Deletes the current user's rows from the database and memory before the list is
				// rebuilt.
				recordManager.clearRecords();
				recordAdapter.reloadData(true);
				CustomDialog.hiddenDialog();
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The adapter is built only once; later resumes just reload it.
		if (firstShow)
		{
			initView();
			firstShow = false;
		}
		refreshView();
	}

	private void initView()
	{
		recordList = recordManager.getIndexRecords();
		recordAdapter = new RecordViewAdapter(this);
		recordListView.setAdapter(recordAdapter);
	}

	private void refreshView()
	{
		recordAdapter.reloadData(true);
	}
}
