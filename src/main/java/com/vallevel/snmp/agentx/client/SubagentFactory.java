package com.vallevel.snmp.agentx.client;

import com.vallevel.snmp.agentx.client.exceptions.DuplicateOIDException;
import com.vallevel.snmp.agentx.client.exceptions.ManagedObjectNotRegisteredException;
import com.vallevel.snmp.agentx.client.exceptions.SubagentCreationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Factory class for creating instance of the Subagent. Using this
 * class you get the refrance of the subagent and client can
 * have access to the methods in subagent.<BR>
 * This class has two static methods for creating the instance
 * of sub agent class.
 *
 * The implementation class is read from the environment variable
 * "subagent_core_class_path", defaulting to
 * com.vallevel.snmp.agentx.core.SubagentImpl.
 *
 */
public class SubagentFactory 
{

	private static final Logger LOGGER = Logger.getLogger(SubagentFactory.class);
	private SubagentFactory ()
	{
		
	}
	
	
	

	/**
	 * This is for creating instance of the Subagent. Here we dont have any list 
	 * of MOs.
	 * <PRE>
	 * Subagent subagent = SubagentFactory.createSubagent();
	 * </PRE>
	 *
	 * @return returns the instance of the Subagent, for using it in the client Application
	 */
	public static Subagent createSubagent() throws DuplicateOIDException,SubagentCreationException,ManagedObjectNotRegisteredException
	{
		LOGGER.info("Entering in createSubagent()");
		return _createSubagent(null);
	}	
	
	/**
	 * This is for creating instance of the Subagent. In this we gets the list of the OID
	 * for the agent so we no need to register them explicitly.
	 * <PRE>
	 * Subagent subagent = SubagentFactory.createSubagent(list);
	 * </PRE>
	 *
	 * @param managedObjectList list of ManagedObject objects to be register to master agent
	 * @return returns the instance of the Subagent, for using it in the client Application
	 */	
	public static Subagent createSubagent(List managedObjectList) throws DuplicateOIDException,SubagentCreationException,ManagedObjectNotRegisteredException
	{
		LOGGER.info("Entering in createSubagent(String masterAgentAddr,List managedObjectList)");
		return _createSubagent(managedObjectList);
	}
	
	
	
