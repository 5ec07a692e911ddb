/*
 * Parses the same update-check XML as CheckUpdateParser, but does it in the constructor and keeps
 * the outcome for getUpdateResult. Parser errors are not caught and propagate out of the
 * constructor. Here version, url and desc come only from each element's first child node, not from
 * all of its text.
 */
package com.calbevex.QQVoice.parsers;

import android.text.TextUtils;

import com.calbevex.QQVoice.entity.UpdateResult;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseUpdateResult {
	private UpdateResult updateresult;

	public ParseUpdateResult(InputStream is) throws Exception {
		parse(is);
	}

	private void parse(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = factory.newDocumentBuilder();
		Document document = db.parse(is);

		// 得到文档的根元素
		Element rootElement = document.getDocumentElement();

		// 遍历文档根元素的每一个子元素
		NodeList childList = rootElement.getChildNodes();
		// The result object is created only after the document has parsed, so a failed parse
		// leaves no instance at all, not a half-built one.
		updateresult = new UpdateResult();
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);

			if (Node.ELEMENT_NODE == node.getNodeType()) {
				if ("result".equals(node.getNodeName())) {
					String resultValue = node.getFirstChild().getNodeValue();
        			int resultCode = Integer.parseInt(resultValue);
					updateresult.setResult(resultCode);
				} else if ("forced".equals(node.getNodeName())) {
					String forceValue = node.getFirstChild().getNodeValue();
        			int force = Integer.parseInt(forceValue);
					updateresult.setForced(force);
				} else if ("version".equals(node.getNodeName())) {
					updateresult.setVersion(node.getFirstChild().getNodeValue());
				} else if ("url".equals(node.getNodeName())) {
					updateresult.setUrl(node.getFirstChild().getNodeValue());
				} else if ("desc".equals(node.getNodeName())) {
					String desc = node.getFirstChild().getNodeValue();
					if (TextUtils.isEmpty(desc)) {
						// Returning early on an empty desc leaves later elements unread, while
						// getUpdateResult still returns the partly filled object.
						return;
					} 
					StringBuffer sb = new StringBuffer();
					sb.append("更新信息:");
					String[] descArray = desc.split("#");
					for(String str : descArray) {
						sb.append("\n");
						sb.append(str);
					}
					updateresult.setDesc(sb.toString());
				}
			}
		}

	}

	public UpdateResult getUpdateResult() {
		return updateresult;
	}
}
