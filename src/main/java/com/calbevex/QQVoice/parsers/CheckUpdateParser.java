/*
 * Parses an update-check XML reply into an UpdateResult by walking the direct child elements of
 * the root and copying the values of result, forced, version, url and desc. If the document can't
 * be parsed, the errors are printed and the UpdateResult is returned with no fields set. The
 * caller owns the stream, which is not closed here.
 */
package com.calbevex.QQVoice.parsers;

import android.text.TextUtils;

import com.calbevex.QQVoice.entity.UpdateResult;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CheckUpdateParser extends QQVoiceParser<UpdateResult> {
	
	@Override
	public UpdateResult parseXml(InputStream is) {
		UpdateResult updateresult = new UpdateResult();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		
		try {
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document document = null;
		try {
			document = db.parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (document == null) {
			return updateresult;
		}
        
		// 得到文档的根元素
        Element rootElement = document.getDocumentElement();
        // 遍历文档根元素的每一个子元素
        NodeList childList = rootElement.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
        	Node node = childList.item(i);
        	
        	if (Node.ELEMENT_NODE == node.getNodeType()) {
        		if ("result".equals(node.getNodeName())) {
        			// result and forced read only the first child node's text, and
        			// Integer.parseInt throws NumberFormatException out of the method on
        			// non-numeric text such as "1 ".
        			String resultValue = node.getFirstChild().getNodeValue();
        			int resultCode = Integer.parseInt(resultValue);
        			updateresult.setResult(resultCode);
        		} else if ("forced".equals(node.getNodeName())) {
        			String forceValue = node.getFirstChild().getNodeValue();
        			int force = Integer.parseInt(forceValue);
        			updateresult.setForced(force);
        		} else if ("version".equals(node.getNodeName())) {
        			// getTextContent joins all descendant text, so nested markup inside version or
        			// url is flattened into one string.
        			updateresult.setVersion(node.getTextContent());
        		} else if ("url".equals(node.getNodeName())) {
        			updateresult.setUrl(node.getTextContent());
        		} else if ("desc".equals(node.getNodeName())) {
        			String desc = node.getTextContent();
        			// An empty desc ends the walk at once, so any elements that follow desc are
        			// never read.
        			if (TextUtils.isEmpty(desc)) {
                        return updateresult;
        			} 
        			StringBuffer sb = new StringBuffer();
        			sb.append("更新信息:");
					// Each '#' starts a new line under the fixed heading: "a#b" becomes the
					// heading, then "\na", then "\nb".
					String[] descArray = desc.split("#");
					for(String str : descArray) {
						sb.append("\n");
						sb.append(str);
					}
					updateresult.setDesc(sb.toString());
        		}
        	}
        } 
		
		return updateresult;
	}

}
