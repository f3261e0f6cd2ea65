/*
 * Runs snmpd as AgentX master for the tests and gives them an SNMP view of it. start writes a
 * config under target/snmpd, launches snmpd in the foreground and waits until its AgentX TCP port
 * accepts a connection. The first call also opens one snmp4j session, which sends GET and GETNEXT
 * to UDP 16161 and queues the traps snmpd forwards to UDP 16162. stop ends the process but keeps
 * the session, so a later start puts a new snmpd behind the same client and queue.
 */
package com.vallevel.snmp.agentx;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Test helper: Debian's snmpd as AgentX master on loopback (the address that surefire hands the
 * library in snmp_master_agent_address), an SNMP client that reads through it, and a receiver of
 * the traps it forwards to its trap2sink.
 */
public final class MasterAgent {

	/** Where the library puts a notification's severity and message. */
	public static final OID SEVERITY = new OID("1.3.6.1.4.1.10377.100.1.1");
	public static final OID MESSAGE = new OID("1.3.6.1.4.1.10377.100.1.3");
	/**
	 * Written into agentXSocket and probed by listening, so the config and the probe always use
	 * this one port.
	 */
	private static final int AGENTX_PORT = 7705;
	/**
	 * Kept after stop; start detects a stopped process with isAlive and replaces it.
	 */
	private static Process snmpd;
	private static Snmp snmp;
	/**
	 * Filled on the listener's thread and drained by traps, for every test class in the JVM.
	 */
	private static final LinkedBlockingQueue<PDU> TRAPS = new LinkedBlockingQueue<>();

	private MasterAgent() {
	}

	/** Starts snmpd unless it runs, and the client and trap receiver on first use. */
	public static synchronized void start() throws Exception {
		// Only on first use. The hook then stops snmpd when the JVM exits, even after a failed
		// test.
		if (snmp == null) {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.addNotificationListener(GenericAddress.parse("udp:127.0.0.1/16162"),
					new CommandResponder() {
						public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
							TRAPS.add(event.getPDU());
						}
					});
			snmp.listen();
			Runtime.getRuntime().addShutdownHook(new Thread(MasterAgent::stop));
		}
		if (snmpd != null && snmpd.isAlive()) {
			return;
		}
		File dir = Files.createDirectories(new File("target/snmpd").toPath()).toFile();
		File conf = new File(dir, "snmpd.conf");
		Files.writeString(conf.toPath(), "master agentx\nagentXSocket tcp:127.0.0.1:" + AGENTX_PORT
				+ "\nrocommunity public 127.0.0.1\ntrap2sink 127.0.0.1:16162 public\n");
		// -f keeps snmpd in the foreground, so the Process is snmpd itself and destroy ends it. -C
		// skips the default config files, so only this one applies. -Lo logs to standard output,
		// which is appended with stderr to snmpd.log.
		ProcessBuilder builder = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c",
				conf.getAbsolutePath(), "-p", new File(dir, "snmpd.pid").getAbsolutePath(),
				"udp:127.0.0.1:16161").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "snmpd.log")));
		builder.environment().put("MIBS", "");
		snmpd = builder.start();
		// Up to 100 checks 100 ms apart, about 10 s in all.
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
		if (!listening()) {
			throw new IllegalStateException("snmpd does not listen on " + AGENTX_PORT);
		}
	}

	/**
	 * Does nothing before the first start. Otherwise it waits up to 10 s for the process to exit
	 * and restores the interrupt flag if that wait is interrupted.
	 */
	public static synchronized void stop() {
		if (snmpd != null) {
			snmpd.destroy();
			try {
				snmpd.waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", AGENTX_PORT), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** An SNMPv2c request of the type through snmpd; null when it does not answer. */
	public static VariableBinding request(int type, String oid) throws IOException {
		// SNMPv2c with community public and a 3 s timeout. The first binding is returned even when
		// it holds an exception value such as noSuchObject.
		CommunityTarget<UdpAddress> target =
				new CommunityTarget<>(new UdpAddress("127.0.0.1/16161"), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(3000);
		PDU pdu = new PDU(type, List.of(new VariableBinding(new OID(oid))));
		ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
		return event.getResponse() == null ? null : event.getResponse().get(0);
	}

	public static VariableBinding get(String oid) throws IOException {
		return request(PDU.GET, oid);
	}

	/** The instances under root, by GETNEXT. */
	public static List<VariableBinding> walk(String root) throws IOException {
		List<VariableBinding> found = new ArrayList<>();
		VariableBinding next = request(PDU.GETNEXT, root);
		// Stops when snmpd gives no answer or the next OID is outside root's subtree. A table
		// comes back column by column.
		while (next != null && next.getOid().startsWith(new OID(root))) {
			found.add(next);
			next = request(PDU.GETNEXT, next.getOid().toDottedString());
		}
		return found;
	}

	/** The traps with this snmpTrapOID that arrive within the given time. */
	public static List<PDU> traps(String trapOID, long millis) throws InterruptedException {
		List<PDU> found = new ArrayList<>();
		long end = System.currentTimeMillis() + millis;
		// Waits the full time even after a match, so duplicates are counted. Each trap polled is
		// removed from the queue, and one with another snmpTrapOID is lost. left is recomputed
		// from end on each turn, so the total wait stays millis.
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			PDU trap = TRAPS.poll(left, TimeUnit.MILLISECONDS);
			if (trap != null && new OID(trapOID).equals(trap.getVariable(SnmpConstants.snmpTrapOID))) {
				found.add(trap);
			}
		}
		return found;
	}
}
