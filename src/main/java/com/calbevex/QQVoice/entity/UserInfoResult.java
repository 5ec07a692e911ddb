package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

/**
 * Extends the base result with the bound phone number string, stored and returned as given.
 */
public class UserInfoResult extends BaseResult {
	private String bindphone;

	public String getBindphone() {
		return bindphone;
	}

	public void setBindphone(String bindphone) {
		this.bindphone = bindphone;
	}
}
