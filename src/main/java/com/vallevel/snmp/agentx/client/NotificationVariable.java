package com.vallevel.snmp.agentx.client;

public class NotificationVariable {

	private OID variableOID = null; 
	private Object variableValue = null;
	/*
	 *For sending the Notification the OID of the variable and its corresponding
	 *value is needed.
	 *
	 * @param variableOID OID of the variable
	 * @param variableValue Value of the variable
	 */
	public NotificationVariable(OID variableOID , Object variableValue)
	{
		this.variableOID = variableOID;
		// The value is converted to an SNMP variable type here, so getVariableValue returns the
		// converted object, not the one passed in.
		this.variableValue = SubagentUtil.getActualValueWithType (variableValue);
	}
	
	public OID getVariableOID() {
		return variableOID;
	}
	
	public Object getVariableValue() {
		return variableValue;
	}
	
	/**
	 * This overloads equals rather than overriding equals(Object), so collections and Object-typed
	 * calls still use identity comparison.
	 */
	public boolean equals(NotificationVariable nvObject)
	{
		if(nvObject == null ) return false;
		
		// OIDs are compared by their dotted strings; a null OID or value on either side throws
		// NullPointerException.
		if(nvObject.getVariableOID().getOID().equals(variableOID.getOID()) && nvObject.getVariableValue().equals(getVariableValue())) return true;
		
		return false;
	}
	
	public String toString ()
	{
		StringBuffer sb = new StringBuffer("NotificationVariables [");
		sb.append("VariableOID = "+variableOID.getOID() +" , ");
		sb.append("VariableValue = "+variableValue +" ]");
		return sb.toString();
	}
}
