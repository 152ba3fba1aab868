package oracle.repackaged.ucp.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.AbandonedConnectionTimeoutCallback;
import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.ConnectionFactoryAdapter;
import oracle.repackaged.ucp.ConnectionLabelingCallback;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.TimeToLiveConnectionTimeoutCallback;
import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerBase;
import oracle.repackaged.ucp.util.Task;
import oracle.repackaged.ucp.util.TaskHandle;
import oracle.repackaged.ucp.util.TimerHandle;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTaskBase;
import oracle.repackaged.ucp.util.UCPTimerTaskImpl;
import oracle.repackaged.ucp.util.UniqueIdentifier;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Common base class for all the pool classes
 * <p>
 * Holds the pool wide configuration properties maintained by this class and
 * its subclasses: the pool name ({@code DEFAULT_POOLNAME_PREFIX},
 * {@code m_poolName}), the pool sizes ({@code DEFAULT_INITIAL_POOL_SIZE},
 * {@code DEFAULT_MIN_POOL_SIZE}, {@code DEFAULT_MAX_POOL_SIZE},
 * {@code m_initialPoolSize}, {@code m_minPoolSize}, {@code m_maxPoolSize}),
 * the timeouts ({@code DEFAULT_INACTIVE_CONNECTION_TIMEOUT},
 * {@code DEFAULT_ABANDONED_CONNECTION_TIMEOUT}, {@code DEFAULT_TIMEOUT_CHECK_INTERVAL},
 * {@code DEFAULT_CONNECTION_WAIT_TIMEOUT}, {@code DEFAULT_TIME_TO_LIVE_CONNECTION_TIMEOUT}
 * and the matching fields) and connection harvesting
 * ({@code DEFAULT_CONNECTION_HARVEST_TRIGGER_COUNT},
 * {@code DEFAULT_CONNECTION_HARVEST_MAX_COUNT},
 * {@code m_connectionHarvestTriggerCount},
 * {@code m_connectionHarvestMaxCount} and
 * {@code m_connectionHarvestTimer}).
 * <p>This class also holds the lifecycle state, the pool statistics counters
 * and the queue used by pooled connection requests: {@code m_borrowRequestQueue}.
 */
public abstract class UniversalConnectionPoolBase implements UniversalConnectionPool, Failoverable
{
	private static final Logger logger = UCPLoggerFactory.createLogger(UniversalConnectionPoolBase.class.getCanonicalName());

	/**
	 * The value of the default initial pool size
	 */
	public static final int DEFAULT_INITIAL_POOL_SIZE = 0;

	/**
	 * The value of the default min pool size
	 */
	public static final int DEFAULT_MIN_POOL_SIZE = 0;

	/**
	 * The value of the default max pool size
	 */
	public static final int DEFAULT_MAX_POOL_SIZE = Integer.MAX_VALUE;

	/**
	 * The value of the default inactive connection timeout
	 */
	public static final int DEFAULT_INACTIVE_CONNECTION_TIMEOUT = 0;

	/**
	 * The value of the default timer interval
	 */
	public static final int DEFAULT_TIMEOUT_CHECK_INTERVAL = 30;

	/**
	 * The default value of the abandoned connection timeout
	 */
	public static final int DEFAULT_ABANDONED_CONNECTION_TIMEOUT = 0;

	/**
	 * The default value of the connection wait timeout
	 */
	public static final int DEFAULT_CONNECTION_WAIT_TIMEOUT = 3;

	/**
	 * The default value of the time to live connection timeout
	 */
	public static final int DEFAULT_TIME_TO_LIVE_CONNECTION_TIMEOUT = 0;

	/**
	 * The default value of the "validate connection on borrow" property
	 */
	public static final boolean DEFAULT_VALIDATE_BORROWED_CONNECTION = false;

	/**
	 * The default value of the connection harvest trigger count
	 */
	public static final int DEFAULT_CONNECTION_HARVEST_TRIGGER_COUNT = Integer.MAX_VALUE;

	/**
	 * The default value of the harvest max count
	 */
	public static final int DEFAULT_CONNECTION_HARVEST_MAX_COUNT = 1;

	/**
	 * The default prefix of the pool name
	 */
	public final static String DEFAULT_POOLNAME_PREFIX = "UniversalConnectionPool-";

	/**
	 * The life cycle state included the following states: {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_STOPPED},
	 * {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_STOPPING},  {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_FAILED},
	 * {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_STARTING}, {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_RUNNING}
	 */
	protected AtomicReference<UniversalConnectionPoolLifeCycleState> m_lifeCycleState = new AtomicReference<UniversalConnectionPoolLifeCycleState>(
			UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED);

	/**
	 * Pool sizes are atomics so that getters can read them without the lock. The setters still
	 * synchronize so that the log and the check stay together with the write.
	 */
	private AtomicInteger m_initialPoolSize = new AtomicInteger(
			DEFAULT_INITIAL_POOL_SIZE);

	private AtomicInteger m_minPoolSize = new AtomicInteger(
			DEFAULT_MIN_POOL_SIZE);

	/**
	 * whether pool growing is to be skipped
	 */
	protected final AtomicBoolean m_skipPoolGrowing = new AtomicBoolean(false);

	/**
	 * Maximum number of physical/logical connections are kept in the pool.
	 */
	private AtomicInteger m_maxPoolSize = new AtomicInteger(
			DEFAULT_MAX_POOL_SIZE);

	/** The inactive connection timeout property */
	private int m_inactiveConnectionTimeout = DEFAULT_INACTIVE_CONNECTION_TIMEOUT;

	/**
	 * Inactive connection timeout, abandoned connection timeout, time to live
	 * connection timeout and connection harvesting timers share the same check
	 * interval
	 */
	private int m_timeoutCheckInterval = DEFAULT_TIMEOUT_CHECK_INTERVAL;

	/** The abandoned connection timeout property */
	private int m_abandonedConnectionTimeout = DEFAULT_ABANDONED_CONNECTION_TIMEOUT;

	/** The connection wait timeout property */
	private AtomicInteger m_connectionWaitTimeout = new AtomicInteger(
			DEFAULT_CONNECTION_WAIT_TIMEOUT);

	/**
	 * The number of connections created
	 */
	private final AtomicInteger m_numConnectionsCreated = new AtomicInteger(0);

	/** The number of physical connections that have been closed */
	private final AtomicInteger m_numConnectionsClosed = new AtomicInteger(0);

	/** The time to live connection timeout property */
	private int m_timeToLiveConnectionTimeout = DEFAULT_TIME_TO_LIVE_CONNECTION_TIMEOUT;

	/** Setting whether to validate connection on borrow */
	private AtomicBoolean m_validateConnectionOnBorrow = new AtomicBoolean(
			DEFAULT_VALIDATE_BORROWED_CONNECTION);

	/** The connection harvest trigger count property */
	private AtomicInteger m_connectionHarvestTriggerCount = new AtomicInteger(
			DEFAULT_CONNECTION_HARVEST_TRIGGER_COUNT);

	/**
	 * The max connection reuse time is in seconds. A value of 0 means no limit, and in that case
	 * no replacement timer is scheduled.
	 */
	private AtomicLong m_maxConnectionReuseTime = new AtomicLong(0);

	private AtomicInteger m_maxConnectionReuseCount = new AtomicInteger(0);

	/** The connection harvest max count property */
	private AtomicInteger m_connectionHarvestMaxCount = new AtomicInteger(
			DEFAULT_CONNECTION_HARVEST_MAX_COUNT);

	/** The connection factory */
	private final ConnectionFactoryAdapter m_connectionFactoryAdapter;

	/**
	 * Pool wide connection retrieval information required by connection factory
	 * to create a connection
	 */
	private ConnectionRetrievalInfo m_defaultConnectionRetrievalInfo = null;

	/** connection labeling callback */
	protected ConnectionLabelingCallback m_connectionLabelingCallback = null;

	/** connection affinity callback */
	protected ConnectionAffinityCallback m_connectionAffinityCallback = null;

	/** Abandoned connection timeout timer */
	private TimerHandle m_abandonedConnectionTimer = null;

	/** Inactive connection timer */
	private TimerHandle m_inactiveConnectionTimer = null;

	/** Time to live connection timer */
	private TimerHandle m_timeToLiveConnectionTimer = null;

	/** Connection harvesting timer */
	private TimerHandle m_connectionHarvestTimer = null;

	/**
	 * whether failover event is enabled, false by default
	 */
	private boolean m_failoverEnabled = false;

	/** The pool name property */
	private String m_poolName = new UniqueIdentifier(DEFAULT_POOLNAME_PREFIX).toString();

	/** Abandoned connection */
	private final AtomicInteger m_abandonedConnectionsCount = new AtomicInteger(0);

	/** Cumulative number of connections that have been returned  */
	final AtomicLong m_cumulativeReturnedConnectionCount = new AtomicLong(0);

	/** Cumulative number of connections that have been borrowed  */
	final AtomicLong m_cumulativeConnectionBorrowedCount = new AtomicLong(0);

	/** Cumulative number of times connection
	 * requests were successfully served by threads in waiting state */
	final AtomicLong m_cumulativeSuccessfulConnectionWaitCount = new AtomicLong(0);

	/** Cumulative number of times connection
	 * requests were unsuccessfully served by threads in waiting state */
	final AtomicLong m_cumulativeFailedConnectionWaitCount = new AtomicLong(0);

