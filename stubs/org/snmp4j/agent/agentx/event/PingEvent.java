/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx.event;

import java.util.EventObject;

import org.snmp4j.agent.agentx.AgentXResponseEvent;

/** The master's answer to a Ping of this subagent, or none when it didn't answer. */
public class PingEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final AgentXResponseEvent response;

	public PingEvent(Object source, AgentXResponseEvent response) {
		super(source);
		this.response = response;
	}

	public AgentXResponseEvent getResponse() {
		return response;
	}
}
