/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;

import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.ConnectionOrientedTransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.MessageLength;
import org.snmp4j.transport.MessageLengthDecoder;

/**
 * The AgentX protocol over snmp4j's TCP transport: the PDU types, the encoding of the payload
 * fields, and the sending of a session's PDUs through the message dispatcher.
 */
public class AgentX {

	public static final int OPEN = 1;
	public static final int CLOSE = 2;
	public static final int REGISTER = 3;
	public static final int GET = 5;
	public static final int GETNEXT = 6;
	public static final int CLEANUPSET = 11;
	public static final int NOTIFY = 12;
	public static final int PING = 13;
	public static final int RESPONSE = 18;

	public static final int FLAG_INSTANCE_REGISTRATION = 0x01;
	public static final int FLAG_NON_DEFAULT_CONTEXT = 0x08;
	public static final int FLAG_NETWORK_BYTE_ORDER = 0x10;

	public static final int PROCESSING_ERROR = 268;
	public static final int HEADER_LENGTH = 20;

	private final AgentXMessageDispatcher dispatcher;

	public AgentX(AgentXMessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public AgentXMessageDispatcher getMessageDispatcher() {
		return dispatcher;
	}

	/** Opens a TCP transport on the local address whose received AgentX PDUs go to the dispatcher. */
	public ConnectionOrientedTransportMapping<?> openTransport(Address local) throws IOException {
		DefaultTcpTransportMapping transport = new DefaultTcpTransportMapping((TcpAddress) local, false) {
			@Override
			protected ServerThread newServerThread() throws IOException {
				return new ServerThread() {
					@Override
					protected void connectChannel(SelectionKey key, TcpAddress address) {
						super.connectChannel(key, address);
						// A refused connect closes its channel without an event: end its requests at once.
						if (!key.channel().isOpen()) {
							dispatcher.cancelRequests(((SocketEntry) key.attachment()).getPeerAddress());
						}
					}
				};
			}
		};
		transport.setMessageLengthDecoder(new MessageLengthDecoder() {
			public int getMinHeaderLength() {
				return HEADER_LENGTH;
			}

			public MessageLength getMessageLength(ByteBuffer header) {
				return new MessageLength(HEADER_LENGTH, header.order(byteOrder(header.get(2))).getInt(16));
			}
		});
		transport.addTransportListener(dispatcher);
		transport.addTransportStateListener(dispatcher);
		transport.listen();
		return transport;
	}

	/**
	 * Sends a PDU of the session to its peer, with the context first when it is not the default
	 * one, and waits for the Response as long as the session's timeout.
	 *
	 * @return the Response, or null when the peer can't be reached or doesn't answer in time
	 */
	public AgentXResponseEvent send(AgentXSession session, int type, int flags, OctetString context,
			byte[] payload) {
		AgentXSession.Peer peer = session.getPeer();
		try {
			if (context != null && context.length() > 0) {
				Encoder withContext = new Encoder().octets(context.getValue());
				withContext.out.write(payload);
				payload = withContext.toByteArray();
				flags |= FLAG_NON_DEFAULT_CONTEXT;
			}
			AgentXMessageDispatcher.Message response = dispatcher.send(peer.getTransport(),
					peer.getAddress(), type, flags, session.getSessionID(), payload,
					session.getTimeoutMillis());
			return response == null ? null : new AgentXResponseEvent(this, response);
		} catch (IOException e) {
			return null;
		}
	}

	static ByteOrder byteOrder(int flags) {
		return (flags & FLAG_NETWORK_BYTE_ORDER) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
	}

	/** Reads an Object Identifier; its include byte is left to the caller. */
	public static OID readOID(ByteBuffer in) {
		int count = in.get() & 0xff;
		int prefix = in.get() & 0xff;
		in.getShort();
		OID oid = prefix != 0 ? new OID(new int[] {1, 3, 6, 1, prefix}) : new OID();
		for (int i = 0; i < count; i++) {
			oid.append(in.getInt());
		}
		return oid;
	}

	public static OctetString readOctetString(ByteBuffer in) {
		byte[] value = new byte[in.getInt()];
		in.get(value);
		in.position(in.position() + (4 - value.length % 4) % 4);
		return new OctetString(value);
	}

	/** Writes AgentX payload fields in network byte order. */
	public static class Encoder {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(buffer);

		public Encoder bytes(int... values) throws IOException {
			for (int value : values) {
				out.writeByte(value);
			}
			return this;
		}

		public Encoder integer(int value) throws IOException {
			out.writeInt(value);
			return this;
		}

		public Encoder oid(OID oid, boolean include) throws IOException {
			bytes(oid.size(), 0, include ? 1 : 0, 0);
			for (int subID : oid.getValue()) {
				out.writeInt(subID);
			}
			return this;
		}

		public Encoder octets(byte[] value) throws IOException {
			out.writeInt(value.length);
			out.write(value);
			out.write(new byte[(4 - value.length % 4) % 4]);
			return this;
		}

		/** A VarBind; AgentX's value types carry the same numbers as snmp4j's syntaxes. */
		public Encoder varBind(VariableBinding vb) throws IOException {
			Variable value = vb.getVariable();
			out.writeShort(value.getSyntax());
			out.writeShort(0);
			oid(vb.getOid(), false);
			switch (value.getSyntax()) {
				case 2: case 65: case 66: case 67:
					return integer((int) value.toLong());
				case 4: case 68:
					return octets(((OctetString) value).getValue());
				case 64:
					return octets(((IpAddress) value).getInetAddress().getAddress());
				case 6:
					return oid((OID) value, false);
				case 70:
					out.writeLong(value.toLong());
					return this;
				default:
					return this;
			}
		}

		public byte[] toByteArray() {
			return buffer.toByteArray();
		}
	}
}
