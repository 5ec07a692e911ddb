/*
 * Stand-in for the outside zoolu SIP stack's SipProvider, handing the SIP work on to the served
 * JAIN-SIP: one javax.sip stack and listening point a provider, and its events passed to every
 * javax.sip.SipListener added with addSipListener.
 */
package com.calbevex.zoolu.sip.provider;

import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * Every event JAIN-SIP delivers to this object is passed on, in the order of adding, to each
 * listener added here, and a listener added twice still gets it only once. Each instance makes its
 * own JAIN-SIP stack under a new name. halt empties the listener list before stopping that stack,
 * so later events reach no one.
 */
public class SipProvider implements SipListener {
	private static int count;
	private final String viaAddress;
	private final int port;
	private final String transport;
	private final javax.sip.SipStack stack;
	private final javax.sip.SipProvider provider;
	private final AddressFactory addressFactory;
	private final HeaderFactory headerFactory;
	private final MessageFactory messageFactory;
	private boolean halted;
	private final CopyOnWriteArrayList<SipListener> listeners = new CopyOnWriteArrayList<SipListener>();

	public SipProvider(String viaAddr, int port) throws Exception {
		this.viaAddress = viaAddr;
		this.transport = SipStack.default_transport_protocols[0];
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties props = new Properties();
		props.setProperty("javax.sip.STACK_NAME", "zoolu-" + (++count) + "-" + System.nanoTime());
		props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", SipStack.debug_level > 0 ? "DEBUG" : "0");
		stack = factory.createSipStack(props);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		ListeningPoint lp = stack.createListeningPoint(viaAddr, port, transport);
		this.port = lp.getPort();
		provider = stack.createSipProvider(lp);
		provider.addSipListener(this);
	}

	public int getPort() {
		return port;
	}

	public String getDefaultTransport() {
		return transport;
	}

	public String getViaAddress() {
		return viaAddress;
	}

	public javax.sip.SipProvider getJainProvider() {
		return provider;
	}

	public AddressFactory getAddressFactory() {
		return addressFactory;
	}

	public HeaderFactory getHeaderFactory() {
		return headerFactory;
	}

	public MessageFactory getMessageFactory() {
		return messageFactory;
	}

	public void addSipListener(SipListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeSipListener(SipListener listener) {
		listeners.remove(listener);
	}

	/** Stops the stack; a second halt does nothing. */
	public synchronized void halt() {
		listeners.clear();
		if (!halted) {
			halted = true;
			try {
				stack.stop();
			} catch (NullPointerException e) {
				// JAIN-SIP sets up its UDP listener on the listener's own thread; a stop that
				// comes before that is tried again once it is up.
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignored) {
				}
				stack.stop();
			}
		}
	}

	public void processRequest(RequestEvent e) {
		for (SipListener l : listeners) l.processRequest(e);
	}

	public void processResponse(ResponseEvent e) {
		for (SipListener l : listeners) l.processResponse(e);
	}

	public void processTimeout(TimeoutEvent e) {
		for (SipListener l : listeners) l.processTimeout(e);
	}

	public void processIOException(IOExceptionEvent e) {
		for (SipListener l : listeners) l.processIOException(e);
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
		for (SipListener l : listeners) l.processTransactionTerminated(e);
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
		for (SipListener l : listeners) l.processDialogTerminated(e);
	}
}
