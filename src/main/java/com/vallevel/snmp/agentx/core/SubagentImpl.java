/*
 * Runs an AgentX subagent that connects to a master agent over TCP, serves a caller-supplied list
 * of tables and callback-backed scalars, and sends notifications that carry a severity and a
 * message. The constructor reads the master address, fills a MOServer from the list and creates
 * the AgentXSubagent. run, which this class provides as a Runnable, then connects to the master,
 * registers regions, attaches a reconnect listener and signals the shared syncObject so a waiting
 * caller can check isSubagentReady. shutdown and the JVM shutdown hook both clear continue_trying
 * and close the session; the transport listener reconnects and re-registers after the master drops
 * the connection.
 */
package com.vallevel.snmp.agentx.core;

import com.vallevel.snmp.agentx.client.ManagedObjectCallback;
import com.vallevel.snmp.agentx.client.NotificationVariable;
import com.vallevel.snmp.agentx.client.SeverityLevel;
import com.vallevel.snmp.agentx.client.SnmpNotification;
import com.vallevel.snmp.agentx.client.Subagent;
import com.vallevel.snmp.agentx.client.SubagentUtil;
import com.vallevel.snmp.agentx.client.exceptions.DuplicateOIDException;
import com.vallevel.snmp.agentx.client.exceptions.MasterNotAliveException;
import com.vallevel.snmp.agentx.client.exceptions.SendingNotificationException;
import com.vallevel.snmp.agentx.client.exceptions.SubagentNotReadyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.MOContextScope;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.agentx.AgentX;
import org.snmp4j.agent.agentx.AgentXMessageDispatcher;
import org.snmp4j.agent.agentx.AgentXMessageDispatcherImpl;
import org.snmp4j.agent.agentx.AgentXResponseEvent;
import org.snmp4j.agent.agentx.AgentXSession;
import org.snmp4j.agent.agentx.event.PingEvent;
import org.snmp4j.agent.agentx.event.PingListener;
import org.snmp4j.agent.agentx.subagent.AgentXSubagent;
import org.snmp4j.agent.agentx.subagent.RegistrationCallback;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.ConnectionOrientedTransportMapping;
import org.snmp4j.transport.TransportStateEvent;
import org.snmp4j.transport.TransportStateListener;
import org.snmp4j.util.ThreadPool;

public class SubagentImpl implements Runnable,Subagent {

	private final Logger LOGGER = Logger.getLogger(SubagentImpl.class);
	/**
	 * Empty OID handed to AgentXSubagent as the subagent identifier when it is built in
	 * subAgentSetting.
	 */
	private OID SUBAGENT_ID = new OID();
	private  AgentXSubagent subagent;
	private  Address masterAddress;
	private  Address localAddress;
	private  AgentXSession session;
	/**
	 * Session ID given to the AgentXSession that run creates.
	 */
	private  int sessionID = 0;
	private  MOServer moServer;
	/**
	 * Context added to the MOServer before any object is registered.
	 */
	private  OctetString serverContext =new OctetString("ExampleCorp");
	/**
	 * Holds the constructor's objects; each element must be an MOTable or a ManagedObjectCallback,
	 * or subAgentSetting throws.
	 */
	private List managedObjectList = new ArrayList();
	
	
	/**
	 * Read by the connect loop in run and cleared by shutdown, the shutdown hook and run itself,
	 * so setting it false ends further connect attempts.
	 */
	boolean continue_trying = true;
	private String subagentDescription = "Subagent";
	/**
	 * Stays null until registerAndSetOthers creates a TimeTicks, so notifications sent before
	 * registration carry a null uptime.
	 */
	private TimeTicks upTime= null;
	/**
	 * Passed to setPingDelay on the subagent.
	 */
	private int pingDelay = 120;
	/**
	 * Seconds the reconnect thread sleeps between failed connects; multiplied by 1000 for
	 * Thread.sleep, so the default waits 60000 ms.
	 */
	private int reconnectInterval = 60;
	private boolean sendWarmStartNotification = false;
	/**
	 * Replaced by the registration callback's map on every registerAndSetOthers call; null before
	 * the first registration.
	 */
	private Map errorMap = null;

