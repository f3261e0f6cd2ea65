/*
 * Checked exception that wraps either a message text or an underlying cause.
 */
package com.vallevel.snmp.agentx.client.exceptions;

public class SubagentCreationException extends Exception {

	public SubagentCreationException(String error)
	{
		super(error);
	}

	public SubagentCreationException(Throwable error)
	{
		super(error);
	}

}
