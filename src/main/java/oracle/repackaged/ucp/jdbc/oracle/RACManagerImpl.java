package oracle.repackaged.ucp.jdbc.oracle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ons.ONS;
import oracle.repackaged.ons.ONSException;
import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.common.FailoverEvent;
import oracle.repackaged.ucp.common.FailoverEventHandlerThread;
import oracle.repackaged.ucp.common.Failoverable;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.Util;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Serves as both the RAC manager and the failover handler for one pool; the service name it
 * filters events by is taken from the first instance info that supplies one.
 */
class RACManagerImpl implements RACManager, Failoverable {
  private final static Logger logger =
    UCPLoggerFactory.createLogger(RACManagerImpl.class.getCanonicalName());

  /**
   * Set once a service down event with no instance name has been marked down; while it is set,
   * further service mark-down phases are skipped, and a processed service up event clears it.
   */
  private boolean m_isEntireServiceDownProcessed = false;
  /**
   * Number of up instances, read from the instance list while an up event is processed; it chooses
   * how the new connection count is computed and is copied into the event's statistics.
   */
  private int m_cardinality = 0;
  /**
   * Never holds null: the default guard wraps no callback, and unregistering stores a fresh empty
   * guard, so getRACCallback results are used without null checks.
   */
  private final AtomicReference<RACCallback> m_cbk = new AtomicReference<RACCallback>(new RACCallbackGuard());
  /**
   * Receives one statistics item for each accepted event; its text becomes the FCF processing info
   * after every handleFailoverEvent call that gets past the service-name check.
   */
  private final FailoverStatisticsAccumulator eventAccumulator = new FailoverStatisticsAccumulator();
  /**
   * Item for the event being handled; handleFailoverEvent replaces it before any phase runs, and
   * the up, mark-down and cleanup code writes its counts into it.
   */
  private FailoverStatisticsItem currentEvent;
  /**
   * This counter and the four below describe a single event: processUpEvent2ndPhase compares them
   * to judge success, and resetFCFInternalMetrics zeroes them after the event.
   */
  private int m_targetTearDownConnCount = 0;
  int m_tornDownConnCount = 0;
  int m_markedToCloseConnCount = 0;
  private int m_targetUpEventNewConnCount = 0;
  private int m_upEventNewConnCount = 0;
  /**
   * Receives the top stack frame of each failure during an event, each prefixed by a comma; any
   * content makes that event unsuccessful, and the text is emptied after each event.
   */
  private final StringBuilder m_errorInfo = new StringBuilder(512);
  /**
   * Event handler thread; start creates it when absent, stop joins and clears it, and writers lock
   * on the reference object itself.
   */
  final AtomicReference<ONSDatabaseEventHandlerThread> m_failoverEventHandlerThread = new AtomicReference<ONSDatabaseEventHandlerThread>();
  private final OracleDatabaseInstanceInfoList m_dbInstanceInfoList;
  /**
   * Null until updateDatabaseInstanceInfo stores the first non-null service name; service events
   * naming any other service are then ignored, compared without case.
   */
  final AtomicReference<String> m_serviceName = new AtomicReference<String>();
  /**
   * An empty string means start opens no ONS connection; setONSConfiguration turns null into this
   * empty string.
   */
  private final AtomicReference<String> m_onsConfigurationString = new AtomicReference<String>("");
  /**
   * Lifecycle states kept in m_state; start requires STOPPED, and stop returns at once when
   * already STOPPED.
   */
  private final int STARTED = 1;
  private final int STOPPED = 2;
  private int m_state = STOPPED;
  protected final AtomicReference<String> m_fcfProcessingInfo = new AtomicReference<String>("");
  /**
   * Phase flags for processConnectionsForDownEvent; they differ from the OracleFailoverEvent
   * action constants that processFailoverAction switches on.
   */
  private final int ACTION_MARKDOWN = 100;
  private final int ACTION_CLEANUP = 200;
  /**
   * Passed with m_countTotal to the instance list each time load-balancing data is processed.
   */
  private final BlockingQueue<OracleDatabaseInstanceInfo> m_instancesToRetireQueue = new LinkedBlockingQueue<OracleDatabaseInstanceInfo>();
  private final AtomicInteger m_countTotal = new AtomicInteger();
  /**
   * Supplies the random start position for the plain scan in selectConnectionPerRCLB; it is seeded
   * with a constant.
   */
  private final Random m_rand = new Random(0);
  private final AtomicReference<OracleGravitateConnectionPoolThread> m_gravitatePoolThread = new AtomicReference<OracleGravitateConnectionPoolThread>();
  /**
   * Rewritten on each non-data-based affinity borrow to whether the policy is transaction based.
   */
  private boolean m_isInstanceAffinityEnabled = false;
  private final AtomicBoolean m_gravitateThreadBusy = new AtomicBoolean();
  /**
   * Partition remapping table for data-based affinity; generateMixTable builds it when runtime
   * load balancing starts and cleanupRLBThreads drops it.
   */
  int[] m_mixTable;
  /**
   * Partition ids are reduced modulo this size before use, so they index 0..4095 of the mix table.
   */
  final static int MIX_TABLE_SIZE = 4096;
  /**
   * Has bit 12 set, so XORing it into a product whose bit 12 is set clears that bit and keeps
   * table values below MIX_TABLE_SIZE.
   */
  final static int IRREDUCIBLE_POLYNOMIAL = 4105;
  final static int MIX_TABLE_GENERATOR = 3;
  /**
   * Runtime load-balancing event thread; initRuntimeLoadBalancing creates it when absent, and
   * cleanupRLBThreads tells it to terminate and clears it.
   */
  private final AtomicReference<ONSRuntimeLBEventHandlerThread> m_rlbEventHandlerThread = new AtomicReference<ONSRuntimeLBEventHandlerThread>();
  /**
   * Read by connectionOpened, so runtime load balancing is switched on by the first connection
   * opened while started.
   */
  private final AtomicBoolean m_runtimeLoadBalancingEnabled = new AtomicBoolean();
  protected ConnectionAffinityCallback m_connectionAffinityCallback = null;
  /**
   * Temporal affinity hint per key from generateDatabaseInstanceKey; load-balancing events fill
   * it, a missing key reads as false, and unregistering the affinity callback empties it.
   */
  private final Map<String,Boolean> m_affinityMap = Collections.synchronizedMap(new HashMap<String,Boolean>());

  /**
   * Borrow counters exposed by the getters below; resetRACStatistics, called from stop, sets all
   * four back to zero.
   */
  protected final AtomicLong m_successfulAffinityBasedBorrowCount = new AtomicLong(0);
  protected final AtomicLong m_failedAffinityBasedBorrowCount = new AtomicLong(0);
  protected final AtomicLong m_successfulRCLBBasedBorrowCount = new AtomicLong(0);
  protected final AtomicLong m_failedRCLBBasedBorrowCount = new AtomicLong(0);
  /**
   * Turned on after load-balancing data is first processed; until then selectConnectionPerRCLB
   * always uses the random scan.
   */
  private final AtomicBoolean m_rclbMetricsPolicyEnabled = new AtomicBoolean(false);
  /**
   * Zero until setDatabaseVersion stores a value; once nonzero, later calls leave it unchanged.
   */
  private final AtomicInteger m_dbVersion = new AtomicInteger(0);

  /**
   * A new manager is STOPPED, and the instance list is given this manager at construction.
   */
  RACManagerImpl() throws UniversalConnectionPoolException {
    m_state = STOPPED;
    m_dbInstanceInfoList = new OracleDatabaseInstanceInfoList(this);
  }

  /**
   * A service event needs non-empty service and database unique names; the instance name may be
   * missing, which later means the whole service.
   */
  private boolean validateServiceEvent(OracleFailoverEvent failoverEvent) {
    String _svcName = failoverEvent.getServiceName();
    String _dbName  = failoverEvent.getDbUniqueName();
    return _svcName != null && !_svcName.equals("") && _dbName != null && !_dbName.equals("");
  }

  /**
   * A host down event is usable only with a non-empty host name.
   */
  private boolean validateHostDownEvent(OracleFailoverEvent failoverEvent) {
    String _hostName  = failoverEvent.getHostName();
    return _hostName != null && !_hostName.equals("");
  }

  /**
   * Entry point for failover events: anything that is not an OracleFailoverEvent is rejected with
   * an exception; other events are filtered by service, status and validity, recorded, and passed
   * to the callback.
   */
  public void handleFailoverEvent(FailoverEvent event) throws UniversalConnectionPoolException {
    logger.log(Level.FINEST,"failoverEvent: {0}",event);

    if (null == event || !(event instanceof OracleFailoverEvent)) {
      UniversalConnectionPoolException ucpe =
          UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_ORACLE_INVALID_FAILOVER_EVENTTYPE);

      logger.throwing(getClass().getName(),"handleFailoverEvent",ucpe);
      throw ucpe;
    }

    OracleFailoverEvent failoverEvent = (OracleFailoverEvent)event;
    String status = failoverEvent.getStatus();
    String eventType = failoverEvent.getEventType();
    String serviceName = failoverEvent.getServiceName();
    String instanceName = failoverEvent.getInstanceName();
    String dbUniqueName = failoverEvent.getDbUniqueName();
    String hostName = failoverEvent.getHostName();

    logger.log(Level.FINEST, "eventType: {0}, status = {1}", new Object[]{eventType, status});

