/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.snmp4j.TransportMapping;
import org.snmp4j.TransportStateReference;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.Address;
import org.snmp4j.transport.TransportStateEvent;

/**
 * Encodes and decodes the 20-byte AgentX header, matches each Response to its request by
 * packetID, and hands every other PDU to the request handler.
 */
public class AgentXMessageDispatcherImpl implements AgentXMessageDispatcher {

	private static final LogAdapter LOGGER = LogFactory.getLogger(AgentXMessageDispatcherImpl.class);

	private final AtomicInteger lastPacketID = new AtomicInteger();
	private final Map<Integer, Waiting> waiting = new ConcurrentHashMap<>();
	private volatile Consumer<Message> requestHandler;

	public AgentXMessageDispatcherImpl() {
	}

	@Override
	public void setRequestHandler(Consumer<Message> handler) {
		this.requestHandler = handler;
	}

	@Override
	public Message send(TransportMapping<?> transport, Address peer, int type, int flags,
			int sessionID, byte[] payload, long timeoutMillis) throws IOException {
		int packetID = lastPacketID.incrementAndGet();
		Waiting request = new Waiting(peer);
		waiting.put(packetID, request);
		try {
			write(transport, peer, type, flags, sessionID, packetID, packetID, payload);
			return request.response.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (TimeoutException | ExecutionException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			waiting.remove(packetID);
		}
	}

	@Override
	public void reply(Message request, byte[] payload) throws IOException {
		write(request.transport, request.peer, AgentX.RESPONSE, 0, request.sessionID,
				request.transactionID, request.packetID, payload);
	}

	@Override
	public void cancelRequests(Address peer) {
		for (Waiting request : waiting.values()) {
			if (request.peer.equals(peer)) {
				request.response.complete(null);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void write(TransportMapping transport, Address peer, int type, int flags, int sessionID,
			int transactionID, int packetID, byte[] payload) throws IOException {
		ByteBuffer message = ByteBuffer.allocate(AgentX.HEADER_LENGTH + payload.length);
		message.put((byte) 1).put((byte) type).put((byte) (flags | AgentX.FLAG_NETWORK_BYTE_ORDER))
				.put((byte) 0).putInt(sessionID).putInt(transactionID).putInt(packetID)
				.putInt(payload.length).put(payload);
		transport.sendMessage(peer, message.array(), null, 0, 0);
	}

	@Override
	public <A extends Address> void processMessage(TransportMapping<? super A> sourceTransport,
			A incomingAddress, ByteBuffer wholeMessage, TransportStateReference tmStateReference) {
		// The transport may reuse its buffer, so the PDU is copied before it is handed on.
		byte[] bytes = new byte[wholeMessage.remaining()];
		wholeMessage.get(bytes);
		if (bytes.length < AgentX.HEADER_LENGTH || bytes[0] != 1) {
			LOGGER.warn("Dropped a message that is no AgentX version 1 PDU from " + incomingAddress);
			return;
		}
		int flags = bytes[2] & 0xff;
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(AgentX.byteOrder(flags));
		buffer.position(4);
		int sessionID = buffer.getInt();
		int transactionID = buffer.getInt();
		int packetID = buffer.getInt();
		int payloadLength = buffer.getInt();
		ByteBuffer payload = buffer.slice().order(buffer.order());
		payload.limit(Math.min(payloadLength, payload.capacity()));
		Message message = new Message(sourceTransport, incomingAddress, bytes[1] & 0xff, flags,
				sessionID, transactionID, packetID, payload);
		if (message.type == AgentX.RESPONSE) {
			Waiting request = waiting.get(packetID);
			if (request != null) {
				request.response.complete(message);
			}
		} else if (requestHandler != null) {
			requestHandler.accept(message);
		}
	}

	/** A dropped or closed connection ends the requests that wait for an answer through it. */
	@Override
	public void connectionStateChanged(TransportStateEvent change) {
		if (change.getNewState() != TransportStateEvent.STATE_CONNECTED
				&& change.getPeerAddress() != null) {
			cancelRequests(change.getPeerAddress());
		}
	}

	private static final class Waiting {
		final Address peer;
		final CompletableFuture<Message> response = new CompletableFuture<>();

		Waiting(Address peer) {
			this.peer = peer;
		}
	}
}
