/*
 * Stand-in for the SIP server, which cannot be had: a small replacement on 127.0.0.1 built on the
 * served JAIN-SIP. A registrar that checks the digest against the accounts of the account
 * stand-in, and the far end of every call: it rings, then answers and echoes the RTP it gets back
 * (a number in busyNumbers answers 486 after the same delay, one in silentNumbers never answers), records the DTMF
 * digits of SIP INFO, ends on BYE or CANCEL, and can call a registered user (callUser) and hang up
 * (hangUp). Run by hand together with the account stand-in: see StandIns.
 */
package com.calbevex.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Serves one call at a time. Incoming and outgoing calls share the single dialog field and echo
 * socket, and starting a new echo closes the one before.
 */
public class SipServer implements SipListener {
	public final Set<String> busyNumbers = Collections.synchronizedSet(new HashSet<String>());
	public final Set<String> silentNumbers = Collections.synchronizedSet(new HashSet<String>());
	public final List<String> dtmf = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** user -> contact URI of its registration */
	public final Map<String, String> bindings = Collections.synchronizedMap(new HashMap<String, String>());
	public long answerDelayMs = 1000;
	private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
	public volatile int echoedPackets;

	private final AccountServer accounts;
	private SipStack stack;
	private SipProvider provider;
	private AddressFactory af;
	private HeaderFactory hf;
	private MessageFactory mf;
	private final Timer timer = new Timer("sip stand-in", true);
	private Dialog dialog;
	private DatagramSocket echo;
	private int port;

	public SipServer(AccountServer accounts) {
		this.accounts = accounts;
	}

	public int start(int port) throws Exception {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties props = new Properties();
		props.setProperty("javax.sip.STACK_NAME", "sip-stand-in-" + System.nanoTime());
		stack = factory.createSipStack(props);
		af = factory.createAddressFactory();
		hf = factory.createHeaderFactory();
		mf = factory.createMessageFactory();
		if (port == 0) {
			DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			port = probe.getLocalPort();
			probe.close();
		}
		ListeningPoint lp = stack.createListeningPoint("127.0.0.1", port, "udp");
		provider = stack.createSipProvider(lp);
		provider.addSipListener(this);
		this.port = lp.getPort();
		return this.port;
	}

	public void stop() {
		timer.cancel();
		stopEcho();
		stack.stop();
	}

	private void event(String e) {
		events.add(e);
		System.out.println("[sip stand-in] " + e);
	}