    // The event type must match exactly, while the status strings further down are compared
    // without case.
    if (eventType.equals("database/event/service")) {
      //Ensure that service name matches to that of pool.  If the service is
      //null or doesn't match to pool's service then don't process the event.
      if(serviceName == null || !serviceName.equalsIgnoreCase(m_serviceName.get())) {
        logger.log(Level.FINEST, "The service event has service name: {0}, not applicable to this pool and not processed.", serviceName);
        return;
      }
      // Down, not_restarting and restart_failed are all treated as a service down event.
      if(status.equalsIgnoreCase("down") ||
          status.equalsIgnoreCase("not_restarting") ||
          status.equalsIgnoreCase("restart_failed")){
        //process down event
        if(validateServiceEvent(failoverEvent)) {
          currentEvent = new FailoverStatisticsItem(
              FailoverStatisticsItem.Type.SERVICE_DOWN,
              serviceName, instanceName, dbUniqueName, hostName);

          //Accumulate failover events
          eventAccumulator.addItem(currentEvent);
          // The statistics item is created before this call because the mark-down and cleanup
          // phases write their counters into currentEvent.
          getRACCallback().initiateDownEventProcessing(failoverEvent);
        } else {
          logger.log(Level.FINEST, "The service down event is invalid and not processed.");
        }

      } else if (status.equalsIgnoreCase("up")) {
        //process up event if it is valid
        if (validateServiceEvent(failoverEvent)) {
          currentEvent = new FailoverStatisticsItem(
              FailoverStatisticsItem.Type.SERVICE_UP,
              serviceName, instanceName, dbUniqueName, hostName);

          //Accumulate failover events
          eventAccumulator.addItem(currentEvent);
          // The count returned by the callback is opened at once by processUpEvent2ndPhase, which
          // also records this event's counters and success.
          int numToCreate = getRACCallback().initiateUpEventProcessing(failoverEvent);
          processUpEvent2ndPhase(numToCreate);
          // Cleared after an up event so that a later service down event without an instance name
          // is marked down again.
          m_isEntireServiceDownProcessed = false;
        } else {
          logger.log(Level.FINEST, "The service up event is invalid and not processed.");
        }
      }
    } else if (eventType.equals("database/event/host") && status.equalsIgnoreCase("nodedown")) {
      //process node down event
      if (validateHostDownEvent(failoverEvent)) {
        currentEvent = new FailoverStatisticsItem(
            FailoverStatisticsItem.Type.HOST_DOWN,
            serviceName, instanceName, dbUniqueName, hostName);

        //Accumulate failover events
        eventAccumulator.addItem(currentEvent);
        getRACCallback().initiateDownEventProcessing(failoverEvent);
      } else {
        logger.log(Level.FINEST, "The host down event is invalid and not processed.");
      }
    } else {
      logger.log(Level.FINEST, "Invalid Event received {0}", eventType);
    }

