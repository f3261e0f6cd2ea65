/*
 * Checked exception that carries either a message text or a wrapped cause.
 */
package com.vallevel.snmp.agentx.client.exceptions;

public class DuplicateOIDException extends Exception {

	public DuplicateOIDException(String error)
	{
		super(error);
	}

	public DuplicateOIDException(Throwable error)
	{
		super(error);
	}

}
