/*
 * Starts the account stand-in and the SIP server stand-in together on 127.0.0.1, sharing the
 * accounts. Run by hand: java -cp <classes and jars> com.calbevex.standin.StandIns [httpPort sipPort]
 */
package com.calbevex.standin;

import java.io.File;

public class StandIns {
	public final AccountServer account;
	public final SipServer sip;
	public final int httpPort;
	public final int sipPort;

	public StandIns(int httpPort, int sipPort) throws Exception {
		account = new AccountServer(new File("src/main/res/drawable"));
		this.httpPort = account.start(httpPort);
		sip = new SipServer(account);
		this.sipPort = sip.start(sipPort);
	}

	public void stop() {
		sip.stop();
		account.stop();
	}

	public static void main(String[] args) throws Exception {
		StandIns s = new StandIns(args.length > 1 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("account stand-in: http://127.0.0.1:" + s.httpPort + "/cmd (setting HttpServer)");
		System.out.println("SIP stand-in: 127.0.0.1:" + s.sipPort + " (settings ServerDomain, ServerPort)");
	}
}
