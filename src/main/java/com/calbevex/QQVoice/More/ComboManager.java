/*
 * Fetches the list of purchasable combos and their types as XML from HttpInterface on a pooled
 * background thread, and reports completion with a COMBO_COMPLETE broadcast. loadCombo clears the
 * combos and queues ComboThread. That thread calls parse, whose android.sax listeners fill the
 * shared combo and combotype fields element by element and append each finished entry to the two
 * lists. The thread then sorts both lists and puts an "all combos" type first. isloadComplete and
 * the broadcast mark when the lists are ready, and the getters return those same list objects.
 * addLocalCombo is separate: it appends two fixed recharge-card entries to a list the caller
 * supplies.
 */
package com.calbevex.QQVoice.More;

import android.content.Intent;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.ThreadPoolUtil;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.entity.Combo;
import com.calbevex.QQVoice.entity.ComboType;
import com.calbevex.QQVoice.utils.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

public class ComboManager {
	public static final String TAG = "ComboManager";
	/**
	 * Broadcast action sent after every load, whether it succeeded or failed; its extras are
	 * "resultCode" (int) and "refresh" (boolean, copied from isRefresh).
	 */
	public static final String COMBO_COMPLETE = "com.calbevex.QQVoice.loadComboComplete";
	/**
	 * Set to true only by ComboThread after a load. The constructor and loadCombo set it to false.
	 */
	public static boolean isloadComplete ;
	/**
	 * Only read in this class, when the completion broadcast is built.
	 */
	public static boolean isRefresh = false;
	static private ComboManager cmInstance;
	/** 解析结果值*/
	private  static int resultCode = 0;
	/**
	 * Holds -1 after a failed fetch or parse, and also while parse has not yet seen a <result>
	 * element; otherwise it holds the integer text of <result>.
	 */
	public static int getResultCode() {
		return resultCode;
	}
	/** 全部套餐 */
	public static final String ALL_CARD = "-1";
	/**
	 * Type ids are strings, so ComboTypeComparator orders them as text, not as numbers.
	 */
	public static final String ACTIVITY_CARD = "0";
	public static final String TELEPHONE_CARD = "1";
	/** 月度卡 */
	public static final String MONTH_CARD = "2";
	/** 呼叫卡 */
	public static final String CALL_BACK_CARD = "3";
	/** 话费卡 */
	public static final String TELEPHONE_CHARGE_CARD = "4";
	
	/**
	 * These two fields hold the entry that the parse listeners are building now; every start event
	 * for <type> or <ware> replaces them with a new object.
	 */
	private ComboType combotype = null; //保存从XML中解析的套餐类型实体 
	private Combo combo = null; //保存从XML中解析的套餐实体 
	/**
	 * The constructor creates these list objects once, and later loads clear them in place, so a
	 * reference taken earlier sees every reload.
	 */
	private ArrayList<Combo> combos;
	private ArrayList<ComboType> comboTypes;
	
	/**
	 * The method is synchronized, so two threads calling it at the same time cannot each create an
	 * instance.
	 */
	public static  synchronized ComboManager getInstance(){
		if(cmInstance == null){
			cmInstance = new ComboManager();
		}
		return cmInstance;
	}
	private ComboManager(){		
		combos = new ArrayList<Combo>();
		comboTypes = new ArrayList<ComboType>();
		isloadComplete = false;
	}
	
	/**
	 * Returns at once, and the lists fill in later on the pool thread. combos is emptied here, but
	 * comboTypes keeps its old contents until parse clears it.
	 */
	public synchronized void loadCombo() {
		isloadComplete = false;
		combos.clear();
		ThreadPoolUtil.execute(new ComboThread());
	}
	
	public ArrayList<Combo> getCombos() {
		// The lists are assigned in the constructor and never set to null, so this returns the
		// live list rather than a copy.
		return combos == null ? new ArrayList<Combo>() : combos;
	}
	
	public ArrayList<ComboType> getComboTypes() {
		return comboTypes == null ? new ArrayList<ComboType>() : comboTypes;
	}
	
