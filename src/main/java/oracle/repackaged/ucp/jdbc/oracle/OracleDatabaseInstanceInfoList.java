/*
 * Keeps per-instance RAC metadata in a vector of 128 slots indexed by instance id, plus a
 * hashtable that maps each instance key to its slot. Failover and load-balancing updates, and the
 * up and down event methods, maintain each entry's status, connection counts, percentage and flag.
 * processDatabaseInstanceList then recomputes the good-group percentage total and queues
 * over-connected instances for retirement. selectConnectionPerRLBMetrics uses that total for
 * weighted random selection among good instances. Only processDatabaseInstanceList turns the good
 * group on, so selection returns null until it has run with a positive percentage sum.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.Util;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * @hidden
 */
class OracleDatabaseInstanceInfoList
{
    private static final Logger logger = 
        UCPLoggerFactory.createLogger(OracleDatabaseInstanceInfoList.class.getCanonicalName());
    
    /**
     * Upper bound on instance ids: slots 0..127 exist, so an id can be used directly as a vector
     * index.
     */
    private static final int MAX_RAC_INSTANCE_CARDINALITY = 128;
    /**
     * Capacity increment 0 with every slot pre-filled, so size() stays at 128 and set(id, ...)
     * replaces a slot rather than growing the vector.
     */
    private final Vector<OracleDatabaseInstanceInfo> m_racMetadata = new Vector<OracleDatabaseInstanceInfo>(MAX_RAC_INSTANCE_CARDINALITY, 0); 
    
    /**
     * Maps an instance key to the slot index in m_racMetadata; entries are added only alongside a
     * matching set() on the vector.
     */
    private final Hashtable<OracleDatabaseInstanceInfo, Integer> m_instToIdMap = 
        new Hashtable<OracleDatabaseInstanceInfo, Integer>(MAX_RAC_INSTANCE_CARDINALITY, 0.25f);
    
    /**
     * Recomputed by processDatabaseInstanceList and reduced locally, never stored back, by each
     * failed round in selectConnectionPerRLBMetrics.
     */
    private int m_dbInstancePercentTotal = 0; // percent sum of the good group instances
    private final RACManagerImpl m_racMngr; 
    /**
     * Fixed seed, so each list draws the same random sequence from one run to the next.
     */
    private final Random m_rand = new Random(0);
    /**
     * Set only by processDatabaseInstanceList; while false, selectConnectionPerRLBMetrics returns
     * null at once.
     */
    private boolean m_useGoodGroup = false;
    
    private static final String CONNECT_DATA_KEYWORD = "CONNECT_DATA";
    
    /**
     * Leaves the RAC manager null, so methods that reach m_racMngr need the other constructor.
     */
    OracleDatabaseInstanceInfoList()
    {
        this(null);
    }
    
