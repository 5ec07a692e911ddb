/*
 * Shows the calling packages that can be bought, grouped by type, lets the user narrow the list to
 * one type through a drop-down popup, and opens RechargeActivity for the package tapped. Package
 * data comes from the ComboManager singleton. If its load has already finished, the list is read
 * at creation; otherwise, and on each pull-to-refresh, a broadcast receiver waits for the
 * COMBO_COMPLETE action and passes the new list to ComboAdapter. Popup items carry a type id as
 * their tag, and their clicks come back through onClick to filterType, which rebuilds
 * currentCombos and hands it to the adapter. When external storage is mounted, row images come
 * from files in ConfigUtil.imgDir; otherwise they come from the static soft-reference cache.
 * LoadImageAsyncTask fetches any image found in neither place.
 */
package com.calbevex.QQVoice.More;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.More.LoadImageAsyncTask.LoadImageCallBack;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.entity.Combo;
import com.calbevex.QQVoice.entity.ComboType;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.QQVoice.view.RefreshListView;
import com.calbevex.QQVoice.view.RefreshListView.OnRefreshListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComboActivity extends BaseActivity implements OnClickListener{
	
	public final static String TAG = "ComboActivity";
	
	private Button btn_back;
	private Button btn_exit;
	private RefreshListView lv_combos;
	private ComboAdapter comboAdapter;
	private RelativeLayout layout_comboTypeSelect;
	private TextView tv_comboType;
	private TextView tv_comboDes;
	private ImageView iv_topIcon;
	private PopupWindow popupWindow;
	
	private ComboManager comboManager;
	private BroadcastReceiver comboReceiver;
	/**
	 * Full list last read from ComboManager; it stays null when the load had not finished at
	 * creation, and the adapter then starts with its own empty list.
	 */
	private ArrayList<Combo> combos;
	private CustomDialog loadingDialog;
	
	boolean isscrolling = false;
	/**
	 * After the first filterType call this same list object is also the adapter's data, so
	 * clearing it changes what the adapter holds until setData notifies the view again.
	 */
	private ArrayList<Combo> currentCombos = new ArrayList<Combo>();
	/**
	 * Id of the type being shown; ALL_CARD means no filtering. It is set from the tag of a tapped
	 * popup item.
	 */
	private String currentType = ComboManager.ALL_CARD;
	/**
	 * Used both as the request code for RechargeActivity and as the result code that makes this
	 * screen finish.
	 */
	public final static int RECHARE_REQUEST_CODE = 10;
	
	/**
	 * Bitmaps keyed by image URL, read only when external storage is not mounted. Soft references
	 * let the runtime reclaim them under memory pressure, and a reclaimed image is then loaded
	 * again. The field is static and is replaced on each onCreate.
	 */
	public static Map<String, SoftReference<Bitmap>> imageCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.combos);
		super.onCreate(savedInstanceState);
		
		init();
		btn_back.setOnClickListener(this);
		
		comboManager = ComboManager.getInstance();
		
		// If the manager's load has already finished, the list is read now; otherwise combos stays
		// null and the receiver supplies the data when the completion broadcast arrives.
		if(ComboManager.isloadComplete){
			combos = comboManager.getCombos();
			// Any result code other than 1 counts as a failed load, and the toast invites a
			// pull-down to retry.
			if(ComboManager.getResultCode() != 1){
				Toast.makeText(ComboActivity.this, "获取套餐失败，可下列进行重新获取套餐！", Toast.LENGTH_SHORT).show();
			}
		}else{
			registComboReceiver();
		}
		
		comboAdapter = new ComboAdapter(combos,this);
		lv_combos.setBackgroundDrawable(null);
		lv_combos.setDividerHeight(0);
		lv_combos.setAdapter(comboAdapter);
		lv_combos.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a network the refresh header is closed at once and no request is made.
				if(!Util.checkNetwork(ComboActivity.this)){
					lv_combos.onRefreshComplete();
				}else{
					// The receiver is registered before loadCombo starts so the completion
					// broadcast is not missed; registComboReceiver does nothing if a receiver
					// already exists.
					ComboManager.isRefresh = true;
					registComboReceiver();
					comboManager.loadCombo();
				}
			}
		});
		
        layout_comboTypeSelect.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        
        imageCache = new HashMap<String, SoftReference<Bitmap>>();  
	}

	public void init(){
		lv_combos = (RefreshListView)findViewById(R.id.combos_listview);
		btn_back = (Button)findViewById(R.id.back_button);
		btn_exit = (Button)findViewById(R.id.exit_button);
		tv_comboDes = (TextView)findViewById(R.id.type_descript_tv);
		tv_comboType = (TextView)findViewById(R.id.type_name_tv);
		layout_comboTypeSelect = (RelativeLayout)findViewById(R.id.type_select_linearlayout);
	}
	
	private void showLoadingView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		ProgressBar progressBar = (ProgressBar) inflater.inflate(R.layout.progressbar,null);
		loadingDialog = CustomDialog.showCustomDialog(this, "正在加载，请稍候...", progressBar, "确定", null,null, null, false);
	}

	/**
	 * Finishes only when RechargeActivity answers this request with a result code equal to
	 * RECHARE_REQUEST_CODE; any other result leaves the list open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RECHARE_REQUEST_CODE && resultCode == RECHARE_REQUEST_CODE){
          finish();
		}	
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			finish();
			break;
		case R.id.exit_button:
			finish();
			break;
		case R.id.combo_type_item_ll:
			// Items built in showComboType carry their ComboType id as the tag.
			currentType = (String) v.getTag();
			filterType();
			break;
		case R.id.type_select_linearlayout:
			// Tapping the selector toggles the popup; hideComboType sets popupWindow to null, so
			// the next tap opens it again.
			if(popupWindow != null && popupWindow.isShowing()){
				hideComboType();	
			}else{
				showComboType();
			}	
			break;
		}
	}
	/**
	 * Hands the chosen combo to RechargeActivity through its static currentCombo field rather than
	 * the intent, then waits for a result under RECHARE_REQUEST_CODE.
	 */
	public void recharge(Combo c){
		Intent rechargeIntent = new Intent(ComboActivity.this, RechargeActivity.class);
		RechargeActivity.currentCombo = c;
		rechargeIntent.putExtra("recharge", true);
		startActivityForResult(rechargeIntent,RECHARE_REQUEST_CODE);
	}
	/**
	 * filter all of combos with combo type
	 */
     public void filterType(){
		
		// Closes the popup first, then rebuilds currentCombos from the manager's full lists. For a
		// specific type, the header shows the matching ComboType's name and, only when that name
		// is not null, its description. If no ComboType has that id, the header is left unchanged
		// and the list stays empty, which triggers the no-combo toast. Otherwise only combos whose
		// typeId equals currentType are copied, in their original order.
		hideComboType();
		currentCombos.clear();
		if(!ComboManager.ALL_CARD.equals(currentType)){
			
			boolean ishas = false;
			Iterator<ComboType> typeIterator = comboManager.getComboTypes().iterator();
			while(typeIterator.hasNext()){
				ComboType ct = typeIterator.next();
				if(currentType.equals(ct.getId())){
					if(ct.getName() != null){
						tv_comboDes.setText(ct.getDescript());
					}
					tv_comboType.setText(ct.getName() + " :");
					ishas = true;
					break;
				}
			}
			if(ishas){
				Iterator<Combo> comboIterator = comboManager.getCombos().iterator();
				while(comboIterator.hasNext()){
					Combo c = comboIterator.next();
					if(currentType.equals(c.getTypeId())){
						currentCombos.add(c);
					}
				}
			}
		}else{
			// ALL_CARD copies every combo and sets fixed header text.
			currentCombos.addAll(comboManager.getCombos());
			tv_comboDes.setText("全  部  套  餐");
			tv_comboType.setText("全  部 :");
		}
		isHaveCombos(currentCombos);
		// setData keeps this very list object and notifies the view.
		comboAdapter.setData(currentCombos);
	}

	public void hideComboType() {
		
		// Restores the selector's normal background, undoing the highlight set in showComboType.
		layout_comboTypeSelect.setBackgroundResource(R.drawable.edit_item_bg_selector);
		// 点击空白消除。	
		if(popupWindow != null){
			View view = popupWindow.getContentView();
			if(view != null)
			{
				// Attaches a 100 ms animation that collapses the content view's height toward its
				// top edge, then dismisses the popup.
				ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,0.0f); //缩小动画
				sa.setDuration(100);
				view.setAnimation(sa);
			}
			
			popupWindow.dismiss(); 
			// onClick checks this field for null to tell whether a popup is open.
			popupWindow = null;
		}
	}

	public void showComboType(){
		LinearLayout comboTypeView = (LinearLayout)View.inflate(ComboActivity.this, R.layout.combo_type_layout, null);
		// Height in dip is 40 as a base plus 40 per type, so 3 types give 160 dip; it is converted
		// to pixels when the popup is built.
		int height = 40;
		int number = comboManager.getComboTypes().size();
		for(int i = 0 ;i < number ; i++){
			height += 40;
			ComboType ct = comboManager.getComboTypes().get(i);
			View ll_item_layout = View.inflate(ComboActivity.this, R.layout.combo_type_item, null);
			LinearLayout ll_item = (LinearLayout)ll_item_layout.findViewById(R.id.combo_type_item_ll);
			TextView tv_name = (TextView)ll_item_layout.findViewById(R.id.type_name_tv);
			TextView tv_descript = (TextView)ll_item_layout.findViewById(R.id.type_descript_tv);
			View iv_comboTypeLine = ll_item_layout.findViewById(R.id.combo_type_line);
			tv_name.setText(ct.getName() + "：");
			tv_descript.setText(ct.getDescript());
			// Item clicks go to this activity's onClick, which reads the tag as the selected type
			// id.
			ll_item.setOnClickListener(this);
			ll_item.setTag(ct.getId());
			
			//小于5个套餐分类，红色显示1个；不少于5个分类，红色显示2个
			if(number >= 5){
				
				// Example: with 6 types, items 0 and 1 get red text; with 4 types, only item 0
				// does.
				if(i < 2){
					tv_descript.setTextColor(getResources().getColor(R.color.color_red2white));
					tv_name.setTextColor(getResources().getColor(R.color.color_red2white));
				}
			}else{
				if(i < 1){
					tv_descript.setTextColor(getResources().getColor(R.color.color_red2white));
					tv_name.setTextColor(getResources().getColor(R.color.color_red2white));
				}	
			}
			// The last item hides its separator line.
			if(i == (number - 1)){
				iv_comboTypeLine.setVisibility(View.GONE);
			}
			comboTypeView.addView(ll_item_layout);
		}

		// The popup takes the selector bar's measured width, and the final true argument makes it
		// focusable.
		int width = layout_comboTypeSelect.getMeasuredWidth();
		popupWindow = new PopupWindow(comboTypeView, width, Util.DipToPixels(ComboActivity.this, height), true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f,0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,0.0f);  //放大动画
		sa.setDuration(100);
		comboTypeView.startAnimation(sa);
		
		// getLocationInWindow fills this array with the bar's x and y in the window.
		int[] location = new int[2];
		location[0] = 0; 
		location[1] = 0; 
		layout_comboTypeSelect.setBackgroundResource(R.drawable.img_yellow_bg);
		layout_comboTypeSelect.getLocationInWindow(location);
		// The popup's y offset is the bar's bottom edge minus 7 pixels, so it slightly overlaps
		// the bar; a bar at y 100 with height 60 places it at 153.
		popupWindow.showAtLocation(layout_comboTypeSelect, Gravity.TOP, 0, location[1]+layout_comboTypeSelect.getMeasuredHeight()-7);		

	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A receiver exists only if registComboReceiver ran, and unregistering one that was never
		// registered throws, hence the null check.
		if(comboReceiver != null){
			unregisterReceiver(comboReceiver);
			comboReceiver = null;
		}
		
	}

	public void registComboReceiver(){
		// The receiver is created and registered once, until onDestroy.
		if(comboReceiver == null){
			comboReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A missing resultCode extra falls back to 101, which is treated as a failure,
					// like any value other than 1.
					int resultCode = intent.getIntExtra("resultCode", 101);
					boolean isfresh = intent.getBooleanExtra("refresh", false);
					if(resultCode == 1){
						// On success the full list is shown first, with a toast if it is empty.
						combos = comboManager.getCombos();
						isHaveCombos(combos);
						comboAdapter.setData(combos);
					}else{
						Toast.makeText(ComboActivity.this, "获取套餐失败,可下拉进行重新获取！", Toast.LENGTH_SHORT).show();
					}
					// For a pull-to-refresh, the header is closed and filterType reapplies the
					// selected type to the new data, replacing the full list set just above.
					if(isfresh){
						lv_combos.onRefreshComplete();
						filterType();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ComboManager.COMBO_COMPLETE);
			// Priority matters only for ordered broadcasts, where 1000 places this receiver early.
			filter.setPriority(1000);
			registerReceiver(comboReceiver, filter);
		}
	}
	private void isHaveCombos(List<Combo> combos) {
		// A null list is silent; only a non-null empty list shows the no-combo toast.
		if(combos != null && combos.size() == 0){
			Toast.makeText(ComboActivity.this, getResources().getString(R.string.no_combo), Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Any touch that no view consumes reaches the activity and closes the popup.
		hideComboType();
		return super.onTouchEvent(event);
	}
	
	/**
	 *  计算分钟均价（小数点后保留3位）
	 * @param fee 费用
	 * @param account 账户金额
	 */
	public String avgPrice(String fee, String account){
		// The result is fee divided by account and then by 0.1, that is fee times 10 over account:
		// fee "10" and account "2000" give 0.05, formatted "0.050". Any parse failure, including a
		// null argument, returns the empty string.
		String s = "";
		try{
			double price = Double.valueOf(fee);
			double acc = Double.valueOf(account);
			double avgPrice = price/acc/0.1;
			NumberFormat formatter = new DecimalFormat("#0.000");   
			s = formatter.format(avgPrice);
		}catch (Exception e) {}
		
		return s;
	}
	
	/**
	 * 到账金额（除以100，保留2位小数）
	 * @param account
	 */
	public String arriveAccount(String account){
		// For example, "4500" gives 45.0, formatted "45.00"; a value that fails to parse returns
		// the empty string.
		String s = "";
		try{
			double avgPrice = Double.valueOf(account)/100;
			s = String.format("%.2f", avgPrice);
		}catch (Exception e) {
		}
		
		return s;
	}
	
	/**
	 * Binds combos to combo_item rows, drawing a type header above the first row of each run of
	 * same-type combos and a separator between rows within a run.
	 */
	private class ComboAdapter extends BaseAdapter
	{
		/**
		 * Never null: the constructor substitutes an empty list, and setData ignores null.
		 */
		private ArrayList<Combo> combos;
		/**
		 * Combo of the row bound most recently, shared across getView calls.
		 */
		private Combo c;
		private Context context;
		public ComboAdapter(ArrayList<Combo> _combos,Context _context){
			if(_combos != null){
				combos = _combos;
			}else{
				combos = new ArrayList<Combo>();
			}
			context = _context;
		}
		
		public void setData(ArrayList<Combo> _combos ){
			if(_combos != null){
				combos = _combos;
			}
			// Notifies even when null was passed, so the current list is redrawn.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return combos.size();
		}

		@Override
		public Object getItem(int position) {
			return combos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row looks up its child views once and keeps them in a ViewHolder tag; recycled
			// rows reuse that holder, so the underlined buy text set here carries over.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ComboActivity.this, R.layout.combo_item, null);
					holder.iv_comboImage= (ImageView) convertView.findViewById(R.id.comboImage_imageview);
					
					holder.tv_comboAccount = (TextView)convertView.findViewById(R.id.comboAccount_textView);
					holder.tv_comboPrice = (TextView)convertView.findViewById(R.id.comboPrice_textView);
					holder.tv_typeDesc = (TextView)convertView.findViewById(R.id.combo_typeDesc_tv);
					holder.tv_typeName = (TextView)convertView.findViewById(R.id.combo_typeName_tv);
					holder.ll_comboHead = (LinearLayout)convertView.findViewById(R.id.combo_type_linearlayout);
					holder.tv_avgPrice = (TextView)convertView.findViewById(R.id.comboAvgPrice_textView);
					holder.tv_buy = (TextView)convertView.findViewById(R.id.combo_buy_tv);
					holder.tv_buy.setText(Util.setTextUnderline(getString(R.string.just_buy)));
					holder.tv_combpExpire = (TextView)convertView.findViewById(R.id.comboExpire_textView);
					holder.tv_comboLimit = (TextView)convertView.findViewById(R.id.comboLimit_textView);
					holder.iv_comboLine = convertView.findViewById(R.id.combo_line_iv);
					convertView.setBackgroundDrawable(null);
					convertView.setTag(holder);
			
				} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			c = combos.get(position);
			
			
			
			if(c != null){
				// Each type branch sets the visibility of the text views it uses, because a
				// recycled row keeps whatever state the previous combo left.
				if(ComboManager.MONTH_CARD.equals(c.getTypeId())){
					holder.tv_comboPrice.setText("价格：" +c.getFee() + "/月");
					holder.tv_comboLimit.setText("不限时段拨打");
					holder.tv_comboPrice.setVisibility(View.VISIBLE);
					holder.tv_comboLimit.setVisibility(View.VISIBLE);
					
					holder.tv_avgPrice.setVisibility(View.GONE);
					holder.tv_comboAccount.setVisibility(View.GONE);
					holder.tv_combpExpire.setVisibility(View.GONE);

				}else if(ComboManager.CALL_BACK_CARD.equals(c.getTypeId())){
					holder.tv_comboPrice.setText("价格："+c.getFee() + "元");
					holder.tv_comboAccount.setText("时长：" + c.getThreshold()+"分钟");
					holder.tv_combpExpire.setText("有效期："+c.getPeriodday() + "天");
					holder.tv_comboPrice.setVisibility(View.VISIBLE);
					holder.tv_comboAccount.setVisibility(View.VISIBLE);
					holder.tv_combpExpire.setVisibility(View.GONE);
					holder.tv_avgPrice.setVisibility(View.GONE);
					holder.tv_comboLimit.setVisibility(View.GONE);
					
				}else if(ComboManager.TELEPHONE_CHARGE_CARD.equals(c.getTypeId())){
					// The fee string is compared exactly: only "50.0" gets the fifty card texts
					// and image, and any other fee gets the hundred card ones.
					if("50.0".equals(c.getFee())){
						holder.tv_comboPrice.setText("服务费："+"5.0元");
						holder.tv_comboAccount.setText("到账："+"45.0元");
						
						holder.iv_comboImage.setImageResource(R.drawable.fifty_card);
					}else{
						holder.tv_comboPrice.setText("服务费："+"5.0元");
						holder.tv_comboAccount.setText("到账："+"95.0元");
						holder.iv_comboImage.setImageResource(R.drawable.hundred_card);
					}
					
					// The loop below overwrites these fixed labels if a ComboType has this combo's
					// type id.
					holder.tv_typeName.setText("充值卡");
					holder.tv_typeDesc.setText("充值后可用于购买其它套餐");
					holder.tv_combpExpire.setText("有效期："+"360天");
					
					holder.tv_comboPrice.setVisibility(View.VISIBLE);
					holder.tv_comboAccount.setVisibility(View.VISIBLE);
					holder.tv_combpExpire.setVisibility(View.VISIBLE);
					holder.tv_avgPrice.setVisibility(View.GONE);
					holder.tv_comboLimit.setVisibility(View.GONE);
					
				}else{
					holder.tv_comboPrice.setText("价格：" +c.getFee() + "元");
					holder.tv_comboAccount.setText("到账："+arriveAccount(c.getThreshold())+ "元");
					holder.tv_avgPrice.setText("均价："+ avgPrice(c.getFee(), c.getThreshold()) + "元/分钟");
					
					holder.tv_comboPrice.setVisibility(View.VISIBLE);
					holder.tv_comboAccount.setVisibility(View.VISIBLE);
					holder.tv_combpExpire.setVisibility(View.GONE);
					holder.tv_avgPrice.setVisibility(View.VISIBLE);
					holder.tv_comboLimit.setVisibility(View.GONE);
				}
					
				// The header's name and description come from the ComboType whose id matches; if
				// several match, the last one wins.
				for(ComboType ct :comboManager.getComboTypes()){
					if(ct.getId().equals(c.getTypeId())){
						holder.tv_typeName.setText(ct.getName());
						holder.tv_typeDesc.setText(ct.getDescript());
					}
				}
				
				holder.ll_comboHead.setVisibility(View.VISIBLE);
				final String fileName = Util.getImageName(c.getImgUrl());
				
				// The header shows on the first row and wherever the type differs from the
				// previous row. A row that continues a type hides the header and shows the
				// separator, and the first row never has a separator.
				if(position > 0){
					Combo preCombo = combos.get(position -1);
					if(preCombo.getTypeId().equals(c.getTypeId())){
						holder.ll_comboHead.setVisibility(View.GONE);
						holder.iv_comboLine.setVisibility(View.VISIBLE);
					}else{
						holder.iv_comboLine.setVisibility(View.INVISIBLE);
						holder.ll_comboHead.setVisibility(View.VISIBLE);
					}
				}else{
					holder.iv_comboLine.setVisibility(View.GONE);
				}
				
				// The row's position is kept on the image so a late load for a former position is dropped.
				holder.iv_comboImage.setTag(Integer.valueOf(position));
				// When the URL yields an image name, the source depends on storage: a mounted
				// external card means a file under ConfigUtil.imgDir; otherwise it means the
				// in-memory imageCache.
				if(fileName != null)
				{
					final String path = c.getImgUrl();
					
					if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
						File f = new File(ConfigUtil.imgDir, fileName);
						// A missing file starts an async load whose beforeImageLoad sets the
						// default image; on this path the result is not stored in imageCache.
						if(!f.exists()){
							ViewHolder holder1 = holder;
							LoadImageAsyncTask task = new LoadImageAsyncTask(new LoadImageCallBack() {
								ViewHolder holder = holder1;
								int id = position;
								
								@Override
								public void beforeImageLoad() {
									holder.iv_comboImage.setImageResource(R.drawable.combo_default);
								}
								
								@Override
								public void afterImageLoad(Bitmap result) {
									Integer tag = (Integer) holder.iv_comboImage.getTag();
									// 只在该视图仍显示同一位置时设置图片
									if(id == tag.intValue() && result != null){
										holder.iv_comboImage.setImageBitmap(result);
									}
									
								}
							});
							task.execute(path);
						}else{
							// An existing file is decoded synchronously on the UI thread each time
							// the row is bound.
							Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
							holder.iv_comboImage.setImageBitmap(bm);
						}
					}else{
						Bitmap bitmap = null;
						// A cleared soft reference yields null, which falls through to a fresh
						// load.
						if (imageCache.containsKey(path)) {  
			                SoftReference<Bitmap> softReference = imageCache.get(path);  
			                bitmap = softReference.get();  
			            }    
						if (bitmap != null) {  
							holder.iv_comboImage.setImageBitmap(bitmap);
						}else{
							ViewHolder holder1 = holder;
							LoadImageAsyncTask task = new LoadImageAsyncTask(new LoadImageCallBack() {
								ViewHolder holder = holder1;
								int id = position;
								String imgUrl = path;
								
								@Override
								public void beforeImageLoad() {
									holder.iv_comboImage.setImageResource(R.drawable.combo_default);
								}
								
								@Override
								public void afterImageLoad(Bitmap result) {
									Integer tag = (Integer) holder.iv_comboImage.getTag();
									if(id == tag.intValue() && result != null){
										holder.iv_comboImage.setImageBitmap(result);
										Logger.i(TAG, "img Url"+ imgUrl + "combo id" + id);
										// Only a result that still matches the row's position is
										// cached, keyed by its URL.
										imageCache.put(imgUrl, new SoftReference<Bitmap>(result));
									}
									
								}
							});
							task.execute(path);
						}
					}
					
				}else{
					// Without an image name, charge cards keep the card image set above, and every
					// other type gets the default.
					if(!ComboManager.TELEPHONE_CHARGE_CARD.equals(c.getTypeId()))
					holder.iv_comboImage.setImageResource(R.drawable.combo_default);
				}
				holder.iv_comboImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads combos at click time, so the position indexes whatever list the
						// adapter holds at that moment.
						recharge(combos.get(position));
					}
				});
				
				holder.tv_buy.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						recharge(combos.get(position));
					}
				});
						
			}
			return convertView;
		}
	}
	
	/**
	 * Holds a row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		ImageView iv_comboImage;
		View iv_comboLine;
		TextView tv_typeName;
		TextView tv_typeDesc;
		TextView tv_comboAccount;
		TextView tv_comboPrice;
		TextView tv_avgPrice;
		TextView tv_combpExpire; 
		TextView tv_comboLimit;
		TextView tv_buy;
		LinearLayout ll_comboHead;
	}

}
