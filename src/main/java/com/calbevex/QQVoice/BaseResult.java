/*
 * Holds a server result code, which stays -1 until set; isViald is true only for code 1.
 */
package com.calbevex.QQVoice;

/**
 * 服务器返回的结果，result 为 1 表示成功
 */
public class BaseResult {
	private int result;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public BaseResult() {
		result = -1;
	}

	public boolean isViald() {
		return result == 1;
	}
}
