/*
 * Wraps one physical connection from a pool together with its retrieval info. It tracks status,
 * last-access and available/borrowed timestamps, a reuse counter, a harvestable flag, and at most
 * one callback of each kind (harvesting, abandoned timeout, time-to-live timeout). Status governs
 * most rules: label and callback methods throw once the status is anything but normal, and isValid
 * reports false only for closed or bad. Validation runs validate() as a task submitted through
 * UniversalConnectionPoolBase.submitWTPTask and waits on it. An exception while submitting or
 * waiting marks the connection bad. Harvestability changes are passed to the owning pool before
 * the local flag is updated.
 */
package oracle.repackaged.ucp.common;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.AbandonedConnectionTimeoutCallback;
import oracle.repackaged.ucp.ConnectionHarvestingCallback;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.TimeToLiveConnectionTimeoutCallback;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.util.TaskHandle;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTaskBase;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * m_status and the three callback fields are read and written under this object's monitor. The
 * timestamps, reuse counter and harvestable flag use atomic types and are accessed without
 * locking.
 */
class UniversalPooledConnectionImpl implements UniversalPooledConnection {
    /** Logger */
    private static final java.util.logging.Logger logger = UCPLoggerFactory.createLogger(UniversalPooledConnectionImpl.class.getCanonicalName());

    /**
     * Owning pool, never null after construction; it receives harvestability changes and must be
     * present before validation is attempted.
     */
    private final UniversalConnectionPoolBase m_connectionPool;

    /** physical connection object */
    private final Object m_connection;

    /** ConnectionRetrievalInfo object */
    private final ConnectionRetrievalInfo m_connectionRetrievalInfo;

    /** status of this connection */
    private UniversalPooledConnectionStatus m_status = UniversalPooledConnectionStatus.STATUS_NORMAL;
    /**
     * Starts at construction time and changes only through heartbeat().
     */
    private long m_lastAccessedTime  = System.currentTimeMillis();

    /** time stamps of the last transitions to available and borrowed */
    private final AtomicLong m_availableStartTime = new AtomicLong();
    /**
     * Both start at zero, so their getters return 0 until the matching setter has run at least
     * once.
     */
    private final AtomicLong m_borrowedStartTime = new AtomicLong();

    /** connection reuse tracking */
    private final AtomicLong m_connectionReuseTimestamp = new AtomicLong(System.currentTimeMillis());
    /**
     * The reuse timestamp is set at construction and no method here changes it, so the age limit
     * in isReusable counts from creation. The counter grows only through
     * incrementConnectionReuseCounter.
     */
    private final AtomicInteger m_connectionReuseCounter = new AtomicInteger(0);

    /** whether this connection can be harvested later */
    private final AtomicBoolean m_isHarvestable = new AtomicBoolean(true);

    /**
     * ConnectionHarvestingCallback object. A connection may have a harvesting
     * callback registered before it can be harvested.
     */
    private ConnectionHarvestingCallback m_harvestingCallback = null;

    /**
     * At most one abandoned-timeout callback; a second registration throws until this one is
     * removed.
     */
    private AbandonedConnectionTimeoutCallback m_abandonedConnCallback = null;

    /**
     * At most one time-to-live callback, under the same register-once rule as the other two
     * callbacks.
     */
    private TimeToLiveConnectionTimeoutCallback m_ttlConnCallback = null;

    /**
     * Default passed by the no-argument isValid; it is multiplied by 1000 before waiting, so 15
     * becomes 15000.
     */
    public static final long CONNECTION_VALIDATION_TIMEOUT = 15;

    /**
     * Constructs a UniversalPooledConnectionImpl.
     *
     * @param connectionPool UniversalConnectionPoolBase this connection belongs
     * to.
     * @param connection a physical connection
     * @param connectionRetrievalInfo ConnectionRetrievalInfo object passed by client.
     * @throws UniversalConnectionPoolException if any of given parameters is null.
     */
    UniversalPooledConnectionImpl(UniversalConnectionPoolBase connectionPool,
            Object connection, ConnectionRetrievalInfo connectionRetrievalInfo)
            throws UniversalConnectionPoolException {
        // The checks run in order, so the first null argument decides which error code is raised.
        if (null == connectionPool) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
        }

