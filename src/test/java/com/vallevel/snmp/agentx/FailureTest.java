/*
 * Drives subagent creation and notifications into failure against the shared snmpd: duplicate OIDs
 * in a list, an OID another subagent holds, no master, a master that stops after the connect, and
 * one that comes back. Tests may stop snmpd freely, because startMaster runs before each test and
 * start launches a new process when the old one is dead.
 */
package com.vallevel.snmp.agentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallevel.snmp.agentx.client.ManagedObject;
import com.vallevel.snmp.agentx.client.OID;
import com.vallevel.snmp.agentx.client.SeverityLevel;
import com.vallevel.snmp.agentx.client.SnmpNotification;
import com.vallevel.snmp.agentx.client.Subagent;
import com.vallevel.snmp.agentx.client.SubagentFactory;
import com.vallevel.snmp.agentx.client.exceptions.DuplicateOIDException;
import com.vallevel.snmp.agentx.client.exceptions.ManagedObjectNotRegisteredException;
import com.vallevel.snmp.agentx.client.exceptions.MasterNotAliveException;
import com.vallevel.snmp.agentx.client.exceptions.SubagentCreationException;
import com.vallevel.snmp.agentx.client.util.DuplicateNotificationManager;
import com.vallevel.snmp.agentx.client.util.OMNotification;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.VariableBinding;

/** Creation and connection failures against a real snmpd that is stopped and restarted. */
public class FailureTest {

	private static final String BASE = "1.3.6.1.4.1.99999.30.";

	@Before
	public void startMaster() throws Exception {
		MasterAgent.start();
	}

	@Test
	public void duplicateOidsInTheListAreRefused() {
		// Both objects in the one list share an OID, so the factory must refuse the list with
		// DuplicateOIDException.
		assertThrows(DuplicateOIDException.class, () -> SubagentFactory.createSubagent(List.of(
				new ManagedObject(new OID(BASE + "1.0"), 1), new ManagedObject(new OID(BASE + "1.0"), 2))));
	}

	@Test
	public void oidHeldByAnotherSubagentIsReportedWithItsReason() throws Exception {
		// This subagent keeps BASE + "2.0" registered for the rest of the run, so the next
		// registration of that OID is refused.
		SubagentFactory.createSubagent(List.of(new ManagedObject(new OID(BASE + "2.0"), 1)));
		ManagedObjectNotRegisteredException refused = assertThrows(
				ManagedObjectNotRegisteredException.class, () -> SubagentFactory.createSubagent(List.of(
						new ManagedObject(new OID(BASE + "2.0"), 2), new ManagedObject(new OID(BASE + "4.0"), 4))));
		// Failures are keyed by the start of the object's scope: a scalar's OID without its ".0".
		assertTrue(refused.getMessage(),
				refused.getMessage().contains("[" + BASE + "2 : duplicateRegistration]"));
		// The refused subagent was shut down, so its accepted object is gone from the master too.
		assertEquals(Null.noSuchObject, MasterAgent.get(BASE + "4.0").getVariable());
	}

	@Test
	public void noMasterGivesUpAfterThreeTries() {
		// With snmpd stopped, nothing listens on the AgentX port, so creation must end in
		// SubagentCreationException.
		MasterAgent.stop();
		assertThrows(SubagentCreationException.class, SubagentFactory::createSubagent);
	}

	@Test
	public void notificationAfterTheMasterStoppedFindsItDead() throws Exception {
		// Created while snmpd runs, then left without a master.
		Subagent subagent = SubagentFactory.createSubagent();
		MasterAgent.stop();
		assertThrows(MasterNotAliveException.class, () -> subagent.sendNotification(
				new SnmpNotification(new OID(BASE + "0.1")), SeverityLevel.WARNING, "gone"));
	}

	@Test
	public void restartedMasterGetsTheObjectsAndTheFailedRaiseAgain() throws Exception {
		DuplicateNotificationManager manager = new DuplicateNotificationManager(
				SubagentFactory.createSubagent(List.of(new ManagedObject(new OID(BASE + "3.0"), 7))), 120);
		// No checked or unchecked variables: both arrays are null.
		OMNotification alarm = new OMNotification(new OID(BASE + "0.2"), SeverityLevel.ERROR, "down", null, null);
		MasterAgent.stop();
		// The manager must pass the failure on to its caller as MasterNotAliveException.
		assertThrows(MasterNotAliveException.class, () -> manager.sendNotification(alarm));
		MasterAgent.start();
		VariableBinding answer = null;
		// SubagentImpl retries every reconnectInterval (60 s); a connect takes a little more.
		for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; ) {
			// Returns null while snmpd gives no answer, and an exception value such as
			// noSuchObject until the subagent has registered BASE + "3.0" again. The loop polls
			// once a second.
			answer = MasterAgent.get(BASE + "3.0");
			if (answer != null && !answer.getVariable().isException()) {
				break;
			}
			Thread.sleep(1000);
		}
		assertEquals(new Integer32(7), answer.getVariable());
		// The raise that failed was not kept, so it is no duplicate now.
		manager.sendNotification(alarm);
		assertEquals(1, MasterAgent.traps(BASE + "0.2", 1000).size());
	}
}
