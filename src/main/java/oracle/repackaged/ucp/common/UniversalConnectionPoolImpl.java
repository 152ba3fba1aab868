/*
 * Runs a connection pool on top of UniversalConnectionPoolBase. borrowConnection either hands out
 * an idle connection or reserves a slot and creates a new connection through the
 * ConnectionFactoryAdapter. returnConnection either puts a connection back on the available list
 * or closes it, and may create a replacement depending on its status. A private nested helper owns
 * the shared state: a ConnectionsContainer with its m_allConnections counter, two
 * borrowed-connection maps keyed by physical connection and split by harvestable flag, and the
 * AvailableConnections collection of idle connections. State changes happen under the pool's own
 * monitor, and most physical closes and creations happen after it is released. Each creation is
 * bracketed by addNewConnectionCreateRequest and then either updateConnectionCreatedInfo or
 * cancelConnectionCreateRequest, so capacity checks can count pending creations as well as live
 * connections.
 */
package oracle.repackaged.ucp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionFactoryAdapter;
import oracle.repackaged.ucp.ConnectionHarvestingCallback;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.NoAvailableConnectionsException;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTaskBase;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Concrete pool whose operations mostly delegate to m_ucpInternal. The pool instance itself is the
 * monitor guarding the borrowed maps, the available list and the creation counters, both in its
 * synchronized methods and in the nested helper's blocks on m_cp.
 */
public class UniversalConnectionPoolImpl extends UniversalConnectionPoolBase
{
  private static final Logger logger = UCPLoggerFactory.createLogger(UniversalConnectionPoolImpl.class.getCanonicalName());


  /**
   * Holds the pool's bookkeeping structures and the bodies of most pool operations. It keeps the
   * back reference m_cp and locks on it, so nested code and the outer synchronized methods share
   * one monitor and re-enter it freely.
   */
  private static final class UniversalConnectionPoolInternal
  {
    private UniversalConnectionPoolInternal(UniversalConnectionPoolImpl cp) throws UniversalConnectionPoolException
    {
      assert null != cp;
      m_cp = cp;
      // The anonymous subclass makes the container ask the pool for its maximum size on each call,
      // so a changed maximum is seen without rebuilding the container.
      m_connectionsContainer = new ConnectionsContainer(cp) 
      {
        @Override
        int getMaxPoolSize() 
        {
          return UniversalConnectionPoolInternal.this.m_cp.getMaxPoolSize();
        }
      };
      // The two borrowed maps and the available collection are fetched from the container once and
      // then used directly by all the nested methods.
      m_connectionsHarvestable = m_connectionsContainer.getHarvestableConnections();
      m_connectionsNonHarvestable = m_connectionsContainer.getNonHarvestableConnections();
      m_availableConnections = m_connectionsContainer.getAvailableConnections();
    }

    private AvailableConnections getCollectionAvailableConnectionsInternal()
    {
      return m_availableConnections;
    }

