/*
 * Exercises DuplicateNotificationManager against a live snmpd. Each test builds its own manager
 * over one subagent that the class shares, raises or clears alarms, and counts the traps that
 * reach MasterAgent's receiver. Every test uses its own trap OID under BASE + "0.", because
 * MasterAgent.traps drops any trap of another OID that it reads while waiting, so a leftover trap
 * can't be counted by the wrong test. The last three tests need no trap: they check comparison,
 * the timer threads and the constructor's checks.
 */
package com.vallevel.snmp.agentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallevel.snmp.agentx.client.NotificationVariable;
import com.vallevel.snmp.agentx.client.OID;
import com.vallevel.snmp.agentx.client.SeverityLevel;
import com.vallevel.snmp.agentx.client.Subagent;
import com.vallevel.snmp.agentx.client.SubagentFactory;
import com.vallevel.snmp.agentx.client.util.DuplicateNotificationManager;
import com.vallevel.snmp.agentx.client.util.OMNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/** Raises and clears through DuplicateNotificationManager, counted at snmpd's trap sink. */
public class DuplicateNotificationManagerTest {

	private static final String BASE = "1.3.6.1.4.1.99999.40.";
	/**
	 * DISK and HOST are the checked variables of the default alarm and USED its unchecked one. The
	 * first test expects a String value as an OctetString and an Integer as an Integer32.
	 */
	private static final NotificationVariable DISK = variable("1", "sda1");
	private static final NotificationVariable HOST = variable("2", "db1");
	private static final NotificationVariable USED = variable("3", 97);
	/**
	 * Connected once in connect and passed to every manager the tests create.
	 */
	private static Subagent subagent;

	@BeforeClass
	public static void connect() throws Exception {
		// start returns at once when snmpd already runs, so this class can run after others that
		// started it.
		MasterAgent.start();
		subagent = SubagentFactory.createSubagent();
	}

	/**
	 * The id is appended to BASE, so variable("2", "db1") has the OID 1.3.6.1.4.1.99999.40.2.
	 */
	private static NotificationVariable variable(String id, Object value) {
		return new NotificationVariable(new OID(BASE + id), value);
	}

	private static OMNotification alarm(String trap, SeverityLevel severity, String message,
			NotificationVariable[] checked, NotificationVariable... unchecked) {
		return new OMNotification(new OID(trap), severity, message, checked, unchecked);
	}

	/**
	 * Every raise and clear test uses this alarm, so two calls with the same trap OID build
	 * notifications that compare as equal.
	 */
	private static OMNotification alarm(String trap) {
		return alarm(trap, SeverityLevel.ERROR, "disk full", new NotificationVariable[] {DISK, HOST},
				USED);
	}

