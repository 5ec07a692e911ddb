/*
 * Two no-argument hooks a listener implements for a call's start and end.
 */
package com.calbevex.QQVoice.Phone;

public interface CallListener {
	
	public abstract void onCallStart();
	
	public abstract void onCallEnd();

}
