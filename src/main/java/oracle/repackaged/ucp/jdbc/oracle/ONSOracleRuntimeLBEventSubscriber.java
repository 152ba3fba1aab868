package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Logger;

import oracle.repackaged.ons.Notification;
import oracle.repackaged.ons.Subscriber;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Wraps a ONS {@link Subscriber} to retrieve Oracle RLB events
 * 
 */
class ONSOracleRuntimeLBEventSubscriber extends ONSSubscriberBase implements OracleFailoverEventSubscriber {
    private static final Logger logger = UCPLoggerFactory.createLogger(ONSOracleRuntimeLBEventSubscriber.class.getCanonicalName());
    
    // Timeout receiving ONS notification after 300000 milliseconds
    private static final int TIME_OUT_RECEIVING_NOTIFICATION_FOR_RLB = 300000;
    
    /**
     * @param service service whose metrics events are subscribed to
     */
    ONSOracleRuntimeLBEventSubscriber(String service) {
        // The service name goes straight into the subscription string, so only that service's
        // metrics events are received.
        super("%\"eventType=database/event/servicemetrics/" + service + "\"");
    }
    
    ONSOracleRuntimeLBEventSubscriber(Subscriber subscriber) {
        super(subscriber);
    }
    
    public Notification receive() throws UniversalConnectionPoolException {
        return super.receive(TIME_OUT_RECEIVING_NOTIFICATION_FOR_RLB);
    }
}
