/*
 * Stand-in for SNMP4J-AgentX, which no package registry serves here: a small working replacement
 * written from its callers in SubagentImpl and from the AgentX protocol (RFC 2741).
 */
package org.snmp4j.agent.agentx;

import java.util.EventObject;

/**
 * The master's Response to a PDU of this subagent.
 */
public class AgentXResponseEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int sessionID;
	private final long sysUpTime;
	private final int error;
	private final int index;

	public AgentXResponseEvent(Object source, AgentXMessageDispatcher.Message response) {
		super(source);
		this.sessionID = response.sessionID;
		this.sysUpTime = response.payload.getInt(0) & 0xffffffffL;
		this.error = response.payload.getShort(4) & 0xffff;
		this.index = response.payload.getShort(6) & 0xffff;
	}

	public int getSessionID() {
		return sessionID;
	}

	/** The res.error code of the Response, or null when it is 0 (noAgentXError). */
	public Integer getError() {
		return error == 0 ? null : error;
	}

	@Override
	public String toString() {
		return "AgentXResponseEvent[sessionID=" + sessionID + ",sysUpTime=" + sysUpTime + ",error="
				+ error + ",index=" + index + "]";
	}
}
