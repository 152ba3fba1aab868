/*
 * Supplies ONS notifications through receive(), which can fail with a pool exception, and offers
 * close() to end use of the subscriber.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ons.Notification;
import oracle.repackaged.ucp.UniversalConnectionPoolException;

public interface OracleFailoverEventSubscriber
{
	public Notification receive() throws UniversalConnectionPoolException;

	public void close();

}
