/*
 * Runs a background loop that feeds ONS service-metrics notifications for one service into a
 * RACManagerImpl as runtime load-balancing events. Each notification body is parsed into an
 * ONSRuntimeLoadBalancingEvent and handed to handleLoadBalancingEvent. A null receive or a receive
 * error sets the manager's metrics policy to disabled, and an error also adds a 10-second pause.
 * The subscriber is chosen once in the constructor, and setTerminate(true) both stops the loop and
 * closes it.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ons.Notification;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * ONSRuntimeLBEventHandlerThread extends thread Spawns a thread that retrieves
 * RLB notifications from ONS for the failover events of failoverable objects.
 * 
 */

class ONSRuntimeLBEventHandlerThread extends Thread {
	private static final Logger logger = UCPLoggerFactory.createLogger(ONSRuntimeLBEventHandlerThread.class
			.getCanonicalName());

	private final OracleFailoverEventSubscriber m_onsSubscriber;

	/**
	 * True only when the default subscriber failed at creation; in that case run logs once and
	 * exits without polling.
	 */
	private final boolean m_subscriberFailed;

	private volatile boolean m_terminate = false;

	private final RACManagerImpl m_racMngr;

	private final String m_serviceName;

	protected ONSRuntimeLBEventHandlerThread(String service, RACManagerImpl racMngr)
			throws UniversalConnectionPoolException {
		this(service, racMngr, null);
	}

	protected ONSRuntimeLBEventHandlerThread(String service, RACManagerImpl racMngr,
			OracleFailoverEventSubscriber subscriber) throws UniversalConnectionPoolException {
		m_racMngr = racMngr;
		if (subscriber == null) {
			ONSOracleRuntimeLBEventSubscriber s = new ONSOracleRuntimeLBEventSubscriber(service);
			m_subscriberFailed = s.isFailed();
			m_onsSubscriber = s;
		} else {
			m_subscriberFailed = false;
			m_onsSubscriber = subscriber;
		}
		m_serviceName = service;
	}

	@Override
	public void run() {
		Notification event = null;
		boolean retrySubscription = false;
		if (!m_subscriberFailed) {
			while (!isTerminate()) {
				try {
					event = m_onsSubscriber.receive();
					if (event != null) {
						ONSRuntimeLoadBalancingEvent rlbEvent = new ONSRuntimeLoadBalancingEvent(m_serviceName, event.body());
						m_racMngr.handleLoadBalancingEvent(rlbEvent);
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Runtime Load Balancing event triggered");
						}
					} else {
						// With the default subscriber, a null result means either that no
						// notification arrived within its 300000 ms wait or that the subscriber
						// was closed. In both cases the manager's metrics policy is set to
						// disabled.
						m_racMngr.setRCLBMetricsPolicyEnabled(false);
					}
				} catch (UniversalConnectionPoolException ucpEx) {
					logger.log(Level.FINEST, "RLB event", ucpEx);
					// A receive failure also disables the metrics policy before the 10-second
					// pause and the next attempt.
					m_racMngr.setRCLBMetricsPolicyEnabled(false);
					retrySubscription = true;
				}
				if (retrySubscription) {
					try {
						Thread.sleep(10000L);
					} catch (InterruptedException ea) {
						logger.log(Level.FINEST, "RLB subscriber sleep", ea);
					}
					retrySubscription = false; // reset for retry
				}
			}
		} else {
			logger.finest("ONS subscriber failed");
		}
	}

	/**
	 * The flag is volatile, so the loop sees a change from another thread at its next pass;
	 * closing the subscriber is what ends a wait.
	 */
	public boolean isTerminate() {
		return m_terminate;
	}

	public void setTerminate(boolean terminate) {
		logger.log(Level.FINEST, "setTerminate(): {0}", terminate);
		// The flag is written before close, so the loop's next check sees it.
		this.m_terminate = terminate;
		if (terminate) {
			m_onsSubscriber.close();
		}
	}
}
