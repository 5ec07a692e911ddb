/*
 * Provides one shared parser object whose methods each turn a server XML reply into a typed result
 * object. Record, lottery and base replies are read with a streaming pull parser; these return an
 * empty result for a null stream and find their tags at any depth. User info, balance and pay info
 * are read with a DOM parser that looks only at the root's direct child elements, and parse errors
 * propagate to the caller. parserUserInfo also writes or clears the stored bound phone in
 * ConfigUtil.
 */
package com.calbevex.QQVoice.parsers;

import android.util.Xml;

import com.calbevex.QQVoice.BaseResult;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.entity.ActivityRecord;
import com.calbevex.QQVoice.entity.ActivityRecordResult;
import com.calbevex.QQVoice.entity.BlanceResult;
import com.calbevex.QQVoice.entity.LotteryResult;
import com.calbevex.QQVoice.entity.PayInfoResult;
import com.calbevex.QQVoice.entity.UserInfoResult;
import com.calbevex.QQVoice.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParserUtil {
	private static final String TAG = "ParserUtil";
	private static ParserUtil instance;
	
	/**
	 * The method is synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static ParserUtil getInstance(){
		if(instance == null){
			instance = new ParserUtil();
		}
		
		return instance;
	}
	
	private ParserUtil(){
		
	}
	
	/**
	 * 解析查询充值记录
	 * @param is
	 * @return
	 * @throws XmlPullParserException
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public ActivityRecordResult parserRecordResult(InputStream is) throws XmlPullParserException, NumberFormatException, IOException{
		ActivityRecordResult result = new ActivityRecordResult();
		ArrayList<ActivityRecord> ars = new ArrayList<ActivityRecord>();
		
		ActivityRecord ar = null;
		
		// A null stream yields a result whose record list was never set.
		if (is != null) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType;
			// 事件类型
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				// Each of the tag checks below is a separate if, and every call to nextText leaves
				// the parser on that element's END_TAG.
				case XmlPullParser.START_TAG: //开始元素事件
					String name = parser.getName();
					Logger.i(TAG, "tag :" + name);
					String value = "";
					if("result".equals(name)){
						value = parser.nextText();
						Logger.i(TAG, "result :" + value);
						result.setResult(Integer.parseInt(value));
					}
					if("record".equals(parser.getName())){
						// Each opening record tag starts a new entry, and the name, time and award
						// tags that follow fill whichever record was opened most recently.
						ar = new ActivityRecord();
					}
					if("name".equals(name)){
						Logger.i(TAG, "name :" + value);
						value = parser.nextText();
						ar.setActivityName(value); 
					}
					if("time".equals(name)){
						try{
							value = parser.nextText();
							Logger.i(TAG, "time :" + value);
							SimpleDateFormat fromat = new SimpleDateFormat("yyyy-MM-dd");
							// The value is in epoch seconds and is scaled to milliseconds: 86400
							// becomes 86400000 ms, one day after the epoch, formatted as a date in
							// the device's default time zone.
							String date = fromat.format(new Date(Long.parseLong(value)*1000));
							ar.setActivityTime(date);
					   }catch(Exception e){
						   ar.setActivityTime("");
					   }
					}
					if("award".equals(name)){
						value = parser.nextText();
						Logger.i(TAG, "award :" + value);
						ar.setTelephoneRecharge(value);
					}
					break;
				case XmlPullParser.END_TAG:
					// A record joins the list only at its closing tag.
					if("record".equals(parser.getName())){
						ars.add(ar);
					}
					// The list is attached only when the closing root tag is seen; a reply with a
					// different root name returns no list.
					if("root".equals(parser.getName())){
						Logger.i(TAG, "ars size:" + ars.size());
						result.setArs(ars);
					}
					break;
				}
				// Moving on with next() after nextText skips past the END_TAG that nextText
				// stopped on.
				eventType = parser.next();
			}
		}
		
		return result;
	}
	
	/**
	 * 解析查询个人信息
	 * @param is
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public UserInfoResult parserUserInfo(InputStream is) throws ParserConfigurationException,
			SAXException, IOException {

		UserInfoResult info = new UserInfoResult();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);

		// 得到文档的根元素
		Element rootElement = document.getDocumentElement();

		// 遍历文档根元素的每一个子元素
		NodeList childList = rootElement.getChildNodes();
		
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					int resultCode = Integer.parseInt(resultValue);
					info.setResult(resultCode);
				} else if ("bindphone".equals(node.getNodeName())) {
                    Node phoneNode = node.getFirstChild(); 
					if (phoneNode != null) {
						String bindphone = phoneNode.getNodeValue();
						if (bindphone != null && bindphone.length() > 0) {
							ConfigUtil.setString("BindPhone",bindphone);
							info.setBindphone(bindphone);
						}else{
							ConfigUtil.remove("BindPhone");
						}
					}else{
						ConfigUtil.remove("BindPhone");
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * 解析抽奖结果
	 * @param is
	 * @return
	 * @throws XmlPullParserException
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public LotteryResult parserLottery(InputStream is) throws XmlPullParserException, NumberFormatException, IOException{
		LotteryResult result = new LotteryResult();
		
		if (is != null) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType;
			// 事件类型
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_TAG: //开始元素事件
					// Both tags are matched at any depth; if a tag repeats, the last one read
					// wins.
					if("result".equals(parser.getName())){
						result.setResult(Integer.parseInt(parser.nextText()));
					}
					if("awardname".equals(parser.getName())){
						result.setAwardname(parser.nextText());
				   }
					break;
				// End tags need no handling because the values are read whole by nextText.
				case XmlPullParser.END_TAG:
					
					break;
				}
				eventType = parser.next();
			}
		}
		
		return result;
	}
	
	/**
	 * 解析基本操作
	 * @param is
	 * @return
	 * @throws NumberFormatException
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public BaseResult parserBaseResult(InputStream is) throws NumberFormatException, XmlPullParserException, IOException{
		BaseResult result = new BaseResult();

		if (is != null) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType;
			// 事件类型
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_TAG: //开始元素事件
					// Only result is read; every other tag is passed over.
					if("result".equals(parser.getName())){
						result.setResult(Integer.parseInt(parser.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:

					break;
				}
				eventType = parser.next();
			}
		}

		return result;
	}
	
	/**
	 * 解析查询余额接口
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public BlanceResult parserBlance(InputStream is) throws Exception {
		// This is the balance query. result is parsed as an int, while balance and expiredate are
		// stored as their raw strings without any conversion.
		BlanceResult br = new BlanceResult();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);

		//得到文档的根元素 
		Element rootElement = document.getDocumentElement();

		//遍历文档根元素的每一个子元素
		NodeList childList = rootElement.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					int resultCode = Integer.parseInt(resultValue);
					br.setResult(resultCode);
				} else if("balance".equals(node.getNodeName())) {
					// An empty balance element has no first child, so the value must be present
					// for this read to work.
					String blance = node.getFirstChild().getNodeValue();
					br.setBlance(blance);
				} else if("expiredate".equals(node.getNodeName())) {
					String expiredate = node.getFirstChild().getNodeValue();
					br.setExpiredate(expiredate);
				}
			}
		}
		return br;
	}
	
	/**
	 * 解析支付信息
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public PayInfoResult parsePayInfo(InputStream is) throws Exception{
		PayInfoResult payinfoResult = new PayInfoResult();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);

		//得到文档的根元素 
		Element rootElement = document.getDocumentElement();

		//遍历文档根元素的每一个子元素
		NodeList childList = rootElement.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
					int resultCode = Integer.parseInt(resultValue);
					payinfoResult.setResult(resultCode);
				} else if("paydata".equals(node.getNodeName())) {
					String payData = node.getFirstChild().getNodeValue();
					payinfoResult.setOrder(payData);
				}
			}
		}
		return payinfoResult;
	}
	
}
