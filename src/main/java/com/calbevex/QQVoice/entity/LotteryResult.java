/*
 * Extends the base result with the name of the award won; WeiboShareActivity shows it after a
 * valid draw.
 */
package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

public class LotteryResult extends BaseResult {
	private String awardname;

	public String getAwardname() {
		return awardname;
	}

	public void setAwardname(String awardname) {
		this.awardname = awardname;
	}
}