	/** The peak number of connections */
	AtomicInteger m_peakConnectionsCount = new AtomicInteger();

	/** The cumulative number of connections created */
	AtomicInteger m_cumulativeConnectionsCreated = new AtomicInteger();

	/** Cumulative connection wait time for successful requests */
	final AtomicLong m_cumulativeSuccessfulConnectionWaitTime = new AtomicLong(0);

	/** Cumulative connection wait time for failed connection requests */
	final AtomicLong m_cumulativeFailedConnectionWaitTime = new AtomicLong(0);

	/** The longest amount of time a connection
	 * request waited so far */
	AtomicLong m_peakConnectionWaitTime = new AtomicLong();

	/** The number of borrow requests in the queue */
	final AtomicInteger m_pendingRequestsCount = new AtomicInteger(0);

	/** The sum of time for which each connection is kept by a borrower */
	final AtomicLong m_cumulativeConnectionUseTime = new AtomicLong(0);

	/**
	 * This is an integer average of the borrowed count, updated every two minutes by the averaging
	 * timer and cleared with the non-cumulative statistics.
	 */
	private final AtomicInteger m_averageBorrowedConnectionsCount = new AtomicInteger(0);

	private TimerHandle m_averageBorrowedConnectionsTimer = null;

	private TimerHandle m_replaceNonReusableConnectionsTimer = null;

	/** thread pool size. */
	public static final int THREAD_POOL_SIZE = 24;

	/** number of running pools */
	private static final AtomicInteger m_poolsRunning = new AtomicInteger(0);

	/** The queue of pending borrow requests */
	final BorrowRequestQueue m_borrowRequestQueue = new BorrowRequestQueue();

	/**
	 * {@link UniversalConnectionPoolBase} constructor
	 *
	 * @param connectionFactoryAdapter
	 *          The connection pool factory
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown out when connectionFactoryAdapter is null.
	 */
	UniversalConnectionPoolBase(ConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException
	{
		// A factory adapter is required. It is told about this pool so that it can call back into
		// it, and it cannot be replaced after construction.
		if (null == connectionFactoryAdapter)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_NULL);

		m_connectionFactoryAdapter = connectionFactoryAdapter;
		m_connectionFactoryAdapter.setUniversalConnectionPool(this);
	}

	/**
	 * Submit a task to the task manager of the UCP Manager and executes it
	 * asynchronously. Note: The caller "MAY" ignore the return value which is
	 * of the type TaskHandle.
	 *
	 * @param task The task to be dispatched
	 * @return The handle associated with the submitted task.
	 */
	public static TaskHandle submitWTPTask(Task task)
	{
		// The task runs asynchronously on the shared task manager, which the first pool to start
		// brings up. Tasks submitted while no pool is running depend on that manager's state.
		return UniversalConnectionPoolManagerBase.getTaskManager().submitTask(task);
	}

	/**
	 * Returns an array consists of all the in-use connections (if any)
	 * This array must not be exposed to user code.
	 *
	 * @return an array consists of all the in-use connections (if any)
	 */
	abstract protected UniversalPooledConnection[] getInUseConnectionsArray();

	/** Connection borrowing & recycling methods: */

	/**
	 * Borrow a connection from the pool with the given
	 * connectionRetrievalInfo.
	 *
	 * @return borrowed connection
	 * @param connectionRetrievalInfo
	 *          The connection retrieval information for connection retrieval
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when connections cannot be borrowed from
	 *           the pool due to connection pool failure.
	 */
	public abstract UniversalPooledConnection borrowConnection(
			ConnectionRetrievalInfo connectionRetrievalInfo)
			throws UniversalConnectionPoolException;

	/**
	 * Get physical connection from the underlying connection factory
	 *
	 * @param connectionRetrievalInfo
	 *          The connection retrieval information object
	 * @return The pooled connection wrapping the physical connection
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when connections cannot be obtained.
	 */
	protected abstract UniversalPooledConnection createOnePooledConnection(
			ConnectionRetrievalInfo connectionRetrievalInfo) throws UniversalConnectionPoolException;

	/**
	 * Return the connection back to the pool.
	 *
	 * @param pooledConnection
	 *          The connection to be returned back
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the borrowed connection cannot be
	 *           returned back to the pool.
	 */
	public abstract void returnConnection(UniversalPooledConnection pooledConnection)
			throws UniversalConnectionPoolException;

	/**
	 * Close the connection.
	 *
	 * @param pooledConnection
	 *          The connection to be closed
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the borrowed connection cannot be closed
	 */
	public abstract void closeConnection(UniversalPooledConnection pooledConnection)
			throws UniversalConnectionPoolException;

	/**
	 * Add one connection to the available connection cache
	 *
	 * @param pooledConnection
	 *          The connection to be added to the cache
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when connection cannot be cached
	 */
	protected abstract void addOneAvailableConnection(
			UniversalPooledConnection pooledConnection) throws UniversalConnectionPoolException;

	/**
	 * Removes one available connection from the pool and closes it
	 *
	 * @param pooledConnection
	 *          the pooled connection to be removed and closed
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the pooledConnection cannot be removed
	 */
	public abstract void removeAndCloseOneAvailableConnection(
			UniversalPooledConnection pooledConnection) throws UniversalConnectionPoolException;

	/**
	 * Purge the connection pool. Purging pool means closing all the available
	 * connections.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the pool cannot be purged.
	 */
	public abstract void purge() throws UniversalConnectionPoolException;

	/**
	 * Refresh the connections of the pool.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the pool cannot be refreshed
	 */
	public abstract void refresh() throws UniversalConnectionPoolException;

	/**
	 * Recycle the connection pool.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the pool cannot be recycled.
	 */
	public abstract void recycle() throws UniversalConnectionPoolException;