    /**
     * Swapping the idle-connection collection is allowed only while the pool is stopped, so no
     * borrow or return can be using the old one; null is rejected before the lifecycle check. The
     * container is updated before the cached field.
     */
    private void setCollectionAvailableConnectionsInternal(AvailableConnections availableConnections) throws UniversalConnectionPoolException
    {
      if (null == availableConnections) 
      {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_AVAILABLECONNECTIONS_NULL);
      }
      if (!m_cp.isLifecycleStopped()) 
      {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_SETAVAILABLECONNECTIONS);
      }
      m_connectionsContainer.setAvailableConnections(availableConnections);
      m_availableConnections = availableConnections;
    }

    /**
     * Returns a new empty HashSet on every call; nothing here keeps a reference to it.
     */
    private Collection createCollectionInternal()
    {
      return new HashSet();
    }

    private Collection getAvailablePhysicalConnectionsInternal(ConnectionRetrievalInfo connectionRetrievalInfo) 
    {
      return m_availableConnections.getAvailableConnections(connectionRetrievalInfo);
    }

    /**
     * Copies the borrowed harvestable connections into an array so the harvesting task can sort it
     * and walk it while returnConnection removes entries from the map itself.
     */
    private UniversalPooledConnection[] getHarvestableConnectionsArrayInternal()
    {
      UniversalPooledConnection[] conns =
          m_connectionsHarvestable.values().toArray(new UniversalPooledConnection[0]);
      logger.log(Level.FINEST, "in use harvestable connections: {0}", Integer.valueOf(conns.length)); //$NON-NLS-1$
      return conns;
    }

    /**
     * Opens one physical connection through the adapter and wraps it. It neither touches the
     * available list nor settles any creation reservation, so callers bracket it with
     * addNewConnectionCreateRequest and then updateConnectionCreatedInfo or
     * cancelConnectionCreateRequest.
     */
    private UniversalPooledConnection createOnePooledConnectionInternal(ConnectionRetrievalInfo cri) 
    throws UniversalConnectionPoolException
    {
      assert cri != null;

      // Fails before any physical connection is opened when the pool is failed or stopped.
      checkLifecycle();

      Object connection = null;
      UniversalPooledConnection pooledConnection = null;
      try
      {
        ConnectionFactoryAdapter cfa = m_cp.getConnectionFactoryAdapter();
        // No pool lock is taken here for the physical connect; only the wrapping and the two
        // counter updates below are synchronized.
        connection = cfa.createConnection(cri);
        if (null == connection) 
        {
          UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_RETURNED_NULL);
        }
        // Each pooled connection holds its own copy of the CRI, without labels
        ConnectionRetrievalInfo storedCri = cri.getCopyWithNoLabels();
        // Wrapping and both created-connection counters are updated together under the pool lock,
        // as one step relative to other code holding that lock.
        synchronized(m_cp)
        {
          pooledConnection = cfa.createPooledConnection(connection, storedCri);
          m_cp.incrementConnectionsCreatedCount();
          m_cp.m_cumulativeConnectionsCreated.incrementAndGet();
        }
      }
      finally
      {
        // If the adapter opened a connection but wrapping did not produce a pooled connection, for
        // instance because it threw, the raw connection is closed here before the exception
        // propagates. A null from the adapter throws earlier with connection still null, so
        // nothing is closed.
        if (null != connection && null == pooledConnection) 
        {
          m_cp.closePhysicalConnection(connection);
        }
      }
      return pooledConnection;
    }

    /**
     * Takes an idle connection out of the pool for good. It leaves the available list and the live
     * count drops by one. The borrow queue is notified with its retrieval info because the freed
     * slot may let a waiting borrower proceed.
     */
    private void removeAndCloseOneAvailableConnectionInternal(UniversalPooledConnection cpc) throws UniversalConnectionPoolException
    {
      if (null == cpc) 
      {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_NULL);
      }
      Object physicalConnection = cpc.getPhysicalConnection();
      // Status is read before locking so that a connection that was already closed is not
      // physically closed a second time below.
      boolean wasInitiallyClosed = UniversalPooledConnectionStatus.STATUS_CLOSED.equals(cpc.getStatus());
      synchronized (m_cp) 
      {
        m_availableConnections.removeAvailableConnection(cpc);
        m_cp.m_borrowRequestQueue.notifyAvailable(cpc.getConnectionRetrievalInfo());
        m_connectionsContainer.m_allConnections--;
        // Ensure no asynchronous attempt to return this connection succeeds.
        cpc.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);
      }
      // The physical close runs after the lock is released, so the pool is not held during the
      // close.
      if (!wasInitiallyClosed) 
      {
        m_cp.closePhysicalConnection(physicalConnection);
      }
    }

    /**
     * Removes and returns whatever the available collection yields for cri, with no validation or
     * status check.
     */
    private UniversalPooledConnection removeOneAvailableConnectionInternal(ConnectionRetrievalInfo cri)
    {
      UniversalPooledConnection connection = null;
      synchronized(m_cp) 
      {
        assert cri != null;
        connection = m_availableConnections.removeAvailableConnection(cri);
      }
      return connection;
    }

    /**
     * Picks, but does not remove, the best idle connection for cri. Without load balancing it
     * scans the candidates. Connections whose status is not NORMAL are skipped. Connections that
     * fail validate-on-borrow are queued for asynchronous closing. An unlabeled request takes the
     * first usable connection, and a labeled request keeps the lowest finite relabeling cost. With
     * load balancing, the two select methods make the choice.
     */
    private UniversalPooledConnection getValidAvailableConnectionHelper(ConnectionRetrievalInfo cri, Properties retriedRequestLabels) 
    throws UniversalConnectionPoolException
    {
      assert cri != null;
      Properties requestedLabels = cri.getLabels();
      boolean isLabeledRequest = (requestedLabels != null);
      // Starts at the largest int, so the first finite cost reported by the labeling callback
      // always replaces it.
      int lowestLabelingCost = Integer.MAX_VALUE;
      UniversalPooledConnection pc = null;

      if (! m_cp.isRuntimeLoadBalancingEnabled())
      {
        // Goes through the pool's protected accessor, so a subclass can change which connections
        // count as candidates for cri.
        Collection<UniversalPooledConnection> availableConnections = m_cp.getAvailablePhysicalConnections(cri);
        if( null == availableConnections ) 
        {
          return null;
        }
        int num = availableConnections.size();
        if (0 == num)
        {
          return null;
        }
        List<UniversalPooledConnection> connsToClose = new ArrayList<UniversalPooledConnection>();
        for(UniversalPooledConnection conn : availableConnections)
        {
          UniversalPooledConnectionStatus status = conn.getStatus();
          if (!status.equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) 
          {
            continue;
          }

          boolean needValidateOnBorrow = m_cp.getValidateConnectionOnBorrow();
          boolean validateResult = true;
          if (needValidateOnBorrow)
          {
            validateResult = conn.isValid();
          }
          if (needValidateOnBorrow && !validateResult) 
          {
            // Can't close physical connection from within synchronized block
            connsToClose.add(conn);
            continue;
          }

          if (! isLabeledRequest)
          {
            // Non-labeled request (i.e. has no labels constraint):
            // just grab first normal available and labeling-independent connection;
            pc = conn;
            break;
          }
          // Get cost to relabel this connection to the requested labels
          Properties currentLabels = conn.getConnectionLabels();
          // Example: for candidate costs 5, then 2, then 0, the loop keeps the first, replaces it
          // with the second, then takes the third and stops. For costs 5 then 5, the first is
          // kept, because only a strictly lower cost wins.
          int currentLabelingCost = m_cp.getConnectionLabelingCallback().cost(currentLabels, requestedLabels);
          if (currentLabelingCost == Integer.MAX_VALUE)
          {
            // This connection cannot be relabeled to the requested labels
            continue;
          }
          else if (currentLabelingCost < lowestLabelingCost)
          {
            lowestLabelingCost = currentLabelingCost;
            pc = conn;
            if (lowestLabelingCost == 0)
            {
              // Best candidate possible
              break;
            }
          }
        }
        // Connections that failed validation are handed off after the scan. That method removes
        // them from the available list at once and closes them on worker tasks, so they cannot be
        // picked again.
        m_cp.closeAvailableConnectionsAsynchronously(connsToClose);
      }
      else
      {
        // Whether an affinity callback is set decides which select method runs. Both return null
        // in this class, so with load balancing on, the helper finds nothing unless a subclass
        // overrides them.
        if (m_cp.getConnectionAffinityCallback() != null)
        {
          pc = m_cp.selectConnectionPerRuntimeLoadBalancingAndAffinity(cri);
        }
        else
        {
          pc = m_cp.selectConnectionPerRuntimeLoadBalancing(cri);
        }
      }
      // After a candidate is chosen, it is relabeled when a labeled request matched at non-zero
      // cost, or when this is the retry with default labels. For example, a winner at cost 3 gets
      // configure called with the requested labels, while a winner at cost 0 needs no configure
      // call.
      if (pc == null)
      {
        // Could not find a normal available connection matching the request
        return null;
      }

      // The retry path searches with an unlabeled copy; retriedRequestLabels forces configure so
      // the default connection gets the originally requested labels.
      if ((isLabeledRequest && (lowestLabelingCost > 0)) || (retriedRequestLabels != null))
      {
        // Need to (re)label:
        m_cp.getConnectionLabelingCallback().configure(
            (retriedRequestLabels != null) ? retriedRequestLabels : requestedLabels, pc.getPhysicalConnection());
      }
      return pc;
    }

    /**
     * Returns an idle connection already removed from the available list, or null. Unlabeled
     * requests with load balancing and validate-on-borrow both off take a fast path. Otherwise the
     * helper searches first with the requested labels and then, if that finds nothing, among
     * connections chosen for an unlabeled copy of the request. The whole search runs under the
     * pool lock.
     */
    private UniversalPooledConnection getValidAvailableConnectionInternal(ConnectionRetrievalInfo cri) 
    throws UniversalConnectionPoolException
    {
      assert cri != null;
      Properties requestedLabels = cri.getLabels();
      boolean isLabeledRequest = (requestedLabels != null);

      synchronized(m_cp) 
      {
        if (!isLabeledRequest && !m_cp.isRuntimeLoadBalancingEnabled() && !m_cp.getValidateConnectionOnBorrow())
        {
          // Non-labeled request with runtime load balancing (RLB) and validation on borrow disabled
          UniversalPooledConnection pc = m_availableConnections.removeAvailableConnection(cri);
          // The fast path takes whatever the collection yields. A connection whose status is not
          // NORMAL is put back and the full search below runs instead; that search skips such
          // connections.
          if((null == pc) || UniversalPooledConnectionStatus.STATUS_NORMAL.equals(pc.getStatus())) 
          {
            return pc;
          }
          m_availableConnections.addAvailableConnection(pc);
        }

        UniversalPooledConnection pc = getValidAvailableConnectionHelper(cri, null);
        // Example: a labeled request finds no connection that can be relabeled at finite cost. The
        // second pass searches with an unlabeled copy, takes the first usable connection, and
        // passes the original labels so that connection is configured to them.
        if (isLabeledRequest && (pc == null))
        {
          // Check for available connection with default labels (i.e. no labels):
          ConnectionRetrievalInfo criNoLabels = cri.getCopyWithNoLabels();
          pc = getValidAvailableConnectionHelper(criNoLabels, requestedLabels);
        }

        if( null != pc )
        {
          // The helper only selects. Removal happens here, so a connection handed to the borrower
          // is no longer on the available list.
          m_availableConnections.removeAvailableConnection(pc);
        }
        return pc;
      }
    }

    /**
     * Any lifecycle state other than failed or stopped passes this check.
     */
    private void checkLifecycle() throws UniversalConnectionPoolException
    {
      if (m_cp.isLifecycleFailed() || m_cp.isLifecycleStopped())
      {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INVALID_LIFECYCLE_STATE);
      }
    }

    /**
     * Closes a borrowed connection instead of returning it. Only the call that actually removes it
     * from its borrowed map decrements the live count, marks it closed and closes it physically.
     * If it was not in the map, for example because it was already returned or closed, only the
     * use-time statistic changes.
     */
    private void closeConnectionInternal(UniversalPooledConnection pooledConnection) 
    throws UniversalConnectionPoolException
    {
      checkLifecycle();      
      if (null == pooledConnection)
      {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_NULL);
      }
      boolean closePhysically = true;
      Object physicalConnection = pooledConnection.getPhysicalConnection();
      synchronized(m_cp) 
      {
        // Borrow duration is added before the map removal, so it is counted even when the removal
        // finds nothing.
        m_cp.m_cumulativeConnectionUseTime.getAndAdd(System.currentTimeMillis() - pooledConnection.getBorrowedStartTime());
        UniversalPooledConnection removedConnection = pooledConnection.isConnectionHarvestable() 
          ? m_connectionsHarvestable.remove(physicalConnection) 
          : m_connectionsNonHarvestable.remove(physicalConnection);
        if (null != removedConnection) 
        {
          m_connectionsContainer.m_allConnections--;
          pooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);
        }
        else
        {
          closePhysically = false;
        }
      }
      if (closePhysically) 
      {
        m_cp.closePhysicalConnection(physicalConnection);
      }
      logger.finest("connection closed"); //$NON-NLS-1$
    }

    /**
     * Closes every connection. Idle ones are closed through the available collection. Borrowed
     * ones are dropped from the borrowed maps and marked closed, which makes a later
     * returnConnection on them return at once. The live count is then reset to zero.
     */
    private void purgeInternal() throws UniversalConnectionPoolException
    {
      UniversalPooledConnection[] borrowedConnsToClose;
      synchronized (m_cp)
      {
        checkLifecycle();

        m_availableConnections.closeAllConnections();
        // The borrowed snapshot is taken under the lock and reused after it, so the connections
        // marked closed are exactly the ones physically closed below.
        borrowedConnsToClose = m_cp.getAllBorrowedConnections();
        for(UniversalPooledConnection conn : borrowedConnsToClose)
        {
          m_cp.m_cumulativeConnectionUseTime.getAndAdd(System.currentTimeMillis() - conn.getBorrowedStartTime());
          if (conn.isConnectionHarvestable())
          {
            m_connectionsHarvestable.remove(conn.getPhysicalConnection());
          }
          else
          {
            m_connectionsNonHarvestable.remove(conn.getPhysicalConnection());
          }
          conn.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);            
        }
        // Set to zero rather than decremented because both idle and borrowed connections were just
        // removed. Pending creation reservations are tracked separately and are left unchanged.
        m_connectionsContainer.m_allConnections = 0;
      }

      // Close connections outside synchronized block
      for (UniversalPooledConnection conn : borrowedConnsToClose)
      {
        m_cp.closePhysicalConnection(conn.getPhysicalConnection());
      }
      logger.fine("purged"); //$NON-NLS-1$
    }

    /**
     * Replaces every idle connection immediately and flags every borrowed one
     * STATUS_REPLACE_ON_RETURN, so returnConnection closes and replaces each of them when it comes
     * back instead of making it available.
     */
    private void refreshInternal() throws UniversalConnectionPoolException
    {
      synchronized (m_cp)
      {
        checkLifecycle();

        doForEveryAvailableConnection(REPLACE_CONNECTION_NOW);
        UniversalPooledConnection[] borrowedConnsToClose = m_cp.getAllBorrowedConnections();
        for (int i = 0; i < borrowedConnsToClose.length; i++)
        {
          borrowedConnsToClose[i].setStatus(UniversalPooledConnectionStatus.STATUS_REPLACE_ON_RETURN);
        }
      }
      logger.fine("refreshed"); //$NON-NLS-1$
    }

    /**
     * Replaces only the idle connections that fail isValid; borrowed connections are left alone.
     */
    private void recycleInternal() throws UniversalConnectionPoolException
    {
      synchronized (m_cp)
      {
        checkLifecycle();

        doForEveryAvailableConnection(REPLACE_INVALID_CONNECTION);
      }
      logger.fine("recycled"); //$NON-NLS-1$
    }

    /**
     * Works on a snapshot array of idle connections, so removals and additions inside the loop do
     * not disturb the iteration and new replacements are not revisited. The count and the array
     * are read while the callers hold the pool lock.
     */
    private void doForEveryAvailableConnection(int task) throws UniversalConnectionPoolException
    {
      int num = m_cp.getAvailableConnectionsCount();
      UniversalPooledConnection[] availableConnections = m_cp.getAvailableConnections();
      for (int i = 0; i < num; i++)
      {
        switch(task)
        {
          case REPLACE_CONNECTION_NOW:
          {
            // The retrieval info is read before removal so the replacement is created with the
            // same requirements as the connection it replaces.
            ConnectionRetrievalInfo cri = availableConnections[i].getConnectionRetrievalInfo();            
            m_cp.removeAndCloseOneAvailableConnection(availableConnections[i]);            
            // Replacements are created one at a time while refreshInternal still holds the pool
            // lock.
            m_cp.addNewConnections(cri, 1);
            break;
          }

          case REPLACE_INVALID_CONNECTION:
          {
            ConnectionRetrievalInfo cri = availableConnections[i].getConnectionRetrievalInfo();
            if (!availableConnections[i].isValid())
            {
              m_cp.removeAndCloseOneAvailableConnection(availableConnections[i]);              
              m_cp.addNewConnections(cri, 1);
            }
          }

          default:
        }
      }
    }

    /**
     * When the idle count has fallen to the trigger count or below, a worker task reclaims up to
     * getConnectionHarvestMaxCount borrowed harvestable connections. A negative trigger or
     * Integer.MAX_VALUE disables this. Example: with trigger 2, max count 5, one idle connection
     * and three harvestable borrowed ones, the task cleans up and returns all three.
     */
    private void processConnectionHarvestingInternal()
    {
      synchronized(m_cp)
      {
        int connectionHarvestTriggerCount = m_cp.getConnectionHarvestTriggerCount();
        if((connectionHarvestTriggerCount >= 0) && 
            (connectionHarvestTriggerCount < Integer.MAX_VALUE) &&
            m_cp.getAvailableConnectionsCount() <= connectionHarvestTriggerCount)
        {
          // Captured as finals because the task runs later on another thread; it then locks the
          // same pool monitor before touching the maps.
          final Object thisLocker = m_cp;
          final int harvestNumRequested = m_cp.getConnectionHarvestMaxCount();
          submitWTPTask(
              new UCPTaskBase(){
                @Override public void run() { synchronized(thisLocker) {
                  UniversalPooledConnection pooledConnections[] = getHarvestableConnectionsArrayInternal();
                  // The comparator sets the order of reclaiming; only the first harvestNum
                  // connections after sorting are returned to the pool.
                  Arrays.sort(pooledConnections, new ConnectionHarvestingComparator());
                  int harvestableConnectionsNum = pooledConnections.length;
                  int harvestNum = (harvestNumRequested < harvestableConnectionsNum) 
                      ? harvestNumRequested : harvestableConnectionsNum;
                  for(int i = 0; i < harvestNum; i++)
                  {
                    try
                    {
                      ConnectionHarvestingCallback harvestingCallback = pooledConnections[i].getConnectionHarvestingCallback();
                      if(harvestingCallback != null)
                      {
                        // The connection's own cleanup callback runs before the pool takes the
                        // connection back through returnConnection.
                        harvestingCallback.cleanup();
                      }
                      m_cp.returnConnection(pooledConnections[i]);
                    }
                    catch(UniversalConnectionPoolException ucpe)
                    {
                      // A failed return is only logged, and the loop goes on to the next
                      // connection.
                      logger.log(Level.FINEST, "loop returnConnection() "+pooledConnections[i], ucpe); //$NON-NLS-1$
                    }
                  }
                }}
              });
        }
      }
    }

    /**
     * Moves a borrowed connection's entry between the two borrowed maps. The connection's current
     * flag is read as the old value, and the flag itself is not changed here. Nothing happens when
     * the flag already matches the requested value.
     */
    private void setConnectionHarvestableInternal(UniversalPooledConnection pooledConnection, boolean isConnectionHarvestable) 
    {
      boolean wasHarvestable = pooledConnection.isConnectionHarvestable();
      if(wasHarvestable == isConnectionHarvestable)
      {
        return;
      }
      (wasHarvestable? m_connectionsHarvestable : m_connectionsNonHarvestable)
          .remove(pooledConnection.getPhysicalConnection());
      (isConnectionHarvestable ? m_connectionsHarvestable : m_connectionsNonHarvestable)
          .put(pooledConnection.getPhysicalConnection(), pooledConnection);
      logger.finest("connection is now "+(isConnectionHarvestable ? "harvestable" : "non-harvestable")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Adds to the available list and stamps the idle start time; the live count is not changed
     * here.
     */
    private void addOneAvailableConnectionInternal(UniversalPooledConnection cpc) 
    {
      m_availableConnections.addAvailableConnection(cpc);
      cpc.setAvailableStartTime();
    }

    private int getAvailableConnectionsCountInternal() 
    {
      return m_availableConnections.getNumAvailableConnections();
    }

    private int getBorrowedConnectionsCountInternal() 
    {
      return m_connectionsContainer.getBorrowedConnectionsCount();
    }

    private UniversalPooledConnection[] getAvailableConnectionsInternal() 
    {
      return m_availableConnections.getAllAvailableConnections();
    }

    private UniversalPooledConnection[] getAllBorrowedConnectionsInternal() 
    {
      return m_connectionsContainer.getAllBorrowedConnections();
    }

    /**
     * Forgets a borrowed connection without closing it or changing its status. It is removed from
     * its borrowed map and the live count drops by one, leaving the physical connection to the
     * caller. An unknown physical connection changes nothing.
     */
    private void discardUsedConnectionInternal(Object physicalConnection) 
    {
      synchronized (m_cp) 
      {
        UniversalPooledConnection pooledConnection = m_cp.getUsedConnection(physicalConnection);
        if (null != pooledConnection) 
        {
          m_cp.m_cumulativeConnectionUseTime.getAndAdd(System.currentTimeMillis() - m_cp.getUsedConnection(physicalConnection).getBorrowedStartTime());
          if (pooledConnection.isConnectionHarvestable())
          {
            m_connectionsHarvestable.remove(physicalConnection);
          }
          else
          {
            m_connectionsNonHarvestable.remove(physicalConnection);
          }
          m_connectionsContainer.m_allConnections--;
        }
      }
    }

    /**
     * Looks in the harvestable map first, then in the non-harvestable one. Null means the physical
     * connection is not currently borrowed from this pool.
     */
    private UniversalPooledConnection getUsedConnectionInternal(Object physicalConnection) 
    {
      UniversalPooledConnection pooledConnection = m_connectionsHarvestable.get(physicalConnection);
      if (pooledConnection == null)
      {
        pooledConnection = m_connectionsNonHarvestable.get(physicalConnection);
      }
      return pooledConnection;
    }

    /**
     * Lets a caller that holds only the physical connection return it. False means the connection
     * was not borrowed from this pool, and nothing was done.
     */
    private boolean returnUsedPhysicalConnectionInternal(Object physicalConnection) throws UniversalConnectionPoolException
    {
      synchronized (m_cp) 
      {
        UniversalPooledConnection pooledConnection = m_cp.getUsedConnection(physicalConnection);
        if (pooledConnection == null) 
        {
          return false;
        }
        else 
        {
          m_cp.returnConnection(pooledConnection);
          return true;
        }
      }
    }

    /**
     * Like closeConnectionInternal but keyed by the physical connection, and it also notifies the
     * borrow queue because a slot is freed. It returns false only for an unknown connection. It
     * returns true even when the map removal finds nothing, in which case no physical close is
     * done here.
     */
    private boolean closeUsedPhysicalConnectionInternal(Object physicalConnection) throws UniversalConnectionPoolException
    {
      boolean closePhysically = true;
      synchronized (m_cp) 
      {
        UniversalPooledConnection pooledConnection = m_cp.getUsedConnection(physicalConnection);
        if (pooledConnection == null) 
        {
          return false;
        }
        else 
        {
          m_cp.m_cumulativeConnectionUseTime.getAndAdd(System.currentTimeMillis() - pooledConnection.getBorrowedStartTime());
          UniversalPooledConnection removedConnection = pooledConnection.isConnectionHarvestable() 
            ? m_connectionsHarvestable.remove(physicalConnection)
            : m_connectionsNonHarvestable.remove(physicalConnection);
          if (null != removedConnection) 
          {
            m_connectionsContainer.m_allConnections--;
            pooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);
            m_cp.m_borrowRequestQueue.notifyAvailable(pooledConnection.getConnectionRetrievalInfo());
          }
          else
          {
            closePhysically = false;
          }
        }
      }
      if (closePhysically) 
      {
        m_cp.closePhysicalConnection(physicalConnection);
      }
      return true;
    }

    public int getLabeledConnectionsCountInternal()
    {
      return m_availableConnections.getNumAvailableLabeledConnections();
    }

    private final UniversalConnectionPoolImpl m_cp;
    private final ConnectionsContainer m_connectionsContainer;
    /**
     * Borrowed connections keyed by physical connection; each borrowed connection is filed in one
     * of these two maps according to its harvestable flag.
     */
    private final Map<Object, UniversalPooledConnection> m_connectionsHarvestable;
    private final Map<Object, UniversalPooledConnection> m_connectionsNonHarvestable;
    /**
     * Not final because setCollectionAvailableConnectionsInternal may swap it while the pool is
     * stopped.
     */
    private AvailableConnections m_availableConnections;

    /**
     * Task codes understood by doForEveryAvailableConnection; any other value does nothing.
     */
    private static final int REPLACE_CONNECTION_NOW = 2;
    private static final int REPLACE_INVALID_CONNECTION = 3;
  }

  /**
   * Initialized after the superclass constructor returns, as Java runs field initializers after
   * super(), and shared by every operation of this pool.
   */
  public final UniversalConnectionPoolInternal m_ucpInternal = 
      new UniversalConnectionPoolInternal(this);

  public UniversalConnectionPoolImpl(ConnectionFactoryAdapter connectionFactoryAdapter) throws UniversalConnectionPoolException
  {
    super(connectionFactoryAdapter);
  }

  /**
   * Reports borrowed connections from the container, the same source getAllBorrowedConnections
   * uses.
   */
  @Override
  protected UniversalPooledConnection[] getInUseConnectionsArray() 
  {
    return m_ucpInternal.m_connectionsContainer.getAllBorrowedConnections();
  }

  /**
   * Get a pooled connection.
   */
  @Override
  public UniversalPooledConnection borrowConnection(final ConnectionRetrievalInfo connectionRetrievalInfo)
  throws UniversalConnectionPoolException
  {
    if (null == connectionRetrievalInfo)
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CRI_NULL);
    }
    // The pending-request counter covers the whole borrow, including any wait, and the finally
    // block decrements it whether the borrow succeeds or throws.
    m_pendingRequestsCount.incrementAndGet();
    try
    {
      return borrowConnectionWithoutCountingRequests(connectionRetrievalInfo);
    }
    finally
    {
      m_pendingRequestsCount.decrementAndGet();
    }
  }

  /**
   * Loops while the pool is running. Under the lock it tries an idle connection. If there is none
   * and the borrowed count is at the maximum with time left, it waits on the borrow queue.
   * Otherwise it reserves a creation slot, first closing an idle connection to make room if
   * needed. After the loop it records wait statistics, creates any reserved connection outside the
   * lock, files the result in a borrowed map and stamps its borrow time.
   */
  private UniversalPooledConnection borrowConnectionWithoutCountingRequests(ConnectionRetrievalInfo cri)
  throws UniversalConnectionPoolException
  {
    assert cri != null;
    // Labeled requests need the labeling callback for both cost and configure, so they are
    // rejected up front when no callback is set.
    if ((cri.getLabels() != null) && (getConnectionLabelingCallback() == null))
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NO_LABELING_CBK);
    }

    // The timeout is multiplied by 1000 into milliseconds. Example: 3 gives 3000. After waits of
    // 1200 and 1900 ms the budget is -100, and the loop makes one more attempt without waiting
    // before it ends. A timeout of 0 gives a single pass with no waiting.
    long timeToWait = getConnectionWaitTimeout() * 1000;
    boolean allBorrowed = false;
    UniversalPooledConnection pooledConnection = null;
    boolean isAbleToCreateConnection = false;
    long startWait = System.currentTimeMillis();
    // Clears the flag a failed growPool creation sets, so pool growth may be tried again once a
    // new borrow starts.
    m_skipPoolGrowing.set(false); 
    while(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING == m_lifeCycleState.get())
    {
      long begTime = System.currentTimeMillis();
      validatePoolSizes();
      boolean toWait = false;
      synchronized(this)
      {
        pooledConnection = getValidAvailableConnection(cri);
        if(null != pooledConnection)
        {
          break;
        }

        // Borrowed count is derived as live connections minus idle ones. Example: 10 live and 2
        // idle with a maximum of 8 means 8 borrowed, so the pool counts as full. Pending creations
        // are not part of this figure.
        allBorrowed = (m_ucpInternal.m_connectionsContainer.m_allConnections
            - m_ucpInternal.m_availableConnections.getNumAvailableConnections())
            >= getMaxPoolSize();
        // Waiting happens only when full with time remaining. When full with no time left, toWait
        // is false and the room checks below still run.
        toWait = (allBorrowed && (timeToWait > 0));
        if (!toWait)
        {
          // Connection pool has available capacity; okay to proceed
          if (m_ucpInternal.m_connectionsContainer.isThereRoomToGrowPool())
          {
            isAbleToCreateConnection = true;
          }
          else
          if (m_ucpInternal.m_availableConnections.getNumAvailableConnections()
              - m_ucpInternal.m_availableConnections.getNumAvailableLabeledConnections() > 0)
          {
            // There is no room to grow pool, but there is an available non-labeled connection
            // with which to replace this request. Close it and proceed
            makeRoomInThePool();
            // makeRoomInThePool already decremented the live count, so the reservation below stays
            // within the maximum. This branch needs idle minus labeled idle to be positive. For
            // example, 3 idle connections that all carry labels give 0, so nothing is closed and
            // no slot is reserved.
            isAbleToCreateConnection = true;
          }
          if (isAbleToCreateConnection)
          {
            // Reserving under the lock makes concurrent borrowers count this slot. The actual
            // creation happens after the loop, outside the lock.
            m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
            break;
          }
        }
      }
      if (toWait)
      {
        try
        {
          // After waitAvailable returns, the loop starts again from the top with whatever budget
          // remains.
          m_borrowRequestQueue.waitAvailable(cri, timeToWait);
        }
        catch(InterruptedException e)
        {
          // The borrower stops waiting and keeps its interrupt status.
          logger.log(Level.FINEST, "calling wait", e); //$NON-NLS-1$
          // Breaking here leaves pooledConnection null with allBorrowed true, which leads to the
          // no-available-connections exception after the loop.
          Thread.currentThread().interrupt();
          break;
        }
      }
      if(timeToWait <= 0)
      {
        break;
      }
      timeToWait -= (System.currentTimeMillis() - begTime);
    }

    // A pool that left the running state while this thread waited gives up any reservation before
    // throwing, so the pending-creation count stays balanced.
    if (m_lifeCycleState.get() != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING)
    {
      if (isAbleToCreateConnection)
      {
        synchronized(this)
        {
          m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
        }
      }
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INVALID_LIFECYCLE_STATE);
    }

    // Reached when the last pass saw a full pool and produced no connection. A reservation made on
    // that same pass is cancelled, and the time spent counts as a failed wait.
    if (allBorrowed && (pooledConnection == null))
    {
      if (isAbleToCreateConnection)
      {
        synchronized(this)
        {
          m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
        }
      }

      updateConnectionWaitCounters(startWait);        
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_NO_AVAILABLE_CONNECTIONS);
    }

    // Success statistics measure time spent in the loop only, not the connection creation that may
    // follow.
    m_cumulativeSuccessfulConnectionWaitCount.incrementAndGet();
    long successWaitTime = System.currentTimeMillis()-startWait;
    m_cumulativeSuccessfulConnectionWaitTime.addAndGet(successWaitTime);
    // The peak is a read-then-set, so it runs under the peak counter's own monitor to keep a
    // concurrent thread from overwriting a larger value with a smaller one.
    synchronized(m_peakConnectionWaitTime)
    {
      if(m_peakConnectionWaitTime.get() < successWaitTime)
      {
        m_peakConnectionWaitTime.set(successWaitTime);
      }
    }

    // The reserved slot is settled in finally. Success records the new connection in the
    // container. Failure or an exception releases the reservation, and any exception still reaches
    // the borrower.
    if (isAbleToCreateConnection)
    {
      try
      {
        pooledConnection = createOnePooledConnection(cri);
      }
      finally
      {
        if (null != pooledConnection)
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.updateConnectionCreatedInfo(pooledConnection);
          }
        }
        else
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
          }
        }
      }
    }

    // Reached when neither an idle connection nor a slot was obtained. Example: the budget ran out
    // while the pool was below its maximum by borrowed count, but there was no room to grow and no
    // unlabeled idle connection.
    if (null == pooledConnection)
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_BORROW_RETURNS_NULL);
    }
    // Filed by physical connection in the map matching its harvestable flag; returnConnection,
    // closeConnection and getUsedConnection look it up there.
    if(pooledConnection.isConnectionHarvestable())
    {
      synchronized(this)
      {
        m_ucpInternal.m_connectionsHarvestable.put(
          pooledConnection.getPhysicalConnection(), pooledConnection);
      }
    }
    else
    {
      synchronized(this)
      {
        m_ucpInternal.m_connectionsNonHarvestable.put(
          pooledConnection.getPhysicalConnection(), pooledConnection);
      }
    }
    // Borrow start time feeds the use-time statistic that return, close, purge and discard add to.
    pooledConnection.setBorrowedStartTime();
    pooledConnection.heartbeat();
    // Same read-then-set pattern as the peak wait time, guarded by the peak count's own monitor.
    int numInUseConnections = getBorrowedConnectionsCount();
    synchronized(m_peakConnectionsCount)
    {
      if(m_peakConnectionsCount.get() < numInUseConnections)
      {
        m_peakConnectionsCount.set(numInUseConnections);
      }
    }
    m_cumulativeConnectionBorrowedCount.incrementAndGet();
    assert (pooledConnection instanceof UniversalPooledConnectionImpl);
    pooledConnection.incrementConnectionReuseCounter();
    return pooledConnection;
  }

  /**
   * Creates one connection with the pool's default retrieval info, following the same
   * reserve-then-settle protocol. A creation exception is logged and null is returned. The new
   * connection is not placed on the available list.
   */
  protected UniversalPooledConnection createOnePooledConnection()
  {
    UniversalPooledConnection upc = null;
    m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
    try
    {
      upc = createOnePooledConnection(getConnectionRetrievalInfo());
    } 
    catch (UniversalConnectionPoolException exc)
    {
      logger.log(Level.FINEST, "createOnePooledConnection() throws exception: {0}", exc); //$NON-NLS-1$
      upc = null;
    }
    finally
    {
      if (upc != null)
      {
        m_ucpInternal.m_connectionsContainer.updateConnectionCreatedInfo(upc);
      }
      else
      {
        m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
      }
    }
    return upc;
  }

  /**
   * Example: a maximum of 10 with 7 live and 2 pending creations leaves 1. The result is negative
   * when the maximum is below live plus pending.
   */
  protected int roomToGrow()
  {
    return  getMaxPoolSize() 
        - m_ucpInternal.m_connectionsContainer.getAllConnections() 
        - m_ucpInternal.m_connectionsContainer.getNumConnectionCreateRequests();
  }

  /**
   * Called from the borrow loop with the pool lock held. It removes one idle connection chosen by
   * the available collection, drops the live count and closes it physically before returning.
   */
  private void makeRoomInThePool()
  {
    UniversalPooledConnection upc = m_ucpInternal.m_availableConnections.removeAvailableConnection();
    if (upc != null)
    {
      m_ucpInternal.m_connectionsContainer.m_allConnections--;    
      closePhysicalConnection(upc.getPhysicalConnection());
      logger.finest("closed available connection" + upc.toString()); //$NON-NLS-1$
    }    
  }

  /**
   * Records a borrow that ended without a connection; the peak wait time is shared with successful
   * waits.
   */
  private void updateConnectionWaitCounters(long begTime)
  {
      m_cumulativeFailedConnectionWaitCount.incrementAndGet();
      long failWaitTime = System.currentTimeMillis()-begTime;
      m_cumulativeFailedConnectionWaitTime.addAndGet(failWaitTime);
      synchronized(m_peakConnectionWaitTime)
      {
        if(m_peakConnectionWaitTime.get() < failWaitTime)
        {
          m_peakConnectionWaitTime.set(failWaitTime);
        }
      }    
  }

  private UniversalConnectionPoolException newConnectionWaitFailedException(int errorNumber)
  {
    return UCPErrorHandler.newUniversalConnectionPoolException(errorNumber);
  }

  /**
   * Synchronized entry point that the borrow loop calls; a subclass can override it to change how
   * idle connections are found.
   */
  protected synchronized UniversalPooledConnection getValidAvailableConnection(ConnectionRetrievalInfo cri) throws UniversalConnectionPoolException
  {
    return m_ucpInternal.getValidAvailableConnectionInternal(cri);
  }

  @Override
  public UniversalPooledConnection createOnePooledConnection(ConnectionRetrievalInfo connectionRetrievalInfo)
  throws UniversalConnectionPoolException
  {
    return m_ucpInternal.createOnePooledConnectionInternal(connectionRetrievalInfo);
  }

  @Override
  public void removeAndCloseOneAvailableConnection(UniversalPooledConnection cpc) 
  throws UniversalConnectionPoolException
  {
    // Public entry for permanent removal of an idle connection, used by refresh, recycle and the
    // asynchronous close tasks.
    m_ucpInternal.removeAndCloseOneAvailableConnectionInternal(cpc);
  }

  /**
   * Return a pooled connection.
   */
  @Override
  public void returnConnection(UniversalPooledConnection pooledConnection) 
  throws UniversalConnectionPoolException 
  {
    if (null == pooledConnection) 
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_NULL);
    }
    if (m_lifeCycleState.get() != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING)
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INVALID_LIFECYCLE_STATE);
    }
    // Each status is handled differently below. NORMAL goes back to the available list unless the
    // pool is over its maximum. CLOSE_ON_RETURN closes and tops up to the minimum.
    // REPLACE_ON_RETURN closes and replaces. BAD aborts, then closes. physicalConnectionToClose
    // starts as the connection and is cleared on any path that keeps it or finds it already gone
    // from the borrowed maps.
    Object physicalConnectionToClose = null;
    boolean addNewConnection = false;
    boolean needToAbort = false;
    ConnectionRetrievalInfo cri = pooledConnection.getConnectionRetrievalInfo();
    validatePoolSizes();
    synchronized(this) 
    {
      // The connection's monitor is taken inside the pool monitor; code that takes both locks
      // needs the same pool-then-connection order.
      synchronized(pooledConnection) // Separate lock for each pooled connection
      {
        // Per-connection callbacks apply only while borrowed.
        pooledConnection.removeConnectionHarvestingCallback();
        pooledConnection.removeAbandonedConnectionTimeoutCallback();
        pooledConnection.removeTimeToLiveConnectionTimeoutCallback();
        UniversalPooledConnectionStatus status = pooledConnection.getStatus();
        physicalConnectionToClose = pooledConnection.getPhysicalConnection();
        if (status.equals(UniversalPooledConnectionStatus.STATUS_CLOSED)) 
        {
          // Already closed, for example by purge or closeConnection: no counters or statistics
          // change, and the returned count is not incremented either.
          return;
        }

        // connection not reusable if started more than maxConnectionReuseTime ago
        // or has been used more than maxConnectionReuseCount times
        if (! pooledConnection.isReusable(getMaxConnectionReuseTime(), getMaxConnectionReuseCount()))
        {
          // Reuse limits turn an otherwise normal connection into one that is closed and replaced.
          status = UniversalPooledConnectionStatus.STATUS_REPLACE_ON_RETURN;
        }
        
        m_cumulativeConnectionUseTime.getAndAdd(System.currentTimeMillis()-pooledConnection.getBorrowedStartTime());
        // removedInUse shows whether this call took the connection out of the borrowed maps. A
        // second return of the same connection finds nothing, so nothing is closed or made
        // available twice.
        boolean removedInUse = (null != (
            pooledConnection.isConnectionHarvestable()
            ? m_ucpInternal.m_connectionsHarvestable.remove(physicalConnectionToClose)
            : m_ucpInternal.m_connectionsNonHarvestable.remove(physicalConnectionToClose)));

        if (status.equals(UniversalPooledConnectionStatus.STATUS_NORMAL))
        {
          // Example: a maximum of 10 with 10 live and 1 pending creation gives 11, so this
          // connection is closed instead of kept. With 9 live and none pending, it goes back to
          // the available list.
          int nconns = m_ucpInternal.m_connectionsContainer.m_allConnections 
                     + m_ucpInternal.m_connectionsContainer.getNumConnectionCreateRequests();
          int max    = getMaxPoolSize();
          if( nconns <= max )
          {
            if( removedInUse )
            {
              m_ucpInternal.m_availableConnections.addAvailableConnection(pooledConnection);
              pooledConnection.setAvailableStartTime();
            }
            physicalConnectionToClose = null;
          }
          else
          {
            if( removedInUse )
            {
              m_ucpInternal.m_connectionsContainer.m_allConnections--;
              pooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);
            }
            else
            {
              physicalConnectionToClose = null;
            }
          }
        }
        else 
        {
          if( status.equals(UniversalPooledConnectionStatus.STATUS_CLOSE_ON_RETURN) ) 
          {
            if( removedInUse )
            {
              m_ucpInternal.m_connectionsContainer.m_allConnections--;
              pooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);

              int nconns = m_ucpInternal.m_connectionsContainer.m_allConnections
                               + m_ucpInternal.m_connectionsContainer.getNumConnectionCreateRequests();
              int min    = getMinPoolSize();
              // Example: minimum 5, with 4 live after the decrement and 0 pending, gives 4 < 5, so
              // a replacement is created. With one creation already pending, the sum is 5 and none
              // is created.
              addNewConnection = ( nconns < min );
            }
            else
            {
              physicalConnectionToClose = null;
            }
          }
          else if( status.equals(UniversalPooledConnectionStatus.STATUS_REPLACE_ON_RETURN) ) 
          {
            if( removedInUse )
            {
              m_ucpInternal.m_connectionsContainer.m_allConnections--;
              pooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);
              addNewConnection = true;
            }
            else
            {
              physicalConnectionToClose = null;
            }
          }
          else if( status.equals(UniversalPooledConnectionStatus.STATUS_BAD) ) 
          {
            if( removedInUse )
            {
              m_ucpInternal.m_connectionsContainer.m_allConnections--;
              pooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED);
              // abortConnection runs before the physical close; in this class it does nothing.
              needToAbort = true;
            }
            else
            {
              physicalConnectionToClose = null;
            }
          }
        }
      }

      // The reservation is made before the pool lock is released, so other threads' capacity
      // checks already include it.
      if (addNewConnection) 
      {
        // Reserve space in connection pool; actual creation will happen after lock is released
        m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
      }
    }
    if (physicalConnectionToClose != null) 
    {
      if (needToAbort) 
      {
        abortConnection(pooledConnection);
      }
      closePhysicalConnection(physicalConnectionToClose);
    }

    // The replacement uses the returned connection's retrieval info read at the start. A creation
    // failure is only logged, so the return itself still completes.
    if (addNewConnection)
    {
      UniversalPooledConnection upcToCreate = null;
      try 
      {
        upcToCreate = createOnePooledConnection(cri);
      } 
      catch (Exception e)
      {
        // Creating the new connection can fail; the reservation is released below.
        logger.log(Level.FINEST, "createOnePooledConnection loop in returnConnection", e); //$NON-NLS-1$
        upcToCreate = null;
      }
      finally 
      {
        if (null != upcToCreate) 
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.updateConnectionCreatedInfo(
                upcToCreate);
            m_ucpInternal.m_availableConnections.addAvailableConnection(upcToCreate);
            upcToCreate.setAvailableStartTime();
          }
        }
        else 
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
          }
        }
      }
    }

    // Counted for every return not ended early by a closed status.
    m_cumulativeReturnedConnectionCount.incrementAndGet();
  }

  /**
   * Closes and recreates every idle connection past its reuse limits. It also closes and recreates
   * every borrowed connection past those limits that has gone unaccessed longer than the
   * abandoned-connection timeout. Each victim's slot is reserved under the lock as it is taken
   * out, so other threads cannot fill that slot before the replacement is created after the lock
   * is released.
   */
  @Override
  void replaceNonReusableConnections() 
  {
    logger.finest("about to replace non-reusable connections"); //$NON-NLS-1$
    List<UniversalPooledConnection> connsToClose = new ArrayList<UniversalPooledConnection>();
    synchronized(this) 
    {
      for (UniversalPooledConnection upc : getAvailableConnections()) 
      {
        if (! upc.isReusable(getMaxConnectionReuseTime(), getMaxConnectionReuseCount())) 
        {
          m_ucpInternal.m_availableConnections.removeAvailableConnection(upc);
          m_ucpInternal.m_connectionsContainer.m_allConnections--;

          // Reserve space for new replacement connection
          m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
          connsToClose.add(upc);
        }
      }
      // Example: an abandoned timeout of 60 at current time T milliseconds gives a cutoff of T
      // minus 60000. A borrowed connection last accessed at or before that is taken.
      long cutoffTime = System.currentTimeMillis() - getAbandonedConnectionTimeout() * 1000;
      for (UniversalPooledConnection upc : getAllBorrowedConnections()) 
      {
        if (! upc.isReusable(getMaxConnectionReuseTime(), getMaxConnectionReuseCount()))
        {
          if (upc.getLastAccessedTime() <= cutoffTime) 
          {
            // Abandon this connection
            Object physConn = upc.getPhysicalConnection();
            if (upc.isConnectionHarvestable())
            {
              m_ucpInternal.m_connectionsHarvestable.remove(physConn);
            }
            else
            {
              m_ucpInternal.m_connectionsNonHarvestable.remove(physConn);
            }
            m_ucpInternal.m_connectionsContainer.m_allConnections--;
  
            // Reserve space for new replacement connection
            m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
            connsToClose.add(upc);
          }
        }
      }
    }

    // Close the connections
    for(UniversalPooledConnection upc : connsToClose) 
    {
      // Marked closed before the physical close, so a later returnConnection by the borrower of a
      // taken connection returns early.
      upc.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSED, "connection closed"); //$NON-NLS-1$
      closePhysicalConnection(upc.getPhysicalConnection());
    }
    // Replace the connections
    for(UniversalPooledConnection upc : connsToClose) 
    {
      UniversalPooledConnection upcToCreate = null;
      // Each replacement is created with the retrieval info of the connection it replaces.
      ConnectionRetrievalInfo cri = upc.getConnectionRetrievalInfo();
      try 
      {
        upcToCreate = createOnePooledConnection(cri);
      } 
      catch (Exception e) 
      {
        // Creating the new connection can fail; the reservation is released below.
        logger.log(Level.FINEST, "createOnePooledConnection loop in returnConnection", e); //$NON-NLS-1$
        upcToCreate = null;
      }
      finally 
      {
        if (null != upcToCreate) 
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.updateConnectionCreatedInfo(
                upcToCreate);
            m_ucpInternal.m_availableConnections.addAvailableConnection(upcToCreate);
            upcToCreate.setAvailableStartTime();
          }
        }
        else 
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
          }
        }
      }
    }
    logger.finest("non-reusable connections successfully replaced"); //$NON-NLS-1$
  }

  @Override
  public void growPool(int nConns) 
  {
    // Without a list, every new connection uses the default retrieval info.
    growPool(nConns, null);
  }

  /**
   * Create new connections, add them to the pool.
   */
  @Override
  public void growPool(int nConns, List<ConnectionRetrievalInfo>listCri) 
  {
    // Set after a creation failure in this method and cleared when a borrow starts, so growth
    // stays off in between.
    if (m_skipPoolGrowing.get()) 
    {
      logger.log(Level.FINEST, "skip pool growing"); //$NON-NLS-1$
      return;
    }
    logger.log(Level.FINEST, "about to grow pool to {0} connections", Integer.valueOf(nConns)); //$NON-NLS-1$
    ConnectionRetrievalInfo defaultCri = getConnectionRetrievalInfo();
    int nConnsCreated = 0;
    ConnectionRetrievalInfo cri;
    // Entries of listCri are used in order, then the default retrieval info for the rest; without
    // a default, growth stops once the list runs out. Example: target 5 with 2 live and a
    // one-entry list creates one connection from the entry and two from the default.
    for (int iCri = 0;;) 
    {
      if (null != listCri && iCri < listCri.size()) 
      {
        cri = listCri.get(iCri++);
      }
      else if (null == defaultCri) 
      {
        logger.log(Level.FINEST, "no default CRI"); //$NON-NLS-1$
        return;
      }
      else 
      {
        cri = defaultCri;
      }
      UniversalPooledConnection cpc;
      synchronized (this) 
      {
        // Pending creations count toward the target, so concurrent growers do not overshoot it.
        int nCurConns = m_ucpInternal.m_connectionsContainer.getAllConnections()
            + m_ucpInternal.m_connectionsContainer.getNumConnectionCreateRequests();
        if (nCurConns >= nConns) 
        {
          break;
        }
        // Reserved under the lock before creation, so the next pass or another thread sees the
        // count including this connection.
        m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
      }

      cpc = null;
      try 
      {
        cpc = createOnePooledConnection(cri);
      } 
      catch(Exception e) 
      {
        // Creation failed, likely due to a bad CRI: stop, and skip further pool growing.
        // The reservation is released in the finally block.
        m_skipPoolGrowing.set(true);
        logger.log(Level.FINEST, "createOnePooledConnection loop in growPool", e); //$NON-NLS-1$
        cpc = null;
        break;
      }
      finally 
      {
        if (null != cpc) 
        {
          ++nConnsCreated;
          // Add newly created connection to the available list
          synchronized(this) 
          {
            m_ucpInternal.m_connectionsContainer.updateConnectionCreatedInfo(
                cpc);
            m_ucpInternal.m_availableConnections.addAvailableConnection(cpc);
            cpc.setAvailableStartTime();
          }
        }
        else 
        {
          synchronized(this)
          {
            m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest();
          }
        }
      }
    }
    logger.log(Level.FINEST, "{0} new connection(s) created", Integer.valueOf(nConnsCreated)); //$NON-NLS-1$
  }

  /**
   * Reduce the pool to specified number of pooled connections.
   */
  @Override
  protected void reducePool(int nConns) 
  {
    // Closes idle connections one per pass until live plus pending reaches nConns or no idle
    // connection remains; borrowed connections are never touched. Example: target 3 with 6 live of
    // which 2 idle closes those 2 and stops at 4.
    int nConnsClosed = 0;
    for(;;) 
    {
      Object physicalConnectionToClose = null;
      synchronized(this) 
      {
        int nCurrConns = m_ucpInternal.m_connectionsContainer.getAllConnections()
            + m_ucpInternal.m_connectionsContainer.getNumConnectionCreateRequests();
        if (nCurrConns <= nConns)
        {
          // Pool has been reduced to required size
          break;
        }
        if (getAvailableConnectionsCount() <= 0) 
        {
          // Pool can't be reduced any further
          break;
        }
        UniversalPooledConnection pooledConnection = m_ucpInternal.m_availableConnections.removeAvailableConnection();
        if(null != pooledConnection) 
        {
          m_ucpInternal.m_connectionsContainer.m_allConnections--;
          physicalConnectionToClose = pooledConnection.getPhysicalConnection();
          ++nConnsClosed;
        }
      }
      // The physical close runs outside the lock, one connection per pass.
      if(null != physicalConnectionToClose) 
      {
        closePhysicalConnection(physicalConnectionToClose);
      }
    }
    logger.log(Level.FINEST, "{0} connection(s) closed", Integer.valueOf(nConnsClosed)); //$NON-NLS-1$
  }

  // Creates num new connections and adds them to the available list.
  @Override
  public boolean addNewConnections(ConnectionRetrievalInfo cri, int num) 
  throws UniversalConnectionPoolException
  {
    // Unlike growPool, no capacity check is made: each iteration reserves a slot and creates a
    // connection whatever the maximum. Only NoAvailableConnectionsException is caught and turns
    // succ false; any other exception propagates after the finally block releases the reservation.
    logger.log(Level.FINEST, "about to add {0} new connections", Integer.valueOf(num)); //$NON-NLS-1$
    boolean succ = true;
    for (int i = 0; i < num; i++)
    {
      UniversalPooledConnection cpc;
      synchronized (this)
      {
        m_ucpInternal.m_connectionsContainer.addNewConnectionCreateRequest();
      }
      cpc = null;
      try 
      {
        cpc = createOnePooledConnection(cri);
      } 
      catch (NoAvailableConnectionsException e) 
      {
        logger.log(Level.FINEST, "createOnePooledConnection loop in addNewConnections", e); //$NON-NLS-1$
        cpc = null;
      }
      finally 
      {
        if (null != cpc) 
        {
          // Add newly created connection to the available list
          synchronized(this) 
          {
            m_ucpInternal.m_connectionsContainer.updateConnectionCreatedInfo(
                cpc);
            m_ucpInternal.m_availableConnections.addAvailableConnection(cpc);
            cpc.setAvailableStartTime();
          }
        }
        else 
        {
          synchronized(this) 
          {
            m_ucpInternal.m_connectionsContainer.cancelConnectionCreateRequest(); 
            succ = false;
          }
        }
        logger.log(Level.FINEST, "{0} new connection(s) added", Integer.valueOf(num)); //$NON-NLS-1$
      }
    }
    return succ;
  }

  @Override
  public void closeConnection(UniversalPooledConnection pooledConnection) 
  throws UniversalConnectionPoolException
  {
    m_ucpInternal.closeConnectionInternal(pooledConnection);
  }

  /**
   * Each connection is taken off the available list immediately under the pool lock, so no
   * borrower can pick it. The close and the live-count decrement happen later on a worker task
   * through removeAndCloseOneAvailableConnection.
   */
  synchronized public void closeAvailableConnectionsAsynchronously(final List<UniversalPooledConnection> connsToClose) 
  {
    for(final UniversalPooledConnection conn : connsToClose) 
    {
      m_ucpInternal.m_availableConnections.removeAvailableConnection(conn);
      
      submitWTPTask(new UCPTaskBase() { 
        @Override public void run() { 
          {
            try {
              removeAndCloseOneAvailableConnection(conn);
            } catch (UniversalConnectionPoolException e) {
              logger.log(Level.FINEST, "remove and close available connections "+conn, e); //$NON-NLS-1$
            }
          }
        }
      });
    }
  }

  @Override
  synchronized public void purge() throws UniversalConnectionPoolException
  {
    // This method and the nested helper lock the same object, so the helper's synchronized block
    // re-enters the monitor already held here.
    m_ucpInternal.purgeInternal();
  }

  @Override
  synchronized public void refresh() throws UniversalConnectionPoolException
  {
    m_ucpInternal.refreshInternal();
  }

  @Override
  synchronized public void recycle() throws UniversalConnectionPoolException 
  {
    m_ucpInternal.recycleInternal();
  }

  @Override
  synchronized void processConnectionHarvesting() 
  {
    // Only decides whether to start harvesting; the reclaiming itself runs later on a worker task.
    m_ucpInternal.processConnectionHarvestingInternal();
  }

  @Override
  protected void setConnectionHarvestable(UniversalPooledConnection pooledConnection,
    boolean isConnectionHarvestable) 
  {
    m_ucpInternal.setConnectionHarvestableInternal(pooledConnection, isConnectionHarvestable);
  }

  /**
   * Called by returnConnection for a BAD connection just before its physical close.
   */
  protected void abortConnection(UniversalPooledConnection pooledConnection) throws UniversalConnectionPoolException
  {
    // No-op here; subclasses may override
  }

  @Override
  protected void closePhysicalConnection(Object physicalConnection)
  {
    super.closePhysicalConnection(physicalConnection);
  }

  @Override
  protected void addOneAvailableConnection(UniversalPooledConnection upc) 
  {
    m_ucpInternal.addOneAvailableConnectionInternal(upc);
  }

  @Override
  public int getAvailableConnectionsCount() 
  {
    return m_ucpInternal.getAvailableConnectionsCountInternal();
  }

  @Override
  public int getBorrowedConnectionsCount() 
  {
    return m_ucpInternal.getBorrowedConnectionsCountInternal();
  }

  @Override
  public int getTotalConnectionsCount() 
  {
    // Counts live connections only; pending creation reservations are not included.
    return m_ucpInternal.m_connectionsContainer.getAllConnections();
  }

  @Override
  public UniversalConnectionPoolStatistics getStatistics() 
  {
    // Each call builds a new statistics object over this pool.
    return new UniversalConnectionPoolStatisticsImpl(this);
  }

  @Override
  protected UniversalPooledConnection[] getAvailableConnections() 
  {
    return m_ucpInternal.getAvailableConnectionsInternal();
  }

  @Override
  protected UniversalPooledConnection[] getAllBorrowedConnections() 
  {
    return m_ucpInternal.getAllBorrowedConnectionsInternal();
  }

  @Override
  synchronized protected void discardUsedConnection(Object physicalConnection)
  {
    // Synchronized here and again on m_cp inside; both are the same monitor.
    m_ucpInternal.discardUsedConnectionInternal(physicalConnection);
  }

  @Override
  protected UniversalPooledConnection getUsedConnection(Object physicalConnection) 
  {
    return m_ucpInternal.getUsedConnectionInternal(physicalConnection);
  }

  @Override
  synchronized protected boolean returnUsedPhysicalConnection(Object physicalConnection)
  throws UniversalConnectionPoolException
  {
    // Returning from here takes the full returnConnection path, including status handling and any
    // replacement.
    return m_ucpInternal.returnUsedPhysicalConnectionInternal(physicalConnection);
  }

  @Override
  synchronized protected boolean closeUsedPhysicalConnection(Object physicalConnection) 
  throws UniversalConnectionPoolException
  {
    return m_ucpInternal.closeUsedPhysicalConnectionInternal(physicalConnection);
  }

  protected AvailableConnections getCollectionAvailableConnections()
  {
    return m_ucpInternal.getCollectionAvailableConnectionsInternal();
  }

  protected void setCollectionAvailableConnections(AvailableConnections availableConnections) 
  throws UniversalConnectionPoolException
  {
    m_ucpInternal.setCollectionAvailableConnectionsInternal(availableConnections);
  }

  protected synchronized UniversalPooledConnection removeOneAvailableConnection(ConnectionRetrievalInfo cri) 
  {
    return m_ucpInternal.removeOneAvailableConnectionInternal(cri);
  }

  protected Collection getAvailablePhysicalConnections(ConnectionRetrievalInfo connectionRetrievalInfo) 
  {
    return m_ucpInternal.getAvailablePhysicalConnectionsInternal(connectionRetrievalInfo);
  }

  protected Collection createCollection()
  {
    return m_ucpInternal.createCollectionInternal();
  }

  /**
   * Runtime load balancing placeholder.
   * 
   * @param cri connection retrieval requirements
   * @return UniversalPooledConnection suitable connection
   *         (or null if none such can be found)
   */
  protected UniversalPooledConnection selectConnectionPerRuntimeLoadBalancing(
      ConnectionRetrievalInfo cri)
  {
    // Returning null makes the selection helper report no candidate.
    return null;
  }

  /**
   * Runtime load balancing with affinity placeholder.
   * 
   * @param cri connection retrieval requirements
   * @return UniversalPooledConnection suitable connection
   *         (or null if none such can be found)
   */
  protected UniversalPooledConnection selectConnectionPerRuntimeLoadBalancingAndAffinity(
      ConnectionRetrievalInfo cri)
  {
    // Same as above: a null result means the borrow finds no idle connection through load
    // balancing.
    return null;
  }

  @Override
  public int getLabeledConnectionsCount()
  {
    // Counts idle connections carrying labels; the borrow loop subtracts it from the idle count to
    // see whether an unlabeled idle connection exists.
    return m_ucpInternal.getLabeledConnectionsCountInternal();
  }
}
