/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx.event;

import java.util.EventListener;

/** Is told of each answered Ping. */
public interface PingListener extends EventListener {

	void pinged(PingEvent event);
}
