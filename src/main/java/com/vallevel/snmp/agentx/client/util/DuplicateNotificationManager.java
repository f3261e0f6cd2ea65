package com.vallevel.snmp.agentx.client.util;

import com.vallevel.snmp.agentx.client.NotificationVariable;
import com.vallevel.snmp.agentx.client.OID;
import com.vallevel.snmp.agentx.client.SeverityLevel;
import com.vallevel.snmp.agentx.client.SnmpNotification;
import com.vallevel.snmp.agentx.client.Subagent;
import com.vallevel.snmp.agentx.client.exceptions.MasterNotAliveException;
import com.vallevel.snmp.agentx.client.exceptions.SendingNotificationException;
import com.vallevel.snmp.agentx.client.exceptions.SubagentNotReadyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class is a Notification Duplicate manager. It contains methods for
 * sending and clearing the notifications. It maintains storageTable for raised
 * notification and clearTable for cleared notifications. When user calls the
 * sendNotification method then it checks that notification is already present
 * in the storageTable or clearTable(the table will be used based on the method
 * called) or not if notification is not present then it will add the
 * notification in the respective table and send it. if it is already present
 * then it will not send and will return with a warning that notification is
 * already present .
 * 
 * 
 */
public class DuplicateNotificationManager {

	/**
	 * Logger for this class.
	 */
	private final static Logger LOGGER = Logger
			.getLogger(DuplicateNotificationManager.class);

	/**
	 * subagent object used for sending notifications.
	 */
	private Subagent subagent = null;

	/**
	 * the time to live for notifications in stored in tables.
	 */
	private int timeToLive = 120;

	/**
	 * stores the raised notifications.
	 */
	private Hashtable storageTable = new Hashtable();

	/**
	 * stores the cleared notifications.
	 */
	private Hashtable clearTable = new Hashtable();

	private final String CLEAR_STORAGE = "CLEAR_STORAGE";

	private final String RAISE_STORAGE = "RAISE_STORAGE";

	/**
	 * Assigned only at the end of the constructor, after both timers are scheduled; a task firing
	 * before then would synchronize on null and throw.
	 */
	private Object storageTableSyncObject = null;

	private Object clearTableSyncObject = null;

	/**
	 * timmer object for checking the validity of keys in the hashTables. Its
	 * daemon thread does not keep the JVM running.
	 */
	private Timer clearStorageTimer = new Timer(true);

	/**
	 * timmer object for checking the validity of keys in the hashTables. Its
	 * daemon thread does not keep the JVM running.
	 */
	private Timer deleteClearTableTimer = new Timer(true);

	/**
	 * the timmer task for clearing of expired Key, Value pair in the
	 * storageTable.
	 */
	private TimerTask clearingTask = new TimerTask() {

		@Override
		public void run() {

			// Keys are System.nanoTime() values written as strings, so parsing them back gives the
			// insertion time in nanoseconds.
			synchronized (storageTableSyncObject) {

				Iterator keyIt = storageTable.keySet().iterator();
				long currKey = 0;
				long currentTime = System.nanoTime();
				LOGGER
						.info("Entering to clearing task at " + currentTime
								+ " and the storageTable size ="
								+ storageTable.size());

				while (keyIt.hasNext()) {

					currKey = Long.parseLong("" + keyIt.next());
					// Nanosecond difference divided by 1e9 gives whole seconds; e.g. timeToLive
					// 120 removes an entry stored 120.5 s ago. Here an entry at exactly timeToLive
					// is removed, unlike the clear table which uses strict greater-than.
					if (((currentTime - currKey) / 1000000000) >= timeToLive) {

						// Removing through the iterator avoids ConcurrentModificationException on
						// the key set.
						keyIt.remove();
					}

				}
				LOGGER.info("After clearing the old Values the storageTable size ="
						+ storageTable.size()
						+ " next task will be held after "
						+ timeToLive + " seconds.");

			}

		}

	};

