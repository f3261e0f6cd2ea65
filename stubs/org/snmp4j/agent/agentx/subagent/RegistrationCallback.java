/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx.subagent;

import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OctetString;

/**
 * Is told how the master answered the registration of each managed object.
 */
public interface RegistrationCallback {

	/** status is the master's res.error: 0 when the object was registered. */
	void registrationEvent(OctetString context, ManagedObject<?> mo, int status);

	boolean tableRegistrationEvent(OctetString context, MOTable<?, ?, ?> table, MOTableRow row,
			boolean indexBased, int status, int retryCount);

	void unregistrationEvent(OctetString context, ManagedObject<?> mo, int status);

	void tableUnregistrationEvent(OctetString context, MOTable<?, ?, ?> table, MOTableRow row,
			boolean indexBased, int status);
}
