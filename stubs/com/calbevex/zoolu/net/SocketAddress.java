/*
 * Stand-in for the outside zoolu stack's SocketAddress: an address and port, "ip:port".
 */
package com.calbevex.zoolu.net;

public class SocketAddress {
	private final IpAddress ipaddr;
	private final int port;

	public SocketAddress(IpAddress ipaddr, int port) {
		this.ipaddr = ipaddr;
		this.port = port;
	}

	@Override
	public String toString() {
		return ipaddr + ":" + port;
	}
}