	private TimerTask clearingClearTableTask = new TimerTask() {

		@Override
		public void run() {

			synchronized (clearTableSyncObject) {

				Iterator keyIt = clearTable.keySet().iterator();
				long currKey = 0;
				long currentTime = System.nanoTime();
				LOGGER.info("Entering to clearing task at " + currentTime
						+ " and the clearTable size ="
						+ clearTable.size());

				while (keyIt.hasNext()) {

					currKey = Long.parseLong("" + keyIt.next());

					// Strict comparison, so a cleared entry lives one whole second longer than a
					// raised one at the boundary.
					if (((currentTime - currKey) / 1000000000) > timeToLive) {
						keyIt.remove();
					}

				}
				// Reports the clear table size although the text says storageTable.
				LOGGER.info("After clearing the old Values the storageTable size ="
						+ clearTable.size()
						+ " next task will be held after "
						+ timeToLive + " seconds.");

			}

		}

	};

	/**
	 * Parameterized Constructor for creating a DuplicateNotificationManager
	 * object.
	 * 
	 * 
	 * @param subagent
	 *            Subagent object to be used for sending notifications.
	 * @param timeToLive
	 *            to be used in seconds . how many seconds later notification
	 *            should be removed from storage or table.
	 */
	public DuplicateNotificationManager(Subagent subagent, int timeToLive) {
		super();

		// Rejects zero and negatives because the value becomes the timer period, and Timer refuses
		// a non-positive period.
		if (timeToLive <= 0) {
			LOGGER.warn("Time can not be negative or zero");
			throw new RuntimeException("Time can not be negative or zero");
		}

		if (subagent == null) {
			LOGGER.warn("Subagent can not be null");
			throw new RuntimeException("Subagent can not be null");
		}

		this.subagent = subagent;
		this.timeToLive = timeToLive;

		LOGGER.info("Timer has been Schedule at the period of :" + timeToLive
				+ " seconds ");

		GregorianCalendar gCal = new GregorianCalendar();

		// First run is one period from now; e.g. timeToLive 120 schedules at now + 120000 ms and
		// repeats every 120000 ms.
		gCal.setTimeInMillis(System.currentTimeMillis() + timeToLive * 1000);
		// scheduling the timer task

		clearStorageTimer.schedule(clearingTask, gCal.getTime(), timeToLive
				* 1000);

		// Both tables are swept on the same schedule but by separate timer threads, each under its
		// own lock.
		deleteClearTableTimer.schedule(clearingClearTableTask, gCal.getTime(),
				timeToLive * 1000);

		storageTableSyncObject = new Object();

		clearTableSyncObject = new Object();

	}

	/**
	 * Cancels both timers and ends their threads. Call it when the manager is
	 * no longer used.
	 */
	public void shutdown() {
		clearStorageTimer.cancel();
		deleteClearTableTimer.cancel();
	}

	/**
	 * method sends the Raise notification to the SNMP master agent.<br>
	 * If the <code>notification</code> is not duplicate then only this method
	 * will send the notification to the SNMP master agent.
	 * 
	 * @param omNotification
	 *            the notification to be sent.
	 * @throws SubagentNotReadyException
	 *             .
	 * @throws SendingNotificationException
	 *             .
	 */
	public void sendNotification(OMNotification omNotification)
			throws SubagentNotReadyException, MasterNotAliveException,
			SendingNotificationException {

		if (omNotification == null) {
			LOGGER.info("Raise notification passed is null so retuning...");
			throw new RuntimeException(
					"OMNotification object can not be Null.");
		}
		LOGGER.info("Entering sendNotification..with "
				+ omNotification.toString());

		// first check it is present in the storage table or not
		// if it was not present then remove it from the clear table as well
		boolean isPresent = false;

		synchronized (storageTableSyncObject) {

			// Check and insert happen under one lock so two concurrent identical raises cannot
			// both be sent.
			if (!(isPresent = isPresentInStorage(omNotification, RAISE_STORAGE))) {
				LOGGER
						.info("passed OMNotification is not present in the storage so adding it and sending it..");
				// not present so sending the Notification
				createAndSendNotification(omNotification, null);
				// And adding it in the storage only once sent, so a retry of a failed send is
				// not suppressed
				storageTable.put("" + System.nanoTime(), omNotification);

			}

		}
		// Only a raise that was actually sent re-arms the matching clear by removing it from the
		// clear table.
		if (!isPresent) {

			synchronized (clearTableSyncObject) {
				LOGGER
						.info("sent the raise notification now clearing it from the clear table");
				removeFromClearTable(omNotification);

			}

		} else {
			LOGGER
					.info("passed OMNotification is present in the storage so not sending it..");
		}

	}