    OracleDatabaseInstanceInfoList(RACManagerImpl racMngr)
    {
        m_racMngr = racMngr;
        // pre-fill the slots so instances can be stored by their id
        for (int i = 0; i < MAX_RAC_INSTANCE_CARDINALITY; i++)
            m_racMetadata.addElement(null);
    }
    
    
    /**
     * @hidden
     */
    protected void updateDatabaseInstanceInfo(OracleDatabaseInstanceInfo dbInfo, boolean isForFailover, boolean isAddingConnection)
    {
        // check if the new instance is already present in the metadata
        Integer instNum = m_instToIdMap.get(dbInfo);
        // -1 marks an instance that has no slot yet.
        int instId = (instNum != null) ? instNum.intValue() : -1;
        
        // Failover path: tracks connection counts and up status, registering new instances; the
        // other path only copies load-balancing values.
        if (isForFailover)
        {
            if (instId != -1)
            {
                // The id carried by the update must match the stored slot; on a mismatch the
                // update is dropped rather than counted against the wrong slot.
                if (isAddingConnection && (instId != dbInfo.id))
                {
                    logger.log(Level.FINEST, "name->id mapping out-of-sync, instance={0}, id={1}, id-in-table={2}",
                            new Object[] {dbInfo.instanceName, dbInfo.id, instId});
                    return;
                }
                    
                // Works on the stored entry, not on dbInfo, so counts build up in one object.
                OracleDatabaseInstanceInfo dbInstance = m_racMetadata.get(instId);
                
                if (isAddingConnection)
                {
                    // Opening a connection proves the instance is reachable, so a DOWN entry is
                    // flipped back to UP here.
                    dbInstance.numberOfConnectionsCount++;
                    
                    // marked down -> up
                    if (dbInstance.status == OracleDatabaseInstanceInfo.STATUS_DOWN)
                        dbInstance.status = OracleDatabaseInstanceInfo.STATUS_UP;
                }
                else
                {
                    // Floors the count at zero so repeated removals cannot make it negative.
                    if (dbInstance.numberOfConnectionsCount > 0)
                        dbInstance.numberOfConnectionsCount--;
                }
            }
            else
            {
                // add it to the metadata
                dbInfo.numberOfConnectionsCount++;
                // Builds the per-instance URL before storing the entry, so later named-instance
                // connections can use it.
                setNamedInstanceUrl(dbInfo, dbInfo.instanceName);
                dbInfo.status = OracleDatabaseInstanceInfo.STATUS_UP;
                
                // An entry with a negative id is given a URL and status but is never stored, so
                // later lookups will not find it.
                if (dbInfo.id >= 0)
                {
                    m_instToIdMap.put(dbInfo, dbInfo.id);
                    m_racMetadata.set(dbInfo.id, dbInfo);
                }
            }
        }
        else 
        {
            // just updating the load balancing values
            if (instId >= 0)
            {
                // Known instances only get percent and flag copied; updates for unknown instances
                // are ignored.
                OracleDatabaseInstanceInfo dbInstance = m_racMetadata.get(instId);
                dbInstance.percent = dbInfo.percent;
                dbInstance.flag = dbInfo.flag;
            }
        }
    }
    
    /**
     * Derives a URL that pins one instance by inserting an INSTANCE_NAME clause right after
     * "CONNECT_DATA=" in the pool URL; for example, "(CONNECT_DATA=(SERVICE_NAME=svc))" with
     * instance inst1 becomes "(CONNECT_DATA=(INSTANCE_NAME=inst1)(SERVICE_NAME=svc))".
     */
    private void setNamedInstanceUrl(OracleDatabaseInstanceInfo dbInfo, String instanceName)
    {
        StringBuffer urlBuf = 
            new StringBuffer(m_racMngr.getRACCallback().getUrl());
        
        // must be an uppercase
        int keywordIndex = urlBuf.indexOf(CONNECT_DATA_KEYWORD);
        // indexOf is case-sensitive, so a lowercase keyword leaves namedInstanceUrl null and
        // named-instance connections are not attempted.
        if (keywordIndex == -1)
        {
            dbInfo.namedInstanceUrl = null;
            logger.finest("connect data keyword not found");
        }
        else
        {
            // Searches for "=" only after the keyword, so an equals sign earlier in the URL is not
            // used.
            int equalSignIndex = urlBuf.indexOf("=", keywordIndex + CONNECT_DATA_KEYWORD.length());
            
            if (equalSignIndex == -1)
            {
                dbInfo.namedInstanceUrl = null;
                logger.finest("equal sign was not found");
            }
            else
            {
                urlBuf.insert(equalSignIndex + 1, "(INSTANCE_NAME=" + instanceName + ")");
                dbInfo.namedInstanceUrl = urlBuf.toString();
            }
        }
        
        // Logs the buffer even when no URL was stored, so the log line can differ from
        // namedInstanceUrl.
        logger.log(Level.FINEST, "instance={0}, namedInstanceUrl={1}",
                new Object[] {dbInfo.instanceName, urlBuf.toString()});
    }
    
    /**
     * @hidden
     */
    String getNamedInstanceUrl(String instanceName, String dbUniqName)
    {
        // Returns null if the entry is missing or its URL could not be built.
        OracleDatabaseInstanceInfo dbInstance =
            getOracleDatabaseInstanceInfo(instanceName, dbUniqName);
        
        if (dbInstance != null)
        return dbInstance.namedInstanceUrl;
        else
            return null;
    }
    
