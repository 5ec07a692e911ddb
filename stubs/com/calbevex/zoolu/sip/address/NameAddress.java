/*
 * Stand-in for the outside zoolu stack's NameAddress: an optional display name and a SipURL,
 * as in "Name <sip:user@host>".
 */
package com.calbevex.zoolu.sip.address;

public class NameAddress {
	private final SipURL url;

	public NameAddress(String str) {
		int lt = str.indexOf('<');
		int gt = str.indexOf('>');
		url = new SipURL(lt >= 0 && gt > lt ? str.substring(lt + 1, gt) : str.trim());
	}

	public SipURL getAddress() {
		return url;
	}
}
