/*
 * Wraps an ONS Subscriber for the event subscribers in this package, either creating it from a
 * filter string or accepting a ready one. Creation goes through the static mocker inside a
 * privileged action. receive and close go through receiveMocker and closeMocker, which act only
 * while m_subscriber is non-null. ONS errors become the failed flag at creation and a
 * UniversalConnectionPoolException at receive.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ons.Notification;
import oracle.repackaged.ons.ONSException;
import oracle.repackaged.ons.Subscriber;
import oracle.repackaged.ons.SubscriptionException;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class ONSSubscriberBase {

    private static final Logger logger =
        UCPLoggerFactory.createLogger(ONSSubscriberBase.class.getCanonicalName());

    static class Mocker {

        Subscriber createSubscriber(String eventString) {
            return new Subscriber(eventString, "", 30000L);
        }
        
        Subscriber doPrivileged(final PrivilegedExceptionAction<Subscriber> action) throws PrivilegedActionException {
            return AccessController.doPrivileged(action);
        }        
    }
    
    /**
     * Static and not final, so assigning another Mocker changes how every later instance builds
     * its Subscriber and runs the privileged action.
     */
    static Mocker mocker = new Mocker();

    Subscriber m_subscriber = null;

    private boolean m_failed = false;

    /**
     * @param eventStr
     */
    ONSSubscriberBase(final String eventStr) {
        try {
            m_subscriber =
                    mocker.doPrivileged(new PrivilegedExceptionAction<Subscriber>() {
                        public Subscriber run() {
                            try {
                                // A SubscriptionException or ONSException here sets m_failed and
                                // leaves m_subscriber null. The handler threads read isFailed
                                // right after construction and then never poll.
                                return mocker.createSubscriber(eventStr);
                            } catch (SubscriptionException se) {
                                logger.log(Level.FINEST, "instantiating subscriber", se);
                                m_failed = true;
                                return null;
                            } catch (ONSException e) {
                                logger.log(Level.FINEST, "instantiating subscriber", e);
                                m_failed = true;
                                return null;
                            }
                        }
                    });
        } catch (PrivilegedActionException e) {
            // A PrivilegedActionException is only logged: m_subscriber stays null and m_failed
            // stays false, so receive later returns null.
            logger.log(Level.FINEST, "instantiating subscriber", e);
        }
    }

    ONSSubscriberBase(Subscriber subscriber) {
        m_subscriber = subscriber;
    }

    boolean isFailed() {
        return m_failed;
    }

    /**
     * @param timeout
     * @return
     * @throws UniversalConnectionPoolException
     */
    Notification receive(long timeout) throws UniversalConnectionPoolException {
        Notification event = null;
        try {
            event = receiveMocker(timeout);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("notification received");
            }
        } catch (ONSException e) {
            // ONS errors are rethrown wrapped, and the handler threads catch them to pause 10
            // seconds and retry.
            UniversalConnectionPoolException ucpe = new UniversalConnectionPoolException(e);
            logger.throwing(this.getClass().getName(), "receive", ucpe);
            throw ucpe;
        }
        return event;
    }

    /**
     * A delay of 0 blocks until a notification arrives.
     *
     * @param delay
     * @return
     */
    Notification receiveMocker(long delay) {
        if (null != m_subscriber) {
            // Any other delay is passed on as the wait limit, as with the 300000 used for metrics
            // events.
            return 0L == delay ? m_subscriber.receive(true) : m_subscriber.receive(delay);
        }
        return null;

    }

    public void close() {
        closeMocker();
        // Clearing the field after closing makes later receive calls return null and a second
        // close do nothing.
        m_subscriber = null;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("subscriber closed");
        }
    }

    void closeMocker() {
        if (null != m_subscriber) {
            m_subscriber.close();
        }

    }
}
