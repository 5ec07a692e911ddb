/*
 * Stand-in for the outside zoolu SIP stack's SipStack: only the static settings the app sets.
 * The SIP work itself is handed on to the served JAIN-SIP (javax.sip) in SipProvider.
 */
package com.calbevex.zoolu.sip.provider;

public class SipStack {
	public static int debug_level = 0;
	public static int default_port = 5060;
	public static String[] default_transport_protocols = { "udp" };
	/** milliseconds */
	public static long max_retransmission_timeout = 4000;
	public static String ua_info = null;
	public static String qua_info = null;

	/** Settings come from the static fields; there is no configuration file. */
	public static void init(String file) {
	}
}
