/*
 * Callbacks through which call-handling code reports status text, raw call events and each stage
 * of a call, from incoming or ringing through confirmation to closing.
 */
package com.calbevex.QQVoice.Core;

public interface CallAgentListener {
	public void onStatusChanged(int status, String text);
	
	public void onCallEvent(int eventType, String eventText);

	public void onCallConfirmed();
	
	public void onCallEnd();

	public void onCallIncoming(String uri);

	public void onCallModifying();

	public void onCallAccepted();
	
	public void onCallRefused();
	
	public void onCallTimeout();

	public void onCallCanceling();

	public void onCallClosing();

	public void onCallClosed();
	
	public void onCallRinging();
}
