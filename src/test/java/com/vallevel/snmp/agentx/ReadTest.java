/*
 * Registers three kinds of object through one subagent: a ManagedObject with a settable value, a
 * ManagedObjectCallback that computes each read, and an snmp4j-agent table. The tests read them
 * back with SNMP GET and GETNEXT through snmpd. register runs once for the class, so all tests
 * share these objects and STATUS's current value.
 */
package com.vallevel.snmp.agentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vallevel.snmp.agentx.client.ManagedObject;
import com.vallevel.snmp.agentx.client.ManagedObjectCallback;
import com.vallevel.snmp.agentx.client.OID;
import com.vallevel.snmp.agentx.client.SubagentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.DefaultMOTableRow;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/** SNMP managers read the registered objects through snmpd. */
public class ReadTest {

	private static final String BASE = "1.3.6.1.4.1.99999.20.";
	private static final ManagedObject STATUS = new ManagedObject(new OID(BASE + "1.0"), 42);
	/**
	 * Counts the callback's reads, so no two GETs return the same value.
	 */
	private static final AtomicInteger READS = new AtomicInteger();

	@BeforeClass
	public static void register() throws Exception {
		MasterAgent.start();
		DefaultMOTable<DefaultMOTableRow, MOColumn<Variable>, ?> table = new DefaultMOTable<>(
				new org.snmp4j.smi.OID(BASE + "3.1"),
				new MOTableIndex(new MOTableSubIndex[] {new MOTableSubIndex(SMIConstants.SYNTAX_INTEGER)}),
				new MOColumn[] {
						new MOColumn<>(1, SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY),
						new MOColumn<>(2, SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY)});
		table.addRow(new DefaultMOTableRow(new org.snmp4j.smi.OID("1"),
				new Variable[] {new OctetString("eth0"), new Integer32(10)}));
		table.addRow(new DefaultMOTableRow(new org.snmp4j.smi.OID("2"),
				new Variable[] {new OctetString("eth1"), new Integer32(20)}));
		// A list of Object, because the factory takes these three kinds in one list.
		List<Object> objects = new ArrayList<>();
		objects.add(STATUS);
		objects.add(new ManagedObjectCallback(new OID(BASE + "2.0")) {
			public Object getValue() {
				return READS.incrementAndGet();
			}
		});
		objects.add(table);
		assertTrue(SubagentFactory.createSubagent(objects).isSubagentReady());
	}

	@Test
	public void managedObjectReadsBackItsValue() throws Exception {
		assertEquals(new Integer32(42), MasterAgent.get(BASE + "1.0").getVariable());
		// The new value is a String, so the object's SNMP type changes too, from Integer32 to
		// OctetString.
		STATUS.changeValue("up");
		assertEquals(new OctetString("up"), MasterAgent.get(BASE + "1.0").getVariable());
	}

	@Test
	public void callbackComputesEachRead() throws Exception {
		Variable first = MasterAgent.get(BASE + "2.0").getVariable();
		Variable second = MasterAgent.get(BASE + "2.0").getVariable();
		assertNotEquals(first, second);
	}

	@Test
	public void tableWalkReturnsItsCells() throws Exception {
		List<VariableBinding> cells = MasterAgent.walk(BASE + "3.1");
		// GETNEXT order: all of column 1 by row index, then column 2.
		assertEquals(List.of(
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "3.1.1.1"), new OctetString("eth0")),
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "3.1.1.2"), new OctetString("eth1")),
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "3.1.2.1"), new Integer32(10)),
				new VariableBinding(new org.snmp4j.smi.OID(BASE + "3.1.2.2"), new Integer32(20))), cells);
	}

	@Test
	public void missingInstanceAnswersNoSuchObjectOrInstance() throws Exception {
		// First a missing row of an existing column, then a missing column. Any exception value
		// passes, and a failure message names the OID and the answer.
		for (String oid : new String[] {BASE + "3.1.1.9", BASE + "3.1.9.1"}) {
			VariableBinding answer = MasterAgent.get(oid);
			assertTrue(oid + " " + answer, answer.getVariable().isException());
		}
	}
}
