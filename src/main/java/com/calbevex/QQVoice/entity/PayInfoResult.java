/*
 * Extends the base result with one order string, stored and returned as given.
 */
package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

public class PayInfoResult extends BaseResult {
	private String order;

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
