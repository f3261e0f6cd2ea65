/*
 * Checked exception whose two constructors take a message text or a cause.
 */
package com.vallevel.snmp.agentx.client.exceptions;

public class SendingNotificationException extends Exception {

	public SendingNotificationException(String error)
	{
		super(error);
	}

	public SendingNotificationException(Throwable error)
	{
		super(error);
	}

}