	/**
	 * Does nothing on null. Otherwise it appends two TELEPHONE_CHARGE_CARD entries whose fees are
	 * numeric strings, so ComboComparator can sort them by fee.
	 */
	public void addLocalCombo(ArrayList<Combo> _combos) {
		if(_combos != null) {
			Combo combo50 = new Combo();
			combo50.setFee("50.0");
			combo50.setName("50元充值卡");
			combo50.setDescript("50元充值卡");
			combo50.setTypeId(TELEPHONE_CHARGE_CARD);
			combo50.setPeriodday("360天");
			
			Combo combo100 = new Combo();
			combo100.setFee("100.0");
			combo100.setName("100元充值卡");
			combo100.setDescript("100元充值卡");
			combo100.setTypeId(TELEPHONE_CHARGE_CARD);
			combo100.setPeriodday("360天");
			
			_combos.add(combo50);
			_combos.add(combo100);
		}
	}
	
	private class ComboThread extends Thread {

		@Override
		public void run() {
			super.run();
			
			try {
				//通过接口刷新套餐
				InputStream comboinputStream  = HttpInterface.getInstance().getWare();
				// A failure is logged and reported as resultCode -1. The sorting, the all-combos
				// entry and the broadcast below still run, so listeners always get COMBO_COMPLETE.
				resultCode = parse(comboinputStream);
			} catch(Exception e) {
				// parse catches errors from Xml.parse itself, so this mainly handles a failure of
				// getWare. In that case parse never runs, and comboTypes still holds the previous
				// load's types.
				resultCode = -1;
				Logger.e(TAG, e.getMessage());
			}
			//对套餐数组进行排序
			Collections.sort(combos, new ComboComparator());
			Collections.sort(comboTypes, new ComboTypeComparator());
			
			//在第一页插入全部套餐按钮
			ComboType comboType = new ComboType(ALL_CARD, "套  餐", "全 部 套 餐", null);
			// Removes the first entry equal to the synthetic type (by ComboType.equals) before
			// inserting it at index 0, so it is not listed twice.
			if(comboTypes.contains(comboType)) {
				comboTypes.remove(comboType);
			}
			comboTypes.add(0, comboType);
				
			// Set before the broadcast, so any receiver already sees true.
			isloadComplete = true;
			Intent loadComboIntent = new Intent();
			loadComboIntent.setAction(COMBO_COMPLETE);
			loadComboIntent.putExtra("resultCode", resultCode);
			loadComboIntent.putExtra("refresh", isRefresh);
			QQVoiceApp.getInstance().sendBroadcast(loadComboIntent);
		}
	}
	private class ComboComparator implements Comparator<Combo> {

		@Override
		public int compare(Combo object1, Combo object2) {
			// Combos with the same type id are ordered by numeric fee: "50.0" comes before
			// "100.0", whereas a text compare would put "100.0" first. Different types are ordered
			// by id, ignoring case. Every combo needs a non-null typeId and a fee that parses as a
			// double.
			if(object1.getTypeId().equals(object2.getTypeId())){
				return Double.compare(Double.parseDouble(object1.getFee()), Double.parseDouble(object2.getFee()));
			} else {
				return object1.getTypeId().compareToIgnoreCase(object2.getTypeId());
			}
		}
		
	}
	
	private class ComboTypeComparator implements Comparator<ComboType> {

