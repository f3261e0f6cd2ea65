/*
 * Holds an SNMP notification's OID, severity, message and two lists of variable binds, and
 * compares two notifications for an exact match. The constructor copies only the non-null entries
 * of the given arrays into its own lists, logging each null it skips, and the getters hand back
 * new arrays built from those lists. compareTo returns 0 only when OIDs and messages match
 * ignoring case, severity levels match, and the checked variables pair one-to-one by equals in any
 * order. Unchecked variables take no part in the comparison. A nonzero result names the first test
 * that failed rather than an ordering.
 */
package com.vallevel.snmp.agentx.client.util;

import com.vallevel.snmp.agentx.client.NotificationVariable;
import com.vallevel.snmp.agentx.client.OID;
import com.vallevel.snmp.agentx.client.SeverityLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;

/**
 * This class provides complete features of an SNMP notification.<br>
 * This class provides the utility method for comparing two SNMP notification.<br>
 * This class contains the variables to be used for constructing
 * <a>SnmpNotification</a> Object.<br>
 * 
 * 
 */
public class OMNotification implements Comparable {

	/**
	 * Notification OID.
	 */
	private OID notificationOID;

	/**
	 * severity level of the notification.
	 */
	private SeverityLevel severityLevel;

	/**
	 * notification message text.
	 */
	private String notificationMessage;

	/**
	 * list of checked variable binds. <br>
	 * Check variables are used for match during clearing of alarm
	 */
	private List checkedVariables = new ArrayList();

	/**
	 * list of unchecked variable binds.
	 */
	private List uncheckedVariables = new ArrayList();

	/**
	 * LogAdapter logger object for logging purpose.
	 */
	private final static LogAdapter LOGGER = LogFactory
			.getLogger(OMNotification.class);

	/**
	 * Parameterized Constructor for creating OMNotification object.
	 * 
	 * @param notificationOID
	 *            OID of notification.
	 * @param severityLevel
	 *            severity level of notification.
	 * @param notificationMessage
	 *            notification message text.
	 * @param checkedVariables
	 *            list of checked variable binds<br>
	 *            Check variables are used for match during clearing or
	 *            escalation of alarm
	 * @param uncheckedVariables
	 *            list of unchecked variable binds.
	 */
	public OMNotification(OID notificationOID, SeverityLevel severityLevel,
			String notificationMessage, NotificationVariable[] checkedVariables,
			NotificationVariable[] uncheckedVariables) {

		// OID, severity and message are stored as passed; toString and compareTo call getOID on
		// the OID, so it must be non-null for them.
		this.notificationOID = notificationOID;
		this.severityLevel = severityLevel;
		this.notificationMessage = notificationMessage;

		// Dropping nulls means the list size counts only real variables, e.g. an array of three
		// with one null gives size 2, which is the count compareTo checks.
		if (checkedVariables != null) {

			for (int i = 0; i < checkedVariables.length; i++) {
				if (checkedVariables[i] != null) {
					this.checkedVariables.add(checkedVariables[i]);
				} else {
					LOGGER.error("canot add null to the list");
				}
			}

		}

		if (uncheckedVariables != null) {

			for (int i = 0; i < uncheckedVariables.length; i++) {
				if (uncheckedVariables[i] != null) {
					this.uncheckedVariables.add(uncheckedVariables[i]);
				} else {
					LOGGER.error("canot add null to the list");
				}
			}

		}

	}

