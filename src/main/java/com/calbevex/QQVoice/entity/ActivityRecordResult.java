/*
 * Extends the base result with a list of activity records, stored and returned as the same list
 * object.
 */
package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

import java.util.ArrayList;

public class ActivityRecordResult extends BaseResult {
	private ArrayList<ActivityRecord> ars;

	public ArrayList<ActivityRecord> getArs() {
		return ars;
	}

	public void setArs(ArrayList<ActivityRecord> ars) {
		this.ars = ars;
	}
}
