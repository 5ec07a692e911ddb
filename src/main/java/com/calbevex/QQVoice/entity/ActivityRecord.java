/*
 * Plain holder of one activity record: the activity's name, its time and the phone recharge it
 * gave, all strings stored and returned unchanged without checks.
 */
package com.calbevex.QQVoice.entity;

public class ActivityRecord {
	private String activityName;
	private String activityTime;
	private String telephoneRecharge;

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getActivityTime() {
		return activityTime;
	}

	public void setActivityTime(String activityTime) {
		this.activityTime = activityTime;
	}

	public String getTelephoneRecharge() {
		return telephoneRecharge;
	}

	public void setTelephoneRecharge(String telephoneRecharge) {
		this.telephoneRecharge = telephoneRecharge;
	}
}