	/**
	 * Results: -1 not an OMNotification, 1 OID differs, 2 severity differs, 3 message differs, 4
	 * checked counts differ, 5 a checked variable has no partner, 0 match.
	 */
	@Override
	public int compareTo(Object omNotification) {

		// instanceof is false for null, so a null argument also yields -1.
		if (!(omNotification instanceof OMNotification)) {
			LOGGER
					.error("trying to compare the object which is not a instance of OMNotification so returning -1");
			return -1;
		}

		OMNotification omNoti = (OMNotification) omNotification;
		// The argument's OID, severity and message are dereferenced, so they must be non-null
		// here.
		if (!omNoti.getNotificationOID().getOID().equalsIgnoreCase(
				this.notificationOID.getOID())) {

			LOGGER
					.info("notification OIDs are different returning 1,OIDs are "
							+ this.notificationOID.getOID()
							+ " and "
							+ omNoti.getNotificationOID().getOID());
			return 1;
		}

		if (omNoti.getSeverityLevel().getSeverityLevel() != this.severityLevel
				.getSeverityLevel()) {
			LOGGER
					.info("severity level are different returning 2,severity levels are "
							+ this.severityLevel.getSeverityLevel()
							+ " and "
							+ omNoti.getSeverityLevel().getSeverityLevel());
			return 2;
		}

		if (!omNoti.getNotificationMessage().equalsIgnoreCase(
				this.notificationMessage)) {
			LOGGER
					.info("notification messages are different returning 3,notification messages are: "
							+ this.notificationMessage
							+ " and "
							+ omNoti.getNotificationMessage());
			return 3;
		}

		LOGGER
				.info("notification OIds ,severity level and the notification message are same now cheking for checkedVariables");

		// Wrapped in an ArrayList because the list from Arrays.asList cannot shrink, and matched
		// entries are removed from it below.
		List checkedVar = new ArrayList(Arrays.asList(omNoti
				.getCheckedVariables()));

		if (checkedVar.size() != this.checkedVariables.size()) {
			LOGGER
					.info("checked variables list size are different so returning 4,sizes are "
							+ this.checkedVariables.size()
							+ "  and "
							+ checkedVar.size());

			return 4;
		}

		LOGGER
				.info("checked variables list size are same now cheking for each variables ");

		// Iterating a copy lets entries be removed without altering this object's own list.
		List checkedVarsLocal = new ArrayList(this.checkedVariables);

		Iterator it = checkedVarsLocal.iterator();

		while (it.hasNext()) {
			NotificationVariable var = (NotificationVariable) it.next();

			it.remove();
			Iterator _it = checkedVar.iterator();
			NotificationVariable _var = null;

			boolean found = false;
			while (_it.hasNext()) {
				_var = (NotificationVariable) _it.next();
				LOGGER.info("cheking for :" + var.getVariableOID().getOID()
						+ "/" + var.getVariableValue() + " and "
						+ _var.getVariableOID().getOID() + "/"
						+ _var.getVariableValue());

				if (var.equals(_var)) {

					// Consuming the matched partner keeps duplicates honest: this side [a,a]
					// against [a,b] pairs the first a, then the second finds nothing and returns
					// 5.
					_it.remove();
					found = true;
          // Stops at the first equal partner so only one entry is consumed per variable.
          break;
				}

			}

			if (!found) {

				LOGGER
						.info("in notification variable , OID= "
								+ var.getVariableOID().getOID() + " and Value ="
								+ var.getVariableValue()
								+ " has not found, so returning 5");
				return 5;
			}

		}

		// Equal counts plus a distinct partner for every local variable means both lists hold the
		// same variables, whatever their order.
		LOGGER.info("every thing has mathced so returning 0");

		return 0;

	}

	@Override
	public String toString() {
		// A null severity prints as null instead of failing; the OID is not guarded the same way.
		StringBuffer string = new StringBuffer("OMNotification is [ ");

		string.append(" Notification OID =" + this.notificationOID.getOID()
				+ " , ");

		if (this.severityLevel != null) {
			string.append(" Severity Level ="
					+ this.severityLevel.getSeverityLevel() + " , ");
		} else {
			string.append(" Severity Level =" + this.severityLevel + " , ");
		}
		string.append(" Notification Message =" + this.notificationMessage
				+ " , ");
		List checkedList = new ArrayList();
		for (int i = 0; i < this.checkedVariables.size(); i++) {
			checkedList.add(((NotificationVariable) this.checkedVariables
					.get(i)).toString());
		}
		List uncheckedList = new ArrayList();
		for (int i = 0; i < this.uncheckedVariables.size(); i++) {
			uncheckedList.add(((NotificationVariable) this.uncheckedVariables
					.get(i)).toString());
		}

		string.append(" Checked Variables List =" + checkedList + " , ");

		string.append(" UnChecked Variables List =" + uncheckedList + " ]");

		return string.toString();
	}

	/**
	 * @return the notificationOID
	 */
	public OID getNotificationOID() {
		return this.notificationOID;
	}

	/**
	 * @return the severityLevel
	 */
	public SeverityLevel getSeverityLevel() {
		return this.severityLevel;
	}

	/**
	 * @return the notificationMessage
	 */
	public String getNotificationMessage() {
		return this.notificationMessage;
	}

	/**
	 * @return the checkedVariables
	 */
	public NotificationVariable[] getCheckedVariables() {
		// Each call builds a new array, so changing it leaves this object's list as it was.
		return (NotificationVariable[]) this.checkedVariables
				.toArray(new NotificationVariable[] {});
	}

	/**
	 * @return the uncheckedVariables
	 */
	public NotificationVariable[] getUncheckedVariables() {
		return (NotificationVariable[]) this.uncheckedVariables
				.toArray(new NotificationVariable[] {});
	}

}
