/*
 * Holds a version check's outcome: the forced level, new version, download address and
 * description, with needUpdate combining the base validity with the level.
 */
package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

/**
 * 版本检查结果：forced 为 1 强制升级，2 可选升级，0 不需升级
 */
public class UpdateResult extends BaseResult {
	private int forced;
	private String version;
	private String url;
	private String desc;

	public int getForced() {
		return forced;
	}

	public void setForced(int forced) {
		this.forced = forced;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean needUpdate() {
		// Levels 1 and 2 both count as needing an update; 0 does not.
		return isViald() && forced > 0;
	}
}
