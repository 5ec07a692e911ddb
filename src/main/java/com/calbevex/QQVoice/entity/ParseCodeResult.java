/*
 * Parses the verification-code response XML in its constructor and exposes the filled CodeResult;
 * parse errors propagate out of the constructor.
 */
package com.calbevex.QQVoice.entity;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析获取验证码的返回
 */
public class ParseCodeResult {
	private CodeResult codeResult = new CodeResult();

	public ParseCodeResult(InputStream is) throws Exception {
		NodeList childList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
				.getDocumentElement().getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			// Only result elements directly under the root count; if several appear the last one
			// wins, and if none appear the result is left unset.
			if (node.getNodeType() == Node.ELEMENT_NODE && "result".equals(node.getNodeName())) {
				codeResult.setResult(Integer.parseInt(node.getFirstChild().getNodeValue()));
			}
		}
	}

	public CodeResult getCodeResult() {
		return codeResult;
	}
}
