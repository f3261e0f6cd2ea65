/*
 * Checked exception created from either a message text or a wrapped cause.
 */
package com.vallevel.snmp.agentx.client.exceptions;

public class SubagentNotReadyException extends Exception {

	public SubagentNotReadyException(String error)
	{
		super(error);
	}

	public SubagentNotReadyException(Throwable error)
	{
		super(error);
	}

}
