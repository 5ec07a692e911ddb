/*
 * Plain holder of a package offer's fields as strings, all set and read unchanged, with isValid
 * telling whether the offer carries enough to be bought.
 */
package com.calbevex.QQVoice.entity;

import android.text.TextUtils;

public class Combo {
	private String id;
	private String name;
	private String descript;
	private String imgUrl;
	private String fee;
	private String typeId;
	private String threshold;
	private String periodday;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescript() {
		return descript;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}

	public String getPeriodday() {
		return periodday;
	}

	public void setPeriodday(String periodday) {
		this.periodday = periodday;
	}

	/** 有编号、名称、价格和类型的套餐才可购买 */
	public boolean isValid() {
		// TextUtils.isEmpty counts both null and "" as missing; description, image, threshold and
		// period are not checked, so an offer with no image still passes.
		return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(fee)
				&& !TextUtils.isEmpty(typeId);
	}
}