    /**
     * Decides whether one more named-instance connection may be opened to an instance: it must be
     * UP with a flag no worse than violating, and its named connection count must stay below a
     * threshold.
     */
    boolean isNamedInstanceConnectingAllowed(String instanceName, 
            String dbUniqName,
            boolean isInstanceAffinityEnabled)
    {
        final RACCallback cbk = m_racMngr.getRACCallback();
                
        final OracleDatabaseInstanceInfo tmpInstance =
            new OracleDatabaseInstanceInfo(dbUniqName, instanceName);
        
        // The instance must already be registered; the map lookup result is unboxed as the vector
        // index.
        final OracleDatabaseInstanceInfo dbInstance =
            m_racMetadata.get(m_instToIdMap.get(tmpInstance));
        
        if (dbInstance.status == OracleDatabaseInstanceInfo.STATUS_UP && (dbInstance.flag <= ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_VIOLATING))
        {
            final int dbVersion = m_racMngr.getDatabaseVersion();
            boolean allowConnecting;
            int connNumThreshold = -1;
            // For these older database versions with affinity on, the threshold is room-to-grow
            // plus current named connections, so connecting is allowed exactly when the pool still
            // has room.
            if ((dbVersion < 11100) &&
                    isInstanceAffinityEnabled)
            {
                connNumThreshold = cbk.getRoomToGrowPool() +
                    dbInstance.numNamedInstanceConns;
            }
            else
            {
                // Integer.MAX_VALUE stands for an unset maxPoolSize; with a real limit, percent 30
                // and room 10 give round(3.0)=3 extra named connections, while percent 4 gives
                // round(0.4)=0 and blocks connecting. Without a limit, 25 connections give
                // round(2.5)=3, allowing named connections while fewer than 3 exist.
                final int DEFAULT_MAX_POOL_SIZE = Integer.MAX_VALUE;
                
                // with a configured maxPoolSize the threshold follows the
                // instance percentage of the room left to grow the pool
                connNumThreshold =
                    (cbk.getMaxPoolSize() < DEFAULT_MAX_POOL_SIZE) ?
                        (Math.round(0.01f * dbInstance.percent * cbk.getRoomToGrowPool()) +
                                dbInstance.numNamedInstanceConns) :
                            (Math.round(0.1f * dbInstance.numberOfConnectionsCount));
            }
            
            logger.log(Level.FINEST, "dbVersion={0}, threshold={1}, connNum={2}",
                    new Object[] {dbVersion, connNumThreshold, dbInstance.numNamedInstanceConns});
                        
            if (connNumThreshold > dbInstance.numNamedInstanceConns)
                allowConnecting = true;
            else
                allowConnecting = false;
            
            return allowConnecting;
        }
        else
            return false;
    }
    
    /**
     * @hidden
     */
    protected int size()
    {
        return m_racMetadata.size();
    }
    
