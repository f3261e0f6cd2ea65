/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx.subagent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.agent.DefaultMOContextScope;
import org.snmp4j.agent.DefaultMOQuery;
import org.snmp4j.agent.MOScope;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.ManagedObjectValueAccess;
import org.snmp4j.agent.agentx.AgentX;
import org.snmp4j.agent.agentx.AgentXMessageDispatcher.Message;
import org.snmp4j.agent.agentx.AgentXResponseEvent;
import org.snmp4j.agent.agentx.AgentXSession;
import org.snmp4j.agent.agentx.event.PingEvent;
import org.snmp4j.agent.agentx.event.PingListener;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.ConnectionOrientedTransportMapping;
import org.snmp4j.transport.TransportStateEvent;
import org.snmp4j.util.ThreadPool;
import org.snmp4j.util.WorkerTask;

/**
 * An AgentX subagent: opens a session with the master, registers the objects of its MOServers,
 * answers the master's Get and GetNext requests from them, sends notifications and pings.
 */
public class AgentXSubagent {

	private static final LogAdapter LOGGER = LogFactory.getLogger(AgentXSubagent.class);
	/** The status connect returns when the master can't be reached or doesn't answer. */
	private static final int NO_ANSWER = -1;
	private static final int DEFAULT_PRIORITY = 127;

	private final AgentX agentX;
	private final OID subagentID;
	private final OctetString description;
	private final List<MOServer> moServers = new CopyOnWriteArrayList<>();
	private final List<PingListener> pingListeners = new CopyOnWriteArrayList<>();
	private final long startTime = System.nanoTime();
	private ThreadPool threadPool;
	private int pingDelay;
	private Timer pingTimer;
	private volatile AgentXSession session;
	private volatile boolean connected;

	public AgentXSubagent(AgentX agentX, OID subagentID, OctetString description) {
		this.agentX = agentX;
		this.subagentID = subagentID;
		this.description = description;
		agentX.getMessageDispatcher().setRequestHandler(this::dispatchRequest);
	}

	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	public ThreadPool getWorkerPool() {
		return threadPool;
	}

	public void addMOServer(MOServer server) {
		moServers.add(server);
	}

	/** Seconds between two Pings while connected; 0 sends none. */
	public void setPingDelay(int seconds) {
		this.pingDelay = seconds;
	}

	public void addPingListener(PingListener listener) {
		pingListeners.add(listener);
	}

	/**
	 * Opens a session with the master. A session that was connected before keeps its transport.
	 *
	 * @return 0 when the master opened the session, else its res.error, or -1 when it can't be
	 *     reached or doesn't answer within the session's timeout
	 */
	public int connect(Address masterAddress, Address localAddress, AgentXSession session)
			throws IOException {
		ConnectionOrientedTransportMapping<?> transport;
		if (session.getPeer() != null) {
			transport = session.getPeer().getTransport();
		} else {
			transport = agentX.openTransport(localAddress);
			transport.addTransportStateListener(change -> {
				if (change.getNewState() != TransportStateEvent.STATE_CONNECTED) {
					connected = false;
				}
			});
		}
		session.setPeer(new AgentXSession.Peer(transport, masterAddress));
		session.setSessionID(0);
		byte[] open = new AgentX.Encoder().bytes(session.getTimeout(), 0, 0, 0)
				.oid(subagentID, false).octets(description.getValue()).toByteArray();
		AgentXResponseEvent response = agentX.send(session, AgentX.OPEN, 0, null, open);
		if (response == null) {
			return NO_ANSWER;
		}
		if (response.getError() != null) {
			return response.getError();
		}
		session.setSessionID(response.getSessionID());
		this.session = session;
		connected = true;
		startPinging();
		return 0;
	}

	/**
	 * Registers each object of the MOServers with the master: a scalar as an instance, any other
	 * object as the subtree of its OID, and tells the callback of each answer.
	 */
	public void registerRegions(AgentXSession session, OctetString context, TimeTicks upTime,
			RegistrationCallback callback) {
		for (MOServer server : moServers) {
			for (Iterator<Map.Entry<MOScope, ManagedObject<?>>> it = server.iterator(); it.hasNext(); ) {
				ManagedObject<?> mo = it.next().getValue();
				boolean instance = mo instanceof MOScalar;
				OID subtree = instance ? ((MOScalar<?>) mo).getOid()
						: mo instanceof MOTable ? ((MOTable<?, ?, ?>) mo).getOID()
						: mo.getScope().getLowerBound();
				int status = AgentX.PROCESSING_ERROR;
				try {
					byte[] register = new AgentX.Encoder().bytes(0, DEFAULT_PRIORITY, 0, 0)
							.oid(subtree, false).toByteArray();
					AgentXResponseEvent response = agentX.send(session, AgentX.REGISTER,
							instance ? AgentX.FLAG_INSTANCE_REGISTRATION : 0, context, register);
					if (response != null) {
						status = response.getError() == null ? 0 : response.getError();
					}
				} catch (IOException e) {
					LOGGER.error("Could not encode the registration of " + subtree, e);
				}
				callback.registrationEvent(context, mo, status);
			}
		}
	}

	/**
	 * Sends a Notify: sysUpTime.0 when upTime is given, snmpTrapOID.0, then the bindings.
	 *
	 * @return the master's Response, or null when there is no session or no answer in time
	 */
	public AgentXResponseEvent notify(OctetString context, OID notificationOID, TimeTicks sysUpTime,
			VariableBinding[] vbs) {
		AgentXSession current = session;
		if (!connected || current == null) {
			return null;
		}
		try {
			AgentX.Encoder notify = new AgentX.Encoder();
			if (sysUpTime != null) {
				notify.varBind(new VariableBinding(SnmpConstants.sysUpTime, sysUpTime));
			}
			notify.varBind(new VariableBinding(SnmpConstants.snmpTrapOID, notificationOID));
			for (VariableBinding vb : vbs) {
				notify.varBind(vb);
			}
			return agentX.send(current, AgentX.NOTIFY, 0, context, notify.toByteArray());
		} catch (IOException e) {
			LOGGER.error("Could not encode the notification " + notificationOID, e);
			return null;
		}
	}