	/**
	 * method sends the clear notification to the SNMP master agent.<br>
	 * If the <code>notification</code> is not duplicate then only this method
	 * will send the notification to the SNMP master agent.
	 * 
	 * @param omNotification
	 *            , the notification to be cleared.
	 * @param reasonForClearing
	 *            , give the reason for clear the alarm.
	 * @throws SubagentNotReadyException
	 *             .
	 * @throws SendingNotificationException
	 *             .
	 */
	public void clearNotification(OMNotification omNotification,
			String reasonForClearing) throws SubagentNotReadyException,
			MasterNotAliveException, SendingNotificationException {

		if (omNotification == null) {
			LOGGER
					.info("Passed notification passed is null so retuning...");
			throw new RuntimeException(
					"OMNotification object can not be Null.");
		}

		if (reasonForClearing == null) {
			LOGGER
					.info("reason for clearing passed is null so converting it to empty string");
			// Null reason is replaced because a null message is how createAndSendNotification
			// tells a raise from a clear.
			reasonForClearing = "";
		}

		LOGGER.info("Entering clearNotification..with "
				+ omNotification.toString() + " and the reason ="
				+ reasonForClearing);

		boolean isPresent = false;
		synchronized (clearTableSyncObject) {

			// As with a raise, the clear is sent before being stored, so a failed send leaves
			// nothing in the clear table and a retry is not suppressed.
			if (!(isPresent = isPresentInStorage(omNotification, CLEAR_STORAGE))) {
				LOGGER
						.info("clear notification is not present in the clear table so sending it...");
				// if not present in the clearTable then send it.
				createAndSendNotification(omNotification, reasonForClearing);
				LOGGER
						.info("adding the clear notification in to clearTable ");
				// and adding it in the clearTable
				clearTable.put("" + System.nanoTime(), omNotification);

			}

		}
		// A sent clear removes the matching raise so the same alarm can be raised again.
		if (!isPresent) {

			synchronized (storageTableSyncObject) {
				LOGGER
						.info("sent the clear notification now clearing it from the raise storage");
				removeFromStorage(omNotification);

			}

		} else {
			LOGGER
					.info("passed OMNotification for clearing is present in the storage so not sending it..");
		}

	}

	/**
	 * Removes the first matching notification from the raise storage.
	 * 
	 * @param omNotification
	 *            the notification to be removed.
	 */
	private void removeFromStorage(OMNotification omNotification) {
		LOGGER.info("Entering removeFromStorage..with "
				+ omNotification.toString());

		boolean isRemoved = false;

		synchronized (storageTableSyncObject) {

			Iterator keyIterator = storageTable.keySet().iterator();
			String key = null;

			while (keyIterator.hasNext()) {
				key = "" + keyIterator.next();

				// Matching is by compareTo, so any stored notification equal in OID, severity,
				// message and checked variables counts, not just the same instance.
				if (omNotification.compareTo(storageTable.get(key)) == 0) {
					LOGGER
							.info("Got the OmNotification Object in the list,removing it ");
					// Removing through the table rather than the iterator is safe here only
					// because the loop breaks right after.
					storageTable.remove(key);
					isRemoved = true;
					// Only the first match is removed; the add paths keep at most one match per
					// table.
					break;
				}
			}

		}
		if (!isRemoved) {
			LOGGER
					.info("No OmNotification has been removed because it was not present in the storage.");
		}

	}

	/**
	 * Removes the first matching notification from the clear table.
	 * 
	 * @param omNotification
	 *            the notification to be removed.
	 */
	private void removeFromClearTable(OMNotification omNotification) {

		LOGGER.info("Entering removeFromClearTable..with "
				+ omNotification.toString());

		boolean isRemoved = false;

		synchronized (clearTableSyncObject) {

			Iterator keyIterator = clearTable.keySet().iterator();
			String key = null;

			while (keyIterator.hasNext()) {
				key = "" + keyIterator.next();

				if (omNotification.compareTo(clearTable.get(key)) == 0) {
					LOGGER
							.info("Got the OmNotification Object in the list,removing it ");
					clearTable.remove(key);
					isRemoved = true;
					break;
				}
			}

		}
		if (!isRemoved) {
			LOGGER
					.info("No OmNotification has been removed because it was not present in the clearTable.");
		}
	}

