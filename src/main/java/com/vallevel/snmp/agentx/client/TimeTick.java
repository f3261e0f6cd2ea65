/*
 * Wraps a long tick count, which SubagentUtil converts into an SNMP4J TimeTicks value; copies hold
 * their own value.
 */
package com.vallevel.snmp.agentx.client;

public class TimeTick 
{
	private long value=0;
	
	public TimeTick(TimeTick other)
	{
		this.value=other.getValue();
	}
	
	public TimeTick(long value)
	{
		this.value=value;
	}
	
	public Object clone()
	{
		return new TimeTick(this.value);
	}
	
	public long getValue()
	{
		return this.value;
	}
}
