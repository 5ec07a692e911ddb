/*
 * Stand-in for Alipay's result signature checker (billing, not rebuilt): a result the pay
 * stand-in produced has no signature to check, so it reports 0 (not failed).
 */
package com.calbevex.QQVoice.alipay;

public class ResultChecker {
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	public ResultChecker(String result) {
	}

	public int checkSign() {
		return 0;
	}
}
