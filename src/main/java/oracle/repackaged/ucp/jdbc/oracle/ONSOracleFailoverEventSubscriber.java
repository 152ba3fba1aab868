/*
 * Subscribes to ONS notifications whose event type is database/event/service or
 * database/event/host, the two alternatives in the filter string. receive passes a delay of 0, so
 * it waits with no timeout, and it returns null once the subscriber is closed or was never
 * created.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Logger;

import oracle.repackaged.ons.Notification;
import oracle.repackaged.ons.Subscriber;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class ONSOracleFailoverEventSubscriber extends ONSSubscriberBase implements OracleFailoverEventSubscriber {
    private static final Logger logger =
        UCPLoggerFactory.createLogger(ONSOracleFailoverEventSubscriber.class.getCanonicalName());

    ONSOracleFailoverEventSubscriber() {
        super("(%\"eventType=database/event/service\")|(%\"eventType=database/event/host\")");
    }
    
    ONSOracleFailoverEventSubscriber(Subscriber subscriber) {
        super(subscriber);
    }

    public Notification receive() throws UniversalConnectionPoolException {
        return super.receive(0L);
    }
}
