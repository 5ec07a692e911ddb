/*
 * Feeds one contact's record rows to a list. The constructor loads records for the given numbers
 * from the shared RecordManager. getView fills a recycled row for each record, and tapping a row
 * stores its number and asks the user to confirm the call. Confirming runs callAction, which
 * either starts a callback or places a direct call through QQVoiceCore and then opens the outgoing
 * call screen. reloadData swaps in RecordManager's detail records, so what it shows depends on
 * earlier loadRecords calls on that shared manager.
 */
package com.calbevex.QQVoice.Record;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.Callbacker;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.Phone.CallView;
import com.calbevex.QQVoice.R;

import java.util.ArrayList;

public class RecordInfoAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<RecordData> recordList;
	private RecordManager recordManager;
	private String name;
	/**
	 * Set by the last row tap and read later by callAction; a single field serves all rows, so
	 * confirming always dials the most recently tapped number.
	 */
	private String clickedNumber;
	/**
	 * Built once and shared by every row's confirmation dialog; it dismisses the dialog before
	 * dialing.
	 */
	private DialogInterface.OnClickListener callListener;

	public RecordInfoAdapter(Context ctx, String name, ArrayList<String> numbers) {
		this.recordManager = RecordManager.getInstance(ctx);
		this.ctx = ctx;
		this.name = name;
		this.recordList = recordManager.loadRecords(numbers, false);
		
		callListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callAction();	
			}
		};
	}

	public void add(RecordData record) {
		recordList.add(record);
		notifyDataSetChanged();
	}
	
	public void setData(ArrayList<RecordData> list) {
		this.recordList = list;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the whole list object rather than appending; pass false to defer the redraw to a
	 * later notify.
	 */
	public void reloadData(boolean notify) {
		recordList = recordManager.getDetailRecords();
		if (notify) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		ViewHolder holder;
		// Holder pattern: a new row is inflated and its four views are looked up once, then cached
		// in the tag so recycled rows skip findViewById.
		if (convertView == null) {
			view = View.inflate(ctx, R.layout.calllog_detail_item, null);
			holder = new ViewHolder();
			holder.iv_type = (ImageView) view.findViewById(R.id.calllog_type_iv);
			holder.tv_date = (TextView) view.findViewById(R.id.calllog_date_tv);
			holder.tv_number = (TextView) view.findViewById(R.id.calllog_number_tv);
			holder.tv_time = (TextView) view.findViewById(R.id.calllog_time_tv);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		final RecordData record = recordList.get(position);
		// Only RECORD_CALLOUT gets the outgoing icon; every other type, message types and missed
		// calls included, shows the incoming icon.
		if (record.getType() == RecordData.RECORD_CALLOUT) {
			holder.iv_type.setImageResource(R.drawable.icon_callout_selector);
		} else {
			holder.iv_type.setImageResource(R.drawable.icon_callin_selector);
		}
		holder.tv_number.setText(record.getNumber());
		holder.tv_date.setText(Util.formatTime(record.getTime()));
		// The record's content string is what fills the time view.
		holder.tv_time.setText(record.getContent());

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedNumber = record.getNumber();
				CustomDialog.showAlert(ctx, null, "呼叫" + name + "(" + clickedNumber + ")?",
						"确定", callListener,
						"取消", null);
			}
		});
		return view;
	}
	
	private void callAction() {
		// With the "Callback" setting on, the call goes through Callbacker; otherwise any nonzero
		// return from call shows the failure alert, and only zero opens CallView.
		if (ConfigUtil.getBoolean("Callback", false) == true) {
			Callbacker.startCallback(ctx, clickedNumber, null);
		} else {
			int ret = QQVoiceCore.getInstance().call(clickedNumber);
			if (ret != 0) {
				CustomDialog.showAlert(ctx, "呼叫失败",
						"抱歉，您的呼叫未成功发起，请稍后再试!", "确定", null, null, null);
			} else {
				CallView.showCallView(ctx, CallView.CALLTYPE_OUT, null,
						clickedNumber);
			}
		}
	}

	static class ViewHolder {
		ImageView iv_type;
		TextView tv_date;
		TextView tv_number;
		TextView tv_time;
	}
}
