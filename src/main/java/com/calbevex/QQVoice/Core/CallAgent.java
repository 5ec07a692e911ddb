/*
 * Runs a single SIP voice call as a small state machine (IDLE, OUTGOING, INCOMING, ACTIVE). The
 * public actions call, accept, hangup and info are synchronized on the agent, and so are the stack
 * callbacks processRequest, processResponse and processTimeout, which means UI actions and network
 * events change state one at a time. sdp builds the offer or answer, while parseSdp records the
 * remote media address and port that voiceCore.start uses later. listen must be called for
 * incoming requests or any responses to reach this agent.
 */
package com.calbevex.QQVoice.Core;

import com.calbevex.QQVoice.Common.Util;
import com.calbevex.voice.VoiceCore;
import com.calbevex.voice.codecs.Codec;
import com.calbevex.voice.codecs.Codecs;
import com.calbevex.zoolu.sip.address.NameAddress;
import com.calbevex.zoolu.sip.provider.SipProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * One call at a time over the SIP provider: outgoing INVITE with an SDP offer from Codecs,
 * incoming INVITE answered on accept, CANCEL, BYE and DTMF by SIP INFO. It starts and stops the
 * call's media and ringback tone through VoiceCore. Sends run on the agent's own thread.
 */
public class CallAgent implements SipListener {
	/**
	 * A call moves IDLE→OUTGOING→ACTIVE or IDLE→INCOMING→ACTIVE, and endCall returns it to IDLE.
	 */
	private static final int IDLE = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;
	private static final int ACTIVE = 3;

	private final SipProvider sipProvider;
	private final CallAgentListener listener;
	private final CoreConfig config;
	private final VoiceCore voiceCore;
	/**
	 * A single thread, so queued requests and responses go out in the order they were submitted,
	 * without blocking the synchronized caller.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	private int state = IDLE;
	/**
	 * The outgoing INVITE transaction. processResponse and processTimeout compare against it to
	 * ignore other transactions.
	 */
	private ClientTransaction inviteTx;
	private ServerTransaction incomingTx;
	/**
	 * The To tag chosen when sending 180 Ringing and reused on the 200 OK, so both responses
	 * belong to the same dialog.
	 */
	private String incomingTag;
	private final java.util.LinkedList<String> dtmfQueue = new java.util.LinkedList<String>();
	/**
	 * True while an INFO is waiting for a final response or a timeout; tones sent in the meantime
	 * wait in dtmfQueue.
	 */
	private boolean infoPending;
	private Dialog dialog;
	/**
	 * Set by hangup while OUTGOING. A 200 OK that arrives afterwards is acknowledged and then
	 * ended with a BYE.
	 */
	private boolean canceled;
	private int localAudioPort;
	/**
	 * The chosen codec, taken from the remote offer on an incoming call and from the answer on an
	 * outgoing one.
	 */
	private Codecs.Map codecMap;
	/**
	 * Set by parseSdp from the last c= line it saw, and remoteMediaPort from the m=audio line.
	 */
	private String remoteMediaAddr;
	private int remoteMediaPort;

	public CallAgent(SipProvider sipProvider, CallAgentListener listener, CoreConfig config) {
		this.sipProvider = sipProvider;
		this.listener = listener;
		this.config = config;
		this.voiceCore = VoiceCore.getInstance(config.getContext());
	}

	/** Ready for an incoming call. */
	public void listen() {
		sipProvider.addSipListener(this);
	}