    /**
     * @hidden
     */
    protected FailoverablePooledConnection selectConnectionPerRLBMetrics(ConnectionRetrievalInfo cri,
                                                                         RACManagerImpl racMngr) throws UniversalConnectionPoolException
    {
        // The caller must pass the manager whose callback lends the connections.
        assert(racMngr != null);
        
        /**
         * This is the connection that is returned to the calling method.
         */
        FailoverablePooledConnection pc = null;

        // After construction this is the slot count, 128, not the number of known instances;
        // tried[] is indexed by slot.
        int numInstances = m_racMetadata.size();
        boolean[] tried = new boolean[numInstances];
        // Integer division: 6 up and 2 violating give 3, so violating instances are skipped; 4 up
        // and 2 violating give 2, so they stay eligible.
        int violatingInstCount = getViolatingInstancesCount();
        // ratio of up instances to violating instances; violating ones are
        // skipped when it exceeds 2
        int violatingFactor = (violatingInstCount != 0) ? (getUpInstancesCount() / violatingInstCount) :
                              Integer.MAX_VALUE;
        
        // we may need to retry in case of failure to get a connection,
        // so we go around as many times as there are slots in the metadata
        if (m_useGoodGroup && (numInstances > 0))
        {
            // Local copy so failed rounds can shrink the total without changing the stored
            // good-group sum.
            int total = m_dbInstancePercentTotal;
            // Each outer round draws a new random point; a failed instance restarts the next round
            // via continue target_instance.
            target_instance: for (int j = 0; j < numInstances; j++)
            {
                // reset
                int percentSum = 0;
                int i = 0;
                // nextInt(total - 1) yields 0..total-2; for a total of 0 or 1 the point is fixed
                // at 0 because nextInt needs a positive bound.
                int randomPercent = (total <= 1) ? 0 : m_rand.nextInt(total - 1);
                
                // pick a random percentage, then add up the percentages of the
                // instances until the sum reaches it - that instance is chosen
                for (Iterator<OracleDatabaseInstanceInfo> as = m_racMetadata.iterator(); as.hasNext();) 
                {
                    OracleDatabaseInstanceInfo dbInstance = as.next();
                    
                    // nulls can happen
                    if (dbInstance == null)
                    {
                        // Empty slots are marked tried, so they are skipped quickly in later
                        // rounds.
                        tried[i] = true;
                        i++;
                        continue;
                    }
                    
                    // skip instances already tried and bad instances
                    if (tried[i] || (dbInstance.flag > ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_VIOLATING))
                    {
                        i++;
                        continue;
                    }
                    
                    // skip violating instances
                    if (dbInstance.flag == ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_VIOLATING && violatingFactor > 2)
                    {
                        // Marks the instance tried so later rounds skip it even though it never
                        // got a chance.
                        tried[i] = true;
                        i++;
                        continue;
                    }

                    // Weighted pick: with A=40 and B=60, a draw of 55 passes A (sum 40) and
                    // selects B (sum 100); a draw of exactly 40 selects A because equality does
                    // not skip.
                    percentSum += dbInstance.percent;
                    
                    logger.log(Level.FINE, "randomPercent={0}, percentSum={1}",
                            new Object[] {randomPercent, percentSum});
                    
                    // see if the random percent (above) falls below the sum
                    if (randomPercent > percentSum)
                    {
                        i++;
                        continue;
                    }

                    // update attempt to connect metrics only on the first round
                    if (j == 0)
                        dbInstance.attemptedConnRequestCount++;
                    
                    // Wraps the metadata entry so the callback can look for a pooled connection on
                    // this instance.
                    RACInstance racInstance = new RACInstanceImpl(dbInstance);                
                                                                                                                    
                    pc  = racMngr.getRACCallback().
                        getAvailableConnectionToInstance(cri, racInstance);
                    
                    // A connection ends both loops at once through the label.
                    if (pc != null)
                        break target_instance;

                    // no connection, reduce the total by this instance's percentage
                    // and start another round
                    total -= dbInstance.percent;
                    // Lowering total by the failed share keeps later draws within the remaining
                    // instances; if B fails above, total becomes 40 and the next draw falls within
                    // A.
                    tried[i] = true;
                    continue target_instance;
                }           
            }
        
            // Counters are touched only when the good group was used; the early-exit path returns
            // null silently.
            if (pc != null)
            {
                racMngr.incrementSuccessfulRCLBBasedBorrowCount();
                return pc;
            }
            else
            {
                // no successful connections
                racMngr.incrementFailedRCLBBasedBorrowCount();
                return pc;  
            }
        }
        
        return pc;
    }
    