	/** Sends a Close with the reason, waits for the master's answer, and closes the transport. */
	public void close(AgentXSession session, byte reason) throws IOException {
		connected = false;
		synchronized (this) {
			if (pingTimer != null) {
				pingTimer.cancel();
				pingTimer = null;
			}
		}
		if (session.getPeer() != null) {
			agentX.send(session, AgentX.CLOSE, 0, null, new byte[] {reason, 0, 0, 0});
			session.getPeer().getTransport().close();
		}
	}

	private synchronized void startPinging() {
		if (pingTimer != null || pingDelay <= 0) {
			return;
		}
		pingTimer = new Timer("AgentXPing", true);
		pingTimer.schedule(new TimerTask() {
			public void run() {
				if (!connected) {
					return;
				}
				// The event carries no response when the master didn't answer in time.
				AgentXResponseEvent response = agentX.send(session, AgentX.PING, 0, null, new byte[0]);
				for (PingListener listener : pingListeners) {
					listener.pinged(new PingEvent(AgentXSubagent.this, response));
				}
			}
		}, pingDelay * 1000L, pingDelay * 1000L);
	}

	/** Answers a request of the master on the thread pool; a Close or CleanupSet needs no answer. */
	private void dispatchRequest(Message request) {
		if (request.type == AgentX.CLOSE || request.type == AgentX.CLEANUPSET) {
			LOGGER.info("Master sent PDU type " + request.type + " for session " + request.sessionID);
			return;
		}
		WorkerTask task = new WorkerTask() {
			public void run() {
				answer(request);
			}

			public void shutdown() {
			}

			public void terminate() {
			}

			public void join() {
			}

			public boolean join(long timeout) {
				return true;
			}

			public void interrupt() {
			}
		};
		if (threadPool != null) {
			threadPool.execute(task);
		} else {
			task.run();
		}
	}

	private void answer(Message request) {
		int error = 0;
		List<VariableBinding> vbs = new ArrayList<>();
		try {
			// Set, GetBulk and any other request type get a processingError with no bindings in
			// this stub, unlike SNMP4J-AgentX, which also serves Set and GetBulk requests.
			if (request.type != AgentX.GET && request.type != AgentX.GETNEXT) {
				error = AgentX.PROCESSING_ERROR;
			} else {
				ByteBuffer in = request.payload;
				OctetString context = (request.flags & AgentX.FLAG_NON_DEFAULT_CONTEXT) != 0
						? AgentX.readOctetString(in) : new OctetString();
				while (in.hasRemaining()) {
					boolean include = in.get(in.position() + 2) != 0;
					OID start = AgentX.readOID(in);
					OID end = AgentX.readOID(in);
					vbs.add(request.type == AgentX.GET ? get(context, start)
							: getNext(context, start, include, end.size() == 0 ? null : end));
				}
			}
		} catch (RuntimeException e) {
			LOGGER.error("Failed to answer PDU type " + request.type, e);
			error = AgentX.PROCESSING_ERROR;
			vbs.clear();
		}
		try {
			AgentX.Encoder response = new AgentX.Encoder()
					.integer((int) ((System.nanoTime() - startTime) / 10_000_000L))
					.bytes(error >> 8, error, 0, 0);
			for (VariableBinding vb : vbs) {
				response.varBind(vb);
			}
			agentX.getMessageDispatcher().reply(request, response.toByteArray());
		} catch (IOException e) {
			LOGGER.error("Could not answer the master", e);
		}
	}

	private VariableBinding get(OctetString context, OID oid) {
		DefaultMOContextScope scope = new DefaultMOContextScope(context, oid, true, oid, true);
		for (MOServer server : moServers) {
			ManagedObject<?> mo = server.lookup(new DefaultMOQuery(scope));
			if (mo != null) {
				Variable value = oid.equals(mo.find(scope)) ? valueOf(mo, oid) : null;
				return new VariableBinding(oid, value != null ? value : Null.noSuchInstance);
			}
		}
		return new VariableBinding(oid, Null.noSuchObject);
	}

	/** The first instance after start (or start itself when included) and before end. */
	private VariableBinding getNext(OctetString context, OID start, boolean include, OID end) {
		VariableBinding next = null;
		for (MOServer server : moServers) {
			OID lower = start;
			boolean lowerIncluded = include;
			while (lower != null) {
				DefaultMOContextScope scope =
						new DefaultMOContextScope(context, lower, lowerIncluded, end, false);
				ManagedObject<?> mo = server.lookup(new DefaultMOQuery(scope));
				if (mo == null) {
					break;
				}
				OID found = mo.find(scope);
				Variable value = found != null ? valueOf(mo, found) : null;
				if (value != null) {
					if (next == null || found.compareTo(next.getOid()) < 0) {
						next = new VariableBinding(found, value);
					}
					break;
				}
				// Move on past an object without an instance in the range, or past a valueless instance.
				lower = found != null ? found : mo.getScope().getUpperBound();
				lowerIncluded = found == null && !mo.getScope().isUpperIncluded();
			}
		}
		return next != null ? next : new VariableBinding(start, Null.endOfMibView);
	}

	private static Variable valueOf(ManagedObject<?> mo, OID instance) {
		return mo instanceof ManagedObjectValueAccess
				? ((ManagedObjectValueAccess<?>) mo).getValue(instance) : null;
	}
}