	/**
	 * Returns false if a call is already in progress or if building the INVITE throws. Otherwise
	 * the INVITE is queued and the state becomes OUTGOING before it is actually sent.
	 */
	public synchronized boolean call(String target, boolean video) {
		if (state != IDLE) return false;
		try {
			HeaderFactory hf = sipProvider.getHeaderFactory();
			String host = config.realm;
			// The target is the user part at config.realm; for example, target 1001 with realm r
			// gives sip:1001@r.
			Address to = sipProvider.getAddressFactory().createAddress("sip:" + target + "@" + host);
			Address from = sipProvider.getAddressFactory().createAddress("sip:" + config.from_url);
			ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
			vias.add(hf.createViaHeader(sipProvider.getViaAddress(), sipProvider.getPort(),
					sipProvider.getDefaultTransport(), null));
			// CSeq starts at 1, the From tag is the current nanoTime in hex, and the To tag is
			// left empty for the far end to fill in.
			Request invite = sipProvider.getMessageFactory().createRequest(to.getURI(), Request.INVITE,
					sipProvider.getJainProvider().getNewCallId(), hf.createCSeqHeader(1L, Request.INVITE),
					hf.createFromHeader(from, Long.toHexString(System.nanoTime())), hf.createToHeader(to, null),
					vias, hf.createMaxForwardsHeader(70));
			invite.addHeader(hf.createContactHeader(sipProvider.getAddressFactory().createAddress("sip:" + config.contact_url)));
			// The port must be chosen before offer(), because sdp writes localAudioPort into the
			// m= line.
			localAudioPort = Util.getAvailablePort(config.audio_port);
			invite.setContent(offer(), hf.createContentTypeHeader("application", "sdp"));
			inviteTx = sipProvider.getJainProvider().getNewClientTransaction(invite);
			dialog = inviteTx.getDialog();
			canceled = false;
			// Set before the send task runs, so a response arriving on the stack thread finds
			// OUTGOING.
			state = OUTGOING;
			send(new SendTask() {
				public void run() throws Exception {
					inviteTx.sendRequest();
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			state = IDLE;
			return false;
		}
	}

	/**
	 * Only works after an INVITE with a usable codec. It answers with that single payload,
	 * switches to ACTIVE and starts media right away; the later ACK only triggers onCallConfirmed.
	 */
	public synchronized boolean accept() {
		if (state != INCOMING || codecMap == null) return false;
		try {
			// A fresh port is chosen here as well, before sdp builds the answer.
			localAudioPort = Util.getAvailablePort(config.audio_port);
			final Response ok = sipProvider.getMessageFactory().createResponse(Response.OK, incomingTx.getRequest());
			ok.addHeader(sipProvider.getHeaderFactory().createContactHeader(
					sipProvider.getAddressFactory().createAddress("sip:" + config.contact_url)));
			ok.setContent(sdp(new int[] { codecMap.number }),
					sipProvider.getHeaderFactory().createContentTypeHeader("application", "sdp"));
			((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(incomingTag);
			// Copied into a local so the queued task keeps this transaction even if incomingTx
			// changes later.
			final ServerTransaction tx = incomingTx;
			state = ACTIVE;
			send(new SendTask() {
				public void run() throws Exception {
					tx.sendResponse(ok);
				}
			});
			voiceCore.start(localAudioPort, remoteMediaAddr, remoteMediaPort, codecMap);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Ends the call in whatever state it is: CANCEL, 486 or BYE. */
	public synchronized void hangup() {
		try {
			if (state == OUTGOING && inviteTx != null) {
				// Marked before the CANCEL is sent, so a 200 OK that crosses it is torn down with
				// a BYE.
				canceled = true;
				final ClientTransaction cancelTx = sipProvider.getJainProvider().getNewClientTransaction(inviteTx.createCancel());
				send(new SendTask() {
					public void run() throws Exception {
						cancelTx.sendRequest();
					}
				});
			} else if (state == INCOMING && incomingTx != null) {
				final Response busy = sipProvider.getMessageFactory().createResponse(Response.BUSY_HERE, incomingTx.getRequest());
				final ServerTransaction tx = incomingTx;
				send(new SendTask() {
					public void run() throws Exception {
						tx.sendResponse(busy);
					}
				});
			} else if (state == ACTIVE) {
				sendBye(dialog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Local teardown happens right away in every state, without waiting for the far end to
		// reply.
		endCall();
	}

	/**
	 * Sends a DTMF tone in the call as SIP INFO (application/dtmf-relay). Tones pressed while an
	 * INFO is unanswered wait for its answer, so the far end gets them in order.
	 */
	public synchronized void info(char tone, int duration) {
		if (state != ACTIVE || dialog == null) return;
		// For tone 5 with duration 160, the body is "Signal=5\r\nDuration=160\r\n".
		String body = "Signal=" + tone + "\r\nDuration=" + duration + "\r\n";
		if (infoPending) {
			dtmfQueue.add(body);
		} else {
			sendInfo(body);
		}
	}

	/**
	 * infoPending is set only after the request and transaction are built. If building throws, it
	 * stays false and the next tone is sent directly.
	 */
	private void sendInfo(String body) {
		try {
			final Dialog d = dialog;
			final Request info = d.createRequest(Request.INFO);
			info.setContent(body, sipProvider.getHeaderFactory().createContentTypeHeader("application", "dtmf-relay"));
			final ClientTransaction tx = sipProvider.getJainProvider().getNewClientTransaction(info);
			infoPending = true;
			send(new SendTask() {
				public void run() throws Exception {
					d.sendRequest(tx);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The pending INFO is answered or timed out: the next queued tone goes. */
	private void infoDone() {
		infoPending = false;
		// Queued tones are not sent once the call has left ACTIVE; endCall also clears the queue.
		if (state == ACTIVE && !dtmfQueue.isEmpty()) {
			sendInfo(dtmfQueue.poll());
		}
	}

	/**
	 * Returns to IDLE and stops both ringback and media; dialog, inviteTx and codecMap keep their
	 * last values.
	 */
	private void endCall() {
		state = IDLE;
		dtmfQueue.clear();
		infoPending = false;
		incomingTx = null;
		voiceCore.ringback(false);
		voiceCore.stop();
	}

	private void sendBye(final Dialog d) throws Exception {
		// Created from the dialog, so the BYE carries the dialog's Call-ID, tags and next CSeq.
		final ClientTransaction tx = sipProvider.getJainProvider().getNewClientTransaction(d.createRequest(Request.BYE));
		send(new SendTask() {
			public void run() throws Exception {
				d.sendRequest(tx);
			}
		});
	}

	/**
	 * A new INVITE gets 486 Busy when the agent is not IDLE, 488 when no codec fits, and otherwise
	 * 180 Ringing followed by onCallIncoming. ACK only confirms an active call. Every other
	 * request gets 200 OK, and a CANCEL ends a ringing call while a BYE ends an active one.
	 */
	public synchronized void processRequest(RequestEvent e) {
		Request request = e.getRequest();
		String method = request.getMethod();
		try {
			ServerTransaction st = e.getServerTransaction();
			// Only an INVITE that has no server transaction yet starts the new-call path.
			if (Request.INVITE.equals(method) && st == null) {
				st = sipProvider.getJainProvider().getNewServerTransaction(request);
				if (state != IDLE) {
					reply(st, request, Response.BUSY_HERE);
					return;
				}
				// parseSdp also stores the caller's media address and port, which accept passes to
				// voiceCore.start.
				int[] payloads = parseSdp(new String(request.getRawContent()));
				codecMap = Codecs.getCodec(payloads);
				if (codecMap == null) {
					reply(st, request, Response.NOT_ACCEPTABLE_HERE);
					return;
				}
				incomingTx = st;
				dialog = st.getDialog();
				state = INCOMING;
				// The tag is stored so that accept can put the same tag on its 200 OK.
				incomingTag = Long.toHexString(System.nanoTime());
				final Response ringing = sipProvider.getMessageFactory().createResponse(Response.RINGING, request);
				((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(incomingTag);
				final ServerTransaction tx = st;
				send(new SendTask() {
					public void run() throws Exception {
						tx.sendResponse(ringing);
					}
				});
				// The caller passed to the listener is the user name taken from the From URI
				// through NameAddress.
				String caller = new NameAddress(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI().toString())
						.getAddress().getUserName();
				listener.onCallIncoming(caller);
				return;
			}
			if (Request.ACK.equals(method)) {
				if (state == ACTIVE) listener.onCallConfirmed();
				return;
			}
			if (st == null) {
				st = sipProvider.getJainProvider().getNewServerTransaction(request);
			}
			// Every request that reaches this point is answered 200 OK first, including a CANCEL
			// or BYE in any state.
			reply(st, request, Response.OK);
			if (Request.CANCEL.equals(method) && state == INCOMING) {
				// A CANCEL also needs a 487 on the original INVITE transaction before the ringing
				// call is torn down.
				incomingTx.sendResponse(sipProvider.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, incomingTx.getRequest()));
				endCall();
				listener.onCallCanceling();
			} else if (Request.BYE.equals(method) && state == ACTIVE) {
				endCall();
				listener.onCallClosing();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void reply(ServerTransaction st, Request request, int code) throws Exception {
		st.sendResponse(sipProvider.getMessageFactory().createResponse(code, request));
	}

	public synchronized void processResponse(ResponseEvent e) {
		Response response = e.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		// Any final response to an INFO, success or failure, releases the next queued DTMF tone.
		if (Request.INFO.equals(cseq.getMethod()) && response.getStatusCode() >= 200) {
			infoDone();
			return;
		}
		// After that, only responses to the current INVITE transaction are handled.
		if (!Request.INVITE.equals(cseq.getMethod()) || inviteTx == null || e.getClientTransaction() != inviteTx) {
			return;
		}
		int status = response.getStatusCode();
		try {
			// A 180 or 183 starts the local ringback tone only while the call is still OUTGOING.
			if (status == Response.RINGING || status == Response.SESSION_PROGRESS) {
				if (state == OUTGOING) {
					voiceCore.ringback(true);
					listener.onCallRinging();
				}
			} else if (status >= 200 && status < 300) {
				Dialog d = e.getDialog() != null ? e.getDialog() : inviteTx.getDialog();
				// Every 2xx is acknowledged, even one that arrives after hangup; such a late
				// answer is then closed with a BYE.
				d.sendAck(d.createAck(cseq.getSeqNumber()));
				dialog = d;
				if (canceled || state != OUTGOING) {
					sendBye(d);
					return;
				}
				// The answer's SDP sets the codec and, through parseSdp, the remote address and
				// port used two lines below.
				codecMap = Codecs.getCodec(parseSdp(new String(response.getRawContent())));
				voiceCore.ringback(false);
				state = ACTIVE;
				voiceCore.start(localAudioPort, remoteMediaAddr, remoteMediaPort, codecMap);
				listener.onCallAccepted();
			} else if (status >= 300 && state == OUTGOING) {
				endCall();
				listener.onCallRefused();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void processTimeout(TimeoutEvent e) {
		// An INFO timeout counts as an answer, so queued tones still go out.
		if (e.getClientTransaction() != null && Request.INFO.equals(e.getClientTransaction().getRequest().getMethod())) {
			infoDone();
			return;
		}
		// An INVITE timeout only matters while the call is still OUTGOING.
		if (e.getClientTransaction() != null && e.getClientTransaction() == inviteTx && state == OUTGOING) {
			endCall();
			listener.onCallTimeout();
		}
	}

	/** The payload numbers of the audio line, in order; sets the remote media address and port. */
	private int[] parseSdp(String sdp) {
		// Stays empty if there is no m=audio line.
		int[] payloads = new int[0];
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ")) {
				// substring(9) drops the 9-character "c=IN IP4 " prefix.
				remoteMediaAddr = line.substring(9).trim();
			} else if (line.startsWith("m=audio ")) {
				// For "m=audio 4000 RTP/AVP 0 8", the port is 4000 and the payloads are {0, 8};
				// every field from index 3 on is a payload number.
				String[] parts = line.trim().split(" ");
				remoteMediaPort = Integer.parseInt(parts[1]);
				payloads = new int[parts.length - 3];
				for (int i = 3; i < parts.length; i++) {
					payloads[i - 3] = Integer.parseInt(parts[i]);
				}
			}
		}
		return payloads;
	}

	/** The audio codecs of CoreConfig that Codecs can use, in that order. */
	private String offer() {
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		// The outer loop keeps CoreConfig's preference order, and numbers that Codecs does not
		// know are dropped.
		for (int n : config.audio_codecs) {
			for (Codec c : Codecs.getCodecs()) {
				if (c.number() == n) numbers.add(n);
			}
		}
		int[] list = new int[numbers.size()];
		for (int i = 0; i < list.length; i++) list[i] = numbers.get(i);
		return sdp(list);
	}

	/**
	 * Builds a minimal SDP that uses the Via address as both origin and connection address and
	 * puts localAudioPort on the m= line. It adds an rtpmap at 8000 Hz for each payload Codecs
	 * knows; payload 0 with a codec named N gives "a=rtpmap:0 N/8000".
	 */
	private String sdp(int[] payloads) {
		String ip = sipProvider.getViaAddress();
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\no=").append(config.username).append(" 0 0 IN IP4 ").append(ip)
				.append("\r\ns=-\r\nc=IN IP4 ").append(ip).append("\r\nt=0 0\r\nm=audio ").append(localAudioPort).append(" RTP/AVP");
		for (int p : payloads) sb.append(' ').append(p);
		sb.append("\r\n");
		for (int p : payloads) {
			for (Codec c : Codecs.getCodecs()) {
				if (c.number() == p) sb.append("a=rtpmap:").append(p).append(' ').append(c.name()).append("/8000\r\n");
			}
		}
		return sb.toString();
	}

	private interface SendTask {
		void run() throws Exception;
	}

	/**
	 * Exceptions from a send are printed, not passed back, because the calling method has already
	 * returned and changed state.
	 */
	private void send(final SendTask task) {
		sender.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * I/O errors and terminated transactions or dialogs are ignored; state changes only through
	 * requests, responses and timeouts.
	 */
	public void processIOException(IOExceptionEvent e) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
