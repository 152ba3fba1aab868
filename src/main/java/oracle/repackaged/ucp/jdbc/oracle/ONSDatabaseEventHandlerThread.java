/*
 * Runs a background loop that turns ONS database service and host notifications into failover
 * events for one failoverable object. The constructor picks the subscriber once: either the
 * injected one, or a new ONSOracleFailoverEventSubscriber whose creation result is stored in
 * m_subscriberFailed. run waits in receive and wraps each notification body in an
 * ONSDatabaseFailoverEvent. It then passes that event to the inherited handleEvent.
 * setTerminate(true) sets the inherited flag and then closes the subscriber.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ons.Notification;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.common.FailoverEventHandlerThreadBase;
import oracle.repackaged.ucp.common.Failoverable;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * ONSDatabaseEventHandlerThread extends thread Spawns a thread that retrieves
 * and handles automatic error notification from ONS for the failover events of
 * failoverable objects.
 *
 */
class ONSDatabaseEventHandlerThread extends FailoverEventHandlerThreadBase {

    private static final Logger logger =
        UCPLoggerFactory.createLogger(ONSDatabaseEventHandlerThread.class.getCanonicalName());

    private final OracleFailoverEventSubscriber m_onsSubscriber;

    /**
     * Fixed at construction and true only when the default subscriber reported a failed creation;
     * an injected subscriber is always treated as working. When it is true, run logs once and
     * returns without polling.
     */
    private final boolean m_subscriberFailed;

    /**
     * Creates an ONS subscriber thread for this failover object. If the
     * {@link Subscriber} cannot be created, an essentially non-functional
     * subscriber thread is returned.
     *
     * @param failoverableObject
     * @throws UniversalConnectionPoolException
     */
    ONSDatabaseEventHandlerThread(Failoverable failoverableObject) throws UniversalConnectionPoolException {
        // Passing null makes the other constructor build its own subscriber for database service
        // and host events.
        this(failoverableObject, null);
    }

    protected ONSDatabaseEventHandlerThread(Failoverable failoverableObject, OracleFailoverEventSubscriber subscriber)
        throws UniversalConnectionPoolException {
        super(failoverableObject);
        if (null == subscriber) {
            ONSOracleFailoverEventSubscriber s = new ONSOracleFailoverEventSubscriber();
            m_subscriberFailed = s.isFailed();
            m_onsSubscriber = s;
        } else {
            m_subscriberFailed = false;
            m_onsSubscriber = subscriber;
        }
    }

    @Override
    public void run() {
        Notification event = null;
        boolean retrySubscription = false;
        if (!m_subscriberFailed) {
            while (!isTerminate()) {
                logger.finest("check for events");
                try {
                    // With the default subscriber this waits with no timeout. A null result, as
                    // after close has cleared the subscriber, is only logged, and the loop checks
                    // the terminate flag again.
                    event = m_onsSubscriber.receive();
                    if (event != null) {
                        OracleFailoverEvent oracleFailoverEvent =
                            new ONSDatabaseFailoverEvent(event.type(), event.body());
                        handleEvent(oracleFailoverEvent);
                        logger.log(Level.FINE, "event triggered: {0}", oracleFailoverEvent.toString());
                    } else {
                        logger.finest("received null event");
                    }
                } catch (UniversalConnectionPoolException ucpEx) {
                    logger.log(Level.FINEST, "run", ucpEx);
                    retrySubscription = true;
                }
                // After a receive failure the thread pauses 10 seconds before polling again, so a
                // persistent ONS error does not spin the loop. An interrupt only cuts the pause
                // short and does not end the loop.
                if (retrySubscription) {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException ea) {
                        logger.log(Level.FINEST, "run", ea);
                    }
                    retrySubscription = false; // reset for retry
                }
            }
        } else {
            logger.finest("ONS subscriber failed");
        }
    }

    @Override
    public void setTerminate(boolean terminate) {
        logger.log(Level.FINEST, "terminate: {0}", terminate);
        super.setTerminate(terminate);
        // The flag is set before the subscriber is closed, so the loop's next check ends it
        // whatever receive returns.
        if (terminate) {
            m_onsSubscriber.close();
        }
    }
}
