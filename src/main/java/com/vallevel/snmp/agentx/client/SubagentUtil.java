/*
 * Converts client values into SNMP4J variables and renders a throwable's stack trace as text.
 */
package com.vallevel.snmp.agentx.client;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public class SubagentUtil 
{
	/**
	 * Checks run in this order: a Variable passes through, Integer becomes Integer32, Long becomes
	 * Counter64, and client OID and TimeTick become their SNMP4J types; anything else, such as
	 * Boolean true, becomes OctetString "true", and null throws NullPointerException.
	 */
	public static Variable getActualValueWithType (Object value)
	{
		if(value instanceof Variable)
		{
			return (Variable)value;
		}
		else if(value instanceof Integer) 
		{
			return new Integer32(((Integer)value).intValue());
		}
		else if(value instanceof Long)
		{
			return new Counter64(((Long)value).longValue());
		}
		else if(value instanceof OID)
		{
			return new org.snmp4j.smi.OID(((OID)value).getOID());
		}
		else if(value instanceof TimeTick)
		{
			return new TimeTicks(((TimeTick)value).getValue());
		}
		//all other values shall be sent as strings only
		return new OctetString(value.toString());
	}
	
	/**
	 * Puts each frame on its own line, with a leading newline; the throwable's message is left
	 * out.
	 */
	public static String getExceptionStackInString(Throwable th)
	{
		StackTraceElement[] ste= th.getStackTrace();
		StringBuffer errorMessage = new StringBuffer();
		for(int j=0; j< ste.length ; j++)
		{
			errorMessage.append("\n");
			errorMessage.append(ste[j]);
		}
		
		return errorMessage.toString();
	}
}