	/**
	 * Private method to create the Subagent. This method creates an instance of the 
	 * configured Subagent implementation by reflection, starts it in its own thread
	 * and waits for it to become ready.<BR>
	 * Reflection failures are logged and rethrown as SubagentCreationException, except a
	 * DuplicateOIDException from the constructor, which reaches the caller as it is.
	 *
	 * @param managedObjectList list of ManagedObject objects to be register to master agent
	 * @return returns the instance of the Subagent, for using it in the client Application
	 * 
	 */ 
	private static Subagent _createSubagent(List managedObjectList) throws DuplicateOIDException,SubagentCreationException,ManagedObjectNotRegisteredException
	{
		LOGGER.info("inside _createSubagent managed object list passed is "+managedObjectList);
		//creating a obj which will wait for variable Subagent ready to become true
		Object syncObject = new Object(); 
		Subagent subagent=null;
		try
		{
			//creating the subagent object and the MO objects in the subagent Object
			String subagentCoreClassPath = System.getenv("subagent_core_class_path");
			// An unset or empty variable falls back to the default implementation class.
			if(subagentCoreClassPath == null || subagentCoreClassPath.equals("")  )
			{
				LOGGER.info("got the core class path null or empty string");
				subagentCoreClassPath= "com.vallevel.snmp.agentx.core.SubagentImpl";
			}
			LOGGER.info("subagentCoreClassPath = "+subagentCoreClassPath);
			Class subagentClass = Class.forName(subagentCoreClassPath);
			LOGGER.info("got the class now calling the constructor");
			// The implementation must have a public (List, Object) constructor taking the managed
			// object list and the sync object.
			Constructor c = subagentClass.getConstructor(new Class[]{List.class,Object.class});
			LOGGER.info("got the constructor now passing  the params ");
			 subagent =(Subagent) c.newInstance(new Object[]{managedObjectList,syncObject});
			Thread thread = new Thread(subagent);
			LOGGER.info("Going to start the Thread");
			thread.start();
			//waiting for the agentReady true or not 
			LOGGER.info("waiting for subagent to be ready");
			try
			{
				synchronized (syncObject)
				{
					// Waits at most 180000 ms (3 minutes). A subagent that stopped trying has
					// notified already, so the wait is skipped then; readiness is checked afterwards.
					if(subagent.isContinueToReconnect()) syncObject.wait(180000);
				}
			}
			catch (InterruptedException e) {
				// Interruption is turned into a creation failure and the thread's interrupt status
				// is not restored. The started subagent is shut down, as the caller gets no reference.
				subagent.shutdown();
				throw new SubagentCreationException("Subagent is putting one wait for long time that is failing."); 
			}
			
			//checking if it is returning due to the agent ready true or some thing else
			if(!subagent.isSubagentReady() && ! subagent.isContinueToReconnect())
			{
				LOGGER.error("subagent is not ready and we have tried max trying nos that is 3, so throwing the SubagentNotReady Exception");
				subagent.shutdown();
				throw new SubagentCreationException("Subagent is not created.Max number of trying is 3");
			}
			
			LOGGER.info("subagent is ready returning the object");
			//reporting the OIDs the master refused to register
			if(subagent.getFailedManagedObjects() != null && subagent.getFailedManagedObjects().size() != 0)
			{
				LOGGER.info("Some of the OIDs are not been register,details are "+subagent.getFailedManagedObjects());
				StringBuffer error = new StringBuffer();
				Map errorMap = new HashMap();
				// Copied first so the report reads a single snapshot of the failures.
				errorMap.putAll(subagent.getFailedManagedObjects());
				Set keyset = errorMap.keySet();
				error.append("Master refused to register these OIDs with their respective reasons for not registering [");
				if(keyset != null)
				{
					Iterator it =  keyset.iterator();
					boolean separatorNeeded = false;
					while(it.hasNext())
					{
						// The key is turned into a string before lookup, so reasons are only found
						// when the failure map uses String keys; otherwise "null" is shown.
						String key = ""+it.next();
						String reason = ""+errorMap.get(key);
						if(separatorNeeded) error.append(" , ");
						error.append(key);
						error.append(" : ");
						error.append(reason);
						separatorNeeded=true;
					}
				}
				error.append("]");
				LOGGER.error("Master refuse to register these OIDs"+error.toString());
				// The caller gets no subagent, so the started one is shut down, taking the OIDs it
				// did register with it.
				subagent.shutdown();
				throw new ManagedObjectNotRegisteredException(error.toString());
			}
			
			return subagent; 
		} 
		catch (InstantiationException e)
		{
			LOGGER.error(e);
			throw new SubagentCreationException(e);
		}
		catch (IllegalAccessException e)
		{
			LOGGER.error(e);
			throw new SubagentCreationException(e);
		}
		catch (ClassNotFoundException e)
		{
			LOGGER.error(e);
			throw new SubagentCreationException(e);
		} 
		catch (SecurityException e) 
		{
			LOGGER.error(e);
			throw new SubagentCreationException(e);
		} 
		catch (NoSuchMethodException e) 
		{
			LOGGER.error(e);
			throw new SubagentCreationException(e);
		} 
		catch (IllegalArgumentException e)
		{
			LOGGER.error(e);
			throw new SubagentCreationException(e);
		} 
		catch (InvocationTargetException e)
		{
			LOGGER.error(e);
			if(e.getCause() instanceof DuplicateOIDException) throw (DuplicateOIDException) e.getCause();
			throw new SubagentCreationException(e);
		}
	}


}
