package com.vallevel.snmp.agentx.client;

import com.vallevel.snmp.agentx.client.exceptions.MasterNotAliveException;
import com.vallevel.snmp.agentx.client.exceptions.SendingNotificationException;
import com.vallevel.snmp.agentx.client.exceptions.SubagentNotReadyException;

import java.util.Map;

/**
 * Interface of the Subagent implementation.
 * This interface provides the methods for accessing and
 * manipulating the Subagent of the system, including
 * sending the notification to master agent.
 *
 */
public interface Subagent extends Runnable
{
	/**
	 * This is for sending the NOTIFICATION. we need to pass the notification and its 
	 * corresponding severity level and message.
	 *
	 * @param liveAlarmNotification Notification object to send   
	 * @param severityLevel Severity Level of the notification
	 * @param message message of the notification 
	 */
	public void sendNotification(SnmpNotification liveAlarmNotification,SeverityLevel severityLevel,String message) throws SubagentNotReadyException,MasterNotAliveException,SendingNotificationException;
	
	/**
	 * This is for sending the CLEARING NOTIFICATION. we need to pass the notification and its 
	 * message.
	 *
	 * @param liveAlarmNotification Notification object to send   
	 * @param message message of the notification 
	 */
	public void clearNotification(SnmpNotification liveAlarmNotification,String message) throws SendingNotificationException,SubagentNotReadyException,MasterNotAliveException ;
	
	/**
	 * Gets the Failed MO (OID) with the reason they are not been
	 * registered properly.
	 */
	public Map getFailedManagedObjects();
	
	/**
	 * This is for checking that whether Subagent is ready or not for invoking the 
	 * Subagent interface methods
	 *
	 */
	public boolean isSubagentReady();

	/** 
	 * This method return whether Subagent has happen to died and whether it is continue to trying reconnection.
	 *
	 */
	public boolean isContinueToReconnect();

	/**
	 * This stops the Subagent: it stops trying to connect, closes its session
	 * with the master agent and stops its worker threads.
	 */
	public void shutdown();
	
}