    /**
     * @hidden
     */
    protected void processDatabaseInstanceList(BlockingQueue<OracleDatabaseInstanceInfo> instancesToRetireQueue,
                                               AtomicInteger countTotal)
    {
        assert(instancesToRetireQueue != null);
        assert(countTotal != null);
        
        // this will sum up the percentages for instances that will be used
        // to select connections, excluding bad instances
        int goodGroupSum = 0;
        
        // Cleared first so it stays off when no good instance carries a positive percentage.
        m_useGoodGroup = false;
        for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
        {
            if (dbInstance == null)
                continue;
            
            // Flags above RLB_INSTANCE_VIOLATING count as bad, so only good and violating
            // instances contribute to the sum.
            if (dbInstance.flag <= ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_VIOLATING)
                goodGroupSum += dbInstance.percent;
            
            logger.log(Level.FINE, "instanceName: {0}, numberOfConnectionsCount: {1}, attemptedConnRequestCount: {2}",
                    new Object[] {dbInstance.instanceName, dbInstance.numberOfConnectionsCount, dbInstance.attemptedConnRequestCount});
        }
        
        // With a zero sum the previous total is kept, but the good group stays off, so selection
        // ignores it.
        if (goodGroupSum > 0)
        {
            m_dbInstancePercentTotal = goodGroupSum;
            m_useGoodGroup = true;
        }
        
        // connection retirement: once the attempted request count exceeds 1000 per
        // instance slot, queue instances whose share of connections is more than
        // twice their share of attempted requests
        int numInstances = m_racMetadata.size();
        // numInstances is the slot count, so this holds whenever slots exist.
        if (numInstances > 1)
        {
            for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
            {
                if (dbInstance == null)
                    continue;
                
                // Adds to the caller's counter, so the total includes whatever value it already
                // held.
                countTotal.addAndGet(dbInstance.attemptedConnRequestCount);
            }
            
            int ct = countTotal.get();
            // Worked example: ct 1000, an instance with 100 attempts has ACRRatio 0.1; holding 30
            // of 100 pool connections gives connRatio 0.3, which exceeds 0.2, so it is flagged.
            if (ct > (numInstances * ONSRuntimeLoadBalancingEvent.RLB_NUMBER_OF_HITS_PER_INSTANCE))
            {
                boolean resetDBInstanceValues = false;
                
                for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
                {
                    if (dbInstance == null)
                        continue;
                    
                    // Both ratios use float division so small counts do not truncate to zero.
                    float ACRRatio = ((float) dbInstance.attemptedConnRequestCount / ct);
                    float connRatio = ((float) 
                            dbInstance.numberOfConnectionsCount / m_racMngr.getRACCallback().getTotalConnectionsCount());
                    
                    logger.log(Level.FINE, "m_countTotal: {0}, numInstances: {1}, instanceName: {2}, ACRRatio: {3}, connRatio: {4} ",
                            new Object[] {ct, numInstances, dbInstance.instanceName, ACRRatio, connRatio});
                    
                    if (connRatio > (ACRRatio * 2))
                    {
                        logger.log(Level.FINE, "serviceName: {0},instanceName: {1},ACRRatio: {2},connRatio: {3}",
                                new Object[] {dbInstance.serviceName, dbInstance.instanceName, ACRRatio, connRatio});
                        
                        // Queues only instances where a quarter of their connections is at least
                        // one, that is, 4 or more connections: 30 connections give int(7.5)=7 and
                        // are queued, while 3 give int(0.75)=0 and are not queued, though they
                        // still trigger the reset.
                        if ((int) (dbInstance.numberOfConnectionsCount * 0.25) >= 1)
                        {
                            instancesToRetireQueue.add(dbInstance);
                        }
                        
                        resetDBInstanceValues = true;
                    }
                }
                
                // reset metrics
                if (resetDBInstanceValues)
                {
                    // Clears attempt counts on every instance, not just flagged ones, so the next
                    // comparison starts from equal footing.
                    for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
                    {
                        if (dbInstance == null)
                            continue;
                        
                        dbInstance.attemptedConnRequestCount = 0;
                    }
                    
                    resetDBInstanceValues = false;
                }
            }
        }
    }
    
    /**
     * @hidden
     */
    protected void removeAll()
    {
        // Refills the empty slots after clear() so set(id, ...) keeps working; without this, later
        // stores would throw.
        m_racMetadata.clear();
        for (int i = 0; i < MAX_RAC_INSTANCE_CARDINALITY; i++)
            m_racMetadata.addElement(null);
        m_instToIdMap.clear();
    }
    
    protected boolean useGoodGroup()
    {
        return m_useGoodGroup;
    }
    
