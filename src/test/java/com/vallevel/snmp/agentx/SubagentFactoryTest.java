/*
 * Creates a subagent with no objects and one with a managed object. Through MasterAgent's trap
 * receiver it checks what a notification carries: the given variables with their SNMP types, then
 * severity and message under MasterAgent.SEVERITY and MESSAGE. All tests share one subagent and
 * the trap OID TRAP, so each test must read its own trap within its own wait.
 */
package com.vallevel.snmp.agentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.vallevel.snmp.agentx.MasterAgent.MESSAGE;
import static com.vallevel.snmp.agentx.MasterAgent.SEVERITY;

import com.vallevel.snmp.agentx.client.ManagedObject;
import com.vallevel.snmp.agentx.client.NotificationVariable;
import com.vallevel.snmp.agentx.client.OID;
import com.vallevel.snmp.agentx.client.SeverityLevel;
import com.vallevel.snmp.agentx.client.SnmpNotification;
import com.vallevel.snmp.agentx.client.Subagent;
import com.vallevel.snmp.agentx.client.SubagentFactory;
import com.vallevel.snmp.agentx.client.TimeTick;
import com.vallevel.snmp.agentx.client.exceptions.SendingNotificationException;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;

/** Creating a subagent, and its notifications, through a real snmpd. */
public class SubagentFactoryTest {

	private static final String TRAP = "1.3.6.1.4.1.99999.10.0.1";
	private static Subagent subagent;

	@BeforeClass
	public static void connect() throws Exception {
		MasterAgent.start();
		subagent = SubagentFactory.createSubagent();
	}

	/**
	 * Two variables, a String and an Integer, which must arrive as OctetString and Integer32.
	 */
	private static SnmpNotification notification() {
		return new SnmpNotification(new OID(TRAP), new NotificationVariable[] {
				new NotificationVariable(new OID("1.3.6.1.4.1.99999.10.1"), "sda1"),
				new NotificationVariable(new OID("1.3.6.1.4.1.99999.10.2"), Integer.valueOf(97))});
	}

	@Test
	public void createdSubagentsAreReady() throws Exception {
		assertTrue(subagent.isSubagentReady());
		// No objects were given, so none can have failed to register.
		assertTrue(subagent.getFailedManagedObjects().isEmpty());
		Subagent withObjects = SubagentFactory.createSubagent(
				List.of(new ManagedObject(new OID("1.3.6.1.4.1.99999.11.0"), "x")));
		assertTrue(withObjects.isSubagentReady());
		assertTrue(withObjects.getFailedManagedObjects().isEmpty());
	}

	@Test
	public void notificationCarriesVariablesSeverityAndMessage() throws Exception {
		subagent.sendNotification(notification(), SeverityLevel.ERROR, "disk full");
		// Waits 1500 ms and keeps every trap with TRAP, so a size of one means nothing else was
		// sent with that OID.
		List<PDU> traps = MasterAgent.traps(TRAP, 1500);
		assertEquals(1, traps.size());
		PDU trap = traps.get(0);
		assertEquals(new OctetString("sda1"),
				trap.getVariable(new org.snmp4j.smi.OID("1.3.6.1.4.1.99999.10.1")));
		assertEquals(new Integer32(97),
				trap.getVariable(new org.snmp4j.smi.OID("1.3.6.1.4.1.99999.10.2")));
		// Severity ERROR must arrive as Integer32 4.
		assertEquals(new Integer32(4), trap.getVariable(SEVERITY));
		assertEquals(new OctetString("disk full"), trap.getVariable(MESSAGE));
	}

	@Test
	public void clearCarriesSeverityZeroAndReason() throws Exception {
		// A clear is expected to send the same notification with severity 0 and the reason as its
		// message.
		subagent.clearNotification(notification(), "fixed");
		PDU trap = MasterAgent.traps(TRAP, 1500).get(0);
		assertEquals(new Integer32(0), trap.getVariable(SEVERITY));
		assertEquals(new OctetString("fixed"), trap.getVariable(MESSAGE));
	}

	@Test
	public void notificationWithoutVariablesSeverityOrMessageGetsDefaults() throws Exception {
		subagent.sendNotification(new SnmpNotification(new OID(TRAP)), null, null);
		PDU trap = MasterAgent.traps(TRAP, 1500).get(0);
		// Four bindings: sysUpTime.0 and snmpTrapOID.0, which every SNMPv2 trap starts with, then
		// severity and message. A null severity must arrive as 2 and a null message as an empty
		// OctetString.
		assertEquals(4, trap.size());
		assertEquals(new Integer32(2), trap.getVariable(SEVERITY));
		assertEquals(new OctetString(""), trap.getVariable(MESSAGE));
	}

	@Test
	public void variableValuesKeepTheirSnmpTypes() throws Exception {
		subagent.sendNotification(new SnmpNotification(new OID(TRAP), new NotificationVariable[] {
				new NotificationVariable(new OID("1.3.6.1.4.1.99999.10.3"), Long.valueOf(5)),
				new NotificationVariable(new OID("1.3.6.1.4.1.99999.10.4"), new TimeTick(300)),
				new NotificationVariable(new OID("1.3.6.1.4.1.99999.10.5"), new OID("1.3.6.1"))}),
				SeverityLevel.INFO, "types");
		PDU trap = MasterAgent.traps(TRAP, 1500).get(0);
		// Index 2 is the first variable, after sysUpTime.0 and snmpTrapOID.0. A Long must arrive
		// as Counter64, a TimeTick as TimeTicks, and the library's OID as an snmp4j OID.
		assertEquals(new Counter64(5), trap.get(2).getVariable());
		assertEquals(new TimeTicks(300), trap.get(3).getVariable());
		assertEquals(new org.snmp4j.smi.OID("1.3.6.1"), trap.get(4).getVariable());
	}

	/**
	 * A null notification must end in SendingNotificationException, not in a NullPointerException.
	 */
	@Test(expected = SendingNotificationException.class)
	public void nullNotificationIsRefused() throws Exception {
		subagent.sendNotification(null, SeverityLevel.ERROR, "disk full");
	}
}
