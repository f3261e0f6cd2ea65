package com.vallevel.snmp.agentx.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that creates an SnmpNotification.
 * In the Notification is an OID for the notification and a list of NotificationVariable which are
 * to define the Object Identifier and OID of variable associated with notification oid.
 * Also provides the methods for accessing and manipulating the notification information.
 */

public class SnmpNotification 
{
	
	private OID notificationOID = null;
	/**
	 * Keeps insertion order; duplicates and nulls are accepted, as nothing here checks them.
	 */
	private List notificationVariableList = new ArrayList();
	/**
	 *Constructs SnmpNotification for the given notification Oid.
	 *We can add the list of notificationvAriable object by addNotificationVariable method.
	 *@param notificationOID OID for notification
	 */
	public SnmpNotification(OID  notificationOID)
	{
		this.notificationOID=notificationOID;
	}
	
	
	
	/**
	 *Constructs SnmpNotification for the given notification Oid.
	 *with list of notification variable.
	 *@param notificationOID OID of the notification
	 *@param notificationVariables array of NotificationVariable objects
	 */
	public SnmpNotification(OID  notificationOID,NotificationVariable[] notificationVariables)
	{
		this.notificationOID=notificationOID;
		// A null array is treated as no variables; null elements inside it are still added.
		if(notificationVariables != null)
		{
			for(int i =0 ; i < notificationVariables.length ; i++)
			{
				notificationVariableList.add(notificationVariables[i]);
			}
		}
	}
	
	
	/**
	 * to add the notificationvariable into the list.
	 * @param notificationVariable NotificationVariable object to be added in notification.
	 */
	public void addNotificationVariable (NotificationVariable notificationVariable)
	{
		notificationVariableList.add(notificationVariable);
	}
	
	
	/**
	 * Purpose of this method is get the OID for
	 * the notification this object in created for.
	 * @return OID for the notification
	 */
	public OID getNotificationOID()
	{
		return notificationOID;
	}
	
	/**
	 * Purpose of this method is get the list of NotificationVariable objects added to
	 * notification object.
	 * @return Returns all the notification variable objects a array
	 */
	public NotificationVariable[] getNotificationVariables()
	{
		// Returns a new array each call, so changing it does not alter the notification's list.
		return (NotificationVariable[])notificationVariableList.toArray(new NotificationVariable[0]);
	}
	
	
}
