package oracle.repackaged.ucp.admin;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;
import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * UniversalConnectionPoolManagerHelper is a helper class that is 
 * intended to be used primarily by the connection pool implementation
 * classes.
 */
public class UniversalConnectionPoolManagerHelper
{            
    private static final Logger logger =
            UCPLoggerFactory.createLogger(UniversalConnectionPoolManagerHelper.class.getCanonicalName());

    private final UniversalConnectionPool m_connectionPool;
    private static UniversalConnectionPoolManagerImpl m_mgrImpl;

    /**
     * Constructor
     * @param connectionPool
     * @throws UniversalConnectionPoolException
     */
    public UniversalConnectionPoolManagerHelper(UniversalConnectionPool connectionPool)
            throws UniversalConnectionPoolException
    {
        // A null pool is refused up front because every method dereferences m_connectionPool.
        if (connectionPool == null)
        {
            UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
            logger.throwing(getClass().getName(), "UniversalConnectionPoolManagerHelper", ucpe);
            throw ucpe;
        }

        m_connectionPool = connectionPool;
        // The manager is stored in a static field, so all helpers share one manager; each
        // constructor reassigns the same singleton.
        m_mgrImpl = (UniversalConnectionPoolManagerImpl)UniversalConnectionPoolManagerImpl.
                getUniversalConnectionPoolManager();
    }

    public void setManagerPoolID(String poolName) throws UniversalConnectionPoolException
    {
        logger.log(Level.FINEST,"poolName: {0}", poolName);
        // The pool's own name is the key, mapping it to the manager-side ID given here.
        m_mgrImpl.setManagerPoolID(m_connectionPool.getName(),poolName);
    }

    public String getManagerPoolID() throws UniversalConnectionPoolException
    {
        return m_mgrImpl.getManagerPoolID(m_connectionPool.getName());
    }

    /**
     * Sets the Oracle DMS console
     * @param metricConsole
     */
    public void setMetricConsole(DMSConsole metricConsole)
    {
        // The console is manager-wide, not per pool, so the last caller's value applies to all
        // pools.
        m_mgrImpl.setMetricConsole(metricConsole);
    }

    /**
     * Sets the parent noun for the metrics in the connection pool
     * @param metricParentNoun
     */
    public void setMetricParentNoun(NounIntf metricParentNoun)
    {
        // Parent nouns and state metrics are keyed by this pool's name, so two pools with one name
        // would share them.
        m_mgrImpl.setMetricParentNoun(m_connectionPool.getName(), metricParentNoun);
    }

    /**
     * Returns the specified state metric from the DMS console for the specified connection pool
     * @param ucpMetric
     * @return the specified metric
     */
    public StateIntf getStateMetric(UniversalConnectionPoolManagerBase.UCPMetric ucpMetric)
    {
        return m_mgrImpl.getStateMetric(m_connectionPool.getName(), ucpMetric);
    }
}
