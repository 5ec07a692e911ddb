package com.calbevex.QQVoice.Core;

import com.calbevex.zoolu.sip.provider.SipProvider;
import com.calbevex.zoolu.sip.provider.SipStack;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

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
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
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
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final AuthenticationHelper authHelper;
	private CallIdHeader callId;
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
		this.authHelper = ((SipStackExt) sipProvider.getJainProvider().getSipStack()).getAuthenticationHelper(
				new AccountManager() {
					public UserCredentials getCredentials(ClientTransaction tx, String challengedRealm) {
						return new UserCredentials() {
							public String getUserName() {
								return RegisterAgent.this.username;
							}

							public String getPassword() {
								return RegisterAgent.this.passwd;
							}

							public String getSipDomain() {
								return RegisterAgent.this.realm;
							}
						};
					}
				}, sipProvider.getHeaderFactory());
		sipProvider.addSipListener(this);
	}

	public boolean register() {
		return send(config.expires);
	}

	public boolean unregister() {
		return send(0);
	}

	public void halt() {
		sipProvider.removeSipListener(this);
		sender.shutdown();
	}

	private boolean send(int expires) {
		try {
			final Request request = createRegister(expires);
			sender.execute(new Runnable() {
				public void run() {
					try {
						sipProvider.getJainProvider().getNewClientTransaction(request).sendRequest();
					} catch (Exception e) {
						e.printStackTrace();
						listener.onRegisterFailure(-1);
					}
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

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
		if (status < 200) return;
		boolean expiresZero = false;
		if (e.getClientTransaction() != null) {
			Request sent = e.getClientTransaction().getRequest();
			expiresZero = sent.getExpires() != null && sent.getExpires().getExpires() == 0;
			if ((status == 401 || status == 407) && sent.getHeader("Authorization") == null
					&& sent.getHeader("Proxy-Authorization") == null) {
				try {
					ClientTransaction retry = authHelper.handleChallenge(response, e.getClientTransaction(),
							sipProvider.getJainProvider(), 5);
					synchronized (this) {
						cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
					}
					retry.sendRequest();
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (expiresZero) return;
		if (status < 300) {
			listener.onRegisterSuccess();
		} else {
			listener.onRegisterFailure(status);
		}
	}

	public void processTimeout(TimeoutEvent e) {
		if (e.getClientTransaction() != null && isMine(e.getClientTransaction().getRequest())) {
			listener.onRetryRegister(408);
		}
	}

	/** The link to the registrar broke. */
	public void processIOException(IOExceptionEvent e) {
		if (realm.startsWith(e.getHost() + ":")) {
			listener.onReRegister();
		}
	}

	public void processRequest(RequestEvent e) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
