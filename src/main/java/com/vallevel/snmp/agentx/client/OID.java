package com.vallevel.snmp.agentx.client;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * 
 * Utility class for creating OID.
 * <code>
 * A sample code to do it... 
 * OID oid = new OID("0.0");
 * // OR
 * OID oid = new OID(new int[]{0,0});
 * </code>
 *
 */
public class OID 
{
	/**
	 * The OID kept as a dotted string.
	 */
	private String OID = null;
	
	/**
	 * @param oid String of the OID
	 */
	public OID (String oid)
	{
		try
		{
			parseOID (oid);
		}
		catch (ParseException e)
		{
			throw new RuntimeException ("OID '"+oid+"' cannot be parsed", e);
		}
	}
	
	/**
	 * @param oid int[] of the OID
	 */
	public OID (int[] oid)
	{
		setOID(oid);
	}
	
	/**
	 * @return String of the OID
	 */
	public String getOID ()
	{
		return OID;
	}
	
	/**
	 * Splits on dots, skipping empty segments, so "1..3" and ".1.3." parse like "1.3"; a
	 * non-numeric segment throws NumberFormatException, not ParseException.
	 */
	private void parseOID (String oid) throws ParseException
	{
		StringTokenizer st = new StringTokenizer(oid, ".");
		int size = st.countTokens();
		int[] value = new int[size];
 		int index = 0;
		while(st.hasMoreTokens())
		{
			String t = st.nextToken();
			value[index++] = Integer.parseInt(t); 
		}
		
		setOID(value);
	}
	
	/**
	 * Rebuilds the dotted form, so numbers are normalized: "01.2" becomes "1.2". An empty array
	 * gives an empty string.
	 */
	private void setOID (int[] oid)
	{
		StringBuffer oidString = new StringBuffer();
		for(int i =0 ; i <oid.length ; i++)
		{
			if(i !=0)
			{
				oidString.append(".");
			}
			oidString.append(oid[i]);				
		}
		this.OID = oidString.toString() ;
	}
	
}