	@Test
	public void repeatedRaiseIsSentOnceWithAllItsVariables() throws Exception {
		// The second argument is the time to live; as the expiry test's timing shows, it is in
		// seconds, so 120 outlasts the test.
		DuplicateNotificationManager manager = new DuplicateNotificationManager(subagent, 120);
		manager.sendNotification(alarm(BASE + "0.1"));
		manager.sendNotification(alarm(BASE + "0.1"));
		// Waits the whole 1500 ms and keeps every trap with this OID, so a trap from the repeated
		// raise would make the size 2.
		List<PDU> traps = MasterAgent.traps(BASE + "0.1", 1500);
		assertEquals(1, traps.size());
		// The first two bindings are skipped because an SNMPv2 trap starts with sysUpTime.0 and
		// snmpTrapOID.0. The rest must be the checked variables in order, then the unchecked one,
		// then severity (4 for ERROR), then message.
		List<VariableBinding> sent = new ArrayList<>(traps.get(0).getVariableBindings());
		assertEquals(List.of(
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "1"), new OctetString("sda1")),
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "2"), new OctetString("db1")),
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "3"), new Integer32(97)),
				new VariableBinding(MasterAgent.SEVERITY, new Integer32(4)),
				new VariableBinding(MasterAgent.MESSAGE, new OctetString("disk full"))), sent.subList(2, sent.size()));
	}

	@Test
	public void clearIsSentOnceAndLetsTheAlarmBeRaisedAgain() throws Exception {
		DuplicateNotificationManager manager = new DuplicateNotificationManager(subagent, 120);
		manager.sendNotification(alarm(BASE + "0.2"));
		// Waiting here drains the raise's trap, so the next wait sees only the clear.
		assertEquals(1, MasterAgent.traps(BASE + "0.2", 1000).size());
		manager.clearNotification(alarm(BASE + "0.2"), "reason");
		List<PDU> clears = MasterAgent.traps(BASE + "0.2", 1000);
		assertEquals(1, clears.size());
		assertEquals(new Integer32(0),
				clears.get(0).getVariable(MasterAgent.SEVERITY));
		assertEquals(new OctetString("reason"),
				clears.get(0).getVariable(MasterAgent.MESSAGE));
		// After the first clear the entry is gone. A second clear must send nothing, and a new
		// raise of the same alarm must go out again.
		manager.clearNotification(alarm(BASE + "0.2"), "reason");
		assertEquals(0, MasterAgent.traps(BASE + "0.2", 1000).size());
		manager.sendNotification(alarm(BASE + "0.2"));
		assertEquals(1, MasterAgent.traps(BASE + "0.2", 1000).size());
	}

	@Test
	public void raiseIsSentAgainOnceItsEntryExpired() throws Exception {
		DuplicateNotificationManager manager = new DuplicateNotificationManager(subagent, 2);
		manager.sendNotification(alarm(BASE + "0.3"));
		assertEquals(1, MasterAgent.traps(BASE + "0.3", 1000).size());
		// The sweep runs every 2 s and removes entries 2 whole seconds old: by 4 s this one is gone.
		Thread.sleep(3500);
		// This raise comes about 4.5 s after the first: 1000 ms in the wait above plus the 3500 ms
		// sleep. That is past the 4 s by which the entry is gone, so it is sent, not suppressed.
		manager.sendNotification(alarm(BASE + "0.3"));
		assertEquals(1, MasterAgent.traps(BASE + "0.3", 1000).size());
	}

	@Test
	public void notificationsDifferInOidSeverityMessageAndCheckedVariablesOnly() {
		OMNotification alarm = alarm(BASE + "0.4");
		NotificationVariable[] checked = {DISK, HOST};
		assertNotEquals(0, alarm.compareTo(alarm(BASE + "0.5")));
		assertNotEquals(0, alarm.compareTo(alarm(BASE + "0.4", SeverityLevel.CRITICAL, "disk full",
				checked, USED)));
		assertNotEquals(0, alarm.compareTo(alarm(BASE + "0.4", SeverityLevel.ERROR, "disk gone",
				checked, USED)));
		assertNotEquals(0, alarm.compareTo(alarm(BASE + "0.4", SeverityLevel.ERROR, "disk full",
				new NotificationVariable[] {DISK, variable("2", "db2")}, USED)));
		assertNotEquals(0, alarm.compareTo(alarm(BASE + "0.4", SeverityLevel.ERROR, "disk full",
				new NotificationVariable[] {DISK}, USED)));
		// Zero although the checked pair is reversed and USED is replaced by two other unchecked
		// variables, so checked order and unchecked variables don't count.
		assertEquals(0, alarm.compareTo(alarm(BASE + "0.4", SeverityLevel.ERROR, "disk full",
				new NotificationVariable[] {HOST, DISK}, variable("3", 12), variable("4", "x"))));
	}

	@Test
	public void timerThreadsLetTheJvmExitAndEndOnShutdown() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		DuplicateNotificationManager manager = new DuplicateNotificationManager(subagent, 120);
		List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		// java.util.Timer names its threads "Timer-" followed by a number, so only timer threads
		// started since the snapshot remain.
		timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
		assertEquals(2, timers.size());
		manager.shutdown();
		// Each timer must be a daemon, so it can't keep the JVM alive, and must end within 1 s of
		// shutdown.
		for (Thread timer : timers) {
			assertTrue(timer.isDaemon());
			timer.join(1000);
			assertFalse(timer.isAlive());
		}
	}

	@Test
	public void managerNeedsAPositiveTimeToLiveAndASubagent() {
		// Any RuntimeException passes: both a zero time to live and a null subagent must fail in
		// the constructor.
		assertThrows(RuntimeException.class, () -> new DuplicateNotificationManager(subagent, 0));
		assertThrows(RuntimeException.class, () -> new DuplicateNotificationManager(null, 120));
	}
}
