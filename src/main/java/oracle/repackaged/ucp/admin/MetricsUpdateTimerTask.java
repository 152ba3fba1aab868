/*
 * Timer task that, on each run, fetches the pool manager singleton and, when it extends the base
 * manager class, asks it to update its metric sensors. A failure to obtain the manager is only
 * logged at finest level, so a scheduled run does not propagate that exception.
 */
package oracle.repackaged.ucp.admin;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPTimerTaskImpl;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Metrics Update Timer Task
 */
class MetricsUpdateTimerTask extends UCPTimerTaskImpl
{
    private static final Logger logger = UCPLoggerFactory.createLogger(MetricsUpdateTimerTask.class.getCanonicalName());

    /**
     * Overwritten on every run with the manager just obtained from the singleton accessor.
     */
    private UniversalConnectionPoolManagerBase cpMgr = null;

    // Constructor
    MetricsUpdateTimerTask() throws UniversalConnectionPoolException {
    }

    @Override
    public void run()
    {
        logger.finest("run(): calling updateMetricSensors()");

        try {
            UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();

            // When the manager is not a base-manager subclass, the update is skipped rather than
            // risking a failed cast.
            if (mgr instanceof UniversalConnectionPoolManagerBase) {
                cpMgr = (UniversalConnectionPoolManagerBase)mgr;
                cpMgr.updateMetricSensors();
            }
        }
        catch (UniversalConnectionPoolException e)
        {
            logger.log(Level.FINEST, "run", e);
        }
    }
}