	/**
	 * Will take care of creating SnmpNotification and sending it.
	 * 
	 * @param omNotification
	 * @param message
	 *            null for a raise, the reason for clearing for a clear.
	 * @throws SubagentNotReadyException
	 * @throws SendingNotificationException 
	 * @throws MasterNotAliveException 
	 */
	private void createAndSendNotification(OMNotification omNotification,
			String message) throws SubagentNotReadyException, MasterNotAliveException, SendingNotificationException {

		LOGGER.info("Entering createAndSendNotification..with "
				+ omNotification.toString());

		// Never true after construction, since the constructor rejects a null subagent.
		if (subagent == null) {

			LOGGER.info("subagent is null !!");
			return;

		} else {
			LOGGER
					.info("using subagent passed,trying to send the notification !!!");
			OID notificationOID = omNotification.getNotificationOID();

			NotificationVariable[] checkedVariables = omNotification
					.getCheckedVariables();
			NotificationVariable[] uncheckedVariables = omNotification
					.getUncheckedVariables();

			List varList = new ArrayList();

			// Checked variables come first in the bindings, then unchecked ones.
			if (checkedVariables != null) {
				varList.addAll(Arrays.asList(checkedVariables));
			}
			if (uncheckedVariables != null) {
				varList.addAll(Arrays.asList(uncheckedVariables));
			}

			NotificationVariable[] notificationVariables = (NotificationVariable[]) varList
					.toArray(new NotificationVariable[] {});

			SnmpNotification snmpNotification = new SnmpNotification(
					notificationOID, notificationVariables);

			SeverityLevel severityLevel = omNotification.getSeverityLevel();

			// Null marks a raise; the stored notification message is sent then. A non-null value
			// is the clearing reason.
			if (message == null) {
				LOGGER
						.info("message is null its mean it is a sendNotification call");
				LOGGER.info("sending SnmpNotification, notification oid ="
						+ notificationOID.getOID() + " , SeverityLevel="
						+ severityLevel.getSeverityLevel() + " , message ="
						+ message + " , variables binds =" + varList);
				message = omNotification.getNotificationMessage();
				subagent.sendNotification(snmpNotification, severityLevel,
						message);

			} else {
				LOGGER
						.info("message is not null means it is a clearNotification call");
				LOGGER.info("creating SnmpNotification, notification oid ="
						+ notificationOID.getOID() + " , message =" + message
						+ " , variables binds =" + varList);
				subagent.clearNotification(snmpNotification, message);

			}

		}

	}

	/**
	 * Will check that passed <code>omNotification</code> object is present in
	 * the storage or not.
	 * 
	 * @param omNotification
	 *            to be checked in storage.
	 * @param useStorage
	 *            , it can be CLEAR_STORAGE or RAISE_STORAGE
	 * @return true if present else false.
	 */
	private boolean isPresentInStorage(OMNotification omNotification,
			String useStorage) {

		LOGGER.info("Entering isPresentInStorage..with "
				+ omNotification.toString() + " and useStorage is "
				+ useStorage);

		// Any value other than RAISE_STORAGE selects the clear table.
		if (useStorage.equals(RAISE_STORAGE)) {

			synchronized (storageTableSyncObject) {

				// Linear scan over stored values, so cost grows with the number of live entries.
				Iterator it = storageTable.values().iterator();

				while (it.hasNext()) {
					if (omNotification.compareTo(it.next()) == 0) {

						LOGGER
								.info("Got the OmNotification Object in the list so returning true..");

						return true;
					}
				}

			}

		} else {

			synchronized (clearTableSyncObject) {
				Iterator it = clearTable.values().iterator();

				while (it.hasNext()) {
					if (omNotification.compareTo(it.next()) == 0) {

						LOGGER
								.info("Got the OmNotification Object in the list so returning true..");

						return true;
					}
				}

			}
		}

		return false;

	}

}
