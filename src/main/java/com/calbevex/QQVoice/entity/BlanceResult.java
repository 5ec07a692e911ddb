/*
 * Extends the base result with the account's balance and expiry date, both kept as the strings
 * given to the setters.
 */
package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

public class BlanceResult extends BaseResult {
	private String blance;
	private String expiredate;

	public String getBlance() {
		return blance;
	}

	public void setBlance(String blance) {
		this.blance = blance;
	}

	public String getExpiredate() {
		return expiredate;
	}

	public void setExpiredate(String expiredate) {
		this.expiredate = expiredate;
	}
}
