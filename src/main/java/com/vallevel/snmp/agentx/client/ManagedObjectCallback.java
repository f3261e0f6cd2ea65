/*
 * Base type that ties an OID, fixed at construction, to a value that subclasses supply through
 * getValue.
 */
package com.vallevel.snmp.agentx.client;

public abstract class ManagedObjectCallback
{
	private  OID  managedObjectOID = null;

	public ManagedObjectCallback(OID managedObjectOID)
	{
		this.managedObjectOID = managedObjectOID;
	}
	
	public final OID getOID()
	{
		return managedObjectOID;
	}
	public abstract Object getValue();

}
