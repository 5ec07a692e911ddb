/*
 * Shows the user's activity records in a list. onCreate wires the buttons, attaches an adapter to
 * an empty list and starts RecordSyncTask, which fetches records through HttpInterface and parses
 * them with ParserUtil while a progress dialog is shown. A result code of 1 either fills the
 * adapter or, with no records, swaps the list for an empty-state panel. Any other code is reported
 * through HttpUtil.alertWebError. The exit button finishes with result code 10 for the caller.
 */
package com.calbevex.QQVoice.More;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.entity.ActivityRecord;
import com.calbevex.QQVoice.entity.ActivityRecordResult;
import com.calbevex.QQVoice.parsers.ParserUtil;
import com.calbevex.QQVoice.utils.Logger;

import java.util.ArrayList;

public class ActivitiesRecordActivity extends BaseActivity implements OnClickListener {
	
	private static final String TAG = "ActivitiesRecordActivity";
	
	private Button btn_back;
	private Button btn_exit;
	private LinearLayout ll_noActivity;
	private Button btn_goActivity;
	
	
	private CustomDialog dialog;
	private ListView lv_activitiesRecord;
	private ActivityRecordAdapter adapter;
	private ArrayList<ActivityRecord> ars;
	
	private DialogInterface.OnClickListener exitListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_record);
		super.onCreate(savedInstanceState);
		
		// init must run before setlinstener and before the adapter is attached, since both use the
		// views it looks up.
		init();
		setlinstener();
		ars 		= new ArrayList<ActivityRecord>();
		adapter 	= new ActivityRecordAdapter(ars, this);
		lv_activitiesRecord.setAdapter(adapter);
		loadRecords();
		
		exitListener = new ExitActivityListener(this);
	}
	
	public void loadRecords() {
		new RecordSyncTask().execute();
	}
	
	public void init() {
		btn_back = (Button)findViewById(R.id.back_button);
		btn_exit = (Button)findViewById(R.id.exit_button);
		lv_activitiesRecord = (ListView)findViewById(R.id.activites_listview);
		ll_noActivity = (LinearLayout)findViewById(R.id.no_activity_ll);
		
		btn_goActivity = (Button)findViewById(R.id.btn_go_activity);
	}
	
	public void setlinstener() {
		btn_back.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btn_goActivity.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.exit_button:
			// The launching activity receives result code 10. The back and go-activity buttons
			// finish without setting a result.
			setResult(10);
			finish();
			break;
		case R.id.btn_go_activity:
			finish();
			break;
		default:
			break;
		}
	}
	
	private class RecordSyncTask extends AsyncTask<Void, Void, ActivityRecordResult> {
		@Override
		protected ActivityRecordResult doInBackground(Void... params) {
			// If fetching or parsing throws, this default object is returned, and its result code
			// decides the branch in onPostExecute.
			ActivityRecordResult arr = new ActivityRecordResult();
			try {
				arr = ParserUtil.getInstance().parserRecordResult(HttpInterface.getInstance().getActivityRecords());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return arr;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = CustomDialog.showProgressDialog(ActivitiesRecordActivity.this, "正在获取活动记录..", "确定", null);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ActivityRecordResult result) {
			super.onPostExecute(result);
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			
			int res = result.getResult();
			Logger.i(TAG, "result code:"+res);
			
			if(res == 1){
				// Replaces this activity's list reference; the adapter only sees the new list
				// through setData below.
				ars = result.getArs();
				Logger.i(TAG, "ars size:"+(ars == null ? 0 : ars.size()));
				
				// Either null or an empty list hides the ListView and shows the no-activity panel.
				if(ars == null || ars.size() == 0){
					lv_activitiesRecord.setVisibility(View.GONE);
					ll_noActivity.setVisibility(View.VISIBLE);
					
				} else {
					adapter.setData(ars);
				}
			} else if(!isFinishing()){
				HttpUtil.alertWebError(ActivitiesRecordActivity.this, res, "提示");
			}				
		}
	}
	
	private class ActivityRecordAdapter extends BaseAdapter{
		private ArrayList<ActivityRecord> ars;
		private Context context;
		
		/**
		 * A null list is swapped for an empty one, so getCount and getItem never work on null;
		 * setData keeps the same rule.
		 */
		public ActivityRecordAdapter(ArrayList<ActivityRecord> ars, Context context) {
			if(ars == null){
				this.ars = new ArrayList<ActivityRecord>();
			} else {
				this.ars = ars;
			}
			
			this.context = context;
			Logger.i(TAG, "ars length"+this.ars.size());
		}
		
		public void setData(ArrayList<ActivityRecord> _ars) {
			if(_ars == null){
				ars = new ArrayList<ActivityRecord>();
			} else {
				ars = _ars;
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return ars.size();
		}

		@Override
		public Object getItem(int position) {
			return ars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView carries its ViewHolder in its tag, so row views are looked up
			// only when a row is first inflated.
			ViewHolder holder = null;
			View view = null;
			if(convertView == null){
				holder = new ViewHolder();
				view = View.inflate(context, R.layout.activity_record_item, null);
				holder.tv_number = (TextView)view.findViewById(R.id.activity_number_tv);
				holder.tv_name = (TextView)view.findViewById(R.id.activity_name_tv);
				holder.tv_telephoneRecharge = (TextView)view.findViewById(R.id.activity_fee_tv);
				holder.tv_time = (TextView)view.findViewById(R.id.activity_time_tv);
				holder.iv_line = view.findViewById(R.id.activity_bottom_line_view);
				holder.ll_item = (LinearLayout)view.findViewById(R.id.activity_item_linearlayout);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			ActivityRecord ar = ars.get(position);
			Logger.i(TAG, ar.toString());
			if(ar != null){
				holder.tv_name.setText(ar.getActivityName());
				// The int sum is done before the string join, so position 0 shows "1".
				holder.tv_number.setText(position+1+"");
				holder.tv_telephoneRecharge.setText(ar.getTelephoneRecharge());
				holder.tv_time.setText(ar.getActivityTime());
				
			}
			return view;
		}
		
	}
	
	/**
	 * Caches one row's child views.
	 */
	static class ViewHolder {
		TextView tv_name;
		TextView tv_number;
		TextView tv_telephoneRecharge;
		TextView tv_time;
		View iv_line;
		LinearLayout ll_item;
	}
}
