/*
 * Keeps one SIP registration: register and unregister build a REGISTER under the object lock and
 * queue it on a single-thread executor, and the stack's callbacks turn responses, timeouts and I/O
 * errors into RegisterAgentListener calls. Every request shares one Call-ID and a rising CSeq,
 * which is how the callbacks recognise the agent's own traffic. The agent listens from
 * construction until halt, after which sends are refused.
 */
package com.calbevex.QQVoice.Core;

import com.calbevex.zoolu.sip.provider.SipProvider;
import com.calbevex.zoolu.sip.provider.SipStack;

import com.calbevex.QQVoice.Common.EncryptUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Registers the user's contact with the registrar (realm, "host:port"), answering a digest
 * challenge with the user name and password once. Sends run on the agent's own thread.
 */
public class RegisterAgent implements SipListener {
	private final SipProvider sipProvider;
	private final String fromUrl;
	private final String contactUrl;
	private final String username;
	private final String realm;
	private final String passwd;
	private final RegisterAgentListener listener;
	private final CoreConfig config;
	/**
	 * One worker thread, so sends go out one at a time in the order they were submitted.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	/**
	 * Created by the first REGISTER and reused after that; until then isMine matches nothing.
	 */
	private CallIdHeader callId;
	/**
	 * The first REGISTER carries 1, its credential retry 2, and the next refresh 3.
	 */
	private long cseq = 0;

	public RegisterAgent(SipProvider sipProvider, String fromUrl, String contactUrl, String username,
			String realm, String passwd, RegisterAgentListener listener, CoreConfig config, String qvalue,
			String icsi) {
		this.sipProvider = sipProvider;
		this.fromUrl = fromUrl;
		this.contactUrl = contactUrl;
		this.username = username;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener;
		this.config = config;
		sipProvider.addSipListener(this);
	}

	public boolean register() {
		// Returns whether the request was queued, not whether the registrar accepted it.
		return send(config.expires);
	}

	public boolean unregister() {
		// Expires 0 drops the binding; responses to it are not reported to the listener.
		return send(0);
	}

	/** After halt nothing is sent and nothing is reported. */
	public void halt() {
		sipProvider.removeSipListener(this);
		sender.shutdownNow();
	}

