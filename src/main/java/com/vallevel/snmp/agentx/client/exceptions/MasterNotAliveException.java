/*
 * Checked exception holding either a message text or a wrapped cause.
 */
package com.vallevel.snmp.agentx.client.exceptions;

public class MasterNotAliveException extends Exception {

	public MasterNotAliveException(String error)
	{
		super(error);
	}

	public MasterNotAliveException(Throwable error)
	{
		super(error);
	}

}
