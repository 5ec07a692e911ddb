/*
 * Shows the gift-credit activity center: a list holding one hard-coded activity entry, back and
 * exit buttons that both close the screen, and a records button. Tapping any row opens
 * ShareActivity with shareType "Lottery". The records button opens ActivitiesRecordActivity for a
 * result, and when that screen returns result code 10 this screen closes as well.
 */
package com.calbevex.QQVoice.More;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.entity.ActivityEntity;
import com.calbevex.QQVoice.view.RefreshListView;

import java.util.ArrayList;

/**
 * 赠送话费中心
 * 
 */
public class GiveChargeCenterActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * onActivityResult matches on this request code to tell the records screen's result apart from
	 * others.
	 */
	public static final int ACTIVITE_RECORD_REQUEST = 1;
	private ImageView iv_activityRecords; // 赠送话费记录Imageview
	private Button btn_back; // 返回按钮
	private Button btn_exit; // 退出按钮
	private RefreshListView listview; // 活动的listview
	private ArrayList<ActivityEntity> activiteyEntities; // 活动实体集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before init(), because every findViewById call there depends on
		// it.
		setContentView(R.layout.give_telephone_fee_center);
		super.onCreate(savedInstanceState);
		init();
		// Must run after init(), because it uses the fields that init() assigns; called earlier,
		// those fields would be null.
		setListener();
		// The list holds a single fixed entry. Its image URL is empty, and getView never loads an
		// image anyway.
		activiteyEntities = new ArrayList<ActivityEntity>();
		ActivityEntity ae = new ActivityEntity();
		ae.setCostTime("1分钟");
		ae.setImgUrl("");
		ae.setName("云话微博抽奖");
		ae.setResult("随机抽取10/50/100分钟");
		activiteyEntities.add(ae);
		listview.setAdapter(new ActivityAdapter(activiteyEntities, this));

	}

	/**
	 * 初始化控件
	 */
	public void init() {
		iv_activityRecords = (ImageView) findViewById(R.id.activities_record_button);
		btn_back = (Button) findViewById(R.id.back_button);
		btn_exit = (Button) findViewById(R.id.exit_button);
		listview = (RefreshListView) findViewById(R.id.activities_listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked position is ignored, so every row opens the same share screen.
				Intent shareIntent = new Intent(GiveChargeCenterActivity.this,
						ShareActivity.class);
				shareIntent.putExtra("shareType", "Lottery");
				startActivity(shareIntent);
			}
		});

	}

	/**
	 * 设置各个控件的监听器
	 */
	public void setListener() {
		iv_activityRecords.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// The back and exit buttons behave the same way: each one just finishes this activity.
			finish();
			break;
		case R.id.exit_button:
			finish();
			break;
		case R.id.activities_record_button:
			Intent activitesRecordIntent = new Intent(
					GiveChargeCenterActivity.this,
					ActivitiesRecordActivity.class);
			// Started for a result so that onActivityResult can close this screen when the records
			// screen asks for it.
			startActivityForResult(activitesRecordIntent,
					ACTIVITE_RECORD_REQUEST);
			break;
		default:
			break;
		}

	}

	/**
	 * 子activity退出进行finish
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITE_RECORD_REQUEST) {
			// Only result code 10 from the records screen closes this one; any other result leaves
			// it open.
			if (resultCode == 10) {
				this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * ListView 适配器
	 */
	private class ActivityAdapter extends BaseAdapter {
		private ArrayList<ActivityEntity> aes;
		private Context context;

		/**
		 * A null list is replaced with an empty one, so getCount returns 0 instead of throwing.
		 */
		public ActivityAdapter(
				ArrayList<ActivityEntity> activityEntities, Context context) {
			if (activityEntities != null) {
				aes = activityEntities;
			} else {
				aes = new ArrayList<ActivityEntity>();
			}
			this.context = context;
		}

		/**
		 * 设置数据源
		 */
		public void setData(ArrayList<ActivityEntity> activityEntities) {
			// Only swaps the list reference. The ListView shows the new data only after
			// notifyDataSetChanged, which this method does not call.
			aes = activityEntities;
		}

		@Override
		public int getCount() {
			return aes.size();
		}

		@Override
		public Object getItem(int position) {
			return aes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			// A new row is inflated and its child views are looked up once, then cached in a
			// ViewHolder tag. A recycled row reuses that holder instead of searching again.
			if (convertView == null) {
				view = View.inflate(context, R.layout.activits_item, null);
				holder = new ViewHolder();
				holder.iv_activityImage = (ImageView) view
						.findViewById(R.id.activity_imageview);
				holder.tv_activityTime = (TextView) view
						.findViewById(R.id.activity_costTime_tv);
				holder.tv_activityResult = (TextView) view
						.findViewById(R.id.activity_result_tv);
				holder.tv_activityName = (TextView) view
						.findViewById(R.id.activity_name_tv);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			// 为每项加载数据
			ActivityEntity ae = aes.get(position);
			// A null entry leaves whatever text the recycled row was already showing.
			if (ae != null) {
				holder.tv_activityName.setText(ae.getName());
				holder.tv_activityResult.setText(ae.getResult());
				// The text is a prefix plus the cost time, for example "任务时间：1分钟".
				holder.tv_activityTime.setText("任务时间："+ae.getCostTime());
			}
			return view;
		}

	}

	/**
	 * 复用缓存类
	 */
	static class ViewHolder {
		ImageView iv_activityImage;
		TextView tv_activityTime;
		TextView tv_activityResult;
		TextView tv_activityName;
	}

}
