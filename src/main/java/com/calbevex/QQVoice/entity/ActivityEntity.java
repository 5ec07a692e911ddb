/*
 * Plain holder of one activity entry's name, result, time taken and image URL, all strings that
 * are set and read back unchanged with no checks.
 */
package com.calbevex.QQVoice.entity;

public class ActivityEntity {
	private String name;
	private String result;
	private String costTime;
	private String imgUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCostTime() {
		return costTime;
	}

	public void setCostTime(String costTime) {
		this.costTime = costTime;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
