/*
 * Stand-in for the outside zoolu stack's SipURL: the user and host parts of a SIP address.
 */
package com.calbevex.zoolu.sip.address;

public class SipURL {
	private final String userName;
	private final String host;

	/** Takes "[sip:]user@host[:port][;params]" or "[sip:]host". */
	public SipURL(String url) {
		String s = url.startsWith("sip:") ? url.substring(4) : url;
		int semi = s.indexOf(';');
		if (semi >= 0) s = s.substring(0, semi);
		int at = s.indexOf('@');
		userName = at >= 0 ? s.substring(0, at) : null;
		String hostPort = s.substring(at + 1);
		int colon = hostPort.indexOf(':');
		host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getHost() {
		return host;
	}
}