    // opens a new connection to the given instance through its named instance URL
    private FailoverablePooledConnection getConnectionToNamedInstance(
            OracleDatabaseInstanceInfo dbInstance, boolean forQueryInstanceId)
    {
        // Opens a fresh physical connection to one instance; it returns null if the URL is missing
        // or the open fails, with the failure only logged.
        FailoverablePooledConnection fpc = null;
        String namedInstanceUrl = dbInstance.namedInstanceUrl;
        
        if (dbInstance.namedInstanceUrl != null)
        {
            try
            {
                RACInstance racInstance = new RACInstanceImpl(dbInstance);
                fpc = m_racMngr.getRACCallback().openNewConnection(namedInstanceUrl, racInstance);
            }
            catch (Exception exc)
            {
                fpc = null;
                logger.throwing(this.getClass().getName(),
                        "call to openNewConnection failed: ", exc);
            }
            
            if (fpc != null)
            {
                // Tagging happens before counting, and probe connections opened only to learn the
                // instance id are excluded from numNamedInstanceConns.
                fpc.setAsNamedInstanceConnection();
                if (!forQueryInstanceId)
                {
                    // Increment the numNamedInstanceConns in OracleDatabaseInstanceInfo
                    dbInstance.numNamedInstanceConns++;
                }
            }
        }
        else
        {
            logger.log(Level.FINEST, "URL invalid for connecting to named instance");
        }
        
        return fpc;
    }
    
    /**
     * @hidden
     */
    protected void markUpInstanceForUpEvent(
            String upServiceName, String upInstanceName, String upHostName, String upDbName)
    {
        // Key built with host name and service; for a known instance, the stored entry replaces it
        // and only its status changes.
        OracleDatabaseInstanceInfo upInstance = 
            new OracleDatabaseInstanceInfo(upDbName, upInstanceName, upHostName);
        
        upInstance.serviceName = upServiceName;
        
        // check if the entry is in our table
        Integer instNum = m_instToIdMap.get(upInstance);
        // -1 means the instance has no slot yet and must be discovered.
        int upInstId = (instNum != null) ? instNum.intValue() : -1;
        if (upInstId != -1)
        {
            // we already know about this instance, so simply mark it up
            upInstance = m_racMetadata.get(upInstId);            
            upInstance.status = OracleDatabaseInstanceInfo.STATUS_UP;
        } 
        else
        {
            // An unknown instance has no id yet, so a probe connection through its named URL is
            // opened to read the instance number.
            setNamedInstanceUrl(upInstance, upInstance.instanceName);
            upInstance.status = OracleDatabaseInstanceInfo.STATUS_UP;
    
            // open a named instance connection to learn the id of the instance
            FailoverablePooledConnection namedInstanceConn = 
                getConnectionToNamedInstance(upInstance, true);
            
            if (null != namedInstanceConn)
            {
                // add it to the metadata table
                int newInstanceId = namedInstanceConn.getInstanceNumber();
                
                // The slot is recorded only for a non-negative id; otherwise the instance stays
                // unregistered.
                if (newInstanceId >= 0)
                {
                    m_instToIdMap.put(upInstance, newInstanceId);
                    m_racMetadata.set(newInstanceId, upInstance);
                }
                
                try 
                {
                    // The probe was needed only for the id, so it is closed at once and any close
                    // failure is logged and ignored.
                    namedInstanceConn.close(false);
                } 
                catch (UniversalConnectionPoolException exc) 
                {
                    logger.log(Level.FINEST, "closing connection failed",
                            exc);
                }
            }
            else
            {
                logger.finest("namedInstanceConn is null");
            }                
        }
    }
    
    /**
     * Marks down DOWN instances for SERVICEMEMBER DOWN event
     * @hidden
     */
    protected void markDownInstanceForServiceDownEvent(String downInstanceName, 
                                                       String downDbName)
    {
        // scan the metadata, figure the right instance, mark it down
        for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
        {
            
            // Empty slots are skipped in every scan over the vector.
            if (dbInstance == null)
                continue;
            
            // With an instance name, only entries matching both database and instance names go
            // down; Util.sameOrEqual is used for each comparison.
            if (downInstanceName != null)
            {
                if (Util.sameOrEqual(downDbName, dbInstance.databaseUniqName) &&
                    Util.sameOrEqual(downInstanceName, dbInstance.instanceName))
                {
                    // got one instance to mark down
                    dbInstance.status = OracleDatabaseInstanceInfo.STATUS_DOWN;
                }               
            }
            else
            {
                // no instance name given, mark every instance down
                dbInstance.status = OracleDatabaseInstanceInfo.STATUS_DOWN;
            }
        }
    }
    
