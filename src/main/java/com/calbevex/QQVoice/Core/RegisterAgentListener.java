package com.calbevex.QQVoice.Core;

/**
 * Receives the outcome of the register agent's REGISTER requests.
 */
public interface RegisterAgentListener {
	/** The registrar accepted the binding (2xx). */
	public void onRegisterSuccess();

	/** The registrar refused it with a final response code. */
	public void onRegisterFailure(int result);

	/** No answer came before the transaction timed out. */
	public void onRetryRegister(int result);

	/** The transport failed; the stack has to be rebuilt and register again. */
	public void onReRegister();
}
