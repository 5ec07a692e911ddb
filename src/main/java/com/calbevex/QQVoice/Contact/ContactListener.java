/*
 * Callback interface declaring one method, doneEdit, with no arguments.
 */
package com.calbevex.QQVoice.Contact;

public interface ContactListener {
	public void doneEdit();
}