	/**
	 * Set true only by run after a successful connect and registration.
	 */
	private boolean subagentReady = false;
	/**
	 * Counts connect attempts in run across loop passes; the third failure ends the loop.
	 */
	private int timesForRetryingToConnectFirstTime = 0;
	/**
	 * Monitor that run notifies on success, after giving up, and on an exception; it must be
	 * non-null because run synchronizes on it.
	 */
	private Object syncObject = null;
	
	private String messageOIDString	= "1.3.6.1.4.1.10377.100.1.3";
	private String severityOIDString = "1.3.6.1.4.1.10377.100.1.1";
	
	
	
	
	/**
	 * This sub agent merges the ManagedObject With the default Server
	 * and initializes certain things of subagent.
	 */
	private void subAgentSetting() throws DuplicateOIDException
	{
		printInfo("subAgentSetting","inside subAgentSetting..");
		// A TcpAddress with no address set is passed as the local address to every connect call.
		localAddress = new TcpAddress();
		
		//An AgentX v1 message dispatcher is used to process incoming AgentX
	    // messages.
		AgentXMessageDispatcher dispatcher = new AgentXMessageDispatcherImpl();
		AgentX agentX = new AgentX(dispatcher);
		// A fresh server per instance, so registrations never leak between SubagentImpl objects.
		moServer = new DefaultMOServer();
	    moServer.addContext(serverContext);
	   
	    /*
	    * Dumping the Managed Object List passed in the moServer
	    */
	    printInfo("subAgentSetting","managedObjectList :"+managedObjectList);
	    // Checks each element in list order; a null or unsupported element throws a
	    // RuntimeException, which aborts the constructor with the objects before it already
	    // registered.
	    if(managedObjectList!=null)
	    {
    		for(int i=0;i<managedObjectList.size();i++)
    		{
    			Object currObject = managedObjectList.get(i);
    			if(currObject==null)
    			{
    				printInfo("subAgentSetting","managed object is null.");
    				throw new RuntimeException("Managed Object list contains the Null Object");
    			}
    			else if(currObject instanceof MOTable)
    			{
    				printInfo("subAgentSetting","managed object is the instance of MOTable.");
    				MOTable currDmt = (MOTable) currObject;
    				try {
    					// A table whose OID is already registered is only logged and skipped,
    					// unlike a duplicate scalar, which becomes a DuplicateOIDException.
    					moServer.register(currDmt, null);
    				} catch (DuplicateRegistrationException e) {
    					printError("subAgentSetting",e.getMessage());
    				}
    				
    			}
    			else if(currObject instanceof ManagedObjectCallback)
    			{
    				try{
    					printInfo("subAgentSetting","managed object is the instance of ManagedObjectCallback : ");
    					// Declared final because the lookup listener below reads it to fetch fresh
    					// values at query time.
    					final ManagedObjectCallback currMO = (ManagedObjectCallback) currObject;
	    				Object moValue = currMO.getValue();
	    				printInfo("subAgentSetting","ManagedObject value is : "+moValue);
	    				String moOID = currMO.getOID().getOID();
	    				printInfo("subAgentSetting","ManagedObject oid is : "+moOID);
	    				// Every callback scalar is created read-only; getMoAccess therefore always
	    				// takes its first branch here.
	    				String moAccess = "ACCESS_READ_ONLY";
	    				// A callback whose OID string is null is silently left unregistered.
	    				if(moOID!=null)
	    				{
	    					printInfo("subAgentSetting","OID : "+moOID+" and InitialValues :"+moValue + " and Access "+moAccess);
	    					// The value read now only seeds the scalar; the lookup listener below
	    					// refreshes it on later queries.
	    					final MOScalar mo = DefaultMOFactory.getInstance().createScalar(new OID(moOID), getMoAccess(moAccess), SubagentUtil.getActualValueWithType(moValue));
	    					try{
		    					moServer.register(mo, null);
		    					// The listener is registered for this scalar only, so it fires
		    					// when a query's scope reaches mo.
		    					moServer.
								addLookupListener(new MOServerLookupListener() {
								      public void queryEvent(MOServerLookupEvent event) {
							     		printInfo("queryEvent","Inside queryEvent ");
								      }
								      
								      // refreshes the scalar from the callback when it is looked up
								      public void lookupEvent(MOServerLookupEvent event) {
								            printInfo("queryEvent","Inside lookupEvent");
											MOContextScope scope = event.getQuery().getScope();
											String context = new String (scope.getContext().toByteArray());
											OID lowerBound = scope.getLowerBound();
											OID upperBound = scope.getUpperBound();
											printInfo("queryEvent","context :"+context+" lowerBound : "+lowerBound+" upperBound :"+upperBound);
									        // Refreshes only when the query's lower bound equals
									        // the scalar's OID exactly, as in a GET on that OID;
									        // other scopes keep the last stored value.
									        if (mo.getOid().equals(lowerBound)) {
									        	mo.setValue(SubagentUtil.getActualValueWithType(currMO.getValue()));
									        }
								        }
								}, mo);
	    					}
	    					catch(Exception e)
	    					{
	    						// Any exception from register or addLookupListener is reported as
	    						// a duplicate OID, which the catch below rethrows to the
	    						// constructor.
	    						printError("subAgentSetting","Registering the duplicate OID");
	    						throw new DuplicateOIDException("OID '"+moOID+"' has been already registered in this MOserver");
	    					}
	    					
	    				}
    				}
    				catch(DuplicateOIDException doide)
    				{
    					// Rethrown so the catch-all below cannot swallow it.
    					throw doide;
    				}
    				catch(Throwable th)
    				{
    					// Any other failure for this callback, such as getValue or getOID
    					// throwing, is logged and that object is skipped while the loop continues.
    					printError("subAgentSetting",SubagentUtil.getExceptionStackInString(th));
    				}
    			}
    			else
    			{
    				printInfo("subAgentSetting","Not an object of MoTable/ManagedObjectCallback ");
    				throw new RuntimeException("Managed Object list contains the object which is neither an Instance of MoTable nor ManagedObjectCallback");
    			}
    		}
	    }
		// Built after all objects are in moServer, so addMOServer hands the subagent the complete
		// set.
		subagent = new AgentXSubagent(agentX, SUBAGENT_ID,new OctetString(subagentDescription));
		// Worker threads for the subagent; shutdown and the failure paths in run stop this pool.
		subagent.setThreadPool(ThreadPool.create("AgentXMySubAgent", 3));
	    subagent.addMOServer(moServer);
	    subagent.setPingDelay(pingDelay);
	    subagent.addPingListener(new PingListener() {
		      
	    	public void pinged(PingEvent event) {
	        	printInfo("PingListner -> pinged","inside pinged :"+event.getResponse());
	        }
	      });
		
	}
	/**
	 * Method name  : getMoAccess
	 * Description  : This method returns the MOAccess type for the passed access string
	 * @param access
	 * @return
	 */
	private MOAccess getMoAccess(String access)
	{
		printInfo("getMoAccess","Inside getMoAccess access : "+access.toString());
		if(access.equalsIgnoreCase("ACCESS_READ_ONLY"))
		{
			printInfo("getMoAccess","ACCESS_READ_ONLY :");
			return MOAccessImpl.ACCESS_READ_ONLY;
		}
		else if(access.equalsIgnoreCase("ACCESS_FOR_NOTIFY"))
		{
			printInfo("getMoAccess","ACCESS_FOR_NOTIFY:");
			return MOAccessImpl.ACCESS_FOR_NOTIFY;
		}
		else if(access.equalsIgnoreCase("ACCESS_WRITE_ONLY"))
		{
			printInfo("getMoAccess","ACCESS_WRITE_ONLY:");
			return MOAccessImpl.ACCESS_WRITE_ONLY;
		}
		else if(access.equalsIgnoreCase("ACCESS_READ_WRITE"))
		{
			printInfo("getMoAccess","ACCESS_READ_WRITE:");
			return MOAccessImpl.ACCESS_READ_WRITE;
		}
		else if(access.equalsIgnoreCase("ACCESS_READ_CREATE"))
		{
			printInfo("getMoAccess","ACCESS_READ_CREATE:");
			return MOAccessImpl.ACCESS_READ_CREATE;
		}
		else{
			printInfo("getMoAccess","Returning default ACCESS_READ_ONLY ");
			return MOAccessImpl.ACCESS_READ_ONLY;
		}
		
	}