	/**
	 * Get all the connections required to fill the initial pool size
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown if the pool sizes are invalid or the
	 *           initial connections cannot be created.
	 */
	public void getInitialConnections() throws UniversalConnectionPoolException
	{
		// The sizes are validated under the lock, but they are read again afterwards without it. A
		// size changed concurrently after validation is not checked again here.
		synchronized (this)
		{
			validatePoolSizes();
		}

		int initialPoolSize = getInitialPoolSize();
		// With an initial size of 0, no connections are created, and no default retrieval info is
		// required.
		if (initialPoolSize > 0)
		{
			// Initial connections need the default connection retrieval info.
			if (null != m_defaultConnectionRetrievalInfo)
			{
				// Now ask factory to create the initial connections.
				if (addNewConnections(
						m_defaultConnectionRetrievalInfo, initialPoolSize) == false)

				{
					UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INSUFFICIENT_INITIAL_CONNECTIONS);
				}
			} else
			{
				// A positive initial size requires a default retrieval info, because the initial
				// connections have no borrower to supply one.
				UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_RETRIEVAL_CREDENTIALS);
			}
		}
	}

	/**
	 * grows the pool to the given size.
	 *
	 * @param sizeToGrow
	 *          the target pool size to grow to
	 */
	public abstract void growPool(int sizeToGrow);

	/**
	 * grows the pool to the given size asynchronously.
	 *
	 * @param sizeToGrow
	 *          the target pool size to grow to
	 * @param usingCris
	 *          a list of connection retrieval information
	 */
	public abstract void growPool(int sizeToGrow, List<ConnectionRetrievalInfo> usingCris);

	/**
	 * reduces the pool to the given size asynchronously.
	 *
	 * @param sizeToShrink
	 *          the target pool size to shrink to
	 */
	protected abstract void reducePool(int sizeToShrink);

	/**
	 * <p>
	 * Adds more connections to the connection pool if needed.
	 *
	 * @param connectionRetrievalInfo
	 *          The given connection retrieval info
	 * @param numberOfConnections
	 *          The total number of connections to be created
	 * @return <code>true</code> if the connection pool has created minimal or
	 *         more connections, <code>false</code> if partial or none
	 *         connections are created successfully
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the connections cannot be added
	 */
	public abstract boolean addNewConnections(ConnectionRetrievalInfo connectionRetrievalInfo,
			int numberOfConnections) throws UniversalConnectionPoolException;

	/**
	 * Reconfigure the pool with the given properties. No-op in this class.
	 *
	 * @param properties The property object
	 */
	public synchronized void reconfigure(Properties properties)
			throws UniversalConnectionPoolException
	{
		/* Resources and Failover options are specific to subclasses and
		 * must be handled by subclasses if necessary
		 */
	}

	/**
	 * Start the connection pool
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the universal connection pool has
	 *           already been started or when the connection pool is in corrupted
	 *           state
	 */
	public void start() throws UniversalConnectionPoolException
	{
		// A pool may only be started from STOPPED or FAILED. A second start on a running, starting
		// or stopping pool is rejected before any state changes.
		if (isLifecycleStopped() == false && isLifecycleFailed() == false)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INVALID_LIFECYCLE_STATE);

		// The state is STARTING while the timers and the initial connections are set up. The
		// setters therefore see isLifecycleRunning() as false and do not schedule timers of their
		// own during startup.
		setLifecycleStarting();

		// the first pool to start starts the shared managers
		if (1 == m_poolsRunning.incrementAndGet())
		{
			UniversalConnectionPoolManagerBase.getTaskManager().start();
			UniversalConnectionPoolManagerBase.getTimerManager().start();
		}

		try
		{
			// All timers are created under the pool lock, so a concurrent setter cannot cancel or
			// replace a timer handle halfway through startup.
			synchronized (this)
			{
				initAbandonedConnectionTimeoutTimer();
				initInactiveConnectionTimeoutTimer();
				initTimeToLiveConnectionTimeoutTimer();
				initConnectionHarvestingTimer();
				initAverageBorrowedConnectionsTimer();
				initReplaceNonReusableConnectionsTimer();
				// Failover is started before the initial connections are created. Failover events
				// can therefore be handled from the moment connections exist.
				if (isFailoverEnabled())
					startFailover();
				getInitialConnections();
			}
		} catch (UniversalConnectionPoolException ucpe)
		{
			setLifecycleFailed();
			logger.log(Level.FINEST, "start", ucpe);
			synchronized (this)
			{
				// roll back once any timer/thread is created but the connection
				// initialization part is not finished successfully
				try
				{
					// A failure while purging is only logged, so that the timers are still
					// cancelled and the original start exception is the one reported.
					purge();
				} catch (Exception e)
				{
					logger.log(Level.FINEST, "purge", e);
				}
				disableAbandonedConnectionTimeoutTimer();
				disableInactiveConnectionTimeoutTimer();
				disableTimeToLiveConnectionTimeoutTimer();
				disableConnectionHarvestingTimer();
				cancelAverageBorrowedConnectionsTimer();
				cancelReplaceNonReusableConnectionsTimer();
				if (isFailoverEnabled())
				{
					try
					{
						stopFailover();
					} catch (UniversalConnectionPoolException e)
					{
						logger.log(Level.FINEST, "calling stopFailover()", e);
					}
				}
			}

			// the last pool to stop
			if (1 == m_poolsRunning.getAndDecrement())
			{
				UniversalConnectionPoolManagerBase.getTaskManager().stop();
				UniversalConnectionPoolManagerBase.getTimerManager().stop();
				// Setting the counter to 0 here keeps it from going negative, because
				// getAndDecrement has already taken it below 1 at this point.
				m_poolsRunning.set(0);
			}

			throw ucpe;
		}

		// RUNNING is set only after every step has succeeded. Setters called after this point will
		// reschedule timers when their values change.
		setLifecycleRunning();
		logger.fine("universal connection pool started");
	}

	/**
	 * Stop the connection pool. This method can be used to force shutdown of
	 * connection pool
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the pool cannot be stopped
	 */
	public void stop() throws UniversalConnectionPoolException
	{
		// Stopping a pool that is already stopped is a no-op. It does not touch the timers or the
		// shared manager counter.
		if (isLifecycleStopped())
			return; // ignore if the pool has stopped

		// The running state must be captured before setLifecycleStopping overwrites it. It decides
		// below whether this pool owns a share of the running-pool counter.
		boolean wasRunning = false;
		if (isLifecycleRunning())
			wasRunning = true;

		setLifecycleStopping();

		// If purge fails, the state becomes FAILED and the exception propagates. The finally block
		// still cancels every timer and stops failover. The manager counter and the STOPPED state
		// below are only reached when purge succeeds.
		try
		{
			synchronized (this)
			{
				purge();
			}
		} catch (UniversalConnectionPoolException ucpe)
		{
			setLifecycleFailed();
			throw ucpe;
		} finally
		{
			synchronized (this)
			{
				disableAbandonedConnectionTimeoutTimer();
				disableInactiveConnectionTimeoutTimer();
				disableTimeToLiveConnectionTimeoutTimer();
				disableConnectionHarvestingTimer();
				cancelAverageBorrowedConnectionsTimer();
				cancelReplaceNonReusableConnectionsTimer();
				if (isFailoverEnabled())
				{
					try
					{
						// A failure to stop failover is logged and not rethrown, so that it cannot
						// mask a purge exception or prevent the statistics reset.
						stopFailover();
					} catch (UniversalConnectionPoolException e)
					{
						logger.log(Level.FINEST, "calling stopFailover()", e);
					}
				}
				// The non-cumulative statistics are reset here, inside the lock, and again after
				// STOPPED is set. This clears any counts that were updated between the two points.
				resetNonCumulativePoolStatistics();
			}
		}

		// the last pool to stop

		if (wasRunning && 1 == m_poolsRunning.getAndDecrement())
		{
			UniversalConnectionPoolManagerBase.getTaskManager().stop();
			UniversalConnectionPoolManagerBase.getTimerManager().stop();
			m_poolsRunning.set(0);
		}

		setLifecycleStopped();
		resetNonCumulativePoolStatistics();

		logger.fine("universal connection pool stopped");
	}

	/**
	 * Reset all pool statistics metrics to zero.
	 *
	 * Includes both cumulative and non-cumulative.
	 */
	protected void resetAllPoolStatistics()
	{
		// This clears the cumulative counters as well as the non-cumulative ones. stop() resets
		// only the non-cumulative ones, so lifetime totals survive a restart.
		m_numConnectionsCreated.set(0);
		m_numConnectionsClosed.set(0);
		m_abandonedConnectionsCount.set(0);
		m_peakConnectionsCount.set(0);
		m_peakConnectionWaitTime.set(0L);
		m_pendingRequestsCount.set(0);

		m_cumulativeReturnedConnectionCount.set(0);

		m_cumulativeConnectionBorrowedCount.set(0);
		m_cumulativeSuccessfulConnectionWaitCount.set(0);
		m_cumulativeFailedConnectionWaitCount.set(0);
		m_cumulativeSuccessfulConnectionWaitTime.set(0);
		m_cumulativeFailedConnectionWaitTime.set(0);
		m_cumulativeConnectionUseTime.set(0);
		m_cumulativeConnectionsCreated.set(0);
		m_averageBorrowedConnectionsCount.set(0);
		logger.finest("all pool statistics metrics have been reset");
	}

	/**
	 * Reset only non-cumulative pool statistics metrics to zero.
	 */
	protected void resetNonCumulativePoolStatistics()
	{
		m_numConnectionsCreated.set(0);
		m_numConnectionsClosed.set(0);
		m_abandonedConnectionsCount.set(0);
		m_peakConnectionsCount.set(0);
		m_peakConnectionWaitTime.set(0L);
		m_pendingRequestsCount.set(0);
		m_averageBorrowedConnectionsCount.set(0);
		logger.finest("non-cumulative pool statistics metrics have been reset");
	}

	/**
	 * Get the name of a pool
	 *
	 * @see #setName(String)
	 * @return the pool name
	 */
	public String getName()
	{
		return m_poolName;
	}

	/**
	 * Set the name of a pool. By default the pool name is a unique identifier
	 * starting with {@link #DEFAULT_POOLNAME_PREFIX}.
	 *
	 * @param poolName
	 *          the new name of the pool
	 * @see #getName()
	 */
	public synchronized void setName(String poolName)
	{
		logger.log(Level.FINEST, "PoolName: {0}", poolName);
		m_poolName = poolName;
	}

	/**
	 * Get the initial pool size property. default value = 0, lower limit = 0
	 *
	 * @see #setInitialPoolSize(int)
	 * @return initial pool size
	 */
	public int getInitialPoolSize()
	{
		return m_initialPoolSize.get();
	}

	/**
	 * Set the initial pool size property. The initial pool size is the number of
	 * connections created at pool start time.
	 * <p>
	 * default value = 0, lower limit = 0. The relation to the min and max pool
	 * sizes is validated when the pool is started.
	 *
	 * @param newInitialPoolSize
	 *          the new initial pool size
	 * @see #getInitialPoolSize()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the pool size value is negative
	 */
	public synchronized void setInitialPoolSize(int newInitialPoolSize)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "InitialPoolSize: {0}", newInitialPoolSize);

		if (newInitialPoolSize < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		m_initialPoolSize.set(newInitialPoolSize);
	}

	/**
	 * Get the min pool size property. default value = 0, lower limit = 0
	 *
	 * @see #setMinPoolSize(int)
	 * @return min pool size
	 */
	public int getMinPoolSize()
	{
		return m_minPoolSize.get();
	}

	/**
	 * Set min pool size property to the passed in value
	 * <p>
	 * The minimum number of connections to be maintained in a connection pool.
	 * default value = 0, lower limit = 0. The min pool size must not exceed the
	 * max pool size; this is validated when the pool is started.
	 *
	 * @param newMinPoolSize
	 *          the new min pool size
	 * @see #getMinPoolSize()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the pool size value is negative
	 */
	public synchronized void setMinPoolSize(int newMinPoolSize)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "MinPoolSize: {0}", newMinPoolSize);

		if (newMinPoolSize < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		m_minPoolSize.set(newMinPoolSize);
	}

	/**
	 * Get the max pool size property. default value = {@link #DEFAULT_MAX_POOL_SIZE},
	 * lower limit = 0, upper limit = infinity(i.e.
	 * &quot;2147483647&quot;)
	 *
	 * @see #setMaxPoolSize(int)
	 * @return max pool size
	 */
	public int getMaxPoolSize()
	{
		return m_maxPoolSize.get();
	}

	/**
	 * Set maximum number of physical/logical connections kept in connection pool.
	 * <p>
	 * default value = {@link #DEFAULT_MAX_POOL_SIZE},
	 * lower limit = 0, upper limit = infinity(i.e. &quot;2147483647&quot;)
	 * <p>
	 * If the pool is running and the new value is smaller than the old one, the
	 * pool is reduced to the new size.
	 *
	 * @param newMaxPoolSize
	 *          the new max pool size
	 * @see #getMaxPoolSize()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the pool size value is negative
	 */
	public void setMaxPoolSize(int newMaxPoolSize)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "MaxPoolSize: {0}", newMaxPoolSize);

		if (newMaxPoolSize < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);

		// getAndSet reads the old size and writes the new one in a single step, so that two
		// concurrent calls cannot both compare against the same old value. This setter is not
		// synchronized.
		int oldMaxPoolSize = m_maxPoolSize.getAndSet(newMaxPoolSize);

		// asynchronously reduce the connections in the pool
		if (isLifecycleRunning() && (newMaxPoolSize < oldMaxPoolSize))
			reducePool(newMaxPoolSize);
	}

	/**
	 * Closes the physical connection directly
	 *
	 * @param physicalConnection
	 *          The underlying physical connection
	 */
	protected void closePhysicalConnection(Object physicalConnection)
	{
		try
		{
			// A close failure reported by the factory is only logged. The closed-connection count
			// is increased in every case, so one count is made per close attempt.
			m_connectionFactoryAdapter.closeConnection(physicalConnection);
		} catch (UniversalConnectionPoolException ucpe)
		{
			logger.log(Level.FINEST, "calling CFA closeConnection()", ucpe);
		} finally
		{
			incrementConnectionsClosedCount();
		}
		logger.fine("closed physical connection");
	}

	/**
	 * something specific to cached connection pool
	 *
	 * @return The array to all the cached connections
	 */
	abstract protected UniversalPooledConnection[] getAvailableConnections();

	/**
	 * Get the inactive connection timeout property. Inactive connection timeout
	 * represents the number of idle seconds a connection can be in the
	 * available connections before it is closed.
	 * default value = 0,
	 * lower limit = 0, upper limit = infinity(i.e. &quot;2147483647&quot;)
	 * where zero means inactive connection timeout mechanism disabled
	 *
	 * @see #setInactiveConnectionTimeout(int)
	 * @return inactive connection timeout
	 */
	public int getInactiveConnectionTimeout()
	{
		return m_inactiveConnectionTimeout;
	}

	/** Process inactive connections */
	synchronized protected void processInactiveConnections()
	{
		logger.finest("processing inactive connections");
		// zero means inactive connection timeout mechanism is disabled.
		if (m_inactiveConnectionTimeout > 0)
		{
			// The cutoff is taken once, when this method runs, rather than when the task runs. A
			// connection counts as timed out if it has been available since the cutoff or earlier.
			// For example, with a 60-second timeout and a current time of 100000 ms, the cutoff is
			// 40000 ms.
			final long cutoffTime = System.currentTimeMillis()
					- ((m_inactiveConnectionTimeout * 1000));

			final Object thisLocker = this;
			submitWTPTask(new UCPTaskBase()
									{
										@Override
										public void run()
										{
                                            boolean toGrowPool = false;
											List<ConnectionRetrievalInfo> listCri =
													new ArrayList<ConnectionRetrievalInfo>();
                                            // The scan and the removal are done under the pool
                                            // lock. The growPool call below is made after the lock
                                            // is released.
                                            synchronized (thisLocker)
											{

												UniversalPooledConnection[] availableConnections =
														getAvailableConnections();
												UniversalPooledConnection[] connectionsToClose =
														new UniversalPooledConnection[availableConnections.length];
												int numToClose = 0;

												// collect the timed-out connections before removing them
												for (int i = 0; i < availableConnections.length; i++)
												{
													if (cutoffTime >= availableConnections[i].getAvailableStartTime())
													{
														connectionsToClose[numToClose] = availableConnections[i];
														numToClose++;
													}
												}

												for (int i = 0; i < numToClose; i++)
												{
													ConnectionRetrievalInfo cri = connectionsToClose[i].
															getConnectionRetrievalInfo();
													// The retrieval info is recorded even if the removal
													// below fails. growPool may therefore receive an
													// entry for a connection that was not actually
													// closed.
													listCri.add(cri);
													try
													{
														removeAndCloseOneAvailableConnection(connectionsToClose[i]);
														// The pool is regrown only if at least one
														// connection was actually removed. If every removal
														// failed, the pool is not regrown.
														toGrowPool = true;
													} catch (UniversalConnectionPoolException ucpe)
													{
														logger.log(Level.FINEST,
														           "loop: replacing a connection: " +
																       connectionsToClose[i],
														           ucpe);
													}
												}
											}
                                            if (toGrowPool) {
											    logger.finest("growing pool to min pool size");
											    // After closing idle connections, the pool is
											    // refilled toward the min pool size, using the
											    // retrieval info of the connections that were
											    // closed.
											    growPool(getMinPoolSize(), listCri);
                                            }
										}
									});
		}
	}

	/**
	 * Initialize the inactive connection timeout timer.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the timer cannot be started
	 */
	private void initInactiveConnectionTimeoutTimer()
			throws UniversalConnectionPoolException
	{
		// Timer task will not execute when zero value is set for inactive
		// connection
		// timeout (m_inactiveConnectionTimeout),or time interval for successive
		// executions of the timer task (m_timeoutCheckInterval).
		if (m_timeoutCheckInterval > 0 && m_inactiveConnectionTimeout > 0)
		{
			try
			{
				// Every timeout timer first fires with no delay and then repeats every check
				// interval, converted from seconds to milliseconds. A scheduling failure clears
				// the handle, marks the pool FAILED, and throws.
				m_inactiveConnectionTimer = UniversalConnectionPoolManagerBase.getTimerManager().schedule(
						new InactiveConnectionTimerTask(this), 0,
						(m_timeoutCheckInterval * 1000));
			} catch (Exception exc)
			{
				m_inactiveConnectionTimer = null;
				setLifecycleFailed();
				UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_INACTIVE_TIMER_SCHEDULE);
			}
			logger.finest("inactive connection timeout timer initialized");
		} else
		{
			m_inactiveConnectionTimer = null;
		}
	}

	/** Disable the inactive connection timer */
	private void disableInactiveConnectionTimeoutTimer()
	{
		if (m_inactiveConnectionTimer != null)
		{
			m_inactiveConnectionTimer.cancel();
			m_inactiveConnectionTimer = null;
		}
		logger.finest("inactive connection timeout timer disabled");
	}

	/**
	 * Set inactive connection timeout parameter. This feature is used to release
	 * connections that have been unused in the available connections for a
	 * configured period of time, given in seconds.
	 * <p>
	 * This method can be called to change the inactive connection timeout after a
	 * pool has been started. default value = 0, lower
	 * limit = 0, upper limit = infinity(i.e. &quot;2147483647&quot;) where zero
	 * means inactive connection timeout mechanism disabled
	 *
	 * @param inactiveConnectionTimeout
	 *          The inactive connection timeout
	 * @see #getInactiveConnectionTimeout()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when inactive connection timeout value is
	 *           illegal
	 */
	public synchronized void setInactiveConnectionTimeout(
			int inactiveConnectionTimeout) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "InactiveConnectionTimeout: {0}", inactiveConnectionTimeout);
		if (inactiveConnectionTimeout < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);

		// Setting the same value again is a no-op, so the timer is not restarted. Otherwise the
		// old timer is cancelled before the field changes, so that no task runs with a mix of the
		// old and new settings.
		if (m_inactiveConnectionTimeout != inactiveConnectionTimeout)
		{
			disableInactiveConnectionTimeoutTimer();
			m_inactiveConnectionTimeout = inactiveConnectionTimeout;
			// The timer is rescheduled only on a running pool. A stopped pool picks up the new
			// value in start(). A value of 0 leaves the mechanism off.
			if (m_inactiveConnectionTimeout > 0 && isLifecycleRunning())
				initInactiveConnectionTimeoutTimer();
		}
	}

	protected TimerHandle getInactiveConnectionTimer()
	{
		return m_inactiveConnectionTimer;
	}

	/**
	 * Get seconds to wait for connection from pool. default value = 3, lower
	 * limit = 0, upper limit = infinity(i.e. &quot;2147483647&quot;)
	 *
	 * @see #setConnectionWaitTimeout(int)
	 * @return connection wait timeout
	 */
	public int getConnectionWaitTimeout()
	{
		return m_connectionWaitTimeout.get();
	}

	/**
	 * Set the number of seconds a request for connection will wait to be
	 * satisfied by connection pool when no connection is available.
	 * <p>
	 * Default value = 3, lower limit = 0, upper limit =
	 * infinity(i.e. &quot;2147483647&quot;) seconds.
	 *
	 * @param connectionWaitTimeout
	 *          The seconds to wait for connection to be available.
	 * @see #getConnectionWaitTimeout()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when connection wait timeout value is
	 *           illegal.
	 */
	public synchronized void setConnectionWaitTimeout(int connectionWaitTimeout)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "ConnectionWaitTimeout: {0}", connectionWaitTimeout);

		if (connectionWaitTimeout < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		m_connectionWaitTimeout.set(connectionWaitTimeout);
	}

	/**
	 * Get time to live connection timeout property. default value = 0,
	 * lower limit = 0, upper limit = infinity(i.e.
	 * &quot;2147483647&quot;) where zero means time to live connection timeout
	 * mechanism disabled
	 *
	 * @see #setTimeToLiveConnectionTimeout(int)
	 * @return TTL connection timeout value
	 */
	public int getTimeToLiveConnectionTimeout()
	{
		return m_timeToLiveConnectionTimeout;
	}

	/** Processes TTL connection timeout for each checked-out connection. */
	synchronized void processTimeToLiveTimeout()
	{
		logger.finest("processing TimeToLiveConnectionTimeout");
		// zero means TTL connection timeout mechanism is disabled.
		if (m_timeToLiveConnectionTimeout > 0)
		{
			// The cutoff is fixed when this method runs. Any in-use connection borrowed at or
			// before it has exceeded its time to live.
			final long cutoffTime =
					System.currentTimeMillis() - (m_timeToLiveConnectionTimeout * 1000);

			final Object thisLocker = this;
			submitWTPTask(new UCPTaskBase()
			{
				@Override
				public void run()
				{
					synchronized (thisLocker)
					{
						UniversalPooledConnection[] pooledConnections = getInUseConnectionsArray();
						for (int i = 0; i < pooledConnections.length; i++)
						{
							if (pooledConnections[i].getBorrowedStartTime() <= cutoffTime)
							{
								try
								{
									TimeToLiveConnectionTimeoutCallback cbkOnThisConn =
											pooledConnections[i].getTimeToLiveConnectionTimeoutCallback();
									// A connection is reclaimed when it has no callback, or when
									// its callback returns false. A callback that returns true
									// keeps the connection with its borrower.
									if (cbkOnThisConn == null ||
											(cbkOnThisConn != null && !cbkOnThisConn.handleTimedOutConnection()))
									{
										// The timed-out hook runs before returnConnection, while
										// the connection is still marked as borrowed. In this
										// class the hook does nothing.
										processTimedOutConnection(pooledConnections[i]);
										returnConnection(pooledConnections[i]);
									}
								} catch (UniversalConnectionPoolException ucpe)
								{
									logger.log(Level.FINEST,
									           "loop returnConnection() " +
											           pooledConnections[i],
									           ucpe);
								}
							}
						}
					}
				}
			});
		}
		logger.finest("TTL connection timeout timer processed");
	}

	/**
	 * Initialize the time to live connection timeout timer.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the timer cannot be started
	 */
	private void initTimeToLiveConnectionTimeoutTimer()
			throws UniversalConnectionPoolException
	{
		// Timer task will not execute when zero value is set for time to live
		// connection timeout(m_timeToLiveConnectionTimeout)
		// or time interval for successive executions of the timer
		// task (m_timeoutCheckInterval).
		if (m_timeoutCheckInterval > 0 && m_timeToLiveConnectionTimeout > 0)
		{
			try
			{
				m_timeToLiveConnectionTimer = UniversalConnectionPoolManagerBase.getTimerManager().schedule(
						new TimeToLiveConnectionTimerTask(this), 0,
						(m_timeoutCheckInterval * 1000));
			} catch (Exception exc)
			{
				m_timeToLiveConnectionTimer = null;
				setLifecycleFailed();
				UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_TTL_TIMER_SCHEDULE);
			}
			logger.finest("TTL connection timeout timer initialized");
		} else
		{
			m_timeToLiveConnectionTimer = null;
		}
	}

	/** Disable the TTL connection timer */
	private void disableTimeToLiveConnectionTimeoutTimer()
	{
		if (m_timeToLiveConnectionTimer != null)
		{
			m_timeToLiveConnectionTimer.cancel();
			m_timeToLiveConnectionTimer = null;
		}
		logger.finest("TTL connection timeout timer disabled");
	}

	/**
	 * Set time to live connection timeout parameter.
	 * <p>
	 * Limits the absolute time in seconds for which a connection is given to a
	 * client. Borrowed connections exceeding it are returned to the pool unless
	 * their time to live connection timeout callback handles them.
	 * <p>
	 * This method can be called to change the TTL connection timeout after a pool
	 * has been started. default value = 0, lower limit = 0, upper limit =
	 * infinity(i.e. &quot;2147483647&quot;) where zero means time to live
	 * connection timeout mechanism disabled
	 *
	 * @param timeToLiveConnectionTimeout
	 *          The time-to-live connection timeout value
	 * @see #getTimeToLiveConnectionTimeout()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when time-to-live connection timeout value
	 *           is illegal
	 */
	public synchronized void setTimeToLiveConnectionTimeout(
			int timeToLiveConnectionTimeout) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "TimeToLiveConnectionTimeout: {0}", timeToLiveConnectionTimeout);

		if (timeToLiveConnectionTimeout < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);

		if (m_timeToLiveConnectionTimeout != timeToLiveConnectionTimeout)
		{
			disableTimeToLiveConnectionTimeoutTimer();
			m_timeToLiveConnectionTimeout = timeToLiveConnectionTimeout;
			if (m_timeToLiveConnectionTimeout > 0 && isLifecycleRunning())
				initTimeToLiveConnectionTimeoutTimer();
		}
	}

	protected TimerHandle getTimeToLiveConnectionTimer()
	{
		return m_timeToLiveConnectionTimer;
	}

	/**
	 * Get time interval between consecutive checks for various possible timeouts.
	 * default value = 30,
	 * lower limit = 0, upper limit = infinity(i.e. &quot;2147483647&quot;) where
	 * zero means all the timeout mechanisms disabled
	 *
	 * @see #setTimeoutCheckInterval(int)
	 * @return the checking interval of all the timeout mechanisms
	 */
	public int getTimeoutCheckInterval()
	{
		return m_timeoutCheckInterval;
	}

	/**
	 * Set the interval in seconds between successive executions of the timer
	 * tasks enforcing the inactive connection timeout, abandoned connection
	 * timeout, time to live connection timeout and connection harvesting. The
	 * interval is the same for all of them.
	 * <p>
	 * This method can be called to change the timeout check interval after a pool
	 * has been started. default value = 30, lower
	 * limit = 0, upper limit = infinity(i.e. &quot;2147483647&quot;) where zero
	 * means all the timeout mechanisms disabled
	 *
	 * @param timeoutCheckInterval
	 *          The timeout checking interval
	 * @see #getTimeoutCheckInterval()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when timeout checking interval value is
	 *           illegal
	 */
	public synchronized void setTimeoutCheckInterval(int timeoutCheckInterval)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "TimeoutCheckInterval: {0}", timeoutCheckInterval);

		if (timeoutCheckInterval < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);

		// The four timeout timers share this interval, so all of them are cancelled and
		// rescheduled together. The reuse and average timers keep their own periods and are not
		// touched.
		if (m_timeoutCheckInterval != timeoutCheckInterval)
		{
			// abandoned connection timer
			disableAbandonedConnectionTimeoutTimer();
			// inactive connection timer
			disableInactiveConnectionTimeoutTimer();
			// time to live connection timer
			disableTimeToLiveConnectionTimeoutTimer();
			// connection harvesting timer
			disableConnectionHarvestingTimer();

			m_timeoutCheckInterval = timeoutCheckInterval;

			// An interval of 0 leaves all four timers cancelled, whatever their individual
			// timeouts are.
			if (m_timeoutCheckInterval > 0 && isLifecycleRunning())
			{
				// abandoned connection timer
				initAbandonedConnectionTimeoutTimer();
				// inactive connection timer
				initInactiveConnectionTimeoutTimer();
				// time to live connection timer
				initTimeToLiveConnectionTimeoutTimer();
				// connection harvesting timer
				initConnectionHarvestingTimer();
			}
		}
	}

	/**
	 * Return setting for whether available connections are to be validated before
	 * handing over.
	 *
	 * @return boolean
	 * @see #setValidateConnectionOnBorrow(boolean)
	 */
	public boolean getValidateConnectionOnBorrow()
	{
		return m_validateConnectionOnBorrow.get();
	}

	/**
	 * Whether to validate a connection before handing over to a client.
	 * default value = false
	 *
	 * @param validateConnectionOnBorrow
	 *          whether to be validated before handing over to a client.
	 */
	public synchronized void setValidateConnectionOnBorrow(
			boolean validateConnectionOnBorrow)
	{
		logger.log(Level.FINEST, "ValidateConnectionOnBorrow: {0}", validateConnectionOnBorrow);
		this.m_validateConnectionOnBorrow.set(validateConnectionOnBorrow);
	}

	/** {@inheritDoc} */
	public int getConnectionHarvestTriggerCount()
	{
		return m_connectionHarvestTriggerCount.get();
	}

	/** {@inheritDoc} */
	public synchronized void setConnectionHarvestTriggerCount(
			int connectionHarvestTriggerCount) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "ConnectionHarvestTriggerCount: {0}", connectionHarvestTriggerCount);
		if (connectionHarvestTriggerCount < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);

		if (connectionHarvestTriggerCount != m_connectionHarvestTriggerCount.get())
		{
			disableConnectionHarvestingTimer();
			m_connectionHarvestTriggerCount.set(connectionHarvestTriggerCount);
			// A trigger count of Integer.MAX_VALUE, which is the default, means harvesting is off,
			// so no timer is scheduled for it. The check against 0 always holds after the negative
			// check above.
			if (m_connectionHarvestTriggerCount.get() >= 0 &&
					m_connectionHarvestTriggerCount.get() < Integer.MAX_VALUE && isLifecycleRunning())
				initConnectionHarvestingTimer();
		}
	}

	/** {@inheritDoc} */
	public int getConnectionHarvestMaxCount()
	{
		return m_connectionHarvestMaxCount.get();
	}

	/** {@inheritDoc} */
	public synchronized void setConnectionHarvestMaxCount(
			int connectionHarvestMaxCount) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "ConnectionHarvestMaxCount: {0}", connectionHarvestMaxCount);
		// ConnectionHarvestMaxCount must be >= 1
		if (connectionHarvestMaxCount < 1)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		m_connectionHarvestMaxCount.set(connectionHarvestMaxCount);
	}

	/** @return connections created count */
	int getConnectionsCreatedCount()
	{
		return m_numConnectionsCreated.get();
	}

	/** increase connections created count */
	protected void incrementConnectionsCreatedCount()
	{
		m_numConnectionsCreated.incrementAndGet();
	}

	/** @return connections closed count */
	int getConnectionsClosedCount()
	{
		return m_numConnectionsClosed.get();
	}

	/** increase connections closed count */
	protected void incrementConnectionsClosedCount()
	{
		m_numConnectionsClosed.incrementAndGet();
	}

	/**
	 * Get available connection count in cache connections.
	 *
	 * @return available connection count
	 */
	public abstract int getAvailableConnectionsCount();

	/**
	 * Get borrowed connection count in cache connections.
	 *
	 * @return borrowed connection count
	 */
	public abstract int getBorrowedConnectionsCount();

	/**
	 * Get total connection count of cache connections.
	 *
	 * @return total connection count
	 */
	public abstract int getTotalConnectionsCount();

	/**
	 * Get the pool statistics of the cache connections.
	 *
	 * @return UniversalConnectionPoolStatistics instance
	 */
	public abstract UniversalConnectionPoolStatistics getStatistics();

	/**
	 * Get the lifecycle state about this pool.
	 * @return the lifecycle state in type UniversalConnectionPoolLifeCycleState
	 */
	public UniversalConnectionPoolLifeCycleState getLifeCycleState()
	{
		return m_lifeCycleState.get();
	}

	/**
	 * Get the pool wide ConnectionFactoryAdapter instance
	 *
	 * @return The pool wide ConnectionFactoryAdapter instance
	 */
	public ConnectionFactoryAdapter getConnectionFactoryAdapter()
	{
		return m_connectionFactoryAdapter;
	}

	/**
	 * @return The pool wide connection retrieval information
	 */
	public ConnectionRetrievalInfo getConnectionRetrievalInfo()
	{
		return m_defaultConnectionRetrievalInfo;
	}

	/**
	 * Pool wide connection retrieval information is required by the underlying
	 * connection factory to create a Connection. It is used to create the
	 * initial connections of the pool.
	 *
	 * @param connectionRetrievalInfo
	 *          information to be used for connection retrieval
	 */
	public synchronized void setConnectionRetrievalInfo(
			ConnectionRetrievalInfo connectionRetrievalInfo)
	{
		logger.log(Level.FINEST, "ConnectionRetrievalInfo: {0}", connectionRetrievalInfo);
		m_defaultConnectionRetrievalInfo = connectionRetrievalInfo;
	}

	/**
	 * Register ConnectionLabelingCallback to the pool.
	 * Check ConnectionLabelingCallback for details on this version of callback interface.
	 * Check also getConnectionLabelingCallback() and removeConnectionLabelingCallback.
	 *
	 * @param cbk ConnectionLabelingCallback
	 * @see oracle.ucp.ConnectionLabelingCallback
	 * @see oracle.ucp.LabelableConnection
	 * @throws UniversalConnectionPoolException if a callback is already registered
	 */
	public synchronized void registerConnectionLabelingCallback(
			ConnectionLabelingCallback cbk) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "ConnectionLabelingCallback: {0}", cbk);
		// Only one labeling callback may be registered at a time. It must be removed before
		// another one can be registered. The affinity callback, in contrast, is simply replaced.
		if (null != m_connectionLabelingCallback)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_LABELING_CBK_REGISTERED);
		m_connectionLabelingCallback = cbk;
	}

	/**
	 * Un-register previously registered ConnectionLabelingCallback.
	 * Check registerConnectionLabelingCallback and getConnectionLabelingCallback.
	 *
	 * @throws UniversalConnectionPoolException UniversalConnectionPoolException
	 */
	public synchronized void removeConnectionLabelingCallback()
			throws UniversalConnectionPoolException
	{
		logger.finest("connection labeling callback removed");
		m_connectionLabelingCallback = null;
	}

	/**
	 * Register ConnectionAffinityCallback to support Connection Affinity feature.
	 * Check ConnectionAffinityCallback for details on this version of callback interface.
	 * Check also getConnectionAffinityCallback() and removeConnectionAffinityCallback.
	 *
	 * @param cbk ConnectionAffinityCallback
	 * @see oracle.ucp.ConnectionAffinityCallback
	 * @throws UniversalConnectionPoolException UniversalConnectionPoolException
	 */
	public synchronized void registerConnectionAffinityCallback(
			ConnectionAffinityCallback cbk) throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "ConnectionAffinityCallback: {0}", cbk);
		m_connectionAffinityCallback = cbk;
	}

	/**
	 * Un-register previously registered ConnectionAffinityCallback.
	 * Check registerConnectionAffinityCallback and getConnectionAffinityCallback.
	 *
	 * @throws UniversalConnectionPoolException UniversalConnectionPoolException
	 */
	public synchronized void removeConnectionAffinityCallback()
			throws UniversalConnectionPoolException
	{
		logger.finest("connection affinity callback removed");
		m_connectionAffinityCallback = null;
	}

	/**
	 * Get registered ConnectionAffinityCallback of the pool.
	 *
	 * @return ConnectionAffinityCallback
	 * @see oracle.ucp.ConnectionAffinityCallback
	 */
	public synchronized ConnectionAffinityCallback getConnectionAffinityCallback()
	{
		return m_connectionAffinityCallback;
	}

	/**
	 * Get abandoned connection timeout
	 *
	 * @see #setAbandonedConnectionTimeout(int)
	 * @return abandoned connection timeout
	 */
	public int getAbandonedConnectionTimeout()
	{
		return m_abandonedConnectionTimeout;
	}

	/** Processes abandoned connections */
	synchronized void processAbandonedConnections()
	{
		logger.finest("processing abandoned connections");
		// zero means abandoned connection timeout mechanism is disabled.
		if (m_abandonedConnectionTimeout > 0)
		{
			final long cutoffTime =
					System.currentTimeMillis() - (m_abandonedConnectionTimeout * 1000);
			final Object thisLocker = this;
			submitWTPTask(new UCPTaskBase()
			{
				@Override
				public void run()
				{
					synchronized (thisLocker)
					{
						UniversalPooledConnection[] pooledConnections = getInUseConnectionsArray();
						for (int i = 0; i < pooledConnections.length; i++)
						{
							UniversalPooledConnection upc = pooledConnections[i];
							// Connections marked as not harvestable are never treated as
							// abandoned, however long they have been idle.
							if (!upc.isConnectionHarvestable())
							{
								continue;
							}
							// Abandonment is measured from the last access of the connection, not
							// from when it was borrowed. This is unlike the time-to-live check,
							// which uses the borrow time.
							if (upc.getLastAccessedTime() <= cutoffTime)
							{
								try
								{
									AbandonedConnectionTimeoutCallback cbkOnThisConn =
											upc.getAbandonedConnectionTimeoutCallback();
									if (cbkOnThisConn == null ||
											(cbkOnThisConn != null && !cbkOnThisConn.handleTimedOutConnection()))
									{
										processTimedOutConnection(upc);
										returnConnection(upc);
										// The abandoned count is only increased after the
										// connection has been returned without an exception, and
										// only when no callback took over handling it.
										m_abandonedConnectionsCount.incrementAndGet();
									}
								} catch (UniversalConnectionPoolException ucpe)
								{
									logger.log(Level.FINEST,
									           "loop returnConnection() " + upc, ucpe);
								}
							}
						}
					}
				}
			});
		}
		logger.finest("abandoned connections processed");
	}

	/** Process only single timed out connection. */
	protected void processTimedOutConnection(UniversalPooledConnection pc)
			throws UniversalConnectionPoolException
	{

	}

	/**
	 * Initialize the abandoned connection timeout timer.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the timer cannot be started
	 */
	private void initAbandonedConnectionTimeoutTimer()
			throws UniversalConnectionPoolException
	{
		// Timer task will not execute when zero value is set for abandoned
		// connection timeout (m_abandonedConnectionTimeout), or time interval for
		// successive executions of the timer task (m_timeoutCheckInterval).
		if (m_timeoutCheckInterval > 0 && m_abandonedConnectionTimeout > 0)
		{
			try
			{
				m_abandonedConnectionTimer = UniversalConnectionPoolManagerBase.getTimerManager().schedule(
						new AbandonedConnectionTimerTask(this), 0,
						(m_timeoutCheckInterval * 1000));
			} catch (Exception exc)
			{
				m_abandonedConnectionTimer = null;
				setLifecycleFailed();
				UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_ABANDONED_TIMER_SCHEDULE);
			}
			logger.finest("abandoned connection timeout timer initialized");
		} else
		{
			m_abandonedConnectionTimer = null;
		}
	}

	/** validate pool size properties */
	protected void validatePoolSizes()
			throws UniversalConnectionPoolException
	{
		int initialPoolSize = m_initialPoolSize.get();
		int minPoolSize = m_minPoolSize.get();
		int maxPoolSize = m_maxPoolSize.get();

		// Pool sizes are checked as a group only here, at start. The individual setters only
		// reject negative values, so an initial or min size larger than the max size is accepted
		// until the pool is started.
		if (initialPoolSize < 0 || initialPoolSize > maxPoolSize
				|| minPoolSize < 0 || minPoolSize > maxPoolSize
				|| maxPoolSize < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);

		// A max pool size of 0 passes the range check above but is rejected separately. A pool
		// with a max size of 0 could never hand out a connection.
		if (0 == maxPoolSize)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NOCONNECTIONS);
	}

	/** Disable the abandoned connection timer */
	private void disableAbandonedConnectionTimeoutTimer()
	{
		if (m_abandonedConnectionTimer != null)
		{
			m_abandonedConnectionTimer.cancel();
			m_abandonedConnectionTimer = null;
		}
		logger.finest("abandoned connection timeout timer disabled");
	}

	/**
	 * Set the number of seconds after which a borrowed harvestable connection
	 * that has not been accessed will be considered to be abandoned by its
	 * caller and returned to the pool, unless its abandoned connection timeout
	 * callback handles it. Having a value of 0 (default) implies that abandoned
	 * connection timeout tracking is not enabled.
	 * <p>
	 * This method can be called to set abandoned connection timeout after a pool
	 * has been started. default value = 0, lower limit =
	 * 0, upper limit = infinity(i.e. &quot;2147483647&quot;) where zero means
	 * abandoned connection timeout mechanism disabled
	 *
	 * @param abandonedConnectionTimeout
	 *          the abandoned connection timeout value.
	 * @see #getAbandonedConnectionTimeout()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when abandoned connection timeout value is
	 *           illegal
	 */
	public synchronized void setAbandonedConnectionTimeout(
			int abandonedConnectionTimeout)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "AbandonedConnectionTimeout: {0}", abandonedConnectionTimeout);

		if (abandonedConnectionTimeout < 0)
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		if (abandonedConnectionTimeout != m_abandonedConnectionTimeout)
		{
			disableAbandonedConnectionTimeoutTimer();
			m_abandonedConnectionTimeout = abandonedConnectionTimeout;
			if (m_abandonedConnectionTimeout > 0 && isLifecycleRunning())
				initAbandonedConnectionTimeoutTimer();
		}
	}

	protected TimerHandle getAbandonedConnectionTimer()
	{
		return m_abandonedConnectionTimer;
	}

	/**
	 * Perform connection harvesting (if enabled) to free up connections.
	 */
	abstract void processConnectionHarvesting();

	/**
	 * Returns an array of all borrowed connections
	 */
	protected abstract UniversalPooledConnection[] getAllBorrowedConnections();

	/**
	 * Initialize the connection harvesting timer.
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the timer cannot be started
	 */
	private void initConnectionHarvestingTimer()
			throws UniversalConnectionPoolException
	{
		int connectionHarvestTriggerCount = m_connectionHarvestTriggerCount.get();

		// Timer task will not execute when harvesting is disabled
		// (m_connectionHarvestTriggerCount is Integer.MAX_VALUE)
		// or time interval for successive executions of the timer task
		// (m_timeoutCheckInterval) is zero.
		if (m_timeoutCheckInterval > 0
				&& connectionHarvestTriggerCount >= 0
				&& connectionHarvestTriggerCount < Integer.MAX_VALUE)
		{
			try
			{
				m_connectionHarvestTimer = UniversalConnectionPoolManagerBase.getTimerManager().schedule(
						new ConnectionHarvestingTimerTask(this), 0,
						(m_timeoutCheckInterval * 1000));
			} catch (Exception exc)
			{
				m_connectionHarvestTimer = null;
				setLifecycleFailed();
				UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_HARVEST_TIMER_SCHEDULE);
			}
			logger.finest("connection harvesting timer initialized");
		} else
		{
			m_connectionHarvestTimer = null;
		}
	}

	/** Disable the connection harvesting timer */
	private void disableConnectionHarvestingTimer()
	{
		if (m_connectionHarvestTimer != null)
		{
			m_connectionHarvestTimer.cancel();
			m_connectionHarvestTimer = null;
		}
		logger.finest("connection harvesting timer disabled");
	}

	private void initAverageBorrowedConnectionsTimer()
	{
		// The sample interval is two minutes, expressed in milliseconds.
		final int AVERAGER_SAMPLE_INTERVAL = 2 * 60 * 1000; // min * sec * ms
		m_averageBorrowedConnectionsTimer =
				UniversalConnectionPoolManagerBase.getTimerManager().scheduleAtFixedRate(
						new UCPTimerTaskImpl()
				{
					private long accumulator = 0; // sum of borrowed samples
					private int samples = 0; // count of sample periods

					public void run()
					{
						// Samples are taken only while the pool is running, so time spent starting
						// or stopping does not dilute the average. The sampling itself runs on the
						// task manager rather than on the timer thread.
						if (UniversalConnectionPoolBase.this.isLifecycleRunning())
						{
							UniversalConnectionPoolBase.submitWTPTask(new UCPTaskBase()
								{
									public void run()
									{
										// The accumulator and the sample count belong to this one
										// timer task, so a new timer started by start() begins a
										// fresh average. Each run adds the current borrowed count
										// as one sample.
										accumulator +=
												UniversalConnectionPoolBase.this.getBorrowedConnectionsCount();
										samples++;
										// This is an integer average over all samples taken since
										// the timer was created. For example, borrowed counts of
										// 3, 4 and 5 give 12 / 3 = 4, and counts of 1 and 2 give 3
										// / 2 = 1 because the remainder is dropped.
										UniversalConnectionPoolBase.this.m_averageBorrowedConnectionsCount.set(
												(int)(accumulator / samples));
									}
								});
						}
					}
				}, 0, AVERAGER_SAMPLE_INTERVAL);
		logger.finest("average borrowed connection timer initialized");
	}

	/**
	 * The handle is cleared even when it was already null, so calling this twice is harmless.
	 */
	private void cancelAverageBorrowedConnectionsTimer()
	{
		if (null != m_averageBorrowedConnectionsTimer)
		{
			m_averageBorrowedConnectionsTimer.cancel();
		}
		m_averageBorrowedConnectionsTimer = null;
		logger.finest("average borrowed connection timer cancelled");
	}

	private void initReplaceNonReusableConnectionsTimer()
	{
		long reuseTime = m_maxConnectionReuseTime.get();

		// Use about a quarter of the connection reuse time as replace interval
		long timerInterval = (reuseTime / 4) + (reuseTime % 4);

		if (reuseTime > 0)
		{
			m_replaceNonReusableConnectionsTimer =
					UniversalConnectionPoolManagerBase.getTimerManager().scheduleAtFixedRate(
							new UCPTimerTaskImpl()
					{
						public void run()
						{
							replaceNonReusableConnectionsWithWTP();
						}
					}, 0, timerInterval * 1000);
			logger.finest("replace non-reusable connections timer initialized");
		}
	}

	private void cancelReplaceNonReusableConnectionsTimer()
	{
		if (null != m_replaceNonReusableConnectionsTimer)
		{
			m_replaceNonReusableConnectionsTimer.cancel();
		}
		m_replaceNonReusableConnectionsTimer = null;
		logger.finest("replace non-reusable connections timer cancelled");
	}

	/**
	 * {@inheritDoc}
	 */
	abstract protected void setConnectionHarvestable(UniversalPooledConnection conn,
			boolean isHarvestable) throws UniversalConnectionPoolException;

	/**
	 * Return failover capability status
	 *
	 * @return boolean
	 */
	public boolean isFailoverEnabled()
	{
		return m_failoverEnabled;
	}

	/**
	 * Start the failover mechanism by starting the failover event handler
	 * thread, if any.
	 * Need overriding in subclasses
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the failover cannot be
	 *           started.
	 */
	synchronized protected void startFailover() throws UniversalConnectionPoolException
	{
		FailoverEventHandlerThread failoverEventHandlerThread =
				getFailoverEventHandlerThread();

		if (null != failoverEventHandlerThread)
		{
			// The terminate flag is cleared before start(), so that a thread that was stopped
			// earlier will not exit immediately.
			failoverEventHandlerThread.setTerminate(false);
			failoverEventHandlerThread.start();
		}

		logger.fine("failover started");
	}

	/**
	 * Stop the failover mechanism.
	 * Need overriding in subclasses
	 *
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the failover cannot be
	 *           stopped.
	 */
	synchronized protected void stopFailover() throws UniversalConnectionPoolException
	{
		FailoverEventHandlerThread failoverEventHandlerThread =
				getFailoverEventHandlerThread();

		if (null != failoverEventHandlerThread)
		{
			// The thread is first told to terminate and is then joined. If the join is
			// interrupted, this is only logged, and stopFailover returns without the thread having
			// ended.
			failoverEventHandlerThread.setTerminate(true);

			try
			{
				// wait till failover thread is terminated
				failoverEventHandlerThread.join();
			} catch (InterruptedException ie)
			{
				logger.finest("failover thread interrupted");
			}
		}
		logger.fine("failover stopped");
	}

	/**
	 * Get failover event handler thread
	 * @return FailoverEventHandlerThread
	 */
	protected FailoverEventHandlerThread getFailoverEventHandlerThread()
	{
		// A return value of null means there is no failover thread, so startFailover and
		// stopFailover do nothing apart from logging.
		return null;
	}

	/**
	 * Set failover status. When enabled on a running pool, failover is started
	 * and the pool is refreshed; when disabled on a running pool, failover is
	 * stopped.
	 * <p>
	 * Default value is false.
	 *
	 * @param failoverEnabled
	 *          whether failover event is set enabled
	 * @throws UniversalConnectionPoolException
	 *           The exception is thrown when the failover status cannot be
	 *           changed.
	 */
	public synchronized void setFailoverEnabled(boolean failoverEnabled)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "FailoverEnabled: {0}", failoverEnabled);

		if (failoverEnabled)
		{
			// Failover is started only when it is being switched on for a running pool. On a
			// stopped pool only the flag is set, and start() then calls startFailover().
			if ((!isFailoverEnabled()) && isLifecycleRunning())
			{
				startFailover();

				//
				// Failover event handler has been started. So first set the failover
				// enabled status.
				// the refresh() API requires FCF state to be enabled.
				//
				m_failoverEnabled = failoverEnabled;

				refresh();
			}
		} else
		{
			// Failover is stopped only if it was on and the pool is running. A stopped pool has no
			// failover thread to stop.
			if (isFailoverEnabled() && isLifecycleRunning())
			{
				stopFailover();
			}
		}
		m_failoverEnabled = failoverEnabled;
		logger.finest("failover " + (failoverEnabled ? "enabled" : "disabled"));
	}

	/**
	 * Get the maximum time in seconds a connection can be reused.
	 * <p>
	 * Default value is 0, and 0 means no limit.
	 * @return max connection reuse time
	 */
	public long getMaxConnectionReuseTime()
	{
		return m_maxConnectionReuseTime.get();
	}

	/**
	 * Set the maximum time in seconds a connection can be reused. When set on a
	 * running pool, a timer periodically replaces the non-reusable connections.
	 * <p>
	 * Default value is 0, and 0 means no limit.
	 * @param maxConnectionReuseTime
	 *          in seconds
	 * @see #getMaxConnectionReuseTime()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the value is negative
	 */
	public synchronized void setMaxConnectionReuseTime(long maxConnectionReuseTime)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "MaxConnectionReuseTime: {0}", maxConnectionReuseTime);

		if (maxConnectionReuseTime < 0)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		}

		if (maxConnectionReuseTime != m_maxConnectionReuseTime.get())
		{
			// The replacement timer is cancelled before the new value is stored. It is rescheduled
			// only on a running pool with a positive reuse time, so a value of 0 turns replacement
			// off.
			cancelReplaceNonReusableConnectionsTimer();

			m_maxConnectionReuseTime.set(maxConnectionReuseTime);

			if (maxConnectionReuseTime > 0 && isLifecycleRunning())
			{
				initReplaceNonReusableConnectionsTimer();
			}
		}
	}

	/**
	 * Get the max connection reuse count property.
	 * <p>
	 * Default value is 0.
	 * @return max connection reuse count
	 */
	public int getMaxConnectionReuseCount()
	{
		return m_maxConnectionReuseCount.get();
	}

	/**
	 * Set the max connection reuse count property.
	 * <p>
	 * Default value is 0.
	 *
	 * @param maxConnectionReuseCount
	 *          the max connection reuse count
	 * @see #getMaxConnectionReuseCount()
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the value is negative
	 */
	public void setMaxConnectionReuseCount(int maxConnectionReuseCount)
			throws UniversalConnectionPoolException
	{
		logger.log(Level.FINEST, "MaxConnectionReuseCount: {0}", maxConnectionReuseCount);

		if (maxConnectionReuseCount < 0)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
		}

		m_maxConnectionReuseCount.set(maxConnectionReuseCount);
	}

	abstract void replaceNonReusableConnections();

	/**
	 * This is called on the timer thread, and it hands the real replacement work to the task
	 * manager so that the timer thread is not held up.
	 */
	private synchronized void replaceNonReusableConnectionsWithWTP()
	{
		submitWTPTask(new UCPTaskBase()
		{
			@Override
			public void run()
			{
				replaceNonReusableConnections();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRuntimeLoadBalancingEnabled()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void setRuntimeLoadBalancingEnabled(boolean RLBEnabled)
			throws UniversalConnectionPoolException
	{
		// default implement is no-op
	}

	/**
	 * {@inheritDoc}
	 */
	abstract protected void discardUsedConnection(Object usedConnection);

	/**
	 * @param usedConnection The used connection
	 * @return The associated pooled connection
	 */
	abstract protected UniversalPooledConnection getUsedConnection(Object usedConnection);

	/**
	 * Return the poolable connection back to the pool
	 *
	 * @param poolableConnection The poolable connection
	 * @return boolean
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the poolable connection cannot be
	 *           returned to the pool
	 */
	protected abstract boolean returnUsedPhysicalConnection(
			Object poolableConnection) throws UniversalConnectionPoolException;

	/**
	 * Close the poolable connection directly
	 *
	 * @param connection
	 *          The poolable connection
	 * @throws UniversalConnectionPoolException
	 *           The exception thrown when the poolable connection cannot be shut
	 *           down
	 */
	protected abstract boolean closeUsedPhysicalConnection(Object connection)
			throws UniversalConnectionPoolException;

	/**
	 * Set failover relevant information.
	 *
	 * @param info The failover relevant information
	 * @throws UniversalConnectionPoolException the exception is thrown when the recovery info is not correct
	 */
	synchronized public void setFailoverInfo(Object info) throws UniversalConnectionPoolException
	{
	}

	/**
	 * Get failover relevant information.
	 *
	 * @return The failover relevant information
	 */
	public Object getFailoverInfo()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void handleFailoverEvent(FailoverEvent fe) throws UniversalConnectionPoolException
	{
	}

	/** {@inheritDoc} */
	public int getAbandonedConnectionsCount()
	{
		return m_abandonedConnectionsCount.get();
	}

	/** {@inheritDoc} */
	public int getPendingRequestsCount()
	{
		return m_pendingRequestsCount.get();
	}

	/** {@inheritDoc} */
	public long getCumulativeConnectionReturnedCount()
	{
		return m_cumulativeReturnedConnectionCount.get();
	}

	/** {@inheritDoc} */
	public long getCumulativeSuccessfulConnectionWaitCount()
	{
		return m_cumulativeSuccessfulConnectionWaitCount.get();
	}

	/** {@inheritDoc} */
	public long getCumulativeFailedConnectionWaitCount()
	{
		return m_cumulativeFailedConnectionWaitCount.get();
	}

	/** {@inheritDoc} */
	public long getCumulativeSuccessfulConnectionWaitTime()
	{
		return m_cumulativeSuccessfulConnectionWaitTime.get();
	}

	/** {@inheritDoc} */
	public long getCumulativeFailedConnectionWaitTime()
	{
		return m_cumulativeFailedConnectionWaitTime.get();
	}

	/** {@inheritDoc} */
	public long getCumulativeConnectionBorrowedCount()
	{
		return m_cumulativeConnectionBorrowedCount.get();
	}

	/** {@inheritDoc} */
	public long getPeakConnectionWaitTime()
	{
		return m_peakConnectionWaitTime.get();
	}

	/** {@inheritDoc} */
	public synchronized long getCumulativeConnectionUseTime()
	{
		return m_cumulativeConnectionUseTime.get();
	}

	/** {@inheritDoc} */
	public int getPeakConnectionsCount()
	{
		return m_peakConnectionsCount.get();
	}

	/** {@inheritDoc} */
	public int getCumulativeConnectionsCreated()
	{
		return m_cumulativeConnectionsCreated.get();
	}

	/** {@inheritDoc} */
	public int getAverageBorrowedConnectionsCount()
	{
		return m_averageBorrowedConnectionsCount.get();
	}

	/** {@inheritDoc} */
	public abstract int getLabeledConnectionsCount();

	/**
	 * Query the universal connection pool lifecycle state
	 * @return true if state is {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_RUNNING}, false otherwise
	 */
	public boolean isLifecycleRunning()
	{
		// The state is compared by identity, which is valid because the lifecycle states are
		// distinct constants.
		return m_lifeCycleState.get() ==
				UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING;
	}

	public boolean isLifecycleStarting()
	{
		return m_lifeCycleState.get() ==
				UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING;
	}

	public boolean isLifecycleStopping()
	{
		return m_lifeCycleState.get() ==
				UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPING;
	}

	public boolean isLifecycleStopped()
	{
		return m_lifeCycleState.get() ==
				UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED;
	}

	public boolean isLifecycleFailed()
	{
		return m_lifeCycleState.get() ==
				UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_FAILED;
	}

	void setLifecycleFailed()
	{
		m_lifeCycleState.set(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_FAILED);
	}

	private void setLifecycleStarting()
	{
		m_lifeCycleState.set(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING);
	}

	private void setLifecycleStopping()
	{
		m_lifeCycleState.set(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPING);
	}

	private void setLifecycleRunning()
	{
		m_lifeCycleState.set(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING);
	}

	private void setLifecycleStopped()
	{
		m_lifeCycleState.set(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED);
	}

	/**
	 * Get the ConnectionLabelingCallback
	 *
	 * @return it will return null if no connection labeling callback registered
	 * @see oracle.ucp.ConnectionLabelingCallback
	 */
	synchronized protected ConnectionLabelingCallback getConnectionLabelingCallback()
	{
		return m_connectionLabelingCallback;
	}

	protected long getCumulativeReturnedConnectionCount()
	{
		return m_cumulativeReturnedConnectionCount.get();
	}
}
