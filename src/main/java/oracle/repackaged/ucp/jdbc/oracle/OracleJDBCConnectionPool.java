/*
 * A JDBC connection pool that, when failover is enabled, reports each connection it opens and
 * closes to a RACManager, and hands runtime load-balancing and affinity selection to that manager.
 * As a RACCallback it is also driven by the manager: down and up events, opening connections to a
 * named instance, and finding available connections for an instance all come back through it.
 * m_racManager stays null until setFailoverEnabled or setRACManager runs. The ONS configuration
 * string is kept locally, so it can be pushed to the manager whenever one exists.
 * getONSConfiguration and the statistics getters call the manager without a null check, so one of
 * those two setters must run first.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.jdbc.JDBCConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.util.UCPTaskBase;
import oracle.repackaged.ucp.util.Util;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class OracleJDBCConnectionPool extends JDBCConnectionPool implements RACCallback
{ 
	private static final Logger logger = UCPLoggerFactory.createLogger(OracleJDBCConnectionPool.class.getCanonicalName());

	/**
	 * Holds the ONS configuration last given to setONSConfiguration; null is stored as "", and ""
	 * means nothing to push to the manager.
	 */
	final private AtomicReference<String> m_onsConfigurationString = new AtomicReference<String>("");

	/**
	 * Null until setFailoverEnabled fetches one from RACManagerFactory or setRACManager injects
	 * one; methods that check for null fall back to null, false or no-op.
	 */
	RACManager m_racManager = null;

	public OracleJDBCConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException 
	{
		super(connectionFactoryAdapter);
	}

	@Override
	public UniversalPooledConnection createOnePooledConnection(ConnectionRetrievalInfo connectionRetrievalInfo)
			throws UniversalConnectionPoolException
			{
		// The superclass creates the connection; when failover is on, it must also be a
		// FailoverablePooledConnection so the manager can record it as opened.
		UniversalPooledConnection oupc = super.createOnePooledConnection(connectionRetrievalInfo);
		if(isFailoverEnabled()) {
			FailoverablePooledConnection fpc = (FailoverablePooledConnection)oupc;
			m_racManager.connectionOpened(fpc);  
		}
		return oupc; 
			}

	@Override
	public void removeAndCloseOneAvailableConnection(UniversalPooledConnection upc)
			throws UniversalConnectionPoolException {
		logger.log(Level.FINEST, "UniversalPooledConnection: {0}",upc);
		// The superclass removal and close runs first, so the manager only hears connectionClosed
		// after the pool no longer holds the connection; an exception from super skips the
		// notification.
		super.removeAndCloseOneAvailableConnection(upc);
		if(isFailoverEnabled()) {
			FailoverablePooledConnection fpc = (FailoverablePooledConnection)upc;
			m_racManager.connectionClosed(fpc);
		}
	}
	@Override
	public void closeConnection(UniversalPooledConnection pooledConnection)
			throws UniversalConnectionPoolException 
	{
		logger.log(Level.FINEST, "UniversalPooledConnection: {0}",pooledConnection);
		// Same ordering as removeAndCloseOneAvailableConnection: close through the superclass,
		// then tell the manager if failover is enabled.
		super.closeConnection(pooledConnection);        
		if(isFailoverEnabled()) {   
			FailoverablePooledConnection fpc = (FailoverablePooledConnection)pooledConnection;
			m_racManager.connectionClosed(fpc);
		}
	}


	@Override
	public synchronized void purge() throws UniversalConnectionPoolException {
		// Every available and every borrowed connection has its physical connection aborted (see
		// abortConnection) before the superclass purge runs; the pool lock is held throughout.
		for(UniversalPooledConnection upc:getAvailableConnections())
		{
			abortConnection(upc);
		}
		for(UniversalPooledConnection upc:getAllBorrowedConnections())
		{
			abortConnection(upc);
		}
		super.purge();
	}

	@Override
	public void setFailoverEnabled(boolean enabled)
			throws UniversalConnectionPoolException 
	{
		// The superclass flag is set first. The manager block runs only the first time, copying
		// over any affinity callback already registered on the pool. registerRACCallback runs on
		// every call, including when enabled is false.
		super.setFailoverEnabled(enabled);     
		if (m_racManager == null) 
		{
			m_racManager = RACManagerFactory.getRACManager();
			ConnectionAffinityCallback affCbk = getConnectionAffinityCallback();
			if (affCbk != null)
				m_racManager.registerConnectionAffinityCallback(affCbk);
		}
		m_racManager.registerRACCallback(this); 
		// Pushes a configuration stored before the manager existed: setONSConfiguration called
		// before failover was enabled only updates m_onsConfigurationString, and this is where it
		// reaches the manager.
		String onsConfig = m_onsConfigurationString.get();
		if(onsConfig != null && !onsConfig.equals(""))
		{
			m_racManager.setONSConfiguration(onsConfig);
		}
	}

	@Override
	protected synchronized void startFailover()
			throws UniversalConnectionPoolException
			{
		logger.finest("start failover");
		// Delegates to the manager under the pool lock; needs setFailoverEnabled to have created
		// the manager first.
		m_racManager.start();
			}

	@Override
	protected synchronized void stopFailover()
			throws UniversalConnectionPoolException
			{
		logger.finest("stop failover");
		m_racManager.stop();
			}

	protected void setFailoverEventHandlerThread(ONSDatabaseEventHandlerThread failoverEventHandlerThread) 
	{
		logger.log(Level.FINEST, "failoverEventHandlerThread: {0}",failoverEventHandlerThread);
		// The cast requires the manager to be a RACManagerImpl, as RACManagerFactory or
		// setRACManager supplies; another RACManager implementation would throw ClassCastException
		// here.
		RACManagerImpl racMngr = (RACManagerImpl) m_racManager;
		racMngr.setFailoverEventHandlerThread(failoverEventHandlerThread);

	}
	@Override
	public boolean isRuntimeLoadBalancingEnabled() 
	{
		// False until a manager exists, whatever the failover flag says.
		if (m_racManager != null) 
			return m_racManager.isRuntimeLoadBalancingEnabled();
		else
			return false;
	} 
	protected void setRuntimeLoadBalancingEventHandlerThread(ONSRuntimeLBEventHandlerThread rlbEventHandlerThread) 
	{
		logger.log(Level.FINEST, "runtimeLoadBalancingEventHandlerThread: {0}",rlbEventHandlerThread);
		RACManagerImpl racMngr = (RACManagerImpl) m_racManager;
		racMngr.setRuntimeLoadBalancingEventHandlerThread(rlbEventHandlerThread);
	}

	@Override
	protected UniversalPooledConnection selectConnectionPerRuntimeLoadBalancing(ConnectionRetrievalInfo cri) 
	{
		logger.log(Level.FINEST, "ConnectionRetrievalInfo: {0}",cri);
		// Returns null when there is no manager or the manager throws; the exception is logged
		// only at FINEST, so the caller sees just "no connection selected". The manager's result
		// must be an OracleUniversalPooledConnection.
		if (m_racManager != null)
		{
			try
			{
				return (OracleUniversalPooledConnection)m_racManager.selectConnectionPerRCLB(cri);
			}
			catch (UniversalConnectionPoolException ucpexc) 
			{
				logger.log(Level.FINEST,"selectConnectionPerRCLB: ",ucpexc); 
				return null;

			}
		}
		else
			return null;

	}
	@Override
	public synchronized void registerConnectionAffinityCallback(ConnectionAffinityCallback affCbk)
			throws UniversalConnectionPoolException
	{
		// The superclass keeps the callback; it is forwarded only if a manager exists, and
		// otherwise setFailoverEnabled copies it over when the manager is created.
		super.registerConnectionAffinityCallback(affCbk);
		if (m_racManager!= null)
			m_racManager.registerConnectionAffinityCallback(affCbk);
	}
	@Override
	public synchronized void removeConnectionAffinityCallback()throws UniversalConnectionPoolException 
	{
		// The superclass removal runs first, then the manager is asked to unregister the callback
		// that getConnectionAffinityCallback() now reports.
		super.removeConnectionAffinityCallback();
		if (m_racManager!= null)
			m_racManager.unregisterConnectionAffinityCallback(getConnectionAffinityCallback());
	}

	@Override
	protected UniversalPooledConnection selectConnectionPerRuntimeLoadBalancingAndAffinity(ConnectionRetrievalInfo cri) 
	{
		// Same fallback as selectConnectionPerRuntimeLoadBalancing: null with no manager or on a
		// manager exception, logged at FINEST.
		if (m_racManager != null)
		{
			try
			{
				return (OracleUniversalPooledConnection)m_racManager.selectConnectionPerRCLBAndAffinity(cri);
			}
			catch (UniversalConnectionPoolException ucpexc) 
			{
				logger.log(Level.FINEST,"selectConnectionPerRCLBAndAffinity: ",ucpexc);
				return null;
			}
		}
		else
			return null;
	}

	UniversalPooledConnection getConnectionToNamedInstance() {
		// Uses whatever URL the factory adapter currently has; openNewConnection is the path that
		// swaps in a named-instance URL.
		return createOnePooledConnection();
	}

	public String getONSConfiguration() throws UniversalConnectionPoolException{

		// Reads from the manager, not from m_onsConfigurationString, so it needs a manager to
		// exist.
		return m_racManager.getONSConfiguration();
	}

	public void setONSConfiguration(String onsConfigStr) throws UniversalConnectionPoolException{
		logger.log(Level.FINEST, "onsConfigStr: {0}",Util.maskONSConfigurationString(onsConfigStr));
		// Logs a masked form of the string; null is turned into "" before it is stored or
		// compared.
		if(onsConfigStr == null)
			onsConfigStr = "";

		// getAndSet returns the previous value atomically, so setting the same string twice makes
		// the second call return early without touching the manager.
		String oldOnsConfigStr = m_onsConfigurationString.getAndSet(onsConfigStr);
		
		if(onsConfigStr.equals(oldOnsConfigStr))
			return;
		
		// With no manager yet, the value stays stored and setFailoverEnabled pushes it later if it
		// is non-empty.
		if(m_racManager != null){
			m_racManager.setONSConfiguration(onsConfigStr);
		}

	}

	public OracleJDBCConnectionPoolStatistics getStatistics() 
	{


		// Each call builds a new wrapper whose getters read live values through this pool, so it
		// is not a frozen snapshot.
		return new OracleJDBCConnectionPoolStatisticsImpl(this);

	}

	public long getSuccessfulAffinityBasedBorrowCount()  
	{
		// These counters come straight from the manager and need it to be set; with m_racManager
		// null they throw NullPointerException.
		return m_racManager.getSuccessfulAffinityBasedBorrowCount();
	}
	public long getFailedAffinityBasedBorrowCount() 
	{
		return m_racManager.getFailedAffinityBasedBorrowCount();
	}
	public long getSuccessfulRCLBBasedBorrowCount() 
	{
		return m_racManager.getSuccessfulRCLBBasedBorrowCount();
	} 
	public long getFailedRCLBBasedBorrowCount() 
	{
		return m_racManager.getFailedRCLBBasedBorrowCount();
	} 
	public String  getFCFProcessingInfo() 
	{
		return m_racManager.getFCFProcessingInfo();
	}

	@Override
	protected void processTimedOutConnection(UniversalPooledConnection pc) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "UniversalPooledConnection: {0}",pc);
		// Timeout handling is left to the connection itself, which must be an
		// OracleUniversalPooledConnection.
		OracleUniversalPooledConnection opc = (OracleUniversalPooledConnection)pc;
		opc.handleTimeout();
	}


	@Override
	public void closePhysicalConnection(Object physicalConnection)
	{
		logger.log(Level.FINEST, "physicalConnection: {0}",physicalConnection);
		// The close runs as a task given to submitWTPTask, so the caller does not wait for it.
		submitWTPTask(new UCPTaskBase()
		{
			public void run()
			{
				// Inside the anonymous UCPTaskBase, super would name UCPTaskBase's superclass, so
				// the call goes through superClosePhysicalConnection to reach JDBCConnectionPool's
				// version.
				superClosePhysicalConnection(physicalConnection);
			}
		});
	}    
	private void superClosePhysicalConnection(Object physicalConnection)
	{
		super.closePhysicalConnection(physicalConnection);
	}
	@Override
	protected void abortConnection(UniversalPooledConnection pooledConnection)
			throws UniversalConnectionPoolException
	{
		// Aborts the physical connection through the Oracle connection rather than closing it
		// normally; no pool bookkeeping or manager notification happens here.
		OracleUniversalPooledConnection oupc = (OracleUniversalPooledConnection)pooledConnection;
		oupc.abortPhysicalConnection();

	}
	public void initiateDownEventProcessing(final OracleFailoverEvent event)  
	{

		try
		{
			// The snapshots are taken before the lock. Marking and cleanup then run in two
			// separate synchronized blocks, so the pool lock is released between the phases and
			// other synchronized pool work can run in between.
			FailoverablePooledConnection[] aconns = getAllAvailableFPCs();
			FailoverablePooledConnection[] bconns = getAllBorrowedFPCs();
			synchronized(this) 
			{ 
				m_racManager.markDownConnectionsForDownEvent(aconns, bconns, event);  
			}
			synchronized(this) 
			{
				m_racManager.cleanupConnectionsForDownEvent(aconns, bconns, event);
			}
		} 
		catch(Exception exc) 
		{
			// Any exception is swallowed after Logger.throwing, which logs at FINER, so the caller
			// never learns that down-event processing failed.
			logger.throwing(getClass().getName(),"callback processDownEvent failed: ",exc);
		}
	}
	public int initiateUpEventProcessing(final OracleFailoverEvent event)  
	{

		try
		{
			synchronized(this) 
			{
				// Unlike the down event, here the snapshots and the initial and maximum sizes are
				// read inside the lock together with the manager call; the manager's int result is
				// returned as is.
				return m_racManager.processUpEvent(getAllAvailableFPCs(),getAllBorrowedFPCs(),getInitialPoolSize(),getMaxPoolSize(),event);
			}
		} 
		catch(Exception exc)
		{ 
			logger.throwing(getClass().getName(),"callback processUpEvent failed: ",exc);
		}
		// Reached only when an exception was caught and logged, so a failure reads the same as the
		// manager returning 0.
		return 0;
	}

	public FailoverablePooledConnection openNewConnection(String url, RACInstance racInstance)   
	{
		// With a null or empty URL, one connection is added using the pool's default retrieval
		// info and null is returned even when the add succeeds; failures are logged and swallowed.
		if(url == null || url.equals(""))
		{
			try
			{ 
				synchronized(this) 
				{
					addNewConnections(getConnectionRetrievalInfo(),1);
				}
			} 
			catch(Exception exc) 
			{ 
				logger.throwing(getClass().getName(),"callback openNewConnection failed: ",exc);
			}
			return null;
		}

		JDBCConnectionFactoryAdapter cfa = (JDBCConnectionFactoryAdapter)getConnectionFactoryAdapter();
		FailoverablePooledConnection fpc = null;

		String namedInstanceUrl  = url;

		if(namedInstanceUrl != null)
		{
			// Named-instance opens take the pool lock, so their URL swaps do not interleave, and
			// the factory URL is set back even when the create fails.
			synchronized(this)
			{
				// The factory URL is shared pool state; the saved value is restored in the finally
				// block below.
				String originalUrl = cfa.getUrl();
				cfa.setUrl(namedInstanceUrl);
				try
				{
					fpc = (FailoverablePooledConnection)createOnePooledConnection();
				}
				finally
				{
					cfa.setUrl(originalUrl);
				}
			}
		}
		else
			logger.log(Level.FINEST,  "URL invalid for connecting to named instance");

		return fpc;
	}
	public String getUrl()
	{
		// Not synchronized, so a call made while openNewConnection holds a swapped URL returns the
		// named-instance URL.
		JDBCConnectionFactoryAdapter cfa = (JDBCConnectionFactoryAdapter)getConnectionFactoryAdapter();
		return cfa.getUrl();
	}
	public String getPoolName()
	{
		return getName();
	}
	public int getRoomToGrowPool()
	{
		// Delegates to the superclass roomToGrow().
		return roomToGrow();
	}
	public boolean isValid(FailoverablePooledConnection fpc)
	{
		// The connection must be an OracleUniversalPooledConnection; the check is its own
		// isValid().
		OracleUniversalPooledConnection oupc = (OracleUniversalPooledConnection)fpc;
		return oupc.isValid();
	}
	private FailoverablePooledConnection[] getAllAvailableFPCs()
	{
		// Copies into an array of the same length and order; null in gives null out, and any
		// non-failoverable element throws ClassCastException.
		UniversalPooledConnection[] upcs= getAvailableConnections();
		if(upcs != null)
		{
        FailoverablePooledConnection[] aconns= new FailoverablePooledConnection[upcs.length];
        int i = 0;
        for(UniversalPooledConnection upc:upcs)
        {
        	aconns[i++] = ((FailoverablePooledConnection)upc);
        }
        return aconns;
		}
		else
		{
        return null;
		}
	}

	private FailoverablePooledConnection[] getAllBorrowedFPCs()
	{
		// Same conversion as getAllAvailableFPCs, over the borrowed connections.
		UniversalPooledConnection[] upcs= getAllBorrowedConnections();
		if(upcs != null)
		{
		FailoverablePooledConnection[] bconns= new FailoverablePooledConnection[upcs.length];
		int i = 0;
		for(UniversalPooledConnection upc:upcs)
		{
			bconns[i++] = ((FailoverablePooledConnection)upc);
		}
		return bconns;
		}
		else
		{
        return null;
		}	
	}

	public FailoverablePooledConnection getAvailableConnectionToInstance(ConnectionRetrievalInfo cri, RACInstance racInstance) throws UniversalConnectionPoolException{
		logger.log(Level.FINEST, "cri: {0}, racInstance: {1}",new Object[] {cri,racInstance});
		FailoverablePooledConnection pc = null;
		FailoverablePooledConnection tmpPc = null;
		// Walks the available connections matching cri and stops at the first one on the same
		// instance and database, returning null if none match.
		Collection<UniversalPooledConnection> conns = getAvailablePhysicalConnections(cri);
		int sz = conns.size();
		int numToClose = 0;
		// Sized to the whole collection, since at most every connection can fail validation.
		UniversalPooledConnection[] connectionsToClose = new UniversalPooledConnection[sz];

		for (UniversalPooledConnection conn : conns) 
		{

			UniversalPooledConnectionStatus status = conn.getStatus();      	
			// Connections in any status other than STATUS_NORMAL are skipped without being
			// validated or closed.
			if (!status.equals(UniversalPooledConnectionStatus.STATUS_NORMAL))
				continue;
			boolean needValidateOnBorrow = getValidateConnectionOnBorrow();
			// With validate-on-borrow on, each candidate is validated before matching, and invalid
			// ones are queued for closing. Example: three available, the first invalid and the
			// second a match: the first is closed, the second is returned, and the third is never
			// validated.
			if (needValidateOnBorrow)
				conn.validate();

			if (needValidateOnBorrow && !conn.isValid()) 
			{
				connectionsToClose[numToClose] = conn;
				++numToClose;
				continue;

			}

			tmpPc =  (FailoverablePooledConnection)conn;
			// Need the equals rather than == 
			if(Util.sameOrEqual(tmpPc.getInstance(),racInstance.getInstance()) &&  
					Util.sameOrEqual(tmpPc.getDatabase(),racInstance.getDatabase()))
			{    
				pc = tmpPc;      
				break; 
			} 
		} // end for
		// Closing happens only after the walk, so the pool is never changed while conns is being
		// iterated; each failure is logged and the rest are still closed.
		for (int j = 0; j < numToClose; ++j) {

			try {
				removeAndCloseOneAvailableConnection(connectionsToClose[j]);
			} catch (UniversalConnectionPoolException exc) {
				//Ignore any exception while cleaning up connections here
				logger.log(Level.FINEST, "closing onnection failed", exc);
			}

		} 
		logger.log(Level.FINEST,  "Returning fpc: {0}, racInstance: {1}",new Object[]{pc,racInstance});
		return pc;
	} 

	public Collection<FailoverablePooledConnection> getAvailableConnections(ConnectionRetrievalInfo cri) throws UniversalConnectionPoolException
	{
		Collection<UniversalPooledConnection> upcs = getAvailablePhysicalConnections(cri);
		// A HashSet, so the result has no order and equal connections collapse into one entry.
		Collection<FailoverablePooledConnection> fpcs = new HashSet<FailoverablePooledConnection>(upcs.size());
		for (UniversalPooledConnection upc : upcs)
			fpcs.add((FailoverablePooledConnection)upc);
		return fpcs;
	}

	public void lbaEventOccurred(OracleLoadBalancingEvent rlbEvent) throws UniversalConnectionPoolException{

	}

	void setRACManager(RACManagerImpl racMngr)
	{
		// Injects a manager directly, skipping RACManagerFactory and the affinity-callback copy
		// that setFailoverEnabled does.
		m_racManager = racMngr;
	}
	
}