	private boolean send(int expires) {
		try {
			// The request is built, and its CSeq taken, on the caller's thread before the halt
			// check.
			final Request request = createRegister(expires);
			if (sender.isShutdown()) return false;
			sender.execute(new Runnable() {
				public void run() {
					try {
						sipProvider.getJainProvider().getNewClientTransaction(request).sendRequest();
					} catch (Exception e) {
						// After halt, send errors are swallowed; otherwise they reach the listener
						// as code -1.
						if (!sender.isShutdown()) {
							e.printStackTrace();
							listener.onRegisterFailure(-1);
						}
					}
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds a REGISTER to sip:realm with From and To both set to the user's address, a new From
	 * tag (System.nanoTime in hex), one Via, Max-Forwards 70, the contact and the expiry;
	 * synchronized because callId and cseq are shared with sendWithCredentials.
	 */
	private synchronized Request createRegister(int expires) throws Exception {
		HeaderFactory hf = sipProvider.getHeaderFactory();
		Address from = sipProvider.getAddressFactory().createAddress("sip:" + fromUrl);
		if (callId == null) {
			callId = sipProvider.getJainProvider().getNewCallId();
		}
		ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(hf.createViaHeader(sipProvider.getViaAddress(), sipProvider.getPort(),
				sipProvider.getDefaultTransport(), null));
		Request request = sipProvider.getMessageFactory().createRequest(
				sipProvider.getAddressFactory().createURI("sip:" + realm), Request.REGISTER, callId,
				hf.createCSeqHeader(++cseq, Request.REGISTER), hf.createFromHeader(from, Long.toHexString(System.nanoTime())),
				hf.createToHeader(from, null), vias, hf.createMaxForwardsHeader(70));
		request.addHeader(hf.createContactHeader(sipProvider.getAddressFactory().createAddress("sip:" + contactUrl)));
		request.addHeader(hf.createExpiresHeader(expires));
		if (SipStack.ua_info != null) {
			request.addHeader(hf.createHeader("User-Agent", SipStack.ua_info));
		}
		if (SipStack.qua_info != null) {
			request.addHeader(hf.createHeader("Q-User-Agent", SipStack.qua_info));
		}
		return request;
	}

	/** Sends the request again with a digest answer to the challenge (RFC 2617, without qop). */
	private void sendWithCredentials(Request sent, WWWAuthenticateHeader challenge) throws Exception {
		// The clone keeps the Call-ID, From tag, Contact and Expires, so the retry refers to the
		// same registration.
		Request request = (Request) sent.clone();
		synchronized (this) {
			((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(++cseq);
		}
		((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");
		String uri = request.getRequestURI().toString();
		// HA1 = MD5(user:realm:password) with the challenge's realm, HA2 =
		// MD5(REGISTER:request-URI), and the answer is MD5(HA1:nonce:HA2).
		String ha1 = EncryptUtil.MD5(username + ":" + challenge.getRealm() + ":" + passwd);
		String ha2 = EncryptUtil.MD5(Request.REGISTER + ":" + uri);
		AuthorizationHeader auth = sipProvider.getHeaderFactory().createAuthorizationHeader("Digest");
		auth.setUsername(username);
		auth.setRealm(challenge.getRealm());
		auth.setNonce(challenge.getNonce());
		auth.setURI(request.getRequestURI());
		auth.setAlgorithm("MD5");
		auth.setResponse(EncryptUtil.MD5(ha1 + ":" + challenge.getNonce() + ":" + ha2));
		request.setHeader(auth);
		sipProvider.getJainProvider().getNewClientTransaction(request).sendRequest();
	}

	private boolean isMine(javax.sip.message.Message message) {
		CallIdHeader id = (CallIdHeader) message.getHeader(CallIdHeader.NAME);
		CSeqHeader seq = (CSeqHeader) message.getHeader(CSeqHeader.NAME);
		return callId != null && id != null && callId.getCallId().equals(id.getCallId())
				&& Request.REGISTER.equals(seq.getMethod());
	}

	public void processResponse(ResponseEvent e) {
		Response response = e.getResponse();
		if (!isMine(response)) return;
		int status = response.getStatusCode();
		// 1xx responses are ignored.
		if (status < 200) return;
		boolean expiresZero = false;
		if (e.getClientTransaction() != null) {
			Request sent = e.getClientTransaction().getRequest();
			expiresZero = sent.getExpires() != null && sent.getExpires().getExpires() == 0;
			// Only a request without Authorization is answered, so each request is retried at most
			// once; a 401 to the retry, or one whose answer failed to send, is reported as failure
			// 401.
			if (status == 401 && sent.getHeader(AuthorizationHeader.NAME) == null) {
				try {
					sendWithCredentials(sent, (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME));
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Outcomes of an unregister are dropped, success and failure alike.
		if (expiresZero) return;
		if (status < 300) {
			listener.onRegisterSuccess();
		} else {
			listener.onRegisterFailure(status);
		}
	}

	public void processTimeout(TimeoutEvent e) {
		// Timeouts are reported with 408, for unregisters too.
		if (e.getClientTransaction() != null && isMine(e.getClientTransaction().getRequest())) {
			listener.onRetryRegister(408);
		}
	}

	/** The link to the registrar broke. */
	public void processIOException(IOExceptionEvent e) {
		// With realm h:5060, an error on host h matches; the colon keeps a host that is only a
		// prefix of the realm's host from matching.
		if (realm.startsWith(e.getHost() + ":")) {
			listener.onReRegister();
		}
	}

	/**
	 * Only client transactions are used, so incoming requests need no handling.
	 */
	public void processRequest(RequestEvent e) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
