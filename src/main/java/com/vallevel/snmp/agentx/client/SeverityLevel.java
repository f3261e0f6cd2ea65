/*
 * Six shared severity constants, each wrapping an integer from 0 (clearing an alarm) to 5
 * (critical), created only inside this class.
 */
package com.vallevel.snmp.agentx.client;

/*
 * Constant objects for the various severity levels.
 */
public class SeverityLevel 
{
	private int severityLevel=-1;
	private static int clearLevel=0;
	private static int debugLevel=1;
	private static int infoLevel = 2;
	private static int warningLevel = 3;
	private static int errorLevel=4;
	private static int criticalLevel = 5;
	
	/**
	 * The int fields above must stay declared first: statics initialize in text order, so if they
	 * were moved below, every constant would get 0.
	 */
	public static SeverityLevel CLEAR_ALARM=new SeverityLevel(clearLevel);
	public static SeverityLevel DEBUG=new SeverityLevel(debugLevel);
	public static SeverityLevel INFO=new SeverityLevel(infoLevel);
	public static SeverityLevel WARNING=new SeverityLevel(warningLevel);
	public static SeverityLevel ERROR=new SeverityLevel(errorLevel);
	public static SeverityLevel CRITICAL=new SeverityLevel(criticalLevel);
	
	private SeverityLevel(int severityLevel)
	{
		this.severityLevel=severityLevel;
	}
	public int getSeverityLevel()
	{
		return severityLevel;
	}
}
