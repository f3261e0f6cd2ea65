/*
 * Checked exception built from either a message text or a wrapped cause, passed straight to
 * Exception.
 */
package com.vallevel.snmp.agentx.client.exceptions;

public class ManagedObjectNotRegisteredException extends Exception {

	public ManagedObjectNotRegisteredException(String error)
	{
		super(error);
	}

	public ManagedObjectNotRegisteredException(Throwable error)
	{
		super(error);
	}

}