    // Publishes the accumulated statistics and then zeroes the per-event counters and error text;
    // the early return for another service's event skips both.
    updateFCFProcessingInfo(eventAccumulator.toString());
    resetFCFInternalMetrics();
  }

  /**
   * Returns -1 unless the event is a service up event with status up; otherwise returns the number
   * of connections to open, computed by processServiceUpEvent from both connection arrays and the
   * pool limits.
   */
  public int processUpEvent(FailoverablePooledConnection[] aconns, FailoverablePooledConnection[] bconns,
      int initialPoolSize, int maxPoolSize, OracleFailoverEvent failoverEvent)
    throws UniversalConnectionPoolException {
    logger.log(Level.FINEST,"{0}, {1}, {2}, {3}, {4}", new Object[]{aconns, bconns, initialPoolSize, maxPoolSize, failoverEvent});

      String status       = failoverEvent.getStatus();
      String eventType    = failoverEvent.getEventType();

      logger.log(Level.FINEST, "eventType: {0}, status = {1}",new Object[]{eventType, status});

      int numConnsToCreate = -1;

      if (eventType.equals("database/event/service")) {
        if (status.equalsIgnoreCase("up")) {
          numConnsToCreate =  processServiceUpEvent(aconns, bconns, initialPoolSize,
              maxPoolSize, failoverEvent.getInstanceName(), failoverEvent.getHostName(),
              failoverEvent.getDbUniqueName());
        } else {
          logger.log(Level.FINEST, "The service up event is invalid and not processed.");
        }
      } else {
        logger.log(Level.FINEST, "Invalid Event received {0}", eventType);
      }
      return numConnsToCreate;
  }

  /**
   * Applies one action to each connection whose instance and database match; a null instanceName
   * matches every connection. The counters hold the array length in conns, the matches in
   * affected, and the per-result tallies added by update.
   */
  private FailoverStatisticsCounters processConnectionsForServiceDown (
    FailoverablePooledConnection[] conns, boolean isProcessingAvailableConnections,
    String instanceName, String dbUniqueName, boolean isPlannedDownEvent, int actionFlag) {
    logger.log(Level.FINEST,"{0}, {1}, {2}, {3}, {4}, {5}", new Object[]{conns, isProcessingAvailableConnections,
      instanceName, dbUniqueName, isPlannedDownEvent, actionFlag});
    FailoverStatisticsCounters cs = new FailoverStatisticsCounters();
    cs.conns = conns.length;

    for(int i=0; i<cs.conns; i++) {
      if (failoverServiceEventMatch(conns[i], instanceName, dbUniqueName)) {
        cs.affected++;
        FailoverActionResult result = processFailoverAction(
            conns[i],
            isProcessingAvailableConnections,
            isPlannedDownEvent,
            actionFlag);
        cs.update(result);
      }
    }
    return cs;
  }

  /**
   * Performs one mark-down or abort-and-close step on a single connection and reports the outcome;
   * failures are logged and added to m_errorInfo rather than thrown, and a flag other than the two
   * handled leaves NOOP.
   */
  FailoverActionResult processFailoverAction( FailoverablePooledConnection pc,
      boolean isAvailableConnection, boolean isPlannedDownEvent, int actionFlag) {
    logger.log(Level.FINEST,"{0}, {1}, {2}, {3}",new Object[]{pc, isAvailableConnection, isPlannedDownEvent, actionFlag});
    FailoverActionResult result = FailoverActionResult.NOOP;
    // depending on the action flag either mark down a connection
    // or cleanup
    switch (actionFlag) {
      case OracleFailoverEvent.MARK_DOWN_CONNECTION:
        try {
          // Only a borrowed connection during a planned down event (reason "user") is left to
          // finish its work and closes when returned; available connections, and all connections
          // in unplanned events, are marked bad at once.
          if (!isAvailableConnection && isPlannedDownEvent) {
            pc.setStatus(UniversalPooledConnectionStatus.STATUS_CLOSE_ON_RETURN);
            result = FailoverActionResult.MARKED_CLOSE_ON_RETURN;
          } else {
            pc.setStatus(UniversalPooledConnectionStatus.STATUS_BAD);
            result = FailoverActionResult.MARKED_BAD;
          }
          break;
        } catch (UniversalConnectionPoolException ucpe) {
          logger.log(Level.FINEST, "setting status failed: ", getStackTraceString(ucpe));
          // The top stack frame lands in m_errorInfo, which makes this event's success check fail.
          m_errorInfo.append(", ").append(ucpe.getStackTrace()[0].toString());
          result = FailoverActionResult.FAILED;
          break;
        }
      case OracleFailoverEvent.ABORT_AND_CLOSE_CONNECTION:
        // if aborting a connection fails, still try closing it
        try {
          pc.abort();
        } catch (Exception exc) {
          logger.log(Level.FINEST, "aborting connection failed: ", getStackTraceString(exc));
          m_errorInfo.append(", ").append(exc.getStackTrace()[0].toString());
          result = FailoverActionResult.FAILED;
        }
        // specify true for borrowed connections
        try {
          // A successful close overwrites a FAILED result from the abort, so an abort failure then
          // shows only in m_errorInfo.
          pc.close(!isAvailableConnection);
          result = FailoverActionResult.ABORTED_AND_CLOSED;
        } catch (UniversalConnectionPoolException ucpe) {
          logger.log(Level.FINEST, "closing connection failed: ", getStackTraceString(ucpe));
          m_errorInfo.append(", ").append(ucpe.getStackTrace()[0].toString());
          result = FailoverActionResult.FAILED;
        }
    }
    return result;
  }

  /**
   * Same as the service version, but matches on host name; processFailoverAction is passed false
   * for planned, so host down events never leave borrowed connections to close on return.
   */
  private FailoverStatisticsCounters processConnectionsForHostDown (FailoverablePooledConnection[] pooledConnections,
      boolean isProcessingAvailableConnections, String hostName,
      int actionFlag) {
    logger.log(Level.FINEST,"{0}, {1}, {2}, {3}", new Object[]{pooledConnections, isProcessingAvailableConnections, hostName, actionFlag});
    FailoverStatisticsCounters cs = new FailoverStatisticsCounters();
    cs.conns = pooledConnections.length;

    for(int i=0; i<cs.conns; i++) {
      if (failoverHostEventMatch(pooledConnections[i], hostName)) {
        cs.affected++;
        FailoverActionResult result = processFailoverAction(pooledConnections[i],
            isProcessingAvailableConnections, false, actionFlag);
        cs.update(result);
      }
    }
    return cs;
  }

  /**
   * Marks the named instance up and computes how many connections to open: none with no up
   * instance, enough to reach the initial size for the first one, otherwise a share per instance.
   */
  private int processServiceUpEvent(FailoverablePooledConnection[] aconns,
      FailoverablePooledConnection[] bconns,
      int initialPoolSize, int maxPoolSize, String instanceName, String hostName, String dbUniqueName) {
    logger.log(Level.FINEST,"initialSize: {0}, maxSize: {1}, instanceName: {2}, dbUniqueName: {3}",
        new Object[]{initialPoolSize, maxPoolSize, instanceName, dbUniqueName});

    // Null arrays count as zero connections; the sum below is the pool's current size for this
    // calculation.
    currentEvent.availConns = aconns == null ? 0 : aconns.length;
    currentEvent.borrowedConns = bconns == null ? 0 : bconns.length;

    assert (m_dbInstanceInfoList != null);
    // Without an instance name nothing is marked up, and the cardinality is read from the list as
    // it stands.
    if ((instanceName != null) && (!"".equals(instanceName))) {
      m_dbInstanceInfoList.markUpInstanceForUpEvent(m_serviceName.get(), instanceName, hostName, dbUniqueName);
    }
    m_cardinality = m_dbInstanceInfoList.getUpInstancesCount();
    int totalConnsCount = currentEvent.availConns + currentEvent.borrowedConns;
    int createCount;

    // With zero up instances after the event, nothing is opened.
    if (0 == m_cardinality) {
      logger.log(Level.FINEST,"cardinality == 0, incorrect instance status");
      createCount = 0;
    } else if (1 == m_cardinality) {
      // First up instance: fill up to the initial pool size, e.g. initial size 10 with 4 existing
      // connections gives 6; a pool already at or above that size opens none.
      createCount = initialPoolSize - totalConnsCount;

      if (createCount > 0) {
        logger.log(Level.FINEST, "first up instance, to obtain {0} connections", createCount);
      } else {
        createCount = 0;
        logger.log(Level.FINEST, "first up instance, no new connections to obtain");
      }
    } else { // more than 1 up instances
      // With several up instances, the new instance gets an average share, limited by the headroom
      // below the maximum pool size.
      createCount = getUpEventConnectionsToCreateCount(aconns, bconns,
          maxPoolSize, totalConnsCount);
      logger.log(Level.FINEST,"cardinality is {0}, to get {1} connections", new Object[]{m_cardinality, createCount});
    }

    // Kept as the target that processUpEvent2ndPhase compares with the connections it actually
    // opens.
    m_targetUpEventNewConnCount = createCount;
    return createCount;
  }

  /**
   * Opens the connections one at a time; a failure is logged and recorded but does not stop the
   * loop, e.g. one failure of 5 leaves 4 opened against a target of 5 and the event unsuccessful.
   */
  private void processUpEvent2ndPhase(int createCount) {
    for(int i=0; i<createCount; i++) {
      try {
        getRACCallback().openNewConnection(null, null);
        m_upEventNewConnCount++;
      } catch(Exception e) {
        logger.log(Level.FINEST,"UP-event processing failed when adding new connections", getStackTraceString(e));
        m_errorInfo.append(", ").append(e.getStackTrace()[0].toString());
      }
    }

    currentEvent.cardinality = m_cardinality;
    currentEvent.targetedToTearConns = m_targetTearDownConnCount;
    currentEvent.tornDownConns = m_tornDownConnCount;
    currentEvent.markedToCloseConns = m_markedToCloseConnCount;
    currentEvent.targetUpEventNewConns = m_targetUpEventNewConnCount;
    currentEvent.upEventNewConnCount = m_upEventNewConnCount;
    // Success needs every planned connection opened, every targeted teardown either closed or
    // marked to close, and no recorded error.
    final boolean isFCFSuccessful = (m_upEventNewConnCount == m_targetUpEventNewConnCount) &&
      (m_targetTearDownConnCount == m_tornDownConnCount + m_markedToCloseConnCount) &&
      (0 == m_errorInfo.length());
    currentEvent.successful = isFCFSuccessful;
    logger.log(Level.FINEST, "Fast Connection Failover " +
      (isFCFSuccessful ? "succeeded" : "failed"));
  }

  /**
   * Gives the new instance the average connection count of the instances that were up before it;
   * if the pool's headroom is smaller, rebalances by tearing down surplus connections and
   * reopening that many.
   */
  private int getUpEventConnectionsToCreateCount(FailoverablePooledConnection[] aconns,
      FailoverablePooledConnection[] bconns, int maxPoolSize,
      int totalConnsCount) {
    logger.log(Level.FINEST,"maxPoolSize: {0}, totalConnsCount: {1}",new Object[]{maxPoolSize, totalConnsCount});
    int connectionsToCreate = 0;
    // Average over the instances that were up before this one, e.g. 20 connections with
    // cardinality 3 gives 20 / 2 = 10.
    int averageConnections = totalConnsCount / (m_cardinality - 1);
    // Room left under the maximum, e.g. maximum 25 with 20 connections gives 5, so only 5 could be
    // created.
    int poolSizeHeadRoom = maxPoolSize - totalConnsCount;

    if(averageConnections <= poolSizeHeadRoom ) {
      connectionsToCreate = averageConnections;
    } else {
      connectionsToCreate = poolSizeHeadRoom;
    }

    // Headroom below the average: the target becomes total / cardinality per instance, e.g. 20 / 3
    // = 6, and each instance's surplus over 6 is torn down so the same number can be reopened.
    if (connectionsToCreate < averageConnections) {

      int targetAverageConnections = totalConnsCount / m_cardinality;
      int connectionsTornDown =
        tearDownConnections(aconns, bconns, targetAverageConnections);

      m_targetTearDownConnCount = connectionsTornDown;

      // If nothing could be torn down, the headroom-limited count stays as the result.
      if (connectionsTornDown > 0) {
        connectionsToCreate = connectionsTornDown;
      }
    }
    return connectionsToCreate;
  }

  /**
   * Brings each instance down toward targetAverageConnections: available connections above the
   * surplus are marked bad, then aborted and closed, while borrowed ones are marked close on
   * return. Returns both counts together and adds each to the member counters.
   */
  private int tearDownConnections(FailoverablePooledConnection[] aconns, FailoverablePooledConnection[] bconns, int targetAverageConnections) {
    logger.log(Level.FINEST,"targetAverageConnections: {0}", targetAverageConnections);
    assert (aconns != null);
    assert (bconns != null);
    int _tornDownAvailConnCount = 0;
    int _markedToCloseCount = 0;

    // The surplus of each instance is computed afresh for this event.
    for (FailoverablePooledConnection[] conns : new FailoverablePooledConnection[][] { aconns, bconns })
      for (FailoverablePooledConnection conn : conns)
        m_dbInstanceInfoList.getOracleDatabaseInstanceInfo(conn.getInstance(), conn.getDatabase()).numToTearDown = -1;

    for(int i=0; i<aconns.length; i++) {
      boolean _sucProcessingOneConn = true;
      OracleDatabaseInstanceInfo dbInstance =
        m_dbInstanceInfoList.getOracleDatabaseInstanceInfo(aconns[i].getInstance(), aconns[i].getDatabase());

      // The surplus is computed on the first connection seen for an instance, e.g. 10 connections
      // with target 6 gives 4, so at most 4 of its connections are processed.
      if(dbInstance.numToTearDown == -1) {
        dbInstance.numToTearDown = dbInstance.numberOfConnectionsCount - targetAverageConnections;
      }

      if(dbInstance.numToTearDown > 0) {
        // Available connections are first marked bad and then aborted and closed. A failure in
        // either step means the surplus is not decremented.
        _sucProcessingOneConn = (FailoverActionResult.FAILED !=
          processFailoverAction(aconns[i], true, false, OracleFailoverEvent.MARK_DOWN_CONNECTION));
        _sucProcessingOneConn = _sucProcessingOneConn && (FailoverActionResult.FAILED !=
          processFailoverAction(aconns[i], true, false, OracleFailoverEvent.ABORT_AND_CLOSE_CONNECTION));

        if (_sucProcessingOneConn) {
          dbInstance.numToTearDown--;
          ++_tornDownAvailConnCount;
        }
      }
    }

    // The member counter accumulates, and resetFCFInternalMetrics zeroes it after the event.
    m_tornDownConnCount += _tornDownAvailConnCount;

    // Borrowed connections draw on the same per-instance surplus left by the available loop; they
    // are only marked close on return and are counted separately.
    for(int i=0; i<bconns.length; i++) {
      boolean _sucProcessingOneConn = true;
      OracleDatabaseInstanceInfo dbInstance =
        m_dbInstanceInfoList.getOracleDatabaseInstanceInfo(bconns[i].getInstance(), bconns[i].getDatabase());
      // An instance with only borrowed connections gets its surplus computed here.
      if(dbInstance.numToTearDown == -1) {
        dbInstance.numToTearDown = dbInstance.numberOfConnectionsCount - targetAverageConnections;
      }
      if(dbInstance.numToTearDown > 0) {
        try {
          bconns[i].setStatus(UniversalPooledConnectionStatus.STATUS_CLOSE_ON_RETURN);
        } catch (UniversalConnectionPoolException ucpe) {
          logger.log(Level.FINEST, "Borrowed connection tearing failed when setting status", getStackTraceString(ucpe));
          m_errorInfo.append(", ").append(ucpe.getStackTrace()[0].toString());
          _sucProcessingOneConn = false;
        }
        if (_sucProcessingOneConn) {
          dbInstance.numToTearDown--;
          ++_markedToCloseCount;
        }
      }
    }

    m_markedToCloseConnCount += _markedToCloseCount;
    logger.log(Level.FINEST,"available torn: {0}, borrowed marked to close: {1}", new Object[]{_tornDownAvailConnCount, _markedToCloseCount});
    // The sum becomes m_targetTearDownConnCount, which processUpEvent2ndPhase checks against
    // torn-down plus marked-to-close.
    return _tornDownAvailConnCount + _markedToCloseCount;
  }

  /**
   * Decides whether a connection belongs to the instance named in a service event; both the
   * instance and the database unique name must match exactly.
   */
  boolean failoverServiceEventMatch(FailoverablePooledConnection pooledConnection, String instanceName, String dbUniqueName) {
    logger.log(Level.FINEST, "{0}, {1}, {2}",new Object[]{pooledConnection, instanceName, dbUniqueName});

    // A null instance name means the whole service is down, so every connection matches.
    if(instanceName == null) {
      return true;
    }

    String pcDbUniqueName           = pooledConnection.getDatabase();
    String pcDataSourceInstanceName = pooledConnection.getInstance();

    // A connection whose instance or database is unknown never matches a named instance.
    if (pcDataSourceInstanceName == null || pcDbUniqueName == null) {
      return false;
    }


    if(instanceName.equals(pcDataSourceInstanceName) && dbUniqueName.equals(pcDbUniqueName)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Matches a connection to a host down event by exact host name; a null on either side means no
   * match.
   */
  private boolean failoverHostEventMatch(FailoverablePooledConnection pooledConnection, String hostName) {
    logger.log(Level.FINEST, "{0}, {1}", new Object[]{pooledConnection, hostName});
    String pooledConnectionHostName = pooledConnection.getHost();

    if(hostName == null || pooledConnectionHostName == null) {
      return false;
    }

    if(hostName.equals(pooledConnectionHostName)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Zeroes the per-event counters and empties m_errorInfo so the next event's success check starts
   * clean.
   */
  private void resetFCFInternalMetrics() {
    m_targetTearDownConnCount = 0;
    m_tornDownConnCount = 0;
    m_markedToCloseConnCount = 0;
    m_targetUpEventNewConnCount = 0;
    m_upEventNewConnCount = 0;
    final int _len = m_errorInfo.length();
    m_errorInfo.delete(0, _len);
  }

  /**
   * Renders the full stack trace into a string for FINEST logging.
   */
  private String getStackTraceString(Throwable exc) {
    Writer stackTraceWriter = new StringWriter(1024);
    PrintWriter pw = new PrintWriter(stackTraceWriter);
    exc.printStackTrace(pw);
    return stackTraceWriter.toString();
  }

  //Separate method is needed to start ONS since preceeding API call
  //has security requirements
  private void startONS(final String onsConfigStr) throws UniversalConnectionPoolException {

    // The ONS constructor runs inside doPrivileged; the pool exception thrown for an ONSException
    // is wrapped by doPrivileged as a PrivilegedActionException, caught below and replaced by the
    // same remote ONS privilege error.
    try {
      AccessController.doPrivileged (new PrivilegedExceptionAction<Object>() {
        public Object run() throws UniversalConnectionPoolException {
          try {
            new ONS(onsConfigStr);
            logger.log(Level.FINEST,"ONS({0}) succeeded", Util.maskONSConfigurationString(onsConfigStr));
          } catch (ONSException e) {
            UniversalConnectionPoolException ucpe =
                UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_ORACLE_REMOTE_ONS_PRIVILEGE);

            logger.throwing(getClass().getName(),"start",ucpe);
            throw ucpe;
          }
          return null;
        }});

    } catch (PrivilegedActionException onsexc ) {
      UniversalConnectionPoolException ucpe =
          UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_ORACLE_REMOTE_ONS_PRIVILEGE);

      logger.throwing(getClass().getName(),"start",ucpe);
      throw ucpe;
    }
  }

  /**
   * Opens ONS when configured and starts the event handler thread; any state other than STOPPED
   * raises a lifecycle error.
   */
  public synchronized void start() throws UniversalConnectionPoolException {
    logger.finest("start");
    if (m_state != STOPPED) {
      UniversalConnectionPoolException ucpe =
          UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INVALID_LIFECYCLE_STATE);
      logger.throwing(getClass().getName(),"start",ucpe);
      throw ucpe;
    }
    String onsConfigurationString = m_onsConfigurationString.get();
    // An empty configuration means no ONS connection is opened here.
    if (null != onsConfigurationString && !"".equals(onsConfigurationString)) {
      startONS(onsConfigurationString);
    }
    synchronized(m_failoverEventHandlerThread) {
      // The state is still STOPPED here, so stop() returns at once; a thread set beforehand
      // through setFailoverEventHandlerThread is therefore kept and started below.
      if (null != m_failoverEventHandlerThread.get()) {
        stop();
      } else {
        m_failoverEventHandlerThread.set(new ONSDatabaseEventHandlerThread(this));
      }
    }
    final ONSDatabaseEventHandlerThread fcfThread = m_failoverEventHandlerThread.get();
    if (fcfThread != null) {
      // The terminate flag is cleared before starting, so the thread does not exit right away.
      fcfThread.setTerminate(false);
      fcfThread.start();
    }
    m_state = STARTED;
    logger.fine("failover started");
  }

  private FailoverEventHandlerThread getFailoverEventHandlerThread() {
    return m_failoverEventHandlerThread.get();
  }

  /**
   * Stops load balancing first, then asks the handler thread to end and waits for it; calling it
   * while STOPPED does nothing.
   */
  public synchronized void stop() throws UniversalConnectionPoolException {
    logger.finest("stop failover");
    if (STOPPED == m_state) {
      logger.finest("failover already stopped");
      return;
    }
    // This clears the RLB threads and the mix table and turns runtime load balancing off.
    terminateRuntimeLoadBalancing();
    final ONSDatabaseEventHandlerThread fcfThread = m_failoverEventHandlerThread.get();
    if (fcfThread != null) {
      fcfThread.setTerminate(true);
      try {
        // An interrupt while waiting is only logged; the reference is cleared and the state set to
        // STOPPED anyway.
        fcfThread.join();
      } catch (InterruptedException e) {
        logger.finest("failover thread interrupted");
      }
    }
    synchronized(m_failoverEventHandlerThread) {
      // Clearing the reference makes the next start build a new thread, as a finished Thread
      // cannot be started again.
      m_failoverEventHandlerThread.set(null);
    }
    // Affinity and RCLB borrow counters and the processing info do not survive a stop.
    resetRACStatistics();
    m_state = STOPPED;
    logger.fine("failover stopped");
  }

  /**
   * Zeroes all four borrow counters and empties the FCF processing info.
   */
  private void resetRACStatistics() {
    m_successfulAffinityBasedBorrowCount.set(0);
    m_failedAffinityBasedBorrowCount.set(0);
    m_successfulRCLBBasedBorrowCount.set(0);
    m_failedRCLBBasedBorrowCount.set(0);
    m_fcfProcessingInfo.set("");
  }

  /* @param failoverEventHandlerThread
  Failover thread is instantiated by failover implementation
  */
  protected void setFailoverEventHandlerThread(ONSDatabaseEventHandlerThread failoverEventHandlerThread) {
    // A thread set here while stopped is the one start runs instead of creating its own.
    logger.log(Level.FINEST,"failoverEventHandlerThread: {0}", failoverEventHandlerThread);
    synchronized(m_failoverEventHandlerThread) {
      m_failoverEventHandlerThread.set(failoverEventHandlerThread);
    }
  }

  /**
   * Stores state associated with FCF.
   *
   * @param info
   * @throws UniversalConnectionPoolException
   */
  public void setFailoverInfo(Object info) throws UniversalConnectionPoolException {
    logger.log(Level.FINEST,"failoverInfo: {0}",info);
    // Always handled as a failover update that adds a connection.
    updateDatabaseInstanceInfo(info, true, true);
  }

  /**
   * Keeps the db information for all instances in PoolDataSource.
   *
   * @param info
   * @param isForFailover
   * @param isAddingConnection
   * @throws UniversalConnectionPoolException
   */
  void updateDatabaseInstanceInfo(Object info, boolean isForFailover, boolean isAddingConnection)
    throws UniversalConnectionPoolException {
    logger.log(Level.FINEST,"{0}, {1}, {2}",new Object[]{info, isForFailover, isAddingConnection});
    // Any other type of info fails here with ClassCastException.
    final OracleDatabaseInstanceInfo dbi = (OracleDatabaseInstanceInfo) info;
    //If service name is null, set it to the service name
    //passed in from the connection
    m_serviceName.compareAndSet(null, dbi.serviceName);
    assert (null != m_dbInstanceInfoList);
    // The list records the instance for failover or load-balancing use and counts the connection
    // up or down as the flags say.
    m_dbInstanceInfoList.updateDatabaseInstanceInfo(dbi, isForFailover, isAddingConnection);
  }

  /**
   * Returns the list of Oracle database instance info
   *
   * @return Object
   */
  public Object getFailoverInfo() {
    // Returns the live instance list held by this manager.
    return m_dbInstanceInfoList;
  }

  /**
   * Gets  the ONSConfiguration string.
   */
  public String getONSConfiguration() {
    return m_onsConfigurationString.get();
  }

  /**
   * Sets the ONSConfiguration string.
   *
   * @param onsConfigStr ONSConfiguration string.
   */
  public void setONSConfiguration(String onsConfigStr) throws UniversalConnectionPoolException {
    // The configuration is logged only in masked form.
    logger.log(Level.FINEST,"onsConfigStr: {0}",Util.maskONSConfigurationString(onsConfigStr));
    if (null == onsConfigStr) {
      onsConfigStr = "";
    }
    // getAndSet swaps the value atomically; setting the same string again returns without a
    // restart.
    String oldOnsConfigStr = m_onsConfigurationString.getAndSet(onsConfigStr);
    if (onsConfigStr.equals(oldOnsConfigStr)) {
      return;
    }
    // While started, stop and start make the running service use the new ONS configuration.
    if (m_state == STARTED) {
      stop();
      start();
    }
  }

  void updateFCFProcessingInfo(String fcfInfo) {
    // Locks on the holder so writers replace the text one at a time; readers use get without the
    // lock.
    synchronized(m_fcfProcessingInfo) {
      m_fcfProcessingInfo.set(fcfInfo);
    }
  }

  // Phase I of processing of the down event:
  // mark down the set of connections to be closed.
  public void markDownConnectionsForDownEvent(FailoverablePooledConnection[] aconns,
      FailoverablePooledConnection[] bconns, OracleFailoverEvent failoverEvent){
     logger.log(Level.FINEST, "{0}, {1}, {2}", new Object[] {aconns, bconns, failoverEvent.toString()});
     processConnectionsForDownEvent(aconns, bconns, failoverEvent, ACTION_MARKDOWN);
  }

  // Phase II of processing of the down event:
  // cleanup the set of connections that was previously marked down
  public void cleanupConnectionsForDownEvent(FailoverablePooledConnection[] aconns,
      FailoverablePooledConnection[] bconns, OracleFailoverEvent failoverEvent){
    // Phase II aborts and closes the matching connections and marks the instance down in the list.
    logger.log(Level.FINEST, "{0}, {1}, {2}", new Object[]{aconns, bconns, failoverEvent.toString()});
    processConnectionsForDownEvent(aconns, bconns, failoverEvent, ACTION_CLEANUP);
  }

  /**
   * Dispatches one phase of down-event work by event type and status, reusing the validation done
   * by handleFailoverEvent and writing results into currentEvent.
   */
  private void processConnectionsForDownEvent(FailoverablePooledConnection[] aconns,
      FailoverablePooledConnection[] bconns, OracleFailoverEvent failoverEvent, int actionFlag) {
    logger.log(Level.FINEST, "{0}, {1}, {2}", new Object[]{aconns, bconns, failoverEvent.toString()});
    String status = failoverEvent.getStatus();
    String eventType = failoverEvent.getEventType();

    logger.log(Level.FINEST, "eventType: {0}, status = {1}",new Object[]{eventType, status});

    // determine from status indicator whether this event calls for replacement
    // connections based on pool configuration
    if (eventType.equals("database/event/service")) {
      if (status.equalsIgnoreCase("down") ||
          status.equalsIgnoreCase("not_restarting") ||
          status.equalsIgnoreCase("restart_failed")) {

        final String instanceName = failoverEvent.getInstanceName();
        final String dbUniqueName = failoverEvent.getDbUniqueName();
        final String reason = failoverEvent.getReason();
        // A planned down event is one whose reason is exactly "user"; a null reason counts as
        // unplanned.
        final boolean isPlannedDownEvent = (null != reason && reason.equals("user"));

        // if the service instance name is not part of the
        // service down event, we mark all connections to be torn down
        if(actionFlag == ACTION_MARKDOWN) {
          // While the flag is set, mark-down is skipped. A down event without an instance name
          // sets it, and an up event clears it.
          if (!m_isEntireServiceDownProcessed) {
            // Available connections are always marked bad; borrowed ones may be marked close on
            // return when the event is planned.
            currentEvent.availMarked = processConnectionsForServiceDown(aconns, true,
                  instanceName, dbUniqueName, isPlannedDownEvent, OracleFailoverEvent.MARK_DOWN_CONNECTION);
            currentEvent.borrowedMarked = processConnectionsForServiceDown(bconns,
                  false, instanceName, dbUniqueName, isPlannedDownEvent, OracleFailoverEvent.MARK_DOWN_CONNECTION);

              if (instanceName == null) {
                m_isEntireServiceDownProcessed = true;
              }
          }
        } else if(actionFlag == ACTION_CLEANUP) {
          // The connection counts are recorded for the statistics item at cleanup, not at
          // mark-down.
          currentEvent.availConns = aconns == null ? 0 : aconns.length;
          currentEvent.borrowedConns = bconns == null ? 0 : bconns.length;

          // In a planned event borrowed connections are not aborted here; mark-down already set
          // them to close on return.
          if( !isPlannedDownEvent) {
            currentEvent.borrowedClosed = processConnectionsForServiceDown(bconns,
                false, instanceName, dbUniqueName, isPlannedDownEvent, OracleFailoverEvent.ABORT_AND_CLOSE_CONNECTION);
          }

          // Available connections are aborted and closed with close(false), since they are not
          // borrowed.
          currentEvent.availClosed = processConnectionsForServiceDown(aconns, true,
              instanceName, dbUniqueName, isPlannedDownEvent, OracleFailoverEvent.ABORT_AND_CLOSE_CONNECTION);

          assert (null != m_dbInstanceInfoList);
          // Marks the instance, or all instances for a null name, down so later selection and
          // up-event sizing see it.
          m_dbInstanceInfoList.markDownInstanceForServiceDownEvent(instanceName, dbUniqueName);
          currentEvent.reason = reason;
          // Success needs no failed abort-and-close in either group and no recorded error text.
          boolean isFCFSuccessful =
            currentEvent.availClosed.failed == 0 &&
            currentEvent.borrowedClosed.failed == 0 &&
            m_errorInfo.length() == 0;
          currentEvent.successful = isFCFSuccessful;
          logger.log(Level.FINEST, "Fast Connection Failover "+ (isFCFSuccessful ? "succeeded" : "failed"));
        }
      } else {
        logger.log(Level.FINEST, "The down event is invalid and not processed.");
      }
    } else if (eventType.equals("database/event/host") && status.equalsIgnoreCase("nodedown")) {
      // Host down events have no planned case: every matching connection is marked bad and then
      // aborted and closed.
      String hostName = failoverEvent.getHostName();
      if(actionFlag == ACTION_MARKDOWN){
        currentEvent.availMarked = processConnectionsForHostDown (aconns, true,
              hostName, OracleFailoverEvent.MARK_DOWN_CONNECTION);
        currentEvent.borrowedMarked = processConnectionsForHostDown (bconns,
              false, hostName, OracleFailoverEvent.MARK_DOWN_CONNECTION);
      } else if(actionFlag == ACTION_CLEANUP) {
        currentEvent.availConns = aconns == null ? 0 : aconns.length;
        currentEvent.borrowedConns = bconns == null ? 0 : bconns.length;
        // Borrowed connections are handled before available ones, as in the service cleanup.
        currentEvent.borrowedClosed = processConnectionsForHostDown (bconns,
            false, hostName, OracleFailoverEvent.ABORT_AND_CLOSE_CONNECTION);
        currentEvent.availClosed = processConnectionsForHostDown (aconns, true,
            hostName, OracleFailoverEvent.ABORT_AND_CLOSE_CONNECTION);

        assert (null != m_dbInstanceInfoList);
        // Marks every instance on that host down in the list.
        m_dbInstanceInfoList.markDownInstanceForHostDownEvent(hostName);
        final boolean isFCFSuccessful =
          currentEvent.availClosed.failed == 0 &&
          currentEvent.borrowedClosed.failed == 0 &&
          m_errorInfo.length() == 0;
        currentEvent.successful = isFCFSuccessful;
        logger.log(Level.FINEST, "Fast Connection Failover "+ (isFCFSuccessful ? "succeeded" : "failed"));
      }
    } else {
      logger.log(Level.FINEST, "Invalid Event received {0}", eventType);
    }
  }

  /**
   * Registers a callback that is invoked on database up and down events.
   *
   * @param cbk a RACCallback instance.
   */
  public void registerRACCallback(RACCallback cbk) {
    // Wrapping the callback in a guard keeps getRACCallback non-null even when a null callback is
    // registered.
    m_cbk.set(new RACCallbackGuard(cbk));
  }

  /**
   * Un-registers a callback that was invoked on database up and down events.
   *
   * @param cbk a RACCallback instance.
   */
  public void unregisterRACCallback(RACCallback cbk) {
    // Removal only succeeds when the stored guard wraps the object that was passed in; the
    // guard without a callback then takes its place, as before any registration.
    final RACCallback current = m_cbk.get();
    // compareAndSet leaves in place any registration made after the get above.
    if (current instanceof RACCallbackGuard && ((RACCallbackGuard) current).wraps(cbk))
      m_cbk.compareAndSet(current, new RACCallbackGuard());
  }

  /**
   * Gets the registered RACCallback.
   *
   */
  public RACCallback getRACCallback() {
    // Always returns a guard, never null.
    return m_cbk.get();
  }

  /**
   * Call when a connection is being added to the pool.
   *
   * @param fpc the pooled connection
   */
  public void connectionOpened(FailoverablePooledConnection fpc) throws UniversalConnectionPoolException {
    // Records the new connection's instance in the list, counting it as added, and may switch on
    // runtime load balancing.
    OracleDatabaseInstanceInfo tmpInstance =
            new OracleDatabaseInstanceInfo(fpc.getDatabase(), fpc.getInstance(), fpc.getHost());
    tmpInstance.serviceName = fpc.getService();
    tmpInstance.id = fpc.getInstanceNumber();
    updateDatabaseInstanceInfo(tmpInstance, true, true);
    // The first connection opened while started turns on runtime load balancing, which starts its
    // thread and builds the mix table, and supplies the database version.
    if ((STARTED == m_state) && (!isRuntimeLoadBalancingEnabled())) {
      setRuntimeLoadBalancingEnabled(true);
      setDatabaseVersion(fpc.getDatabaseVersion());
    }
  }

  /**
   * Call when a connection is being removed from the pool.
   *
   * @param fpc the pooled connection
   */
  public void connectionClosed(FailoverablePooledConnection fpc) throws UniversalConnectionPoolException {
    // Counts the connection out of its instance in the list; a connection opened to a named
    // instance also lowers that instance's named-connection count.
    OracleDatabaseInstanceInfo tmpInstance =
            new OracleDatabaseInstanceInfo(fpc.getDatabase(), fpc.getInstance(), fpc.getHost());
    tmpInstance.serviceName = fpc.getService();
    updateDatabaseInstanceInfo(tmpInstance, true, false);
    if (fpc.isNamedInstanceConnection()) {
      decrementNamedInstanceConnCount(tmpInstance);
    }
  }

  /**
   * Returns a string describing FCF processing information.
   */
  public String getFCFProcessingInfo() {
    return m_fcfProcessingInfo.get();
  }

  /**
   * Lowers the named-connection count under this manager's lock and never below zero, balancing
   * the increment in getConnectionToNamedInstance.
   */
  private void decrementNamedInstanceConnCount(OracleDatabaseInstanceInfo dbInfo) {
    synchronized (this) {
      final OracleDatabaseInstanceInfo dbInstance =
        m_dbInstanceInfoList.getOracleDatabaseInstanceInfo(dbInfo.instanceName, dbInfo.databaseUniqName);
      if (dbInstance.numNamedInstanceConns > 0) {
        dbInstance.numNamedInstanceConns--;
      }
    }
  }

  /**
   * Returns the boolean value indicating whether
   * the server generated events to be used for load balancing are enabled.
   * @return boolean the value indicating whether
   * the server generated events to be used to do load balancing are enabled.
   */
  public boolean isRuntimeLoadBalancingEnabled() {
    // Reads the flag without taking the lock used by the setter.
    return m_runtimeLoadBalancingEnabled.get();
  }

  /**
   * Sets the boolean value to enable the
   * server generated events to be used to do load balancing.
   *
   * @param RLBEnabled if TRUE, indicates ONS based events to be enabled
   * for doing load balancing.
   */
  public synchronized void setRuntimeLoadBalancingEnabled(boolean RLBEnabled)
  throws UniversalConnectionPoolException{
    // Setting true starts the RLB thread and builds the mix table; setting false only changes the
    // flag, and thread cleanup is done by terminateRuntimeLoadBalancing.
    logger.log(Level.FINEST, "runtimeLoadBalancingEnabled: {0}", RLBEnabled);
    m_runtimeLoadBalancingEnabled.set(RLBEnabled);
    if (RLBEnabled) {
      initRuntimeLoadBalancing(m_serviceName.get());
    }
  }

  /**
   * Initializes settings for using RLB including
   * starting and registering ONS issued event listener.
   *
   * @param serviceName Name of the service to which pool connections
   * are established
   */
  protected synchronized void initRuntimeLoadBalancing(String serviceName)
    throws UniversalConnectionPoolException {
    // The thread is built with the stored service name; the serviceName argument is only logged.
    logger.log(Level.FINEST, "serviceName: {0}", serviceName);
    synchronized (m_rlbEventHandlerThread) {
      // A thread that is already set is reused rather than replaced.
      if (m_rlbEventHandlerThread.get() == null) {
        m_rlbEventHandlerThread.set(new ONSRuntimeLBEventHandlerThread(m_serviceName.get(), this));
      }
    }
    // Starts it as a daemon only if it is not already alive.
    checkAndStartThread(m_rlbEventHandlerThread.get());
    // Builds the mix table only when none exists, so repeated calls keep the same table.
    generateMixTable();
  }

  /**
   * Terminates runtime load balancing,
   * prevents created threads to be active for load balancing.
   *
   */
  protected synchronized void terminateRuntimeLoadBalancing()
  throws UniversalConnectionPoolException {
    // Threads are cleaned up first, then the flag is cleared through
    // setRuntimeLoadBalancingEnabled(false), which starts nothing.
    logger.finest("terminateRuntimeLoadBalancing");
    cleanupRLBThreads();
    setRuntimeLoadBalancingEnabled(false);
  }

  /**
   * Sets the load balancing advisory event handler thread. This thread
   * is started when initializing runtime load balancing.
   *
   * @param rlbEventHandlerThread the runtime load balancing advisory event handler thread.
   *
   */
  protected void setRuntimeLoadBalancingEventHandlerThread(ONSRuntimeLBEventHandlerThread rlbEventHandlerThread) {
    // A thread set here is the one initRuntimeLoadBalancing starts instead of creating its own.
    logger.log(Level.FINEST, "runtimeLoadBalancingEventHandlerThread: {0}", rlbEventHandlerThread);
    synchronized(m_rlbEventHandlerThread) {
      m_rlbEventHandlerThread.set(rlbEventHandlerThread);
    }
  }

  protected void processDatabaseInstances() {
    logger.finest("process database instances");
    assert (null != m_dbInstanceInfoList);
    // The list updates its per-instance load-balancing data, using the retire queue and the shared
    // total counter.
    m_dbInstanceInfoList.processDatabaseInstanceList(m_instancesToRetireQueue, m_countTotal);

    // Enable the use of metrics-based policy
    setRCLBMetricsPolicyEnabled(true);
  }

  protected void gravitatePool() {
    return;
  }

  /**
   * Picks a connection for a borrow using the registered affinity callback: data-based affinity is
   * handled separately; otherwise an affinity context, if present and still valid, steers the
   * borrow to its instance, and RCLB chooses in all other cases.
   */
  public FailoverablePooledConnection selectConnectionPerRCLBAndAffinity(ConnectionRetrievalInfo cri)
  throws UniversalConnectionPoolException {
     logger.log(Level.FINEST, "ConnectionRetrievalInfo: {0}", cri);
     ConnectionAffinityCallback cbk = getConnectionAffinityCallback();

     // Separate the logic for data-based affinity
     if (cbk.getAffinityPolicy() == ConnectionAffinityCallback.AffinityPolicy.DATA_BASED_AFFINITY) {
       return selectConnectionPerDataBasedAffinity(cri);
     }

     // Logic for other policies 
     m_isInstanceAffinityEnabled =
     (cbk.getAffinityPolicy() == ConnectionAffinityCallback.AffinityPolicy.TRANSACTION_BASED_AFFINITY);
     Object appAffinityContext = cbk.getConnectionAffinityContext();
     FailoverablePooledConnection pc = null;
     // With no context, the connection comes from RCLB and a context for its instance is stored
     // for later borrows.
     if (appAffinityContext == null) {
       /* Application has no affinity context established. Now is the time to
        * load balance the connection request. Update the affinity context
        * so that the application's connection request for the next connection
        * will get a connection to the same database instance. For transaction
        * based affinity policy, the instance affinity flag is set in the context.
        */
       logger.log(Level.FINEST,"Application has no affinity context established");
       pc = selectConnectionPerRCLB(cri);
       logger.log(Level.FINEST,"Connection obtained based on RCLB: {0}", pc);
       if (pc != null) {
         OracleConnectionAffinityContext affinityContext =
           getUpdatedAffinityContextAfterRCLB(pc, m_isInstanceAffinityEnabled);
         if (affinityContext != null) {
             // A clone is stored, so the context passed to the callback is a separate object from
             // the one built here.
             cbk.setConnectionAffinityContext(affinityContext.clone());
             logger.log(Level.FINEST,"Application affinity context is now set.");
         } else {
             logger.log(Level.FINEST,"Application affinity context is not set.");
         }
       }
    } else {
      /* Application has affinity context established. If the context is for
       * instance affinity or the temporal affinity hint for the instance is set:
       *
       *   - if connection exists in pool to the same instance -> get it
       *   - else, go create a connection to that named instance -> get it
       *   - else, use RCLB to get a connection on other instance -> get it
       *
       * Otherwise the connection is load balanced and the application's
       * affinity context is updated.
       */
       logger.log(Level.FINEST,"Application has affinity context established");
       // The stored context is cast to the Oracle type, so a context of another type fails here.
       OracleConnectionAffinityContext affinityContext = (OracleConnectionAffinityContext)appAffinityContext;
       final String instanceName = affinityContext.getInstanceName();
       final String dbUniqName = affinityContext.getDatabaseUniqueName();
       final String serviceName = affinityContext.getServiceName();
       boolean isInstanceAffinityEnabled = affinityContext.isForInstanceAffinity();

       boolean affinityValue = false;
       // Temporal affinity applies only when the hint map holds true for this instance, service
       // and database key.
       if (!isInstanceAffinityEnabled) {
         final String instanceKey = generateDatabaseInstanceKey(instanceName, dbUniqName, serviceName);
         affinityValue = getConnectionAffinityValue(instanceKey);
       }

       // The context is followed either for instance affinity or for a true temporal hint;
       // otherwise the borrow is load balanced and counted as an affinity miss.
       boolean isAppAffinityContextValidToUse = (isInstanceAffinityEnabled || affinityValue);
       if (isAppAffinityContextValidToUse) {
          if (isInstanceAffinityEnabled) {
             logger.log(Level.FINEST,"Database instance affinity. Use application's affinity context.");
          } else { // affinityValue == true
             logger.log(Level.FINEST,"Temporal affinity. Use application's affinity context.");
          }
          logger.log(Level.FINEST,"Affinity context: instance={0}, service={1}, db={2}",
          new Object[]{instanceName, serviceName, dbUniqName});
          final RACInstance racInstance = new RACInstanceImpl(serviceName, instanceName, "", dbUniqName);
          // First try a connection already available in the pool on the affinity instance.
          pc = getRACCallback().getAvailableConnectionToInstance(cri, racInstance);
          logger.log(Level.FINEST,"Connection found matching affinity context: {0}", pc);

          if (pc == null) { 
            logger.log(Level.FINEST, "Affinity contexts match but no connection available to serviceName: {0}, instanceName: {1}, dbUniqueName: {2}", new Object[]{serviceName, instanceName, dbUniqName});

            // Next try opening a new connection to that instance, if the instance list allows it.
            pc = getConnectionToNamedInstance(instanceName, dbUniqName, isInstanceAffinityEnabled);
            logger.log(Level.FINEST,"Connection obtained to named instance: {0}", pc);
            if (pc == null) {
              // Last resort is RCLB on any instance, counted as a failed affinity borrow even when
              // it returns a connection.
              pc = selectConnectionPerRCLB(cri);
              logger.log(Level.FINEST,"Connection obtained based on RCLB: {0}", pc);
              if (null != pc) {
                OracleConnectionAffinityContext updatedAffinityContext =
                  getUpdatedAffinityContextAfterRCLB(pc, isInstanceAffinityEnabled);
                // Under instance affinity the context keeps its instance even though this borrow
                // went elsewhere; under temporal affinity it is replaced, with null when the new
                // instance's hint is false.
                if (!isInstanceAffinityEnabled) {
                  cbk.setConnectionAffinityContext(updatedAffinityContext);
                  logger.log(Level.FINEST,"Temporal affinity. Application affinity context is updated: {0}", 
                  updatedAffinityContext);
                }
              }
              incrementFailedAffinityBasedBorrowCount();
            } else {
              incrementSuccessfulAffinityBasedBorrowCount();
            }
          } else {
            incrementSuccessfulAffinityBasedBorrowCount();
          }
       } else { // affinityValue == false
          // A false hint for the context's instance means the borrow is load balanced and counted
          // as an affinity miss.
          pc = selectConnectionPerRCLB(cri);
          logger.log(Level.FINEST,"Connection obtained based on RCLB: {0}", pc);
          if (null != pc) {
            OracleConnectionAffinityContext updatedAffinityContext =
              getUpdatedAffinityContextAfterRCLB(pc, false);
            // The stored context moves to the instance RCLB chose, or null when that instance's
            // hint is false.
            cbk.setConnectionAffinityContext(updatedAffinityContext);
            logger.log(Level.FINEST,"Temporal affinity miss. Application affinity context is updated: {0}", 
            updatedAffinityContext);
          }
          incrementFailedAffinityBasedBorrowCount();
       }
    }
    logger.log(Level.FINEST,"method returns connection: {0}", pc);
    return pc;
  }

  /**
   * Builds a context naming the connection's instance, database, service and pool; for temporal
   * affinity it returns null when the instance's hint is false or missing, and for instance
   * affinity it always builds one.
   */
  private OracleConnectionAffinityContext getUpdatedAffinityContextAfterRCLB(
                                 FailoverablePooledConnection fpc, boolean isInstanceAffinityEnabled) {
    logger.log(Level.FINEST,"fpc: {0}, isInstanceAffinityEnabled: {1}", new Object[]{fpc, isInstanceAffinityEnabled});
    OracleConnectionAffinityContext updatedAffinityContext = null;
    boolean needToCreateAffinityContext = true;
    final String instanceName = fpc.getInstance();
    final String dbName = fpc.getDatabase();
    final String serviceName = fpc.getService();

    if (!isInstanceAffinityEnabled) {
      logger.log(Level.FINEST,"Checking affinity hint for this instance");
      final String instanceKey = generateDatabaseInstanceKey(instanceName, dbName, serviceName);
      if (!getConnectionAffinityValue(instanceKey)) {
        needToCreateAffinityContext = false;
      }
      if (!needToCreateAffinityContext) {
        logger.log(Level.FINEST, "Temporal Affinity hint is false");
      }
    }

    // A new context carries the pool name from the callback, so it names the pool that made it.
    if (needToCreateAffinityContext) {
      logger.log(Level.FINEST,"Creating temporary updated affinity context.");
      updatedAffinityContext = new OracleConnectionAffinityContext();
      updatedAffinityContext.setConnectionPoolID(getRACCallback().getPoolName());
      updatedAffinityContext.setInstanceName(instanceName);
      updatedAffinityContext.setDatabaseUniqueName(dbName);
      updatedAffinityContext.setServiceName(serviceName);
      // The instance affinity flag is set only for transaction-based affinity.
      if (isInstanceAffinityEnabled) {
         logger.log(Level.FINEST,"New context is for instance affinity.");
         updatedAffinityContext.setForInstanceAffinity(true);
      }
      logger.log(Level.FINEST,"New Affinity context created: {0}", updatedAffinityContext);
    }
    return updatedAffinityContext;
  }

  // Attempt to open new connection to the input named instance
  private FailoverablePooledConnection getConnectionToNamedInstance(
                        String instanceName, String dbUniqName, boolean isInstanceAffinityEnabled) {
    // Opens a connection to a specific instance when the list allows it and the instance has a
    // named-instance URL; any failure from the callback returns null.
    FailoverablePooledConnection fpc = null;
    if (m_dbInstanceInfoList.isNamedInstanceConnectingAllowed(
                                         instanceName, dbUniqName, isInstanceAffinityEnabled)) {
      final OracleDatabaseInstanceInfo dbInstance =
                           m_dbInstanceInfoList.getOracleDatabaseInstanceInfo(instanceName, dbUniqName);
      String namedInstanceUrl = dbInstance.namedInstanceUrl;
      if (dbInstance.namedInstanceUrl != null) {
        try {
          final RACInstance racInstance = new RACInstanceImpl(dbInstance);
          fpc = getRACCallback().openNewConnection(namedInstanceUrl, racInstance);
        } catch(Exception exc) {
          fpc = null;
          logger.throwing(getClass().getName(), "call to openNewConnection failed: ", exc);
        }
             
        // The connection is marked as named and counted on its instance; connectionClosed reverses
        // both when it closes.
        if (null != fpc) {
          fpc.setAsNamedInstanceConnection(); 
          dbInstance.numNamedInstanceConns++;
        }
      } else {
        logger.log(Level.FINEST,"URL invalid for connecting to named instance");
      }
    }
    return fpc;
  }

  /**
   * Maps the callback's partition id to a configured instance and borrows there: a good instance
   * gives a pooled or newly opened connection, a violating one falls back to RCLB, and a missing
   * or bad one remaps the partition through the mix table.
   */
  protected FailoverablePooledConnection selectConnectionPerDataBasedAffinity(ConnectionRetrievalInfo cri) 
  throws UniversalConnectionPoolException {
     logger.log(Level.FINEST, "ConnectionRetrievalInfo: {0}", cri); 
     DataBasedConnectionAffinityCallback cbk = (DataBasedConnectionAffinityCallback)getConnectionAffinityCallback();
     int partitionId = cbk.getPartitionId();
     FailoverablePooledConnection pc = null;

     if (partitionId >= 0) {
        logger.log(Level.FINEST, "Callback returns partition-id:{0}", partitionId);
        // Instance count used for the modulo below; instances are chosen by position in the list.
        final int configuredInstCardinality = m_dbInstanceInfoList.size();
        // Bad or missing instances remap the id through the mix table and try again, at most once
        // for each partition; then the borrow is a data-affinity miss. A good or a violating
        // instance ends the loop, with the connection found or the RCLB fallback's result, which
        // is null when the pool has no available connection.
        for (int remaps = 0; remaps < MIX_TABLE_SIZE; remaps++) {
           // E.g. partition 5000 with 3 instances: 5000 % 4096 = 904, and 904 % 3 = 1 selects the
           // instance at position 1.
           partitionId %= MIX_TABLE_SIZE;
           int instanceId = (partitionId % configuredInstCardinality);
           OracleDatabaseInstanceInfo dbInstance = m_dbInstanceInfoList.getOracleDatabaseInstanceInfo(instanceId);
           logger.log(Level.FINEST, "Partition-id={0}, dbinfo={1}", new Object[]{partitionId, dbInstance});
           if (dbInstance == null) {
              /* Instances are either not yet provisioned or the pool is shutting down */
              partitionId = m_mixTable[partitionId];
              logger.log(Level.FINEST,"Bad instance, dbinfo == null in table, remap to partition-id:{0}", partitionId);
              continue;
           }

           // Get the instance category
           OracleDatabaseInstanceInfoList.INSTANCE_CATEGORY_FOR_DATA_AFFINITY 
            instanceCategory = m_dbInstanceInfoList.getInstanceCategory(dbInstance);
           // Handle instance categories differently
           final String instanceName = dbInstance.instanceName;
           final String dbUniqName = dbInstance.databaseUniqName;
           final String serviceName = dbInstance.serviceName;

           switch(instanceCategory) {
             // A good instance counts as a successful affinity borrow if it yields a connection
             // from the pool or a newly opened one.
             case GOOD_INSTANCE:
               logger.log(Level.FINEST, "Data-based affinity. Found good instance based on partition-id.");
               logger.log(Level.FINEST,"Partition-id={0}, Good instance: instance={0}, service={1}, db={2}", 
               new Object[]{partitionId, instanceName, serviceName, dbUniqName});
               final RACInstance racInstance = new RACInstanceImpl(serviceName, instanceName, "", dbUniqName);
               pc = getRACCallback().getAvailableConnectionToInstance(cri, racInstance);
               logger.log(Level.FINEST,"Available connection found in chosen good instance: {0}", pc);
               if (pc == null) {
                 // Case 3: Found good instance but no connection available
                 logger.log(Level.FINEST, "Found good instance but no connection available to serviceName: {0}, instanceName: {1}, dbUniqueName: {2}", new Object[]{serviceName, instanceName, dbUniqName});

                 // Case 4: Attempt to open new connection to the named instance
                 pc = getConnectionToNamedInstance(instanceName, dbUniqName, true);
                 logger.log(Level.FINEST,"Connection obtained to named instance: {0}", pc);
                 if (pc == null) {
                   pc = selectConnectionPerRCLB(cri);
                   logger.log(Level.FINEST,"Connection obtained based on RCLB: {0}", pc);
                   incrementFailedAffinityBasedBorrowCount();
                 } else {
                   incrementSuccessfulAffinityBasedBorrowCount();
                 }
               } else {
                   incrementSuccessfulAffinityBasedBorrowCount();
               }
               break;

             // A violating instance is not remapped; the borrow goes to RCLB and counts as an
             // affinity miss.
             case VIOLATING_INSTANCE:
               // Case 2: Violating instance
               logger.log(Level.FINEST,"Violating instance: instance={0}, service={1}, db={2}", new Object[]{partitionId, instanceName, serviceName, dbUniqName});
               pc = selectConnectionPerRCLB(cri);
               logger.log(Level.FINEST,"Connection obtained based on RCLB: {0}", pc);
               incrementFailedAffinityBasedBorrowCount();
               break;

             case BAD_INSTANCE:
               // Case 1: Bad instance
               partitionId = m_mixTable[partitionId];
               logger.log(Level.FINEST,"Bad instance, service: {0}, instance: {1}, db: {2}; remap to partition-id:{3}", 
               new Object[]{serviceName, instanceName, dbUniqName, partitionId});
          }

          // Only a bad instance continues the loop; the other categories have already settled pc.
          if (instanceCategory != OracleDatabaseInstanceInfoList.INSTANCE_CATEGORY_FOR_DATA_AFFINITY.BAD_INSTANCE) {
             break;
          }
        } // end for
     } else { 
        // Incorrect partition-id, consider data-affinity miss  
        logger.log(Level.FINEST, "Callback returns incorrect partition-id.");
     }
     logger.log(Level.FINEST, "method returns connection: {0}", pc);
     return pc;
  }


  // Generate mixing table using irreducible polynomial x12+x3+1 over GF(2) 
  private void generateMixTable() {
    // Generated once; a later call keeps the existing table until destroyMixTable clears it.
    if (m_mixTable != null) { // already generated
       return;
    }

    // Generate anti-log table; overflow allowed 
    int[] alog = new int[MIX_TABLE_SIZE];
    // Each step multiplies by 3 in the field: 1, then (1<<1)^1 = 3, then (3<<1)^3 = 5, then
    // (5<<1)^5 = 15.
    alog[0] = 1;
    for(int i=1; i < MIX_TABLE_SIZE; i++) { 
       alog[i] = (alog[i-1] << 1) ^ alog[i-1]; // shift left 1, add original
       // A product reaching bit 12 is reduced by XOR with the polynomial, which clears that bit
       // and keeps values below 4096.
       if ((alog[i] & MIX_TABLE_SIZE) != 0) {  // modulo reduction
          alog[i] ^= IRREDUCIBLE_POLYNOMIAL;   // XOR reduction
       }
    }
    // Generate log table
    int[] log = new int[MIX_TABLE_SIZE];
    // Inverts the power table so that log[v] gives the exponent that produced v; a value reached
    // more than once keeps the last exponent written.
    for(int i=0; i < MIX_TABLE_SIZE; i++) { 
       log[alog[i]] = i;
    }
    // Zero is never a power, so it is given the exponent past the end to keep it distinct.
    log[0] = MIX_TABLE_SIZE;

    int[] mix = new int[MIX_TABLE_SIZE];

    // Chains consecutive field values: the slot for log of v-1 minus one gets log of v minus one,
    // so mix steps a partition id to the id of the next value.
    for(int i=1; i < MIX_TABLE_SIZE; i++) { 
       mix[log[i-1]-1] = log[i]-1;
    }
    // Closes the chain from the last value back to zero.
    mix[log[MIX_TABLE_SIZE-1]-1] = log[0]-1;

    // Update m_mixTable		
    m_mixTable = mix;
  }

  /**
   * The next initRuntimeLoadBalancing rebuilds the table.
   */
  private void destroyMixTable() {
    m_mixTable = null;
  }

  /**
   * Chooses an available connection: the instance list's metrics-based choice when the metrics
   * policy is on and the list's good group is usable, otherwise a random-start scan of the pool's
   * available connections.
   */
  public FailoverablePooledConnection selectConnectionPerRCLB(ConnectionRetrievalInfo cri) throws UniversalConnectionPoolException {
     logger.log(Level.FINEST, "ConnectionRetrievalInfo: {0}", cri);
     assert (null != m_dbInstanceInfoList);

     FailoverablePooledConnection pc = null;
     final boolean useRLBMetricsPolicy =
       (isRCLBMetricsPolicyEnabled() && (m_dbInstanceInfoList.size() > 0)
        && m_dbInstanceInfoList.useGoodGroup());

     // A null from the metrics path is returned as is; the random scan runs only when the metrics
     // policy is not used.
     if (useRLBMetricsPolicy) {
       pc = m_dbInstanceInfoList.selectConnectionPerRLBMetrics(cri, this);
     }

     if (!useRLBMetricsPolicy) {
       final Collection<FailoverablePooledConnection> conns = getRACCallback().getAvailableConnections(cri);
        
       // With no available connections it returns null without changing any counter.
       if ((conns != null) && (0 != conns.size())) {
          final int sz = conns.size();
          final int pos = m_rand.nextInt(sz);
          Iterator<FailoverablePooledConnection> iter = conns.iterator();

          // The iterator is advanced to a random start, e.g. size 5 and position 3 skip three
          // entries, so the scan then visits positions 3, 4, 0, 1, 2.
          for (int i = 0; i < ((pos + sz) % sz); i++) {
              iter.next();
          }

          //close the connections that are in invalid state
          List<FailoverablePooledConnection> connsToClose = new ArrayList<FailoverablePooledConnection>();

          for (int i = 0; i < sz; i++) {
              // Restarts the iterator at the end so every connection is visited once from the
              // random start.
              if (!iter.hasNext()) {
                 iter = conns.iterator();
              }
              final FailoverablePooledConnection tmpPc = iter.next();
              UniversalPooledConnectionStatus status = tmpPc.getStatus();
              // Only connections in normal status are candidates; others are skipped without being
              // closed.
              if (status.equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
                //check for the connection state on borrow
                //if config property is set to enable
                boolean needValidateOnBorrow = getRACCallback().getValidateConnectionOnBorrow();
                boolean validateResult = true;
                if (needValidateOnBorrow) {
                 validateResult = getRACCallback().isValid(tmpPc);
                }
                if (!needValidateOnBorrow || validateResult) {
                  pc = tmpPc;
                  break;
                } else {
                  // A normal connection that fails validation on borrow is collected and closed
                  // after the scan, and the scan moves on.
                  connsToClose.add(tmpPc);
                }
              }
          }
          //close the connections marked for harvesting
          for (FailoverablePooledConnection invalidFPC: connsToClose) {
            try {
            invalidFPC.close(false);
            } catch (UniversalConnectionPoolException exc) {
              logger.log(Level.FINEST,"closing connection failed", exc);
            }
          }
          // Counted after any scan of a non-empty collection, whether or not a connection was
          // found.
          incrementFailedRCLBBasedBorrowCount();
       } else {
          return pc;
       }
     } 
     return pc;
  }

  /**
   * Shuts down the load-balancing machinery and drops the mix table; the gravitate thread is
   * interrupted and waited for, and an interrupt during that wait is only logged.
   */
  protected void cleanupRLBThreads() {
    logger.finest("cleanupRLBThreads");
    synchronized(m_rlbEventHandlerThread) {
      ONSRuntimeLBEventHandlerThread rlbEventHandlerThread = m_rlbEventHandlerThread.get();
      if (rlbEventHandlerThread != null) {
        // The RLB thread is only told to terminate and is not joined; its reference is cleared so
        // that initRuntimeLoadBalancing makes a new one.
        rlbEventHandlerThread.setTerminate(true);
        m_rlbEventHandlerThread.set(null);
      }
    }
    synchronized(m_gravitatePoolThread) {
      OracleGravitateConnectionPoolThread gravitatePoolThread = m_gravitatePoolThread.get();
      if (null != gravitatePoolThread) {
        try {
          gravitatePoolThread.interrupt();
          gravitatePoolThread.join();
        } catch (InterruptedException ie) {
          logger.log(Level.FINEST,"joining threads", ie);
        }
        m_gravitatePoolThread.set(null);
      }
    }
    // The table is rebuilt by the next initRuntimeLoadBalancing.
    destroyMixTable();
  }

  /**
   * Starts the thread as a daemon if it is not alive; a thread that has already finished cannot be
   * restarted, and the IllegalThreadStateException this raises is only logged.
   */
  protected void checkAndStartThread(Thread thr) {
    try {
      if (!thr.isAlive()) {
        thr.setDaemon(true);
        thr.start();
      }
    } catch (IllegalThreadStateException ie) {
      logger.log(Level.FINEST,"starting thread", ie);
    }
  }

  /**
   * Returns the first normal, valid connection that belongs to the given instance and database;
   * connections failing validation on borrow are closed after the scan, and null means no match.
   */
  FailoverablePooledConnection selectConnectionFromArray(Collection<FailoverablePooledConnection> conns, OracleDatabaseInstanceInfo dbInstance) {
      logger.log(Level.FINEST,"{0}, {1}", new Object[]{conns, dbInstance.instanceName});
      FailoverablePooledConnection pc = null;

      final int sz = conns.size();
      int numToClose = 0;
      // Sized to the whole collection since, at worst, every connection fails validation.
      FailoverablePooledConnection[] connectionsToClose = new FailoverablePooledConnection[sz];
      for (final FailoverablePooledConnection conn : conns) {
        UniversalPooledConnectionStatus status = conn.getStatus();
        if (!status.equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
          continue;
        }
        //check for the connection state on borrow
        //if enabled in configuration
        boolean needValidateOnBorrow = getRACCallback().getValidateConnectionOnBorrow();
        boolean validateResult = true;
        if (needValidateOnBorrow) {
         validateResult = getRACCallback().isValid(conn);
        }
        //not a valid connection
        if (needValidateOnBorrow && !validateResult) {
           //mark for closing the connection
           connectionsToClose[numToClose] = conn;
           numToClose++;
           continue;
        }
        // Matches use sameOrEqual, so two null names also match.
        if (Util.sameOrEqual(conn.getDatabase(), dbInstance.databaseUniqName) &&
              Util.sameOrEqual(conn.getInstance(), dbInstance.instanceName)) {
          pc = conn;
          break;
        }
      }
      //close the connections marked for harvesting
      for (int j = 0; j < numToClose; j++) {
        try {
          connectionsToClose[j].close(false);
        } catch (UniversalConnectionPoolException exc) {
          logger.log(Level.FINEST,"closing connection failed", exc);
        }
      }
      logger.log(Level.FINEST,"pc: {0}, serviceName: {1}, instanceName: {2},numberOfConnectionsCount: {3},attemptedConnRequestCount: {4},totalConnections: {5}",new Object[]{pc, m_serviceName.get(), dbInstance.instanceName, dbInstance.numberOfConnectionsCount, dbInstance.attemptedConnRequestCount, getRACCallback().getTotalConnectionsCount()});
      return pc;
  }

  public long getSuccessfulAffinityBasedBorrowCount() {
    return m_successfulAffinityBasedBorrowCount.get();
  }

  public long getFailedAffinityBasedBorrowCount() {
    return m_failedAffinityBasedBorrowCount.get();
  }

  public long getSuccessfulRCLBBasedBorrowCount() {
    return m_successfulRCLBBasedBorrowCount.get();
  }

  public long getFailedRCLBBasedBorrowCount() {
    return m_failedRCLBBasedBorrowCount.get();
  }

  protected void incrementSuccessfulAffinityBasedBorrowCount() {
    m_successfulAffinityBasedBorrowCount.incrementAndGet();
  }

  protected void incrementFailedAffinityBasedBorrowCount() {
    m_failedAffinityBasedBorrowCount.incrementAndGet();
  }

  protected void incrementSuccessfulRCLBBasedBorrowCount() {
    m_successfulRCLBBasedBorrowCount.incrementAndGet();
  }

  protected void incrementFailedRCLBBasedBorrowCount() {
    m_failedRCLBBasedBorrowCount.incrementAndGet();
  }

  boolean isRCLBMetricsPolicyEnabled() {
    return m_rclbMetricsPolicyEnabled.get();
  }

  void setRCLBMetricsPolicyEnabled(boolean metricsPolicyEnabled) {
    logger.log(Level.FINEST, "RCLB metrics policy enabled: {0}", metricsPolicyEnabled);
    m_rclbMetricsPolicyEnabled.set(metricsPolicyEnabled);
  }

  int getDatabaseVersion() {
    return m_dbVersion.get();
  }

  /**
   * compareAndSet keeps the first value stored while the field is zero, so the version is fixed by
   * the first call.
   */
  void setDatabaseVersion(int version) {
    m_dbVersion.compareAndSet(0, version);
  }

  public void registerConnectionAffinityCallback(final ConnectionAffinityCallback cbk) throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "ConnectionAffinityCallback: {0}", cbk);
    m_connectionAffinityCallback = cbk;
  }

  /**
   * The argument is not checked: any call removes the callback and clears all temporal hints.
   */
  public void unregisterConnectionAffinityCallback(final ConnectionAffinityCallback cbk) throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "ConnectionAffinityCallback: {0}", cbk);
    m_connectionAffinityCallback = null;
    m_affinityMap.clear();
    logger.finest("Affinity hints cleared in the pool.");
  }

  public synchronized ConnectionAffinityCallback getConnectionAffinityCallback() {
    return m_connectionAffinityCallback;
  }

  /**
   * A later hint for the same key replaces the earlier one.
   */
  void setConnectionAffinityValue(String instanceKey, boolean newValue) {
    logger.log(Level.FINEST,"instanceKey: {0}, newValue: {1}",new Object[]{instanceKey, newValue});
    assert (null != instanceKey);
    m_affinityMap.put(instanceKey, newValue);
  }

  boolean getConnectionAffinityValue(final String instanceKey) {
    logger.log(Level.FINEST,"instanceKey: {0}",instanceKey);
    assert (null != instanceKey);
    boolean affinityValue = false;
    Boolean lookupValue = m_affinityMap.get(instanceKey);
    if (lookupValue == null) {
      logger.log(Level.FINEST,"instance/context not in map, lookup returns null");
    }
    // A missing key reads as false, so an instance with no hint gets no temporal affinity.
    affinityValue = (lookupValue != null) ? lookupValue.booleanValue() : false;
    logger.log(Level.FINEST,"returns: {0}",affinityValue);
    return affinityValue;
  }

  /**
   * E.g. instance "i1", database "db1" and service "svc" give "i1##db1##svc"; a null part appears
   * as "null".
   */
  String generateDatabaseInstanceKey(String instanceName, String dbName, String serviceName) {
    return (instanceName + "##" + dbName + "##" + serviceName);
  }

  /**
   * Applies a load-balancing event: each instance's percent and status flag go into the list,
   * temporal hints are stored unless the policy is transaction based, the list is reprocessed, and
   * the callback is notified.
   */
  void handleLoadBalancingEvent(final OracleLoadBalancingEvent rlbEvent) throws UniversalConnectionPoolException {
    logger.log(Level.FINEST,"rlbEvent: {0}",rlbEvent);
    String instNameKey = null;
    String dbUniqNameKey = null;
    boolean isInstanceAffinityEnabled = false;
    final ConnectionAffinityCallback cbk = getConnectionAffinityCallback();
    // With no affinity callback the hints are still recorded, as for temporal affinity.
    if (cbk != null) {
      isInstanceAffinityEnabled = (cbk.getAffinityPolicy() == 
          ConnectionAffinityCallback.AffinityPolicy.TRANSACTION_BASED_AFFINITY);
    } else {
      isInstanceAffinityEnabled = false;
    }

    final Set<RACInstance> racInstances = rlbEvent.getRACInstances();
    for (final RACInstance racInstance : racInstances) {
      instNameKey = racInstance.getInstance();
      dbUniqNameKey = racInstance.getDatabase();
      final OracleDatabaseInstanceInfo tmpInstance =
        new OracleDatabaseInstanceInfo(dbUniqNameKey, instNameKey);
      tmpInstance.percent = racInstance.getPercent();
      // The flag is the status ordinal plus one, so the first status value gives 1.
      tmpInstance.flag = racInstance.getInstanceStatus().ordinal() + 1;
      tmpInstance.serviceName = m_serviceName.get();
      // Passed as a load-balancing update that neither adds nor removes a connection.
      updateDatabaseInstanceInfo(tmpInstance, false, false); 
      if (!isInstanceAffinityEnabled) {
        final String instanceKey = 
              generateDatabaseInstanceKey(instNameKey, dbUniqNameKey, m_serviceName.get());
        // The hint is read from RACInstanceImpl, so each instance in the event is cast to that
        // type.
        setConnectionAffinityValue(instanceKey, (((RACInstanceImpl)racInstance).getAffinityHint()));
      }
    }

    // Reprocessing the list also turns on the metrics policy used by selectConnectionPerRCLB.
    processDatabaseInstances();

    // Notify the callback of the load balancing event
    getRACCallback().lbaEventOccurred(rlbEvent);
  }
}