	public synchronized void processRequest(RequestEvent e) {
		Request req = e.getRequest();
		try {
			ServerTransaction st = e.getServerTransaction();
			if (Request.ACK.equals(req.getMethod())) {
				event("ACK");
				return;
			}
			if (st == null) st = provider.getNewServerTransaction(req);
			String method = req.getMethod();
			if (Request.REGISTER.equals(method)) {
				register(st, req);
			} else if (Request.INVITE.equals(method)) {
				invite(st, req);
			} else if (Request.CANCEL.equals(method)) {
				st.sendResponse(mf.createResponse(Response.OK, req));
				event("CANCEL");
			} else if (Request.BYE.equals(method)) {
				st.sendResponse(mf.createResponse(Response.OK, req));
				stopEcho();
				dialog = null;
				event("BYE");
			} else if (Request.INFO.equals(method)) {
				String body = new String(req.getRawContent(), "UTF-8");
				for (String line : body.split("\r?\n")) {
					if (line.startsWith("Signal=")) dtmf.add(line.substring(7).trim());
				}
				st.sendResponse(mf.createResponse(Response.OK, req));
			} else {
				st.sendResponse(mf.createResponse(Response.OK, req));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void register(ServerTransaction st, Request req) throws Exception {
		String user = ((SipURI) ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		AccountServer.Account account = accounts.byNumber(user);
		if (account == null) {
			st.sendResponse(mf.createResponse(Response.NOT_FOUND, req));
			return;
		}
		AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
		if (auth == null || !nonces.contains(auth.getNonce())) {
			Response challenge = mf.createResponse(Response.UNAUTHORIZED, req);
			WWWAuthenticateHeader www = hf.createWWWAuthenticateHeader("Digest");
			www.setRealm("127.0.0.1");
			String nonce = Long.toHexString(new java.util.Random().nextLong());
			nonces.add(nonce);
			www.setNonce(nonce);
			www.setAlgorithm("MD5");
			challenge.addHeader(www);
			st.sendResponse(challenge);
			return;
		}
		String ha1 = AccountServer.md5(auth.getUsername() + ":" + auth.getRealm() + ":" + account.password);
		String ha2 = AccountServer.md5(req.getMethod() + ":" + auth.getURI());
		if (!auth.getUsername().equals(user) || !AccountServer.md5(ha1 + ":" + auth.getNonce() + ":" + ha2).equals(auth.getResponse())) {
			event("REGISTER " + user + " refused");
			st.sendResponse(mf.createResponse(Response.FORBIDDEN, req));
			return;
		}
		ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
		// Only an Expires header of zero removes a binding, and each binding holds one contact
		// with no expiry. A RFC 3261 registrar also honours an expires parameter on the Contact,
		// lets bindings lapse when they expire and may keep several contacts per user.
		boolean remove = req.getExpires() != null && req.getExpires().getExpires() == 0;
		if (remove) {
			bindings.remove(user);
		} else {
			bindings.put(user, contact.getAddress().getURI().toString());
		}
		Response ok = mf.createResponse(Response.OK, req);
		// The 200 returns only the request's Contact, whereas RFC 3261 has a registrar list every
		// current binding of the user.
		ok.addHeader(contact);
		st.sendResponse(ok);
		event((remove ? "UNREGISTER " : "REGISTER ") + user);
	}

	private void invite(final ServerTransaction st, final Request req) throws Exception {
		final String target = ((SipURI) req.getRequestURI()).getUser();
		event("INVITE " + target);
		if (silentNumbers.contains(target)) return;
		final boolean busy = busyNumbers.contains(target);
		final String tag = Long.toHexString(System.nanoTime());
		Response ringing = mf.createResponse(Response.RINGING, req);
		((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag);
		if (!busy) st.sendResponse(ringing);
		final String offer = new String(req.getRawContent(), "UTF-8");
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (SipServer.this) {
					try {
						if (busy) {
							st.sendResponse(mf.createResponse(Response.BUSY_HERE, req));
							return;
						}
						if (st.getState() != javax.sip.TransactionState.PROCEEDING) return;
						Response ok = mf.createResponse(Response.OK, req);
						((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(tag);
						ok.addHeader(hf.createContactHeader(af.createAddress("sip:" + target + "@127.0.0.1:" + port)));
						ok.setContent(answer(offer), hf.createContentTypeHeader("application", "sdp"));
						dialog = st.getDialog();
						st.sendResponse(ok);
						event("ANSWER " + target);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}, answerDelayMs);
	}

	/** Takes the first payload of the offer and starts echoing to the offer's media address. */
	private String answer(String offer) throws Exception {
		String addr = null;
		String[] media = null;
		for (String line : offer.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ")) addr = line.substring(9).trim();
			if (line.startsWith("m=audio ")) media = line.trim().split(" ");
		}
		startEcho();
		return "v=0\r\no=standin 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + echo.getLocalPort()
				+ " RTP/AVP " + media[3] + "\r\n";
	}

	private void startEcho() throws Exception {
		stopEcho();
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		echo = socket;
		echoedPackets = 0;
		new Thread("rtp echo") {
			public void run() {
				byte[] buf = new byte[2048];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
						echoedPackets++;
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
	}

	private void stopEcho() {
		if (echo != null) echo.close();
		echo = null;
	}

	/** Calls the registered user from caller, offering PCMA and PCMU. */
	public synchronized void callUser(String user, String caller) throws Exception {
		Address to = af.createAddress(bindings.get(user));
		Address from = af.createAddress("sip:" + caller + "@127.0.0.1:" + port);
		ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(hf.createViaHeader("127.0.0.1", port, "udp", null));
		Request invite = mf.createRequest(to.getURI(), Request.INVITE, provider.getNewCallId(), hf.createCSeqHeader(1L, Request.INVITE),
				hf.createFromHeader(from, Long.toHexString(System.nanoTime())), hf.createToHeader(af.createAddress("sip:" + user + "@127.0.0.1"), null),
				vias, hf.createMaxForwardsHeader(70));
		invite.addHeader(hf.createContactHeader(from));
		startEcho();
		invite.setContent("v=0\r\no=standin 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + echo.getLocalPort()
				+ " RTP/AVP 8 0\r\n", hf.createContentTypeHeader("application", "sdp"));
		ClientTransaction ct = provider.getNewClientTransaction(invite);
		dialog = ct.getDialog();
		ct.sendRequest();
		event("CALL " + user + " from " + caller);
	}

	/** Ends the current call from the far end with BYE. */
	public synchronized void hangUp() throws Exception {
		if (dialog == null) return;
		ClientTransaction ct = provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
		dialog.sendRequest(ct);
		dialog = null;
		stopEcho();
		event("HANGUP");
	}

	public synchronized void processResponse(ResponseEvent e) {
		Response r = e.getResponse();
		CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		if (!Request.INVITE.equals(cseq.getMethod())) return;
		try {
			if (r.getStatusCode() == Response.RINGING) {
				event("RINGING");
			} else if (r.getStatusCode() == Response.OK) {
				dialog = e.getDialog();
				dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
				event("ANSWERED");
			} else if (r.getStatusCode() >= 300) {
				stopEcho();
				dialog = null;
				event("REJECTED " + r.getStatusCode());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void processTimeout(TimeoutEvent e) {
	}

	public void processIOException(IOExceptionEvent e) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