    /**
     * Marks down instances for database hosts that went down
     * @hidden
     */
    protected void markDownInstanceForHostDownEvent(String downHostName)
    {
        for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
        {
            
            if (dbInstance == null)
                continue;
            
            // Every instance on the matching host is marked down.
            if (Util.sameOrEqual(downHostName, dbInstance.hostName))
            {
                // we mark all instances for this host as down
                dbInstance.status = OracleDatabaseInstanceInfo.STATUS_DOWN;
            }
        }
    }
    
    /**
     * @hidden
     */
    protected int getUpInstancesCount()
    {
        // Counts registered UP instances; used with the violating count to derive violatingFactor.
        int upCount = 0;
        
        for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
        {
            if ((dbInstance != null) &&
                (dbInstance.status == OracleDatabaseInstanceInfo.STATUS_UP))
            {
                upCount++;
            }
        }
        
        return upCount;
    }
    /**
     * @hidden
     */
    int getViolatingInstancesCount()
    {
        // Only UP instances count, so a violating flag on a DOWN instance does not affect
        // violatingFactor.
        int violatingCount = 0;
        
        for (OracleDatabaseInstanceInfo dbInstance : m_racMetadata)
        {
            if ((dbInstance != null) &&
            (dbInstance.status == OracleDatabaseInstanceInfo.STATUS_UP) &&
                (dbInstance.flag == ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_VIOLATING))
            {
                violatingCount++;
            }
        }
        
        return violatingCount;
    }
    
    /**
     * @hidden
     */
    OracleDatabaseInstanceInfo getOracleDatabaseInstanceInfo(String instanceName, String dbName)
    {
        // Same key form as isNamedInstanceConnectingAllowed: database and instance name only.
        final OracleDatabaseInstanceInfo tmpInstance =
            new OracleDatabaseInstanceInfo(dbName, instanceName);
        
        return m_racMetadata.get(m_instToIdMap.get(tmpInstance));
    }
    
    
    // utility to convert an instance id to a database instance info
    OracleDatabaseInstanceInfo getOracleDatabaseInstanceInfo(int instanceId)
    {
        // Returns whatever the slot holds, which is null for an id that was never registered.
        return m_racMetadata.get(instanceId);
    }
    
    /**
     * @hidden
     */
    enum INSTANCE_CATEGORY_FOR_DATA_AFFINITY
    {
        GOOD_INSTANCE, 
        VIOLATING_INSTANCE, 
        BAD_INSTANCE;
    }
    
    /**
     * Classifies an instance for affinity routing from status, flag and the manager's affinity
     * hint: UP with a GOOD or UNKNOWN flag and a hint gives GOOD; UP and either violating or
     * without a hint gives VIOLATING; anything else gives BAD. For example, an UP instance with a
     * bad flag is BAD with a hint but VIOLATING without one, because the missing hint matches the
     * second test first.
     */
    INSTANCE_CATEGORY_FOR_DATA_AFFINITY getInstanceCategory(OracleDatabaseInstanceInfo dbInstance)
    {
        String instanceKey = m_racMngr.generateDatabaseInstanceKey(dbInstance.instanceName,
                               dbInstance.databaseUniqName, dbInstance.serviceName);
        
        boolean affinityHint = m_racMngr.getConnectionAffinityValue(instanceKey);
        
        if ((dbInstance.status == OracleDatabaseInstanceInfo.STATUS_UP) &&
                (dbInstance.flag == ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_GOOD ||
                 dbInstance.flag == ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_UNKNOWN) &&
              affinityHint)
        {
            return INSTANCE_CATEGORY_FOR_DATA_AFFINITY.GOOD_INSTANCE;
        }
        else if ((dbInstance.status == OracleDatabaseInstanceInfo.STATUS_UP) &&
                 ((dbInstance.flag == ONSRuntimeLoadBalancingEvent.RLB_INSTANCE_VIOLATING) ||
                   !affinityHint))
        {
            return INSTANCE_CATEGORY_FOR_DATA_AFFINITY.VIOLATING_INSTANCE;
        }
        else
        {
            return INSTANCE_CATEGORY_FOR_DATA_AFFINITY.BAD_INSTANCE;
        }
    }
}