        if (null == connection) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_CONNECTION_NULL);
        }

        if (null == connectionRetrievalInfo) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_RETRIEVAL_CREDENTIALS);
        }

        this.m_connectionPool = connectionPool;
        this.m_connection = connection;
        this.m_connectionRetrievalInfo = connectionRetrievalInfo;
        m_isHarvestable.set(true);
    }

    @Override
    public Object getPhysicalConnection() {
        return m_connection;
    }

    @Override
    public ConnectionRetrievalInfo getConnectionRetrievalInfo() {
        return m_connectionRetrievalInfo;
    }

    public void heartbeat() {
        m_lastAccessedTime = System.currentTimeMillis();
    }

    @Override
    public boolean isValid() {
        return isValid(CONNECTION_VALIDATION_TIMEOUT);
    }

    @Override
    public boolean isValid(final long timeout) {
        TaskHandle<?> submittedTask = null;
        // A task is submitted only while the status is normal. A connection already closed or bad
        // skips the task and falls through to the final status test, which then returns false.
        if (m_connectionPool != null && getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            try {
                // The task calls validate() on this connection, so a subclass override of
                // validate() supplies the real check; the base version does nothing.
                submittedTask = UniversalConnectionPoolBase.submitWTPTask(new UCPTaskBase() {

                    @Override
                    public void run() {
                        UniversalPooledConnectionImpl.this.validate();
                    }
                });
                if (submittedTask != null) {
                    // Blocks for timeout * 1000 on the task's result. If submission returned no
                    // handle, nothing is awaited, and the connection keeps its current status.
                    submittedTask.get(timeout * 1000);
                } else {
                    logger.log(Level.FINEST, "Connection validation task submission failed");
                }
            } catch (Exception vexc) {
                logger.log(Level.FINEST, "Connection validation timed out or hit an error: {0}", vexc);
                // Any exception from submitting or waiting, including a timeout, marks the
                // connection bad and releases the task if one was submitted.
                markBadAndCancel(submittedTask);
            }
        }
        // Status is read again because markBadAndCancel or validate() may have changed it. Only
        // closed and bad count as invalid; any other status yields true.
        UniversalPooledConnectionStatus status = getStatus();
        return !status.equals(UniversalPooledConnectionStatus.STATUS_CLOSED) && !status.equals(UniversalPooledConnectionStatus.STATUS_BAD);
    }

    /**
     * Sets bad status first, then releases the task when a handle exists; with a null handle the
     * connection is only marked bad.
     */
    void markBadAndCancel(TaskHandle submittedTask) {
        setStatus(UniversalPooledConnectionStatus.STATUS_BAD, "The connection is deemed invalid");
        if (submittedTask != null) {
            submittedTask.getTask().release();
        }
    }

    /**
     * Hook run from the task built in isValid; with this empty body, validation fails only if
     * submitting or waiting throws.
     */
    public void validate() {
        // does nothing here; subclasses may override
    }

    public long getLastAccessedTime() {
        return m_lastAccessedTime;
    }

    /**
     * Gets current status of this PooledConnection
     *
     * @return current status of this PooledConnection.
     */
    @Override
    public synchronized UniversalPooledConnectionStatus getStatus() {
        return m_status;
    }

    /**
     * Sets given UniversalPooledConnectionStatus
     *
     * @param status new UniversalPooledConnectionStatus.
     * @throws UniversalConnectionPoolException if given status is null.
     * @see UniversalPooledConnectionStatus
     */
    @Override
    public void setStatus(UniversalPooledConnectionStatus status) throws UniversalConnectionPoolException {
        // Null is rejected before locking; the write happens under this object's monitor, matching
        // the synchronized read in getStatus.
        if (null == status) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_STATUS_NULL);
        }
        synchronized (this) {
            m_status = status;
        }
    }
    
    /*
     * @see UniversalPooledConnection#setStatus(UniversalPooledConnectionStatus, String)
     */
    @Override
    public void setStatus(UniversalPooledConnectionStatus status, String msg) {

		/* Log the reason for this transition */
		logger.finest(msg);

		// The only failure path here is a null status. It is logged and swallowed, so callers such
		// as markBadAndCancel never see an exception.
		try {
			setStatus(status);
			logger.finest("connection status was set");
		} catch (UniversalConnectionPoolException e) {
			logger.finest("setting connection status failed");
		}
	}

    @Override
    public long getAvailableStartTime() {
        return m_availableStartTime.get();
    }

    /**
     * Records wall-clock milliseconds from System.currentTimeMillis and logs them at FINEST;
     * setBorrowedStartTime does the same for the borrowed timestamp.
     */
    @Override
    public void setAvailableStartTime() {
        long availStartTime = System.currentTimeMillis();
        m_availableStartTime.set(availStartTime);
        logger.log(Level.FINEST, "availableStartTime: {0}", availStartTime);
    }

    @Override
    public long getBorrowedStartTime() {
        return m_borrowedStartTime.get();
    }

    @Override
    public void setBorrowedStartTime() {
        long borrowedStartTime = System.currentTimeMillis();
        m_borrowedStartTime.set(borrowedStartTime);
        logger.log(Level.FINEST, "borrowedStartTime: {0}", borrowedStartTime);
    }

    @Override
    public void applyConnectionLabel(String key, String value)
            throws UniversalConnectionPoolException {

        // Labels may be changed only on a connection in normal status; any other status raises the
        // closed-connection error.
        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        // Only the key is checked, so a null or empty key is refused while a null value is passed
        // to addLabel unchanged.
        if ((null == key) || key.equals("")) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_LABEL_KEY_EMPTY);
        }

        /**
         * Note: value can be empty.
         */
        m_connectionRetrievalInfo.addLabel(key, value);

        logger.finest("connection label (key:" + key + ", value:" + value
                + ") applied");
    }

    @Override
    public void removeConnectionLabel(String key)
            throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        // Same key rule as applyConnectionLabel; removing a key goes straight to the retrieval
        // info.
        if ((null == key) || key.equals("")) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_LABEL_KEY_EMPTY);
        }
        m_connectionRetrievalInfo.removeLabel(key);

        logger.finest("connection label (key:" + key + ") removed");
    }

    @Override
    public Properties getConnectionLabels() throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        // Returned exactly as the retrieval info gives it; getUnmatchedConnectionLabels treats a
        // null result the same as an empty one.
        return m_connectionRetrievalInfo.getLabels();
    }

    @Override
    public Properties getUnmatchedConnectionLabels(Properties requestedLabels)
            throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        Properties storedLabels = m_connectionRetrievalInfo.getLabels();

        // Requesting no labels succeeds only when the connection carries none. For example, an
        // empty request against stored {a=1} raises the label mismatch error instead of returning.
        if ((requestedLabels == null)||(requestedLabels.isEmpty())){
            /**
             * If storedLabels is empty return null.
             * otherwise throw.
             */
            if((storedLabels==null)||(storedLabels.isEmpty())) {
                return null;
            }
            else {
                UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_LABEL_BORROW_MISMATCH);
            }
        }

        /**
         * if storedLabels is null or empty return requestedLabels
         */
        Properties unmatchedLabels = new Properties();
        if(storedLabels == null || storedLabels.isEmpty())
        {
            unmatchedLabels.putAll(requestedLabels);
            return unmatchedLabels;
        }

        // A requested entry counts as matched only if the stored entry set holds an equal entry,
        // so key and value must both agree. For example, requested {a=1, b=2} against stored {a=1,
        // b=3} yields {b=2}.
        Iterator itr = requestedLabels.entrySet().iterator();

        Map.Entry label;
        Set storedLabelSet = storedLabels.entrySet();
        String key;
        String value;

        while (itr.hasNext()) {
            label = (Map.Entry)itr.next();
            key = (String)label.getKey();
            value = (String)label.getValue();

            if (!storedLabelSet.contains(label)) {
                unmatchedLabels.setProperty(key,value);
            }
        }

        // Null means every requested label matched, as it also does when both sides were empty.
        // Otherwise the result holds only the unmatched requested labels.
        return unmatchedLabels.isEmpty()?null:unmatchedLabels;
    }

    @Override
    public synchronized void setConnectionHarvestable(
            boolean isConnectionHarvestable)
            throws UniversalConnectionPoolException {
        // Logged before the status check, so a rejected attempt still appears in the log.
        logger.log(Level.FINEST, "ConnectionHarvestable: {0}", isConnectionHarvestable);
        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        // The pool is updated first; if it throws, the local flag keeps its old value.
        // isConnectionHarvestable reads only the local flag.
        m_connectionPool.setConnectionHarvestable(this, isConnectionHarvestable);
        m_isHarvestable.set(isConnectionHarvestable);
    }

    @Override
    public boolean isConnectionHarvestable() {
        return m_isHarvestable.get();
    }

    @Override
    public synchronized void registerConnectionHarvestingCallback(
            final ConnectionHarvestingCallback cbk)
            throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        // A second registration is refused while a callback is held. Registering null leaves the
        // slot empty, so a later registration still succeeds.
        if (null != this.m_harvestingCallback) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_HARVESTING_CBK_REGISTERED);
        }

        logger.log(Level.FINEST, "connection harvesting callback {0} registered", cbk);

        this.m_harvestingCallback = cbk;
    }

    @Override
    public synchronized void removeConnectionHarvestingCallback()
            throws UniversalConnectionPoolException {
        // Unlike registration and lookup, removal has no status check, so it also works on a
        // closed or bad connection.
        logger.finest("connection harvesting callback removed");
        this.m_harvestingCallback = null;
    }

    @Override
    public synchronized ConnectionHarvestingCallback getConnectionHarvestingCallback()
            throws UniversalConnectionPoolException {
        // Lookup is refused outside normal status even when a callback is held; the same applies
        // to the other two callback getters.
        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }
        return this.m_harvestingCallback;
    }

    @Override
    public synchronized void registerAbandonedConnectionTimeoutCallback(
            final AbandonedConnectionTimeoutCallback cbk)
            throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        if (null != this.m_abandonedConnCallback) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_ABANDONED_CBK_REGISTERED);
        }

        logger.log(Level.FINEST, "abandoned connection timeout callback {0} registered", cbk);

        this.m_abandonedConnCallback = cbk;
    }

    @Override
    public synchronized void removeAbandonedConnectionTimeoutCallback()
            throws UniversalConnectionPoolException {
        logger.finest("abandoned connection timeout callback removed");
        this.m_abandonedConnCallback = null;
    }

    @Override
    public synchronized AbandonedConnectionTimeoutCallback getAbandonedConnectionTimeoutCallback()
            throws UniversalConnectionPoolException {
        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }
        return this.m_abandonedConnCallback;
    }

    @Override
    public synchronized void registerTimeToLiveConnectionTimeoutCallback(
            final TimeToLiveConnectionTimeoutCallback cbk)
            throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        // Once a callback is held, only removeTimeToLiveConnectionTimeoutCallback frees the slot
        // for a new registration.
        if (null != m_ttlConnCallback) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_TTL_CBK_REGISTERED);
        }

        logger.log(Level.FINEST, "TTL connection timeout callback {0} registered", cbk);

        this.m_ttlConnCallback = cbk;
    }

    @Override
    public synchronized void removeTimeToLiveConnectionTimeoutCallback()
            throws UniversalConnectionPoolException {
        logger.finest("TTL connection timeout callback removed");
        this.m_ttlConnCallback = null;
    }

    @Override
    public synchronized TimeToLiveConnectionTimeoutCallback getTimeToLiveConnectionTimeoutCallback()
            throws UniversalConnectionPoolException {

        if (!getStatus().equals(UniversalPooledConnectionStatus.STATUS_NORMAL)) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_CLOSED);
        }

        return this.m_ttlConnCallback;
    }

    @Override
    public int getConnectionReuseCounter() {
        return m_connectionReuseCounter.get();
    }

    @Override
    public void incrementConnectionReuseCounter() {
        m_connectionReuseCounter.incrementAndGet();
    }

    @Override
    public long getConnectionReuseTimestamp() {
        return m_connectionReuseTimestamp.get();
    }

    @Override
    public boolean isReusable(long reuseTime, int reuseCount) {

        // A non-positive reuseTime skips the age check. Otherwise the limit is creation time plus
        // reuseTime * 1000; for example, created at 10000 with reuseTime 5 gives 15000, so from
        // 15000 onward this returns false.
        if (reuseTime > 0) {
            long tsNow = System.currentTimeMillis();
            long tsToClose = getConnectionReuseTimestamp() + reuseTime * 1000;
            if (tsToClose <= tsNow) {
                return false;
            }
        }

        // A non-positive reuseCount skips the count check. Otherwise reaching the limit ends
        // reuse; for example, with reuseCount 3, a counter of 3 returns false.
        if (reuseCount > 0) {
            int countToClose = getConnectionReuseCounter();
            if (countToClose >= reuseCount) {
                return false;
            }
        }
        // Reached only when each enabled limit still has room, or when both limits are disabled.
        return true;
    }

}
