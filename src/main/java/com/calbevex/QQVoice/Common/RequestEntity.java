/*
 * Holds one server request: the parameter map, the parser for the reply, the method (one of the
 * POST and GET constants) and the signing password. It has no setters and does no work itself;
 * callers read the values to build the request and parse the reply.
 */
package com.calbevex.QQVoice.Common;

import com.calbevex.QQVoice.parsers.QQVoiceParser;

import java.util.HashMap;

/**
 * 一次服务器请求：参数、签名密码、请求方式（1 POST，2 GET）和结果解析器
 */
public class RequestEntity {
	public static final int POST = 1;
	public static final int GET = 2;

	/**
	 * Stored by reference, so later changes to the caller's map are visible through this getter.
	 */
	private HashMap<String, String> requestParmaterMap;
	private QQVoiceParser<?> resultParser;
	private int requestMethod;
	private String password;

	public RequestEntity(HashMap<String, String> requestParmaterMap, QQVoiceParser<?> resultParser,
			int requestMethod, String password) {
		this.requestParmaterMap = requestParmaterMap;
		this.resultParser = resultParser;
		this.requestMethod = requestMethod;
		this.password = password;
	}

	public HashMap<String, String> getRequestParmaterMap() {
		return requestParmaterMap;
	}

	public QQVoiceParser<?> getResultParser() {
		return resultParser;
	}

	public int getRequestMethod() {
		return requestMethod;
	}

	public String getPassword() {
		return password;
	}
}
