/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx;

import org.snmp4j.smi.Address;
import org.snmp4j.transport.ConnectionOrientedTransportMapping;

/**
 * An AgentX session with a master: its id, its timeout and the peer it runs on.
 */
public class AgentXSession {

	/** Seconds waited for an answer when the session asks for the master's default timeout (0). */
	private static final int DEFAULT_TIMEOUT_SECONDS = 5;

	private volatile int sessionID;
	private byte timeout;
	private volatile Peer peer;

	public AgentXSession(int sessionID) {
		this.sessionID = sessionID;
	}

	public int getSessionID() {
		return sessionID;
	}

	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Sets the timeout in seconds that is sent to the master as o.timeout; this side waits as long
	 * for each answer.
	 */
	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	public byte getTimeout() {
		return timeout;
	}

	long getTimeoutMillis() {
		return 1000L * (timeout > 0 ? timeout : DEFAULT_TIMEOUT_SECONDS);
	}

	/** The transport and the master's address, or null before the first connect. */
	public Peer getPeer() {
		return peer;
	}

	public void setPeer(Peer peer) {
		this.peer = peer;
	}

	/** The master's address and the connection-oriented transport that reaches it. */
	public static class Peer {
		private final ConnectionOrientedTransportMapping<?> transport;
		private final Address address;

		public Peer(ConnectionOrientedTransportMapping<?> transport, Address address) {
			this.transport = transport;
			this.address = address;
		}

		public ConnectionOrientedTransportMapping<?> getTransport() {
			return transport;
		}

		public Address getAddress() {
			return address;
		}
	}
}
