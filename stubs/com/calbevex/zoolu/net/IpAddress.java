/*
 * Stand-in for the outside zoolu stack's IpAddress: the local IPv4 address the SIP provider binds
 * to, and host name resolution.
 */
package com.calbevex.zoolu.net;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

public class IpAddress {
	public static String localIpAddress = "127.0.0.1";
	private static InetAddress lastResolved;
	private final InetAddress address;

	private IpAddress(InetAddress address) {
		this.address = address;
	}

	public static IpAddress getByName(String host) throws UnknownHostException {
		lastResolved = InetAddress.getByName(host);
		return new IpAddress(lastResolved);
	}

	/**
	 * Sets localIpAddress to the local IPv4 address that faces the host last resolved with
	 * getByName (a route look-up: connecting a UDP socket sends nothing), else to the first
	 * non-loopback IPv4 address of an interface that is up, else to 127.0.0.1.
	 */
	public static void setLocalIpAddress() {
		if (lastResolved != null) {
			try (DatagramSocket probe = new DatagramSocket()) {
				probe.connect(lastResolved, 9);
				InetAddress local = probe.getLocalAddress();
				if (local instanceof Inet4Address && !local.isAnyLocalAddress()) {
					localIpAddress = local.getHostAddress();
					return;
				}
			} catch (Exception e) {
			}
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address) {
						localIpAddress = a.getHostAddress();
						return;
					}
				}
			}
		} catch (Exception e) {
		}
		localIpAddress = "127.0.0.1";
	}

	public InetAddress getInetAddress() {
		return address;
	}

	@Override
	public String toString() {
		return address.getHostAddress();
	}
}