	/**
	 * Builds everything except the connection; a separate call to run is needed to reach the
	 * master. Throws DuplicateOIDException when a callback scalar cannot be registered.
	 */
	public SubagentImpl(List managedObjectList,Object syncObject) throws DuplicateOIDException
	{
		printInfo("SubAgent","checking for master address in system properties");
		
		this.syncObject = syncObject;
		
		// Read from an environment variable, not a system property, despite the log text.
		String masterAgentAddress = System.getenv("snmp_master_agent_address");
		
		printInfo("SubAgent",masterAgentAddress);
		
		// Null and empty both fall back to TCP port 705 on localhost.
		if(masterAgentAddress == null || masterAgentAddress.equals(""))
		{
			printInfo("SubAgent","setting it to default = tcp:127.0.0.1/705");
			
			masterAgentAddress="tcp:localhost/705";
		
		}
		// The caller's elements are added to the field's own list, so later changes to the
		// caller's list do not affect this subagent.
		if(managedObjectList!=null  && managedObjectList.size()!=0)
		{
			printInfo("SubAgent","managed Object list has been passed is not null and having some objects so adding it."+managedObjectList.size());
			this.managedObjectList.addAll(managedObjectList);
		}
		printInfo("SubAgent","master address:"+masterAgentAddress+" and sendWarmStartNotification :"+sendWarmStartNotification);
		
		// GenericAddress.parse expects a transport prefix such as "tcp:" followed by host and
		// port.
		masterAddress = GenericAddress.parse(masterAgentAddress); 
		printInfo("SubAgent","statrting the subagent..");
		
		
		// Must run after managedObjectList is filled, since it registers that list.
		subAgentSetting();
		
		subagentReady = false;
		continue_trying = true;		
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.snmp.agentx.client.Subagent#sendNotification(com.vallevel.snmp.agentx.client.SnmpNotification, com.vallevel.snmp.agentx.client.SeverityLevel, java.lang.String)
	 */
	public void sendNotification(SnmpNotification snmpNotification, SeverityLevel severityLevel, String message) throws SubagentNotReadyException,MasterNotAliveException,SendingNotificationException
	{
		printInfo("sendNotification","Entering...");
		
		// A null notification or a null notification OID throws SendingNotificationException
		// without contacting the master.
		if(snmpNotification!=null)
		{
			com.vallevel.snmp.agentx.client.OID notificationOID = snmpNotification.getNotificationOID();
			if(notificationOID!=null)
			{
		
				printInfo("sendNotification","sending the notificatoinOID :"+notificationOID.getOID());
				NotificationVariable[] nv = snmpNotification.getNotificationVariables();
				VariableBinding[] vbs = null;

				int length = 0;
				int i=0;
				// The assignment inside the condition records the array length; i is kept outside
				// the loop because it later marks where the severity binding goes.
				if(nv!=null && (length=nv.length) >0)
				{
					printInfo("sendNotification","notification array length :"+length);
					
					// Two extra slots hold the severity and message bindings; for 3 variables the
					// array has 5 slots.
					vbs = new VariableBinding[length+2];
					for(;i<length;i++)	
					{
						String oid = nv[i].getVariableOID().getOID();
						Object value  = nv[i].getVariableValue();
						printInfo("sendNotification"," adding variable OID :"+oid+"  and the variableValue :"+value);
						// A variable with a null or empty OID or a null value leaves its slot null
						// and is only logged.
						if(oid!=null && !oid.equals("") && value!=null)
						{
							vbs[i] = new VariableBinding(new OID(oid),SubagentUtil.getActualValueWithType(value));
						}
						else
						{
							printError("sendNotification","variable bind oid is null or empty string or value is null");
						}
					}
				}
				else
				{
					printInfo("sendNotification","NO notification variable is attached so adding only severity level.");
					vbs = new VariableBinding[2];
				}
				
				// Severity sent when the caller passes no SeverityLevel.
				int severityLevelInt = 2;
				
				if(severityLevel != null)
				{
					severityLevelInt = severityLevel.getSeverityLevel();
					printInfo("sendNotification","severity level is :"+severityLevelInt);
				}
				
				// After the loop i equals the variable count, so with 3 variables severity lands
				// at index 3 and the message at 4; with no variables i is 0 and they fill indices
				// 0 and 1.
				vbs[i] = new VariableBinding(new OID(severityOIDString),new Integer32(severityLevelInt));
				
				
				if(message==null)
				{
					printInfo("sendNotification","message passed for the notification is null so changing it to empty string");
					message = "";
				}
				
				// A null message is sent as an empty OctetString rather than being left out.
				vbs[i+1] = new VariableBinding(new OID(messageOIDString),new OctetString(message));
				// A variable skipped in the loop left its slot empty; only filled slots are sent.
				vbs = Arrays.stream(vbs).filter(Objects::nonNull).toArray(VariableBinding[]::new);
				
				try {
					// A null context is passed, and upTime is the value set at the latest
					// registration.
					AgentXResponseEvent agentXResponseEvent =subagent.notify(null, new OID(notificationOID.getOID()), upTime, vbs);
					
					// A null response is treated as the master being unreachable.
					if(agentXResponseEvent==null)
					{
						printInfo("sendNotification","Master is Dead.");
						throw new MasterNotAliveException("Master Address : '"+masterAddress+"' is not alive");
					}
					else if(agentXResponseEvent.getError()!=null)
					{
						printInfo("sendNotification","Got the error code "+agentXResponseEvent.getError());
						throw new SendingNotificationException("Exception while sending the Notification,Error = "+agentXResponseEvent.getError());
					}
					printInfo("sendNotification","Message sent Successfuly!!!!");
				}catch(MasterNotAliveException e)
				{
					LOGGER.error("Master is not alive",e);
					// Each expected exception is logged and rethrown as a new instance with the
					// same message, which drops the original stack trace from what the caller
					// receives.
					throw new MasterNotAliveException(e.getMessage());
				} 
				catch(SendingNotificationException e)
				{
					LOGGER.error("Trap sending exp",e);
					throw new SendingNotificationException(e.getMessage());
				}
				catch(Exception e)
				{
					LOGGER.error("Unknown Exception occured while sending trap-"+e.getMessage(),e);
					// Any other failure, such as a runtime exception from notify, is reported as
					// the subagent not being ready.
					throw new SubagentNotReadyException("Subagent is not ready."+SubagentUtil.getExceptionStackInString(e));
				}
			}
			else
			{
				printError("sendNotification","OID cant be null");
				throw new SendingNotificationException("Can not send Notification with Null OID.");
			}
		}
		else
		{
			printError("sendNotification","SnmpNotification is null so not sending any notification");
			throw new SendingNotificationException("Can not send Null Notification.");
		}
	}
	/* (non-Javadoc)
	 * @see com.vallevel.snmp.agentx.client.Subagent#clearNotification(com.vallevel.snmp.agentx.client.SnmpNotification, java.lang.String)
	 */
	public void clearNotification(SnmpNotification clearNotification, String message) throws SendingNotificationException,SubagentNotReadyException,MasterNotAliveException
	{
		
		printInfo("clearNotification","Entering ...with message :"+message);
		
		if(clearNotification!=null)
		{
			// Sends the same notification OID and variables with severity CLEAR_ALARM.
			sendNotification(clearNotification, SeverityLevel.CLEAR_ALARM, message);
			printInfo("clearNotification","clear notification has been sent!!!");
		}
		else
		{
			printError("clearNotification","SnmpNotification is null so not sending any notification");
			throw new SendingNotificationException("Can not send Null Notification.");
		}
	}
	/* (non-Javadoc)
	 * @see com.vallevel.snmp.agentx.client.Subagent#isSubagentReady()
	 */
	public boolean isSubagentReady()
	{
		// False until run completes a connection and registration; it does not turn false again
		// after a later disconnect.
		return subagentReady;
	}
	public boolean isContinueToReconnect()
	{
		return continue_trying;
	}
	/* (non-Javadoc)
	 * @see com.vallevel.snmp.agentx.client.Subagent#shutdown()
	 */
	public void shutdown()
	{
		// Cleared first so the run loop stops trying.
		continue_trying = false;
		// Before run has reached the master there is no session to close.
		if(session!=null && session.getPeer()!=null)
		{
			// Without this listener the master's closing of the connection starts no reconnection.
			((ConnectionOrientedTransportMapping)(session.getPeer().getTransport())).
			   removeTransportStateListener(transportListener);
			new AgentShutdown().run();
		}
		// Runs even when no session was opened, so calling shutdown before run still stops the
		// worker threads.
		subagent.getWorkerPool().stop();
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		// A new hook is added on every run call; it closes the session when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new AgentShutdown());

	    // The session is created once and reused by every connect attempt, including the transport
	    // listener's reconnects.
	    session = new AgentXSession(sessionID);
	    byte timeout = 20;
	    session.setTimeout(timeout);
	    
	    // Ends when a connect succeeds, after the third failed attempt, after an exception, or
	    // when another thread clears continue_trying.
	    while(continue_trying)
		{
		    
		    try {
		    	// Counted before connect, so the first attempt is 1.
		    	timesForRetryingToConnectFirstTime++;
		    	
				int status = subagent.connect(masterAddress, localAddress, session);
				// A status of 0 means the connect succeeded; any other value takes the retry
				// branch.
				if(status == 0 )
				{
					printInfo("run","********* inside ************");
					
					/* The subagent connected to the master agent; it registers its MO
					   and then listens to the requests. It optionally sends a notification 
					   that it is up.
					 */
					 
					// Register MO 
					registerAndSetOthers();
					// Registration happens before the listener is attached, so a disconnect is
					// only handled for a session that has already registered.
					printInfo("registerAndSetOthers","adding TransportStateListener :"+transportListener);
					// Add the transport listener
					((ConnectionOrientedTransportMapping)(session.getPeer().getTransport())).
					   addTransportStateListener(transportListener);
					// Notify that it is up
					if(sendWarmStartNotification)
					{
						printInfo("run","Notifying the Monitoring tool that I am UP..");
						// The warm-start notification carries only sysDescr set to
						// subagentDescription.
						subagent.notify(null, SnmpConstants.snmpTrapEnterprise, upTime,new VariableBinding[]{
							new VariableBinding(SnmpConstants.sysDescr,new OctetString(subagentDescription))
							});
					}
					/*
					 * subagent has been started!!!
					 * Just notify the sync object saying that the subagent has started
					 */
					subagentReady = true;
					// The loop exits after this pass; reconnection from here on is left to the
					// transport listener.
					continue_trying = false;
					
					// notify wakes one thread waiting on syncObject; a thread that wakes should
					// check isSubagentReady to tell success from failure.
					synchronized (syncObject)
					{
						syncObject.notify();
					}
					
					printInfo("run","******************** END   *************************");
				}
				else
				{
					try {
						
						// Worked count: attempts 1 and 2 fail and each sleeps 30 seconds; attempt
						// 3 fails and ends the loop, so at most three connects and two waits
						// happen.
						if(timesForRetryingToConnectFirstTime>=3)
						{
							printInfo("run","Tried for 3 times not connected ");
							continue_trying = false;
							subagent.getWorkerPool().stop();
							synchronized (syncObject)
							{
								syncObject.notify();
								// Jumps back to the loop test, which now fails because
								// continue_trying was cleared.
								continue;
							}
						}
						printInfo("run","Waiting for 30 secs before trying next time ,No of Attempt : "+(timesForRetryingToConnectFirstTime+1));
						// 30 seconds, fixed, unlike the reconnect interval used by the transport
						// listener.
						Thread.sleep(30000L);
					}
					catch (InterruptedException e) 
					{
						printError("run","Exception while sleeping  "+e);
					}
				}
			} 
			catch (Exception ex) 
			{
				printError("run","exception here.. "+SubagentUtil.getExceptionStackInString(ex));
				
				// Any exception from connect, registration or the warm-start notify stops all
				// retrying, stops the worker pool and wakes the waiting thread with subagentReady
				// still false.
				continue_trying = false;
				subagent.getWorkerPool().stop();
				synchronized (syncObject)
				{
					syncObject.notify();
				}
			}
		}
	}
	/**
	 * 
	 * This method gets the Starting OID of the ManageObjects with their respective Registration Status
	 */
	public Map getFailedManagedObjects()
	{
		// Keys are the OID strings of objects the master rejected, values the status names from
		// getStatusMessage; null before run registers.
		return errorMap;
	}
	/**
	 * Registers MOs of the Subagent
	 */
	private void registerAndSetOthers()
	{
		printInfo("registerAndSetOthers","Entering  registerAndSetOthers");
		// Uptime is reset to zero on every registration, including after each reconnect.
		this.upTime = new TimeTicks();
		
		MyRegistrationCallback regisCallback = new MyRegistrationCallback();
	    // An empty context is used for the regions; the callback collects per-object failures.
	    subagent.registerRegions(session, new OctetString(), upTime,regisCallback);
	    // Reads the callback's map after registerRegions returns, replacing any earlier map.
	    errorMap = regisCallback.getErrorStatusMap();
	}

	/**
	 * This Class is the trivial shutdown hook to end
	 * the subagent.
	 */
	private class AgentShutdown extends Thread {
		
		/**
		 * Used both as the JVM shutdown hook and, directly through run, by shutdown; it clears
		 * continue_trying and closes the session.
		 */
		public void run() {
			printInfo("AgentShutDown -> run","SHUTTING DOWN.....");
			try 
			{
				// Cleared before closing so the run loop makes no further attempts.
				continue_trying = false;
				// close reason 5: shutdown
				subagent.close(session, (byte) 5);
			} 
			catch (IOException ex) 
			{
				printError("AgentShutDown -> run","error :"+ex);
			}
		  }
	}
	/**
	 * This is the transparent writing to restore the connection to master
	 * if connection to the master address is broken.
	 */
	private  TransportStateListener transportListener =  new TransportStateListener() {
		    // Only a remote disconnect starts reconnection; a disconnect the subagent itself
		    // causes is ignored here.
		    public void connectionStateChanged(final TransportStateEvent change) {
		    	printInfo("transportListener","Entering connectionStateChanged : and state : "+change.getNewState());
		      if (change.getNewState() == TransportStateEvent.STATE_DISCONNECTED_REMOTELY) {
		        Thread t = new Thread(new Runnable() {
		          public void run() {
		            // Reconnects to the peer the dropped connection came from, not to a freshly
		            // read master address.
		            Address addr = change.getPeerAddress();
		            // Loops until a connect succeeds or the thread is interrupted; it does not
		            // check continue_trying, and after an IOException it retries at once without
		            // sleeping.
		            do  {
		              try {
		                int status = subagent.connect(addr, localAddress, session);
		                if (status == 0) {
		            	  printInfo("transportListener ->run ","register Our MIBs");
		            	  
		            	  // Register MO once more
		            	    registerAndSetOthers();
		                  return;
		                }
		                // Reached only when connect returns a nonzero status.
		                Thread.sleep(reconnectInterval*1000);
		              }
		              catch (IOException ex) {
		            	  printError("transportListener ->run ","error  :"+ex);
		              }
		              catch (InterruptedException ex) {
		            	  printError("transportListener ->run ","error  :"+ex);
		                // An interrupt ends the reconnect thread without reconnecting.
		                return;
		              }
		            } while (true);
		          }
		        });
		        
		        printInfo("connectionStateChanged","starting the thread to connect the master ...");
		        
		        t.start();
		      }
		    }
		  };

	
	/**
	 * This is the Callbacker class for additional functaionality
	 * that can be handled on the registration events occurred.
	 */
	private class MyRegistrationCallback implements RegistrationCallback 
	{
		
		/**
		 * Collects failures as the registration events arrive; a fresh callback, and so a fresh
		 * map, is made for every registration.
		 */
		private HashMap errorStatusMap = new HashMap();
		
		protected HashMap getErrorStatusMap() 
		{
			printInfo("registrationCallBack","returning errorStatusMap: "+errorStatusMap);
			return errorStatusMap;
		}
		
		// maps AgentX error codes to their names
		private String getStatusMessage(int status)
		{
			// Codes 256 to 268 each map to one name; any other code yields null, which still
			// becomes the map value.
			if (status == 256)
				return "openFailed";
			
			if (status == 257)
				return "notOpen";
			
			if (status == 258)
				return "indexWrongType";

			if (status == 259)
				return "indexAlreadyAllocated";

			if (status == 260)
				return "indexNoneAvailable";

			if (status == 261)
				return "indexNotAllocated";

			if (status == 262)
				return "unsupportedContext";

			if (status == 263)
				return "duplicateRegistration";

			if (status == 264)
				return "unknownRegistration";

			if (status == 265)
				return "unknownAgentCaps";

			if (status == 266)
				return "parseError";

			if (status == 267)
				return "requestDenied";

			if (status == 268)
				return "processingError";
			
			return null;
		}
	    
		public void registrationEvent(OctetString context, ManagedObject mo, int error)
		{
			printInfo("registrationCallBack","in  registrationEvent : context = "+context+" and ManagedObject ID :"+mo.getScope().getLowerBound()+"  and status ="+error);
			// Only failures are recorded, keyed by the lower bound of the object's scope.
			if(error!= SnmpConstants.SNMP_ERROR_SUCCESS)
			{
				errorStatusMap.put(mo.getScope().getLowerBound().toString(),getStatusMessage(error));
			}
	    }
     
	    public boolean tableRegistrationEvent(OctetString context, MOTable table, MOTableRow row, 
	                                          boolean add, int status, int errorStatus) {
	    	printInfo("registrationCallBack","tableRegistrationEvent entering..");
	      // Table failures are keyed by the table OID, so several failed rows of one table share a
	      // single entry.
	      if (status != SnmpConstants.SNMP_ERROR_SUCCESS) {
	    	  errorStatusMap.put(table.getOID().toString(),getStatusMessage(status));
	      }
	      // return true if row unregistration is handled
	      return false;
	    }
    
	    public void unregistrationEvent(OctetString context, ManagedObject mo, int errorStatus) {
	    	printInfo("registrationCallBack","in  unregistrationEvent");
	    }
	    public void tableUnregistrationEvent(OctetString context, MOTable table, MOTableRow row, 
	                                         boolean add, int errorStatus) {
	    	
	    	printInfo("registrationCallBack","in  tableUnregistrationEvent");

	    }
	}

	/**
	 * Prefixes each message with the method name before logging at info level.
	 */
	private void printInfo(String method,String message)
	{
		LOGGER.info(method+" : "+message);
	}
	private void printError(String method,String exception)
	{
		// Logs only the message text; the method argument is not written.
		LOGGER.error(exception);
	}
}