		@Override
		public int compare(ComboType object1, ComboType object2) {
			// This is a text comparison, so "10" sorts before "2" and "-1" before "0".
			return object1.getId().compareTo(object2.getId());
		}
		
	}
	public int parse(InputStream inStream){
		combos.clear();
		comboTypes.clear();
		resultCode = -1;
		
		RootElement root = new RootElement("root");
		
		Element result = root.getChild("result");
		result.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				Logger.i(TAG, "resultcode" + body);
				// A non-numeric or empty body throws here and ends the whole parse as a failure. A
				// missing <result> leaves the -1 that parse starts with.
				resultCode = Integer.parseInt(body);
			}
			
		});
		
		Element type = root.getChild("type");
		//覆写ElementListener接口的start()和end()方法来给元素添加起始和结束事件监听器
		type.setElementListener(new ElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				// The child listeners for <id>, <name>, <desc> and <rule> write into this object
				// until the matching end event adds it.
				combotype = new ComboType();
			}
			
			@Override
			public void end() {
				// A later <type> equal to an earlier one replaces it and moves it to the end of
				// the list; sorting fixes the order afterwards.
				if(comboTypes.contains(combotype)) {
					comboTypes.remove(combotype);
				}
				comboTypes.add(combotype);
			}
		});
		Element id = type.getChild("id");
		//通过setEndTextElementListener方法来给元素添加一个监听器，监听器监听从元素标签中截取的文本数据，
		id.setEndTextElementListener(new EndTextElementListener(){
			//重写该<id>的内容方法
			public void end(String body) {
				combotype.setId(body);
			}
			
		});
		Element name = type.getChild("name");
		name.setEndTextElementListener(new EndTextElementListener(){
			//重写该<name>的内容方法
			public void end(String body) {
				combotype.setName(body);
			}
			
		});
		Element desc = type.getChild("desc");
		desc.setEndTextElementListener(new EndTextElementListener(){
			//重写该<desc>的内容方法
			public void end(String body) {
				combotype.setDescript(body);
			}
			
		}); 
		Element rule = type.getChild("rule");
		rule.setEndTextElementListener(new EndTextElementListener(){
			//重写该<rule>的内容方法
			public void end(String body) {
				Logger.i(TAG, "rule"+body);
				// Trims the body, then splits it on '^', so "a^b^c" becomes ["a","b","c"].
				combotype.setRule(body.trim().split("\\^"));
			}
			
		});
		
		// This local variable hides the combo field, which is why the listeners below write
		// through ComboManager.this.combo.
		Element combo = root.getChild("ware");
		combo.setElementListener(new ElementListener() {
			
			@Override
			public void start(Attributes attributes) {	
				Logger.i(TAG, "combo begin");
				ComboManager.this.combo = new Combo();
			}
			
			@Override
			public void end() {
				Logger.i(TAG, "combo end");
				
				// Entries that fail isValid are dropped. Valid ones are inserted at the front, so
				// before sorting the list is in reverse document order.
				if(ComboManager.this.combo != null && ComboManager.this.combo.isValid()){
					Logger.i(TAG, "combo name:"+ComboManager.this.combo.getName());
					combos.add(0, ComboManager.this.combo);
				}
			}
		});
		
		Element wid = combo.getChild("id");
		wid.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Logger.i(TAG, "id:"+body);
				ComboManager.this.combo.setId(body);
			}
			
		});
		
		Element name2 = combo.getChild("name");
		name2.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Logger.i(TAG, "name:"+body);
				ComboManager.this.combo.setName(body);
			}
			
		});
		
		Element wdesc = combo.getChild("desc");
		wdesc.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Logger.i(TAG, "desc:"+body);
				ComboManager.this.combo.setDescript(body);
			}
			
		});
		
		Element imgUrl = combo.getChild("imageUrl");
		imgUrl.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Logger.i(TAG, "imgUrl:"+body);
				ComboManager.this.combo.setImgUrl(body);
			}
			
		});
		
		Element wfee = combo.getChild("fee");
		wfee.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Logger.i(TAG, "fee:"+body);
				ComboManager.this.combo.setFee(body);
			}
			
		});       
		
		Element typeId = combo.getChild("typeId");
		typeId.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				Logger.i(TAG, "typeId:"+body);
				ComboManager.this.combo.setTypeId(body);
			}
		});
		
		Element threshold = combo.getChild("threshold");
		threshold.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				Logger.i(TAG, "thresholdNode:"+body);
				ComboManager.this.combo.setThreshold(body);
			}
		});
		
		Element periodday = combo.getChild("periodday");
		periodday.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				Logger.i(TAG, "periodday:"+body);
				ComboManager.this.combo.setPeriodday(body);
			}
		});
		
		try {
			// The listeners registered above fire during this call, on this same thread.
			Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e1) {
			e1.printStackTrace();
			resultCode = -1;
		}
		return resultCode;
	}
	
}
