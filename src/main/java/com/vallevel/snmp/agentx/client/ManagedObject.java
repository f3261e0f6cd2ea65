/*
 * Stores a replaceable value for one OID and returns it through the base class's getValue
 * contract.
 */
package com.vallevel.snmp.agentx.client;

public class ManagedObject  extends ManagedObjectCallback {

	private OID OID;
	/**
	 * Stays an empty string until a value is passed in or changeValue is called.
	 */
	private Object value="";
	
	public ManagedObject(OID managedObjectOID) {
		super(managedObjectOID);
		OID= managedObjectOID;
	}
	
	public ManagedObject(OID managedObjectOID , Object initialValue)
	{
		super(managedObjectOID);
		OID = managedObjectOID;
		this.value = initialValue;
	}
	
	public void changeValue(Object object)
	{
		this.value = object;
	}

	public Object getValue() 
	{
		return value;
	}
	
}
