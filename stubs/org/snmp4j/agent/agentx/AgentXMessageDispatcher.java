/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.snmp4j.TransportMapping;
import org.snmp4j.smi.Address;
import org.snmp4j.transport.TransportListener;
import org.snmp4j.transport.TransportStateListener;

/**
 * Takes the AgentX messages that a transport receives: a Response goes to the request that waits
 * for its packetID, any other PDU to the request handler. It also sends PDUs.
 */
public interface AgentXMessageDispatcher extends TransportListener, TransportStateListener {

	/** Receives every PDU that is not a Response. */
	void setRequestHandler(Consumer<Message> handler);

	/**
	 * Sends a PDU and waits for its Response.
	 *
	 * @return the Response, or null when none arrives within timeoutMillis or the connection fails
	 */
	Message send(TransportMapping<?> transport, Address peer, int type, int flags, int sessionID,
			byte[] payload, long timeoutMillis) throws IOException;

	/** Sends the Response to a request, with the request's sessionID, transactionID and packetID. */
	void reply(Message request, byte[] payload) throws IOException;

	/** Ends at once, with no Response, every request that waits for an answer from peer. */
	void cancelRequests(Address peer);

	/** One received PDU: its header fields, and its payload in the byte order the header gives. */
	final class Message {
		public final TransportMapping<?> transport;
		public final Address peer;
		public final int type;
		public final int flags;
		public final int sessionID;
		public final int transactionID;
		public final int packetID;
		public final ByteBuffer payload;

		public Message(TransportMapping<?> transport, Address peer, int type, int flags, int sessionID,
				int transactionID, int packetID, ByteBuffer payload) {
			this.transport = transport;
			this.peer = peer;
			this.type = type;
			this.flags = flags;
			this.sessionID = sessionID;
			this.transactionID = transactionID;
			this.packetID = packetID;
			this.payload = payload;
		}
	}
}
